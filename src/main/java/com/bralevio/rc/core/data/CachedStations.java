/*
 * Keeps an in-memory map of station objects keyed by ID and persists it as XML in the user's
 * settings. The constructor loads the saved XML, keeps only stations whose ID is among the user's
 * favorite or recently played IDs, and rewrites the stored XML if any were dropped. It then posts
 * one server request for all kept IDs. When that request ends with a response, the returned
 * details are copied into the existing Station objects in place and the whole map is saved again.
 * putStation changes only memory until save is called.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetStationsServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * This class handles the cache of local station details, allowing some of them to persist until next boot.
 * Calling 'getStation' returns a live station object. The cached stations are updated from the server
 * when this object is created.
 * @see User#setCachedStations(String)
 */
public class CachedStations implements ServerRequest.ChangeListener {
    /**
     * Keyed by station ID, so putting a station whose ID is already present replaces the earlier
     * object.
     */
    private Map<String,Station> _stations = new HashMap<String,Station>();

    private User _user = User.getInstance();

    public CachedStations() {
        // load must run first because updateFromServer builds its request from the map's keys;
        // with an empty map no request is sent.
        load();
        updateFromServer();
    }

    /**
     * Returns null for any ID that was neither loaded nor put.
     */
    public Station getStation(String id) {
        return _stations.get(id);
    }

    public void putStation(Station station) {
        _stations.put(station.getID(), station);
    }

    @Deprecated
    public void updateFromServer(Station station) {
        // The reply goes through onResponse, which only updates stations already in the map and
        // then saves all of them.
        String[] stationIDs = new String[] { station.getID() };
        GetStationsServerRequest req = new GetStationsServerRequest(stationIDs);
        req.addChangeListener(this);
        req.post();
    }

    private void updateFromServer() {
        int numStations = _stations.size();
        if (numStations > 0) {
            // For example, three cached stations give a three-element ID array and a single
            // request covering all of them.
            String[] stationIDs = new String[numStations];
            int index = 0;
            for (String stationID : _stations.keySet()) {
                stationIDs[index++] = stationID;
            }
            GetStationsServerRequest req = new GetStationsServerRequest(stationIDs);
            req.addChangeListener(this);
            req.post();
        }
    }

    private void load() {
        // Set when a stored station is discarded, so the persisted XML is rewritten without it.
        boolean save = false;
        String xml = _user.getCachedStations();
        // With nothing stored, or no root element parsed, the map stays empty.
        if (xml != null) {
            Element e = XMLUtils.getDocumentElement(xml);
            if (e != null) {
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    // Only direct children of the root named Station are read; any other node is
                    // skipped.
                    if (XMLUtils.isElement(n, "Station")) {
                        Element stationElement = (Element) n;
                        Station station = new Station(stationElement);
                        if (isStationInUse(station.getID())) {
                            putStation(station);
                        } else {
                            // Station not needed, discard.
                            save = true;
                        }
                    }
                }
            }
        }
        if (save) {
            save();
        }
    }

    /**
     * A station counts as in use if its ID is in either the favorites or the recently played IDs;
     * a null array counts as empty.
     */
    private boolean isStationInUse(String stationID) {
        String[] favoriteStationIDs = _user.getFavoriteStationIDs();
        if (favoriteStationIDs != null) {
            if (Utils.indexOf(favoriteStationIDs, stationID) > -1) {
                return true;
            }
        }
        String[] recentlyPlayedStationIDs = _user.getRecentlyPlayedStationIDs();
        if (recentlyPlayedStationIDs != null) {
            if (Utils.indexOf(recentlyPlayedStationIDs, stationID) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the whole document from the map and replaces the stored value, so anything not in
     * the map is dropped from storage.
     */
    public void save() {
        XMLWriter writer = new XMLWriter();

        writer.startElement("Stations");
        for (Station s : _stations.values()) {
            serialize(writer, s);
        }
        writer.endElement();

        _user.setCachedStations(writer.toString());
    }

    /**
     * load hands each Station element to the Station(Element) constructor, so the element names
     * written here need to match what that constructor reads. The two ad IDs are written only when
     * non-null.
     */
    private void serialize(XMLWriter writer, Station station) {
        writer.startElement("Station");
        writer.withAttribute("id", station.getID());
        writer.withElement("Name", station.getName());
        writer.withElement("Frequency", station.getFrequency());
        writer.withElement("DisplayName", station.getDisplayName());
        writer.withElement("Description", station.getDescription());
        writer.withElement("PrimaryLocation", station.getPrimaryLocation());
        writer.withElement("Streamable", station.getStreamable());
        writer.withElement("ShowItems", station.getShowItems());
        writer.withElementIfNotNull("AdMobBannerID", station.getAdMobBannerID());
        writer.withElementIfNotNull("AdMobInterstitialID", station.getAdMobInterstitialID());
        writer.endElement();
    }

    @Override
    public void onRequestPhaseChange(ServerRequest request) {
        // Other phases and failed results are ignored. The cast relies on this listener being
        // added only to GetStationsServerRequest objects, as both methods in this class do.
        if (request.getPhase() == ServerRequest.Phase.DONE && request.getResult() == ServerRequest.Result.RESPONSE) {
            onResponse((GetStationsServerRequest) request);
        }
    }

    private void onResponse(GetStationsServerRequest request) {
        Station[] replies = request.getStations();
        // A returned station whose ID is not in the map is ignored by updateStation.
        for (int i = 0; i < replies.length; i++) {
            Station station = replies[i];
            updateStation(station.getID(), station.getName(), station.getFrequency(), station.getDisplayName(), station.getDescription(), station.getPrimaryLocation(), station.getStreamable(), station.getShowItems(), station.getAdMobBannerID(), station.getAdMobInterstitialID());
        }
        save();
    }

    private void updateStation(String id, String name, String frequency, String displayName, String description,
                               String primaryLocation, int streamable, int showItems,
                               String admobBanner, String admobInterstitial) {
        // Updates the existing object instead of replacing it, so Station references already
        // handed out by getStation see the new values.
        Station s = _stations.get(id);
        if (s != null) {
            s.update(name, frequency, displayName, description, primaryLocation, streamable, showItems, admobBanner, admobInterstitial);
        }
    }
}
