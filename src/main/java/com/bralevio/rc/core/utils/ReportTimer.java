/*
 * Each subclass owns one self-rescheduling runnable on the main looper. After each report the
 * runnable posts itself again, and start cancels it before arming a new one, so only one is ever
 * pending.
 */
package com.bralevio.rc.core.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Reports to the server every interval seconds while a feature's status is 1; the first report comes
 * after one interval.
 */
abstract class ReportTimer {

	private Handler _handler = new Handler(Looper.getMainLooper());
	private int _interval;
	private Runnable _reporter = new Runnable() {
		public void run() {
			report();
			_handler.postDelayed(this, _interval * 1000L);
		}
	};

	protected abstract void report();

	/**
	 * Any status but 1, or an interval of 0 or less, leaves reporting off; a later start with new
	 * values restarts the wait.
	 */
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
}
