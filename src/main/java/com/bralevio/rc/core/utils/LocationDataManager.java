package com.bralevio.rc.core.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.core.server.ReportLocationServerRequest;

/**
 * Gives the device's last known location and, while the Location feature is on, reports it to the
 * server every interval seconds.
 */
public class LocationDataManager {

	// Set by the constructor, cleared by stop().
	private static LocationDataManager instance;

	private Handler _handler = new Handler(Looper.getMainLooper());
	private int _interval;
	private Runnable _reporter = new Runnable() {
		public void run() {
			Location location = getLastKnownLocation();
			// Type 2 and microdegrees, as RegisterClient sends them.
			if (location != null)
				new ReportLocationServerRequest(2, (int) (1E6 * location.getLongitude()), (int) (1E6 * location.getLatitude())).post();
			_handler.postDelayed(this, _interval * 1000L);
		}
	};

	public LocationDataManager() {
		instance = this;
	}

	public static LocationDataManager getInstance() {
		return instance;
	}

	// The newest last known location of the enabled providers, or null.
	public Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) Utils.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	// Reports every interval seconds while status is 1; the first report comes after one interval.
	public void start(int status, int interval) {
		stopTimer();
		if (status == 1 && interval > 0) {
			_interval = interval;
			_handler.postDelayed(_reporter, interval * 1000L);
		}
	}

	public void stopTimer() {
		_handler.removeCallbacks(_reporter);
	}

	public void stop() {
		stopTimer();
		instance = null;
	}
}
