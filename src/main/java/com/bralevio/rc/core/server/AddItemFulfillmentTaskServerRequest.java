/*
 * Builds the AddItemFulfillmentTask request for one item, sending the station ID, the item's typed
 * aux ID and the caller's formatted local time. It reads nothing back from the response.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLWriter;

public class AddItemFulfillmentTaskServerRequest extends ServerRequest {
	private String _stationID;
	private String _type;
	private String _auxID;
	private String _formattedLocalTime;
	
	public AddItemFulfillmentTaskServerRequest(String stationID, String type, String auxID, String formattedLocalTime) {
		super("AddItemFulfillmentTask", true);
		_stationID = stationID;
		_type = type;
		_auxID = auxID;
		_formattedLocalTime = formattedLocalTime;
	}
	
	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
		xw.withElement("StationID", _stationID);
		// The item type goes in as an attribute of AuxID, and the aux ID is the element's text.
		xw.startElement("AuxID").withAttribute("type", _type).withValue(_auxID).endElement();
		xw.withElement("FormattedLocalTime", _formattedLocalTime);
		xw.endElement();
	}
}
