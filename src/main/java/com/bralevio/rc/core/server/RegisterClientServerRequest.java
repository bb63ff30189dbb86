/*
 * Registers this device with the server and stores the identity that comes back on the app user.
 * buildRequest gathers device, network and last-known location details along with the email
 * address. parseResponse updates and persists the user while holding the user's lock, then shows
 * any server message as a blocking popup.
 */
package com.bralevio.rc.core.server;

import android.location.Location;
import android.text.TextUtils;

import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.LocationDataManager;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupManager;

import org.w3c.dom.Element;

public class RegisterClientServerRequest extends ServerRequest {
	private String _emailAddress;
	private String _subscriptionKey;
	private String _message;

	public RegisterClientServerRequest(String emailAddress, String subscriptionKey) {
		super("RegisterClient", true);
		
		_emailAddress = emailAddress;
		_subscriptionKey = subscriptionKey;
	}
	
	public String getMessage() { return _message; }
	
	@Override
	protected void buildRequest(XMLWriter xw) {
		Utils.TelephonyInfo info = Utils.getTelephonyInfo();
	
		xw.startElement("Params");
			xw.withElement("DeviceType", "DR");
			xw.withElement("DeviceModel", Utils.getDeviceModel());
			xw.withElement("DeviceID", Utils.defaultString(info.deviceID));
			xw.withElement("DeviceOSVersion", Utils.getDeviceOSVersion());
			xw.withElement("EmailAddress", _emailAddress);
			xw.withElement("AndroidID", Utils.defaultString(info.androidID));			

			// DeviceVendorID is always sent as -1.
			int deviceVendorID = -1;
			
			xw.withElement("DeviceVendorID", deviceVendorID);
			
			xw.withElement("NetworkName", XMLUtils.escape(info.networkName));
			xw.withElement("NetworkMCC", info.networkMCC);
			xw.withElement("NetworkMNC", info.networkMNC);
			
			int locationType = 0;
			int locationLon = 0;
			int locationLat = 0;
			
			Location location = LocationDataManager.getInstance().getLastKnownLocation();

			// Without a known location all three values are sent as 0. With one, type 2 is sent
			// and the coordinates are scaled to millionths of a degree and truncated; e.g.
			// longitude 13.4049541 becomes 13404954.
			if(location != null) {
				locationType = 2;
				locationLon = (int) (1E6*location.getLongitude());
				locationLat = (int) (1E6*location.getLatitude());
			}
			
			xw.withElement("LocationType", locationType);
			xw.withElement("LocationLon", locationLon);
			xw.withElement("LocationLat", locationLat);
			
			xw.withElement("CellInfo", info.cellInfo);
		xw.endElement();
	}

	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		User user = getManager().getApplication().getAppUser();

		// Synchronizing on the user makes the field updates and persistUser one block for any
		// other code that locks the same User object.
		synchronized(user) {
			int clientID = XMLUtils.getChildElementIntValue(responseElement, "ClientID");
			String clientGUID = XMLUtils.getChildElementStringValue(responseElement, "ClientGUID");
			String aboutNote = XMLUtils.getChildElementStringValue(responseElement, "AboutNote");

			// Email and subscription key come from this request, not the response, so they are
			// saved only once a response is parsed.
			user.setEmailAddress(_emailAddress);
			user.setSubscriptionKey(_subscriptionKey);
			
			user.setClientID(clientID);
			user.setClientGUID(clientGUID);
			user.setAboutNote(aboutNote);

			getManager().getApplication().persistUser();
		}

		_message = XMLUtils.getChildElementStringValue(responseElement, "Message");
		
		// A null or empty message shows no popup.
		if (!TextUtils.isEmpty(_message)) {
			Popup popup = new Popup();
			
			// popup type for a message sent by the server
			popup.id = PopupManager.REGISTRATION_MESSAGE_POPUP_ID;
			
			popup.message = _message;
			
			PopupManager.getInstance().openBlockingPopup(popup);
		}		
	}	
}
