/*
 * Fetches the most recent playlist items for one station, up to a maximum count. parseResponse
 * reads the first Station's items and builds each one's list of actions (Rdio, GetIt and WebIt
 * entries) before creating the item through PlaylistItem.createItem. It also reads the station's
 * refresh time. The getters return these results after parsing.
 */
package com.bralevio.rc.core.server;

import android.text.TextUtils;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.PlaylistItemClientAdWebIt;
import com.bralevio.rc.core.data.PlaylistItemDoIt;
import com.bralevio.rc.core.data.PlaylistItemGetIt;
import com.bralevio.rc.core.data.PlaylistItemRdioIt;
import com.bralevio.rc.core.data.PlaylistItemWebIt;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.util.Vector;

import org.w3c.dom.Element;

public class GetLastStationItemsServerRequest extends ServerRequest {
	private String _stationID;
	private PlaylistItem[] _playlistItems;
	/**
	 * Stays 0 if the response has no Stations or Station element, because parsing returns before
	 * reading it.
	 */
	private int _refreshTime;
	private int _maxCount;
	
	// When set, each parsed item and its actions are logged
	public static boolean debug = false;
	
	public GetLastStationItemsServerRequest(String stationID, int maxCount) {
		super("GetLastStationItems", false);
		_stationID = stationID;
		_maxCount = maxCount;
	}
	
	public String getStationID() {
		return _stationID;
	}
	
	public int getMaxCount() {
		return _maxCount;
	}
	
	public PlaylistItem[] getPlaylistItems() {
		return _playlistItems;
	}
	
	public int getRefreshTime() {
		return _refreshTime;
	}
	
	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
		// The station ID is wrapped in a Stations element, but only this one station is sent.
		xw.startElement("Stations");
		xw.withElement("StationID", _stationID);
		xw.endElement();
		xw.withElement("MaxCount", _maxCount);
		xw.endElement();
	}
	
	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		Element stationsElement = XMLUtils.getChildElement(responseElement, "Stations");
		if (stationsElement == null)
			return;
		// Only the first Station element is read, which matches the single station sent in the
		// request.
		Element stationElement = XMLUtils.getChildElement(stationsElement, "Station");
		if (stationElement == null)
			return;
		Element itemsElement = XMLUtils.getChildElement(stationElement, "Items");
		if (itemsElement != null) {
			Element[] itemElements = XMLUtils.getChildElements(itemsElement, "Item");
			// Every Item element gets a slot, and each slot is filled, since no branch skips an
			// item.
			_playlistItems = new PlaylistItem[itemElements.length];
			for (int i = 0; i < itemElements.length; i++) {
				Element itemElement = itemElements[i];
				int detectionID = XMLUtils.getChildElementIntValue(itemElement, "DetectionID");
				String whenPlayed = XMLUtils.getChildElementStringValue(itemElement, "WhenPlayed");
				String type = XMLUtils.getChildElementStringValue(itemElement, "Type");
				String title = XMLUtils.getChildElementStringValue(itemElement, "Title");
				String subtitle = XMLUtils.getChildElementStringValue(itemElement, "Subtitle");
				String auxID = XMLUtils.getChildElementStringValue(itemElement, "AuxID");
				
				// Actions are added in a fixed order that stays in the final array: Rdio play,
				// then Rdio add, then GetIt, then the single WebIt, then each entry in the WebIts
				// list.
				Vector<PlaylistItemDoIt> doItsVector = new Vector<PlaylistItemDoIt>();
				String rdioID = XMLUtils.getChildElementStringValue(itemElement, "RdioID");
				Logger.logD("rdioID=" + rdioID);
				if (rdioID != null) {
					// One Rdio ID gives two actions, PLAY and then ADD.
					doItsVector.addElement(new PlaylistItemRdioIt(rdioID, PlaylistItemRdioIt.Verb.PLAY));
					doItsVector.addElement(new PlaylistItemRdioIt(rdioID, PlaylistItemRdioIt.Verb.ADD));
				}
				String getItMenuItemText = XMLUtils.getChildElementStringValue(itemElement, "GetItMenuItemText");
				if (getItMenuItemText != null) {
					// The GetIt action uses this request's station ID together with the item's
					// type and aux ID.
					doItsVector.addElement(new PlaylistItemGetIt(getItMenuItemText, _stationID, type, auxID));
				}
				String webItMenuItemText = XMLUtils.getChildElementStringValue(itemElement, "WebItMenuItemText");
				String webItIcon = XMLUtils.getChildElementStringValue(itemElement, "WebItIcon");
				String webItURL = XMLUtils.getChildElementStringValue(itemElement, "WebItURL");
				int webItURLType = XMLUtils.getChildElementIntValue(itemElement, "WebItURLType");
				if (webItMenuItemText != null) {
					// An Advertisement item with a non-empty aux ID gets a client-ad WebIt that
					// carries the aux ID; any other item, or an ad without an aux ID, gets a plain
					// WebIt.
					if (!type.equals("Advertisement") || TextUtils.isEmpty(auxID)) {
						// The single WebIt always has a share value of 0, while entries in the
						// WebIts list use their own Share value.
						doItsVector.addElement(new PlaylistItemWebIt(webItMenuItemText, webItIcon, 0, webItURL, webItURLType));
					}
					else {
						doItsVector.addElement(new PlaylistItemClientAdWebIt(webItMenuItemText, webItIcon, 0, webItURL, webItURLType, auxID));
					}
				}
				Element webItsElement = XMLUtils.getChildElement(itemElement, "WebIts");
				if (webItsElement != null) {
					Element[] webItElements = XMLUtils.getChildElements(webItsElement, "WebIt");
					// This null check lets a WebIts element with no WebIt children add no actions.
					if (webItElements != null) {
						for (int iWebIt = 0; iWebIt < webItElements.length; iWebIt++) {
							Element webItElement = webItElements[iWebIt];
							String menuItemText = XMLUtils.getChildElementStringValue(webItElement, "MenuItemText");
							String icon = XMLUtils.getChildElementStringValue(webItElement, "Icon");
							int share = XMLUtils.getChildElementIntValue(webItElement, "Share");
							String url = XMLUtils.getChildElementStringValue(webItElement, "URL");
							int urlType = XMLUtils.getChildElementIntValue(webItElement, "URLType");
							doItsVector.addElement(new PlaylistItemWebIt(menuItemText, icon, share, url, urlType));
						}
					}
				}
				PlaylistItemDoIt[] doIts = new PlaylistItemDoIt[doItsVector.size()];
				// Copies the collected actions into a fixed array, in the order they were added,
				// for the item.
				doItsVector.copyInto(doIts);
				
				_playlistItems[i] = PlaylistItem.createItem(detectionID, whenPlayed, type, title, subtitle, auxID, doIts);
				
				// Debug output uses the error level, so it still shows when lower log levels are
				// filtered out.
				if (debug) {
					Logger.logE("item: " + auxID + " " + title);
					for (PlaylistItemDoIt di : doIts) {
						Logger.logE("  " + di);
					}
				}
			}
		}
		// The refresh time is read from the Station element even when it has no Items element.
		_refreshTime = XMLUtils.getChildElementIntValue(stationElement, "RefreshTime");
	}
}
