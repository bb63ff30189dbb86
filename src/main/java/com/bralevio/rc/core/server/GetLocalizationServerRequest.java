/*
 * Requests the localization data for one locale ID and passes the returned bytes to the shared
 * Localization instance under that same ID. The locale ID goes out inside Params, and the reply's
 * FileLength value says how many leading bytes of the attachment to keep.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class GetLocalizationServerRequest extends ServerRequest {
	private String _requestedLocaleID; 
	
	public GetLocalizationServerRequest(String requestedLocaleID, boolean highPriority) {
		super("GetLocalization", highPriority);
		_requestedLocaleID = requestedLocaleID;
	}

	public String getRequestedLocaleID() { return _requestedLocaleID; }

	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.withElement("RequestedLocaleID", _requestedLocaleID);
		xw.endElement();
	}

	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		int fileLength = XMLUtils.getChildElementIntValue(responseElement, "FileLength");
		
		// A negative length, a missing attachment or a length longer than the attachment throws
		// before any copy; e.g. FileLength 120 with a 100-byte attachment fails, while 100 with
		// 120 bytes keeps the first 100.
		if (fileLength < 0 || attachment == null || fileLength > attachment.length) {
			throw new IndexOutOfBoundsException("FileLength " + fileLength + " does not match attachment");
		}
		
		byte[] bytes = new byte[fileLength];
		
		System.arraycopy(attachment, 0, bytes, 0, fileLength);
		
		Localization.getInstance().setXML(_requestedLocaleID, bytes);
	}
}
