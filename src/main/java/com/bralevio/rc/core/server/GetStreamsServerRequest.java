/*
 * Requests playback data for one station and unpacks the reply into a message, play modes, an
 * optional in-app purchase, a continuity flag, ad settings and stream URLs. buildRequest sends the
 * station ID and the Via value, and parseResponse fills the fields behind the getters. Optional
 * sections that are absent leave their fields untouched, which is null or 0 on a new request.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.data.InAppPurchase;
import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class GetStreamsServerRequest extends ServerRequest {
	private String _stationID;
	private String _via;

	private String _message;
	private int _playMode;
	private int _wap2Mode;	
	private InAppPurchase _inAppPurchase;
	private boolean _continuous;
	private AVPreroll _avPreroll;
	private int _interstitial;
	private int _interstitialOnStop;
	private StreamURL[] _streamURLs;

	public GetStreamsServerRequest(String stationID, String via) {
		super("GetStreams", true);
		
		_stationID = stationID;
		_via = via;
	}
	
	public String getMessage() { return _message; }
	public int getPlayMode() { return _playMode; }
	public int getWAP2Mode() { return _wap2Mode; }
	public StreamURL[] getStreamURLs() { return _streamURLs; }
	public InAppPurchase getInAppPurchase() { return _inAppPurchase; }
	public boolean getContinuous() { return _continuous; }
	public AVPreroll getAVPreroll() { return _avPreroll; }
	public int getInterstitial() { return _interstitial; }
	public int getInterstitialOnStop() { return _interstitialOnStop; }

	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.withElement("StationID", _stationID);
			xw.withElement("Via", _via);
		xw.endElement();
	}

	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		_message = XMLUtils.getChildElementStringValue(responseElement, "Message");
		_playMode = XMLUtils.getChildElementIntValue(responseElement, "PlayMode");
		_wap2Mode = XMLUtils.getChildElementIntValue(responseElement, "WAP2Mode");
	
		Element inAppPurchaseElement = XMLUtils.getChildElement(responseElement, "InAppPurchase");
		
		if(inAppPurchaseElement != null) {
			_inAppPurchase = new InAppPurchase(inAppPurchaseElement);
			// purchase() is invoked on the new object during parsing, before the ad and stream
			// sections are read.
			_inAppPurchase.purchase();
		}
		
		int continuousValue = XMLUtils.getChildElementIntValue(responseElement, "Continuous");
		
		// Any positive Continuous value counts as true, and 0 or a negative value as false; e.g. 2
		// gives true.
		_continuous = (continuousValue > 0);
		
		Element adsElement = XMLUtils.getChildElement(responseElement, "Ads");
		
		// Interstitial settings are read only inside Ads, so without Ads both stay 0 on a new
		// request. AVPreroll is optional within Ads and is built only when present.
		if(adsElement != null) {
			Element avPrerollElement = XMLUtils.getChildElement(adsElement, "AVPreroll");
			
			if(avPrerollElement != null) {
				// Duration is kept as a string, while Width and Height are read as ints.
				String duration = XMLUtils.getChildElementStringValue(avPrerollElement, "Duration");				
				String audioType = XMLUtils.getChildElementStringValue(avPrerollElement, "AudioType");
				String audioURL = XMLUtils.getChildElementStringValue(avPrerollElement, "AudioURL");				
				int width = XMLUtils.getChildElementIntValue(avPrerollElement, "Width");
				int height = XMLUtils.getChildElementIntValue(avPrerollElement, "Height");
				String imageURL = XMLUtils.getChildElementStringValue(avPrerollElement, "ImageURL");
				String clickURL = XMLUtils.getChildElementStringValue(avPrerollElement, "ClickURL");
				String iFrameURL = XMLUtils.getChildElementStringValue(avPrerollElement, "IFrameURL");
				
				_avPreroll = new AVPreroll(duration, audioType, audioURL, width, height, imageURL, clickURL, iFrameURL);
			}
			
			_interstitial = XMLUtils.getChildElementIntValue(adsElement, "Interstitial");
			_interstitialOnStop = XMLUtils.getChildElementIntValue(adsElement, "InterstitialOnStop");			
		}		
		
		Element streamsElement = XMLUtils.getChildElement(responseElement, "Streams");

		// _streamURLs stays null if no Streams element comes back; otherwise it has one entry per
		// URL child, in document order.
		if (streamsElement != null) {
			Element[] urlElements = XMLUtils.getChildElements(streamsElement, "URL");

			_streamURLs = new StreamURL[urlElements.length];
		
			for(int i = 0; i < urlElements.length; i++) {
				Element urlElement = urlElements[i];
				
				// The element text is the URL itself. The type, protocol, sn and flvsf attributes
				// supply the content type, protocol, stream number and FLV sound format.
				String url = XMLUtils.getElementStringValue(urlElement);				
				String contentType = XMLUtils.getAttributeStringValue(urlElement, "type");
				String protocol = XMLUtils.getAttributeStringValue(urlElement, "protocol");
				int streamNumber = XMLUtils.getAttributeIntValue(urlElement, "sn");
				int flvSoundFormat = XMLUtils.getAttributeIntValue(urlElement, "flvsf");
				
				_streamURLs[i] = new StreamURL(url, contentType, protocol, streamNumber, flvSoundFormat);
			}		
		}		
	}	
}
