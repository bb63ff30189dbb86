/*
 * Runs a request loop. start sends one request, and its DONE callback on the request thread passes
 * the ad on and posts the next request to the main looper. A request counts as current only while
 * it is the object in _request, which stop clears, so an answer that comes after stop or after a
 * newer request is dropped. The cookie from each answer goes out with the next request.
 */
package com.bralevio.rc.core.utils;

import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetBannerAdServerRequest;
import com.bralevio.rc.core.server.ServerRequest;

/**
 * While started, asks the server for a banner ad for the current station and hands it to the
 * listener on the request's own thread (the listener loads the image there), then asks again after
 * the answer's Refresh seconds.
 */
public class AdBannerManager implements ServerRequest.ChangeListener {

	public interface AdBannerGbaListener {
		public void onUpdate(String imgUrl, String txt, String clkUrl);
	}

	// When set, requests and answers are logged
	public static boolean debug = false;

	// Used when the answer gives no Refresh.
	private static final int DEFAULT_REFRESH = 60;

	private AdBannerGbaListener _listener;
	private int _width;
	private int _height;
	private String _ua;
	// The server's cookie from the last answer, sent back with the next request.
	private String _cookie = "";
	/**
	 * Main-looper handler: the delayed request() runs on the main thread while answers arrive on
	 * request threads, hence the volatile fields.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());
	private volatile boolean _running;
	// Only the answer to the latest request is used.
	private volatile GetBannerAdServerRequest _request;
	private Runnable _requester = new Runnable() {
		public void run() {
			request();
		}
	};

	public AdBannerManager(AdBannerGbaListener listener, int width, int height, String ua) {
		_listener = listener;
		_width = width;
		_height = height;
		_ua = ua;
	}

	public void start() {
		// Guarded so a second start does not open a second loop.
		if (!_running) {
			_running = true;
			request();
		}
	}

	public void stop() {
		_running = false;
		// Clearing it makes the callback drop an answer still in flight.
		_request = null;
		_handler.removeCallbacks(_requester);
	}

	public void destroy() {
		stop();
		_listener = null;
	}

	private void request() {
		Station station = User.getInstance().getCurrentStation();
		// Without a current station the request goes out with an empty ID.
		String stationID = station == null ? "" : station.getID();
		if (debug)
			Logger.logV("AdBannerManager: request " + stationID + " cookie=" + _cookie);
		_request = new GetBannerAdServerRequest(_width, _height, stationID, _cookie, _ua);
		_request.addChangeListener(this);
		// Its own thread, so a slow image load keeps no queued request waiting.
		_request.send();
	}

	@Override
	public void onRequestPhaseChange(ServerRequest request) {
		// Drops answers that are not the latest request or that arrive after stop.
		if (request.getPhase() != ServerRequest.Phase.DONE || request != _request)
			return;
		GetBannerAdServerRequest r = (GetBannerAdServerRequest) request;
		if (r.getResult() == ServerRequest.Result.RESPONSE) {
			_cookie = Utils.defaultString(r.getCookie());
			if (debug)
				Logger.logV("AdBannerManager: ad " + r.getImageUrl() + " " + r.getText() + " " + r.getClickUrl() + " refresh=" + r.getRefresh());
			// Read once into a local, since destroy may clear the field on another thread
			// meanwhile.
			AdBannerGbaListener listener = _listener;
			if (listener != null)
				listener.onUpdate(r.getImageUrl(), r.getText(), r.getClickUrl());
		}
		// Checked again because stop may run during onUpdate; a failed answer still schedules the
		// next ask. Example: Refresh 30 waits 30000 ms, Refresh 0 waits 60000 ms.
		if (_running && request == _request)
			_handler.postDelayed(_requester, (r.getRefresh() > 0 ? r.getRefresh() : DEFAULT_REFRESH) * 1000L);
	}
}
