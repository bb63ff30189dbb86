/*
 * A single pending runnable on the main looper drives the timer. Setting it replaces any earlier
 * one, and both firing and cancelling end in stopped(), which clears the time and tells the
 * listener.
 */
package com.bralevio.rc.core.utils;

import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.streaming.StreamingService;

/**
 * Sleep timer: stops playback when the set time comes. One listener hears when it starts and
 * stops.
 */
public class AutoSleepManager {

	public interface SleepTimerListener {
		public void onSleepTimerStarted();
		public void onSleepTimerStopped();
	}

	/**
	 * Main looper, so playback is stopped on the UI thread whatever thread set the timer.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper());
	// Epoch ms when playback stops, 0 while not set.
	private long _sleepTime;
	private SleepTimerListener _listener;
	private Runnable _sleeper = new Runnable() {
		public void run() {
			Logger.logI("AutoSleepManager: sleep time reached");
			// The service may already be gone when the app was cleared meanwhile.
			StreamingService service = StreamingService.getInstance();
			if (service != null)
				service.stop();
			stopped();
		}
	};

	public void setAutoSleepIn(int minutes) {
		_handler.removeCallbacks(_sleeper);
		// The long multiplier keeps large minute counts from overflowing int; 30 minutes gives
		// 1800000 ms.
		_sleepTime = System.currentTimeMillis() + minutes * 60000L;
		_handler.postDelayed(_sleeper, minutes * 60000L);
		if (_listener != null)
			_listener.onSleepTimerStarted();
	}

	public boolean isSet() {
		return _sleepTime != 0;
	}

	public long getSleepTime() {
		return _sleepTime;
	}

	public void cancelAutoSleep() {
		_handler.removeCallbacks(_sleeper);
		// Tells the listener even when no timer was set.
		stopped();
	}

	private void stopped() {
		_sleepTime = 0;
		if (_listener != null)
			_listener.onSleepTimerStopped();
	}

	public void setSleepTimerListener(SleepTimerListener listener) {
		// Holds only one listener; a new one replaces the old.
		_listener = listener;
	}

	public void removeSleepTimerListener() {
		_listener = null;
	}
}
