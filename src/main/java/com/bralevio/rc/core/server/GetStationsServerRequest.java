/*
 * Fetches details for a list of station IDs and turns each returned Station element into a Station
 * object. buildRequest nests one StationID per requested ID under Params/Stations. parseResponse
 * fills the array that getStations returns, in the order the response lists the stations.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class GetStationsServerRequest extends ServerRequest {
	private String[] _stationIDs;
	/**
	 * Null until a response with a Stations element is parsed; it then holds one entry per Station
	 * element, which need not match the number of IDs sent.
	 */
	private Station[] _stations;

	public GetStationsServerRequest(String[] stationIDs) {
		super("GetStations", false);
		_stationIDs = stationIDs;
	}

	public Station[] getStations() { return _stations; }
	
	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
			xw.startElement("Stations");
				// _stationIDs must be non-null; an empty array writes a Stations element with no
				// StationID children.
				for(int i = 0; i < _stationIDs.length; i++) {
					xw.withElement("StationID", _stationIDs[i]);
				}
			xw.endElement();
		xw.endElement();
	}

	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		Element stationsElement = XMLUtils.getChildElement(responseElement, "Stations");

		// Without a Stations element _stations keeps its previous value, which is null on a new
		// request.
		if (stationsElement != null) {
			Element[] stationElements = XMLUtils.getChildElements(stationsElement, "Station");

			_stations = new Station[stationElements.length];
		
			for(int iStation = 0; iStation < stationElements.length; iStation++) {
				Element stationElement = stationElements[iStation];
		
				String id = XMLUtils.getAttributeStringValue(stationElement, "id");
				String name = XMLUtils.getChildElementStringValue(stationElement, "Name");
				String frequency = XMLUtils.getChildElementStringValue(stationElement, "Frequency");
				String displayName = XMLUtils.getChildElementStringValue(stationElement, "DisplayName");
				String description = XMLUtils.getChildElementStringValue(stationElement, "Description");
				String primaryLocation = XMLUtils.getChildElementStringValue(stationElement, "PrimaryLocation");
				int streamable = XMLUtils.getChildElementIntValue(stationElement, "Streamable");
				int showItems = XMLUtils.getChildElementIntValue(stationElement, "ShowItems");
				
				String adMobBannerID = null;
				String adMobInterstitialID = null;
				
				Element bannerAdsElement = XMLUtils.getChildElement(stationElement, "BannerAds");
				
				// Both ad unit IDs stay null unless BannerAds is present and the matching type is
				// AdMob. Banner and interstitial are checked separately, so one can be set without
				// the other.
				if(bannerAdsElement != null) {
					if("AdMob".equals(XMLUtils.getChildElementStringValue(bannerAdsElement, "BannerType"))) {
						adMobBannerID = XMLUtils.getChildElementStringValue(bannerAdsElement, "AdMobBannerUnitID");
					}

					if("AdMob".equals(XMLUtils.getChildElementStringValue(bannerAdsElement, "InterstitialType"))) {
						adMobInterstitialID = XMLUtils.getChildElementStringValue(bannerAdsElement, "AdMobInterstitialUnitID");
					}
				}
				
				_stations[iStation] = new Station(id, name, frequency, displayName, description, primaryLocation, streamable, showItems, 
					adMobBannerID, adMobInterstitialID);
			}
		}
	}
}
