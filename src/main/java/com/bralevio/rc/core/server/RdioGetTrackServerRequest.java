/*
 * Sends a track ID and a stream region, then keeps the Key and ShortUrl values from the reply for
 * the getters.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class RdioGetTrackServerRequest extends ServerRequest {
	private String _rdioID;
	private String _streamRegion;
	
	/**
	 * _key and _shortUrl stay null until parseResponse runs, and then hold whatever the reply
	 * contains.
	 */
	private String _key;
	private String _shortUrl;

	public RdioGetTrackServerRequest(String rdioID, String streamRegion) {
		super("RdioGetTrack", true);
		
		_streamRegion = streamRegion;
		_rdioID = rdioID;
	}
	
	public String getRdioID() { return _rdioID; }
	public String getKey() { return _key; }
	public String getShortUrl() { return _shortUrl; }	

	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.withElement("RdioID", _rdioID);
			xw.withElement("StreamRegion", _streamRegion);
		xw.endElement();
	}

	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		_key = XMLUtils.getChildElementStringValue(responseElement, "Key");
		_shortUrl = XMLUtils.getChildElementStringValue(responseElement, "ShortUrl");
	}	
}
