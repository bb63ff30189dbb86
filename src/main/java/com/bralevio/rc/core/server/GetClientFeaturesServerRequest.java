/*
 * Sends the server a description of the device and receives the client feature settings.
 * buildRequest gathers the carrier name and codes from Utils, the advertising ID, the system user
 * agent and the OS version. parseResponse passes the whole response element to the User singleton,
 * which stores it.
 */
package com.bralevio.rc.core.server;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.io.IOException;

import org.w3c.dom.Element;

public class GetClientFeaturesServerRequest extends ServerRequest {
	
	private static final String LOG_TAG = "GetClientFeaturesServerRequest: ";
	

	public GetClientFeaturesServerRequest() {
		super("GetClientFeatures", false);
	}
	
	@Override
	protected void buildRequest(XMLWriter xw) {
		// Always sent as -1, because nothing here looks up a vendor ID.
		int deviceVendorID = -1;
		Utils.TelephonyInfo telInfo = Utils.getTelephonyInfo();
		xw.startElement("Params");
		xw.withElement("DeviceVendorID", deviceVendorID);
		xw.withElement("NetworkName", telInfo.networkName);
		xw.withElement("NetworkMCC", telInfo.networkMCC);
		xw.withElement("NetworkMNC", telInfo.networkMNC);
		xw.withElement("DeviceAdID", getAdID());
		xw.withElement("DeviceUA", getUserAgent());
		xw.withElement("DeviceOSVersion", Utils.getDeviceOSVersion());
		xw.endElement();
	}
	
	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		// Nothing is kept on this object, so this request has no getters, and the result is read
		// through User.
		User.getInstance().saveClientFeatureFromServer(responseElement);
	}
	
	// Returns an empty string when ad tracking is limited or the ID is unavailable
	private String getAdID() {
		AdvertisingIdClient.Info adInfo = null;
		String adID = "";
		 try {
		        // This is a blocking call into Google Play services. It throws
		        // IllegalStateException on the main thread, which is then caught and logged, so
		        // the ID comes back empty.
		        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppletApplication.getInstance().getApplicationContext());
		        if (!adInfo.isLimitAdTrackingEnabled()) {
		        	adID = adInfo.getId();
		        }
		    } catch (GooglePlayServicesNotAvailableException e) {
		    	Logger.logE(LOG_TAG + "getAdID", e);
		    } catch (IOException e) {
		    	Logger.logE(LOG_TAG + "getAdID", e);
		    } catch (IllegalStateException e) {
		    	Logger.logE(LOG_TAG + "getAdID", e);
		    } catch (GooglePlayServicesRepairableException e) {
		    	Logger.logE(LOG_TAG + "getAdID", e);
		    }
		 return adID;
	}
	
	private String getUserAgent() {
		// Reads the standard http.agent system property, which is the platform's default HTTP user
		// agent string.
		return System.getProperty("http.agent");
	}
	

}
