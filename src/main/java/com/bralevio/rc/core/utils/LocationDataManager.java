/*
 * ReportTimer's start drives report(), which sends the newest last known fix. The constructor
 * publishes itself as the instance, and stop both halts the timer and clears it, so getInstance
 * gives null until a new one is built.
 */
package com.bralevio.rc.core.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bralevio.rc.core.server.ReportLocationServerRequest;

/**
 * Gives the device's last known location and, while the Location feature is on, reports it to the
 * server every interval seconds.
 */
public class LocationDataManager extends ReportTimer {

	// Set by the constructor, cleared by stop().
	private static LocationDataManager instance;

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
		// Asks only enabled providers; their cached fixes can be of any age, and the one with the
		// latest fix time wins.
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	protected void report() {
		Location location = getLastKnownLocation();
		// Type 2 and microdegrees, as RegisterClient sends them.
		if (location != null)
			new ReportLocationServerRequest(2, (int) (1E6 * location.getLongitude()), (int) (1E6 * location.getLatitude())).post();
	}

	public void stop() {
		stopTimer();
		instance = null;
	}
}
