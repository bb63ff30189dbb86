/*
 * Sends a location type and integer longitude and latitude to the server inside Params.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLWriter;

public class ReportLocationServerRequest extends ServerRequest {
	private int _type;
	private int _lon;
	private int _lat;
	
	/**
	 * Coordinates are written exactly as passed, with no scaling applied here.
	 */
	public ReportLocationServerRequest(int type, int lon, int lat) {
		super("ReportLocation", false);
		
		_type = type;
		_lon = lon;
		_lat = lat;
	}

	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.withElement("LocationType", _type);
			xw.withElement("LocationLon", _lon);
			xw.withElement("LocationLat", _lat);
		xw.endElement();
	}
}
