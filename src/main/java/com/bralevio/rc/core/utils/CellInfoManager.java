package com.bralevio.rc.core.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralevio.rc.core.server.ReportCellInfoServerRequest;

/**
 * Describes the serving cell and, while the CellInfo feature is on, reports it to the server every
 * interval seconds.
 */
public class CellInfoManager {

	private static CellInfoManager instance;

	private Handler _handler = new Handler(Looper.getMainLooper());
	private int _interval;
	private Runnable _reporter = new Runnable() {
		public void run() {
			new ReportCellInfoServerRequest(getCellInfo()).post();
			_handler.postDelayed(this, _interval * 1000L);
		}
	};

	public static CellInfoManager getInstance() {
		if (instance == null)
			instance = new CellInfoManager();
		return instance;
	}

	// "operator,lac,cid", e.g. "310260,1234,5678"; unknown parts are empty.
	public static String getCellInfo() {
		TelephonyManager tm = (TelephonyManager) Utils.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String lac = "";
		String cid = "";
		CellLocation location = tm.getCellLocation();
		if (location instanceof GsmCellLocation && ((GsmCellLocation) location).getCid() != -1) {
			lac = Integer.toString(((GsmCellLocation) location).getLac());
			cid = Integer.toString(((GsmCellLocation) location).getCid());
		}
		return Utils.defaultString(tm.getNetworkOperator()) + "," + lac + "," + cid;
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

	public static void stop() {
		if (instance != null)
			instance.stopTimer();
		instance = null;
	}
}
