/*
 * Sends a push token to the server inside Params/Token. The class overrides only request building,
 * not response parsing.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLWriter;

public class PushRegisterRequest extends ServerRequest {
	private String _token;
	
	public PushRegisterRequest(String token) {
		super("PushRegister", false);
		
		_token = token;
	}

	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.withElement("Token", _token);
		xw.endElement();
	}
}
