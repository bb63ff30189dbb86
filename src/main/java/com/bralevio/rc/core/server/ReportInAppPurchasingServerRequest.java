/*
 * Sends a transaction ID to the server in Params/TransactionID; no response parsing is overridden
 * here.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLWriter;

public class ReportInAppPurchasingServerRequest extends ServerRequest {
	private String _transactionID;
	
	public ReportInAppPurchasingServerRequest(String transactionID) {
		super("ReportInAppPurchasing", true);
		
		_transactionID = transactionID;
	}

	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.withElement("TransactionID", _transactionID);
		xw.endElement();
	}
}
