/*
 * The constructor joins User's station-change listeners and publishes the instance. A station
 * change clears the items and calls refresh, which posts a request. The DONE callback on the
 * request's worker stores the answer and, while auto refresh is on, schedules the next refresh on
 * the main looper. Only the request held in _request counts: refresh replaces it and stop clears
 * it, so older answers are dropped. Listeners are told on whichever thread makes the change.
 */
package com.bralevio.rc.core.utils;

import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetLastStationItemsServerRequest;
import com.bralevio.rc.core.server.ServerRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the recent items of the user's current station, oldest first and the current one last,
 * as the server sends them. While auto refresh is on, they are fetched again every RefreshTime
 * seconds of the last answer.
 */
public class PlaylistManager implements User.StationChangedListener, ServerRequest.ChangeListener {

	public interface PlayListChangedListener {
		public void onPlaylistChanged();
	}

	private static final int MAX_COUNT = 20;
	// Used until an answer gives a RefreshTime.
	private static final int DEFAULT_REFRESH_TIME = 30;

	// Set by the constructor, cleared by stop().
	private static PlaylistManager instance;

	private User _user;
	private Handler _handler = new Handler(Looper.getMainLooper());
	// Listeners are added on the UI thread and told on a request worker.
	private List<PlayListChangedListener> _listeners = new CopyOnWriteArrayList<PlayListChangedListener>();
	private volatile PlaylistItem[] _items;
	// The station of the last answer.
	private volatile String _stationID;
	private volatile boolean _autoRefresh;
	/**
	 * Kept from the last answer that gave a positive RefreshTime.
	 */
	private int _refreshTime = DEFAULT_REFRESH_TIME;
	// Only the answer to the latest request is used.
	private GetLastStationItemsServerRequest _request;
	private Runnable _refresher = new Runnable() {
		public void run() {
			refresh();
		}
	};

	public PlaylistManager() {
		instance = this;
		_user = User.getInstance();
		_user.addStationChangedListener(this);
	}

	public static PlaylistManager getInstance() {
		return instance;
	}

	public void addChangeListener(PlayListChangedListener listener) {
		_listeners.add(listener);
	}

	public void removeChangeListener(PlayListChangedListener listener) {
		_listeners.remove(listener);
	}

	// Null until the first answer for the current station.
	public PlaylistItem[] getPlaylistItems() {
		return _items;
	}

	public void enableAutoRefresh(boolean enable) {
		if (enable == _autoRefresh)
			return;
		_autoRefresh = enable;
		// Turning auto refresh on fetches at once instead of waiting an interval.
		if (enable)
			refresh();
		else
			_handler.removeCallbacks(_refresher);
	}

	// Asks the server now for the current station's items; without a station nothing is asked.
	public synchronized void refresh() {
		// Cancels a pending timed refresh, so only one is ever queued.
		_handler.removeCallbacks(_refresher);
		Station station = _user.getCurrentStation();
		if (station == null) {
			// Clearing it makes an answer still in flight for the old station be ignored.
			_request = null;
			return;
		}
		_request = new GetLastStationItemsServerRequest(station.getID(), MAX_COUNT);
		_request.addChangeListener(this);
		_request.post();
	}

	@Override
	public void onStationChanged(Station station) {
		// Playing the current station sets it again: its items still hold.
		if (station != null && station.getID().equals(_stationID))
			return;
		// Cleared and announced before the new request, so screens show no stale list; a null
		// station clears and asks nothing. _stationID comes only from answers, so choosing the
		// same station again before its first answer asks again.
		_stationID = null;
		_items = null;
		notifyListeners();
		refresh();
	}

	@Override
	public void onRequestPhaseChange(ServerRequest request) {
		if (request.getPhase() != ServerRequest.Phase.DONE)
			return;
		GetLastStationItemsServerRequest r = (GetLastStationItemsServerRequest) request;
		// The identity check and the rescheduling share refresh's lock, so an answer cannot slip
		// in between a new refresh and its change of _request.
		synchronized (this) {
			if (r != _request)
				return;
			_request = null;
			if (r.getRefreshTime() > 0)
				_refreshTime = r.getRefreshTime();
			// Example: RefreshTime 45 waits 45000 ms, while 0 keeps the previous wait (30 s at
			// first); a failed answer also reschedules.
			if (_autoRefresh)
				_handler.postDelayed(_refresher, _refreshTime * 1000L);
		}
		if (r.getResult() == ServerRequest.Result.RESPONSE) {
			_stationID = r.getStationID();
			PlaylistItem[] items = r.getPlaylistItems();
			// Compared by their text form (Arrays.toString gives "null" for null), so listeners
			// hear only when that text differs.
			if (!Arrays.toString(items).equals(Arrays.toString(_items))) {
				Logger.logD("PlaylistManager: " + (items == null ? 0 : items.length) + " items for " + r.getStationID());
				_items = items;
				notifyListeners();
			}
		}
	}

	private void notifyListeners() {
		for (PlayListChangedListener listener : _listeners)
			listener.onPlaylistChanged();
	}

	public synchronized void stop() {
		_autoRefresh = false;
		_handler.removeCallbacks(_refresher);
		// Clearing it makes any answer still in flight be ignored.
		_request = null;
		_user.removeStationChangedListener(this);
		instance = null;
	}
}
