/*
 * Sends a cell information string to the server inside Params/CellInfo; this class parses nothing
 * from the reply.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLWriter;

public class ReportCellInfoServerRequest extends ServerRequest {
	private String _cellInfo;
	
	public ReportCellInfoServerRequest(String cellInfo) {
		super("ReportCellInfo", false);
		
		_cellInfo = cellInfo;
	}

	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.withElement("CellInfo", _cellInfo);
		xw.endElement();
	}
}
