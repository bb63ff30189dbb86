/*
 * Favorites station list backed by the user's stored favorite IDs. getUserStationIDs picks the
 * source. When favorites are enabled it uses the stored IDs and seeds them from the featured list
 * on first use. Otherwise it uses the featured list on every call and writes it to the user.
 * getFeaturedList fetches the featured items once, either synchronously from the server or from
 * the configured default station. Each call also adds those stations to CachedStations and saves
 * them. setList, addStation and removeStation keep persisted station images in step, and
 * superclass callbacks are forwarded to FavoritesListListener objects.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetGenericListServerRequest;
import com.bralevio.rc.core.server.SynchronousServerRequestWrapper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesList extends UserStationList implements UserStationList.UserStationListListener {
    public interface FavoritesListListener {
        void onFavoritesListSet();
        void onFavoritesListStationAdded(Station station);
        void onFavoritesListStationRemoved(Station station);
    }

    /**
     * Adding the same listener twice makes it notified twice; removeListener removes one
     * occurrence.
     */
    private List<FavoritesListListener> listeners = new ArrayList<FavoritesListListener> ();

    /**
     * Passed as the list ID of the generic list request that returns the featured stations.
     */
    private final static String GENERIC_LIST_ID_FEATURED = "$Featured$";

    /**
     * Stays null until a fetch succeeds, so a failed server call is retried on the next
     * getFeaturedList call.
     */
    private GenericListItem[] _featuredItems;

    public FavoritesList() {
        super(Localization.getString("LABEL_FAVORITES"), Integer.MAX_VALUE, false);
        setUserStationListListener(this);
        // Calls getUserStationIDs, which on a first run, or whenever favorites are disabled, may
        // block on the server request for the featured list.
        DatabaseHandler.getImagesHandler().fixStationItemImagesPersistence(getUserStationIDs());
    }

    public void addListener(FavoritesListListener listener){
        listeners.add(listener);
    }

    public void removeListener(FavoritesListListener listener){
        listeners.remove(listener);
    }

    @Override
    protected String[] getUserStationIDs() {
        String[] res;
        if (AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled()) {
            Logger.logD("Favorites supported");
            res = User.getInstance().getFavoriteStationIDs();
            // Null means nothing was ever stored; once any array is stored, even an empty one,
            // this seeding branch no longer runs.
            if (res == null) {
                //first time. use the featured list as favorites
                res = getFeaturedList();
                // A failed fetch yields an empty array that is stored. On the next call the stored
                // IDs are non-null, so the featured list is not fetched again for seeding.
                if (res == null) {
                    res = new String[0];
                }

                User.getInstance().setFavoriteStationIDs(res);
            }
        } else {
            Logger.logD("Favorites as featured");
            // Recomputed on every call, but the server is contacted only while _featuredItems is
            // still null.
            res = getFeaturedList();
            if (res == null) {
                res = new String[0];
            }
             //update user each time. If the featured list has changed, the user should see the change reflected.
            User.getInstance().setFavoriteStationIDs(res);
        }
        return res;
    }

    private String[] getFeaturedList() {

        if (_featuredItems == null) {
            if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen) {
                GetGenericListServerRequest request = new GetGenericListServerRequest(GENERIC_LIST_ID_FEATURED);
                // Blocks the calling thread until the request finishes; a null result from call is
                // treated as failure and returns null without caching.
                SynchronousServerRequestWrapper ssrw = new SynchronousServerRequestWrapper(request, true);
                if (ssrw.call() == null) {
                    return null;
                }
                _featuredItems = request.getItems();
            } else{
                // Without a home screen, the featured list is just the configured default station;
                // when none is configured the exception stops here.
                _featuredItems = new Station[1];
                _featuredItems[0] = AppletApplication.getInstance().getAppletCustomization().defaultStation;
                if(_featuredItems[0]==null){
                    throw new RuntimeException("No default station when !showHomeScreen.");
                }
            }
        }

        String[] res = new String[_featuredItems.length];

        int index = 0;
        CachedStations cachedStations = DatabaseHandler.getInstance().getCachedStations();
        for (GenericListItem item : _featuredItems) {
            // Every featured item is cast to Station, so an item of another GenericListItem type
            // would throw ClassCastException.
            Station s = (Station) item;
            res[index++] = s.getID();
            // Makes each featured station available through CachedStations.getStation. When the
            // cache is loaded again, it drops any of them that are no longer favorites or recently
            // played.
            cachedStations.putStation(s);
        }
        cachedStations.save();

        return res;
    }

    @Override
    protected void setUserStationIDs(String[] stationIDs) {
        User.getInstance().setFavoriteStationIDs(stationIDs);
    }

    @Override
    public void setList(List<Station> newList) {
        // Captured before super.setList replaces the items, so it can be compared with the new
        // list.
        GenericListItem[] oldItems = getItems();
        super.setList(newList);

        //removes from db Favorite Station Items which are no longer in the User Favorites list
        for (GenericListItem item : oldItems) {
            Station oldS = (Station) item;
            // contains relies on Station.equals to decide whether an old station survives.
            if(!newList.contains(oldS)) {
                DatabaseHandler.getImagesHandler().deleteStationItemImageFromPersistence(oldS.getID());
            }
        }

        //stores in db Favorite Station Items which are in the new User Favorites list
        for(Station s : newList){
            // Every station in the new list is persisted, including ones that were already in the
            // old list.
            DatabaseHandler.getImagesHandler().persistStationItemImage(s.getID());
        }

       for(FavoritesListListener l: listeners) {
           l.onFavoritesListSet();
       }

    }

    @Override
    public void addStation(Station station) {
        super.addStation(station);

        //stores in db Favorite Station Items which are in the new User Favorites list
        DatabaseHandler.getImagesHandler().persistStationItemImage(station.getID());
    }

    @Override
    public void removeStation(Station station) {
        super.removeStation(station);

        //removes from db Favorite Station Items which are no longer in the User Favorites list
        DatabaseHandler.getImagesHandler().deleteStationItemImageFromPersistence(station.getID());
    }

    /**
     * Checks membership in the superclass's _stations collection, using Station.equals.
     */
    public boolean isFavorite(Station s) {
        return _stations.contains(s);
    }


    @Override
    public void onUserStationAdded(Station added, Station removed) {
        for (FavoritesListListener l : listeners) {
            l.onFavoritesListStationAdded(added);
        }
    }

    @Override
    public void onUserStationRemoved(Station station) {
        for (FavoritesListListener l : listeners) {
            l.onFavoritesListStationRemoved(station);
        }
    }
}
