/*
 * Asks the server for a banner ad of a given size for a station, sending a cookie and user agent.
 * parseResponse then fills the text, image URL, click URL, refresh value and a new cookie, which
 * the getters return. Those getters are meaningful only after a response has been parsed.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class GetBannerAdServerRequest extends ServerRequest {
	private String _text;
	private String _imageUrl;
	private String _clickUrl;
	private int _refresh;
	private String _cookie;
	private int _width;
	private int _height;
	private String _stationID;
	private String _ua;
	
	public GetBannerAdServerRequest(int width, int height, String stationID, String cookie, String ua) {
		super("GetBannerAd", false);
		_width = width;
		_height = height;
		_stationID = stationID;
		_cookie = cookie;
		_ua = ua;
	}
	
	public String getText() {
		return _text;
	}
	
	public String getImageUrl() {
		return _imageUrl;
	}
	
	public String getClickUrl() {
		return _clickUrl;
	}
	
	public int getRefresh() {
		return _refresh;
	}
	
	public String getCookie() {
		return _cookie;
	}
	
	/**
	 * The cookie sent here is the one given to the constructor, or the one from a response if this
	 * object has already parsed one.
	 */
	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
		xw.withElement("Width", _width);
		xw.withElement("Height", _height);
		xw.withElement("StationID", _stationID);
		xw.withElement("Cookie", _cookie);
		xw.withElement("UA", _ua);
		xw.endElement();
	}
	
	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		Element bannerAdElement = XMLUtils.getChildElement(responseElement, "BannerAd");
		if (bannerAdElement != null) {
			_text = XMLUtils.getChildElementStringValue(bannerAdElement, "Text");
			_imageUrl = XMLUtils.getChildElementStringValue(bannerAdElement, "ImageUrl");
			_clickUrl = XMLUtils.getChildElementStringValue(bannerAdElement, "ClickUrl");
			_cookie = XMLUtils.getChildElementStringValue(bannerAdElement, "Cookie");
			_refresh = XMLUtils.getChildElementIntValue(bannerAdElement, "Refresh");
		}
	}
}
