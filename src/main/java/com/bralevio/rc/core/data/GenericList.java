package com.bralevio.rc.core.data;

import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.server.GetGenericListServerRequest;
import com.bralevio.rc.core.server.ServerRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This class represents a single generic list, which may be retrieved from the server or persisted in local storage.
 * No matter where it comes from, you always call getData() and listen for changes on the
 * ChangeListener interface.
 * @see com.bralevio.rc.core.data.GenericList.ChangeListener
 *
 **/
public class GenericList implements GenericListItem, ServerRequest.ChangeListener{

    /**
     * When set, about half of all successful responses are turned into errors at random, because
     * onResponse() uses nextBoolean().
     */
    public static boolean debug = false;

    public interface ChangeListener {
        abstract void onGenericListChange(GenericList list);
        abstract void onError(GenericList list);
    }

    private String _id;
    private String _text;
    private boolean _findEnabled;
    private boolean _filterable;
    private boolean _emphasized;
    private int _refresh;
    private String _iconImageName;
    private String _titleIconImageName;

    private boolean _dataFetched = false;
    private GenericListItem[] _items;
    private GetGenericListServerRequest _currentRequest;
    private List<ChangeListener> _listeners = new ArrayList<ChangeListener>();

    Random random = new Random();

    public static synchronized GenericList get(String id) {
        return DatabaseHandler.getInstance().getGenericList(id);
    }

    /**
     * Returns the stored instance if there is one. The other arguments are used only when creating
     * a list, so an existing list keeps its own text and flags.
     */
    public static synchronized GenericList get(String id, String text, boolean findEnabled, boolean filterable, boolean emphasized) {
        GenericList res = DatabaseHandler.getInstance().getGenericList(id);
        if (res == null) {
            res = new GenericList(id, text, findEnabled, filterable, emphasized);
            DatabaseHandler.getInstance().saveGenericList(res);
        }
        return res;
    }

    public static synchronized GenericList get(String id, String text, boolean findEnabled, boolean filterable, boolean emphasized, int refresh, String iconImageName) {
        GenericList res = DatabaseHandler.getInstance().getGenericList(id);
        if (res == null) {
            res = new GenericList(id, text, findEnabled, filterable, emphasized, refresh, iconImageName);
            DatabaseHandler.getInstance().saveGenericList(res);
        }
        return res;
    }

    GenericList(String id, String text, boolean findEnabled, boolean filterable, boolean emphasized) {
       // Refresh interval -1 and no icon names.
       this(id, text, findEnabled, filterable, emphasized, -1, null);
    }

    GenericList(String id, String text, boolean findEnabled, boolean filterable, boolean emphasized, int refresh, String iconImageName) {
        _id = id;
        _text = text;
        _findEnabled = findEnabled;
        _filterable = filterable;
        _emphasized = emphasized;
        _refresh = refresh;
        // Both icon names derive from one base name. For example, "news" gives "nav_button_news"
        // and "title_icon_news". A null base leaves both null.
        if (iconImageName != null) {
            _iconImageName = String.format("nav_button_%s", iconImageName);
            _titleIconImageName = String.format("title_icon_%s", iconImageName);
        }
    }

    @Override
    public String getFormattedLongName() {
        return getText();
    }

    public void setItems(GenericListItem[] items) {
        _items = items;
    }

    /** Returns the internal ID of this object */
    public String getID() {
        return _id;
    }

    /** Returns the Text name of this object */
    public String getText() {
        return _text;
    }

    /** Returns whether a find bar should be shown when listing contents of this object */
    public boolean isFindEnabled() {
        return _findEnabled;
    }

    /** Returns whether the getItems() of this object should be filtered by the findTerm of a find bar when this object is listed */
    public boolean isFilterable() {
        return _filterable;
    }

    /** Returns whether the getText() of this object should be emphasized or not when listing. */
    public boolean isEmphasized() {
        return _emphasized;
    }

    /** Returns the items contained in this generic list, if the data was fetched and no error occurred. */
    public GenericListItem[] getItems() {
        return _items;
    }

    /** If active, returns the name of the icon to be shown when listing contents of this object. */
    public String getIconName() {
        return _iconImageName;
    }

    /** If active, returns the name of the icon to be shown when listing contents of this object as a children. */
    public String getTitleIconName() {
        return _titleIconImageName;
    }

    /** Return the refresh interval of this object. */
    public int getRefreshInterval() {
        return _refresh;
    }

    private void postRequest() {
        _currentRequest = new GetGenericListServerRequest(_id);
        // The listener is added before send() so that the DONE phase is not missed.
        _currentRequest.addChangeListener(this);
        _currentRequest.send();
    }

    /** If the contents of this object were not received yet, call the server to retrieve them. Otherwise notify that the contents are there. */
    public synchronized void getData(boolean forceLoad) {
        if (_dataFetched && !forceLoad) {
            onChange();
        } else if (_currentRequest == null) {
            postRequest();
        }
    }

    public synchronized void getData() {
        getData(false);
    }

    public GetGenericListServerRequest getCurrentRequest() {
        return _currentRequest;
    }

    /** Adds an instance of the GenericList.ChangeListener interface to this object to be notified
     * of completion or error conditions of the server call. */
    public void addChangeListener(ChangeListener listener) {
        _listeners.add(listener);
    }

    /** Removes a listener that had been previously added. */
    public void removeChangeListener(ChangeListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Iterates the live ArrayList. A listener that adds or removes listeners during the callback
     * makes the iterator throw ConcurrentModificationException.
     */
    protected void onChange() {
        for (ChangeListener listener : _listeners) {
            listener.onGenericListChange(this);
        }
    }

    @Override
    public void onRequestPhaseChange(ServerRequest request) {
        // Phases other than DONE are ignored.
        if (request.getPhase() == ServerRequest.Phase.DONE) {
            ServerRequest.Result result = request.getResult();
            if (result == ServerRequest.Result.RESPONSE) {
                onResponse();
            } else {
                onError();
            }
        }
    }

    private synchronized void onError() {
        // Clearing the request lets the next getData() retry. Previously fetched items and the
        // fetched flag are kept.
        _currentRequest = null;
        for (ChangeListener listener : _listeners) {
            listener.onError(this);
        }
    }

    private synchronized void onResponse() {
        if (debug && random.nextBoolean()) {
            onError();
        } else {
            setItems(_currentRequest.getItems());
            // The state is updated before listeners run, so a listener calling getData() gets
            // onChange() with these items instead of a new request.
            _dataFetched = true;
            _currentRequest = null;
            onChange();
        }
    }
}
