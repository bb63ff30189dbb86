/*
 * A lazily made singleton. ReportTimer's start drives report(), which posts the current cell
 * description. stop halts the timer and drops the instance, so the next getInstance builds a fresh
 * one.
 */
package com.bralevio.rc.core.utils;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralevio.rc.core.server.ReportCellInfoServerRequest;

/**
 * Describes the serving cell and, while the CellInfo feature is on, reports it to the server every
 * interval seconds.
 */
public class CellInfoManager extends ReportTimer {

	private static CellInfoManager instance;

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
		// Only a GSM location with a known cell fills lac and cid; a cid of -1 means no cell.
		if (location instanceof GsmCellLocation && ((GsmCellLocation) location).getCid() != -1) {
			lac = Integer.toString(((GsmCellLocation) location).getLac());
			cid = Integer.toString(((GsmCellLocation) location).getCid());
		}
		// With no GSM cell, the text ends in two empty fields after the operator.
		return Utils.defaultString(tm.getNetworkOperator()) + "," + lac + "," + cid;
	}

	protected void report() {
		// Builds the description at send time, so each report carries the cell of that moment.
		new ReportCellInfoServerRequest(getCellInfo()).post();
	}

	public static void stop() {
		if (instance != null)
			instance.stopTimer();
		instance = null;
	}
}
