/*
 * Fetches a generic list by its ID and turns each Item element in the response into a
 * GenericListItem. The item's "type" attribute picks the kind: "list" becomes a sub-list,
 * "station" a Station, "news" or "video" a NewsFeedItem, and "playlist" a PlaylistFeedItem. The
 * array keeps the order of the elements in the response. getItems returns it after parsing.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.GenericListItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.feed.NewsFeedItem;
import com.bralevio.rc.core.data.feed.PlaylistFeedItem;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class GetGenericListServerRequest extends ServerRequest {
	private String _id;
	/**
	 * Stays null if the response has no GenericList or Items element, so callers should tell null
	 * apart from an empty array.
	 */
	private GenericListItem[] _items;
	
	public GetGenericListServerRequest(String id) {
		super("GetGenericList", false);
		_id = id;
	}
	
	public GenericListItem[] getItems() {
		return _items;
	}
	
	@Override
	protected void buildRequest(XMLWriter xw) {
		xw.startElement("Params");
		xw.withElement("ListID", _id);
		xw.endElement();
	}
	
	@Override
	protected void parseResponse(Element responseElement, byte[] attachment) {
		Element genericListElement = XMLUtils.getChildElement(responseElement, "GenericList");
		if (genericListElement == null) {
			return;
		}
		Element itemsElement = XMLUtils.getChildElement(genericListElement, "Items");
		if (itemsElement == null) {
			return;
		}
		Element[] itemElements = XMLUtils.getChildElements(itemsElement, "Item");
		// The array has one slot per Item element, so an element whose type matches no branch
		// below leaves a null at its index, not a shorter array.
		_items = new GenericListItem[itemElements.length];
		boolean emphasizedB;
		for (int iItem = 0; iItem < itemElements.length; iItem++) {
			Element itemElement = itemElements[iItem];
			String itemType = XMLUtils.getAttributeStringValue(itemElement, "type");
			if (itemType.equals("list")) {
				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String text = XMLUtils.getChildElementStringValue(itemElement, "Text");
				int findEnabled = XMLUtils.getChildElementIntValue(itemElement, "FindEnabled");
				// Integer flags are read as booleans where any nonzero value means true; for
				// example, FindEnabled 1 or 2 gives true and 0 gives false.
				boolean findEnabledB = (findEnabled != 0);
				int filterable = XMLUtils.getChildElementIntValue(itemElement, "Filterable");
				boolean filterableB = (filterable != 0);
				int emphasized = XMLUtils.getChildElementIntValue(itemElement, "Emphasized");
				emphasizedB = (emphasized != 0);
				_items[iItem] = GenericList.get(id, text, findEnabledB, filterableB, emphasizedB);
			} else if (itemType.equals("station")) {
				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String name = XMLUtils.getChildElementStringValue(itemElement, "Name");
				String frequency = XMLUtils.getChildElementStringValue(itemElement, "Frequency");
				String displayName = XMLUtils.getChildElementStringValue(itemElement, "DisplayName");
				String description = XMLUtils.getChildElementStringValue(itemElement, "Description");
				String primaryLocation = XMLUtils.getChildElementStringValue(itemElement, "PrimaryLocation");
				int streamable = XMLUtils.getChildElementIntValue(itemElement, "Streamable");
				int showItems = XMLUtils.getChildElementIntValue(itemElement, "ShowItems");
				String adMobBannerID = null;
				String adMobInterstitialID = null;
				// Ad unit IDs stay null unless a BannerAds element is present and names AdMob for
				// that ad kind.
				Element bannerAdsElement = XMLUtils.getChildElement(itemElement, "BannerAds");
				if (bannerAdsElement != null) {
					String bannerType = XMLUtils.getChildElementStringValue(bannerAdsElement, "BannerType");
					// The banner and interstitial types are checked separately, so a station may
					// carry just one of the two AdMob unit IDs.
					if (bannerType.equals("AdMob"))
						adMobBannerID = XMLUtils.getChildElementStringValue(bannerAdsElement, "AdMobBannerUnitID");
					String interstitialType = XMLUtils.getChildElementStringValue(bannerAdsElement, "InterstitialType");
					if (interstitialType.equals("AdMob"))
						adMobInterstitialID = XMLUtils.getChildElementStringValue(bannerAdsElement, "AdMobInterstitialUnitID");
				}
				_items[iItem] = new Station(id, name, frequency, displayName, description, primaryLocation, streamable, showItems, adMobBannerID, adMobInterstitialID);
			} else if (itemType.equals("news") || itemType.equals("video")) {
				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String newsType = XMLUtils.getChildElementStringValue(itemElement, "NewsType");
				String title = XMLUtils.getChildElementStringValue(itemElement, "Title");
				String subtitle = XMLUtils.getChildElementStringValue(itemElement, "Subtitle");
				String imageUrl = XMLUtils.getChildElementStringValue(itemElement, "ImageUrl");
				int imageWidth = XMLUtils.getChildElementIntValue(itemElement, "ImageWidth");
				int imageHeight = XMLUtils.getChildElementIntValue(itemElement, "ImageHeight");
				String time = XMLUtils.getChildElementStringValue(itemElement, "Time");
				// The item's ClickUrl element is passed in as the feed item's url.
				String url = XMLUtils.getChildElementStringValue(itemElement, "ClickUrl");
				String thumbnailUrl = XMLUtils.getChildElementStringValue(itemElement, "ThumbnailUrl");
				int thumbnailWidth = XMLUtils.getChildElementIntValue(itemElement, "ThumbnailWidth");
				int thumbnailHeight = XMLUtils.getChildElementIntValue(itemElement, "ThumbnailHeight");
				_items[iItem] = new NewsFeedItem(id, title, subtitle, url, newsType, imageUrl, imageWidth, imageHeight, thumbnailUrl, thumbnailWidth, thumbnailHeight, time);
			} else if (itemType.equals("playlist")) {
				// Playlist items carry their own PlaylistType and AuxID, and they have no image or
				// thumbnail fields.
				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String type = XMLUtils.getChildElementStringValue(itemElement, "PlaylistType");
				String title = XMLUtils.getChildElementStringValue(itemElement, "Title");
				String subtitle = XMLUtils.getChildElementStringValue(itemElement, "Subtitle");
				String auxID = XMLUtils.getChildElementStringValue(itemElement, "AuxID");
				String time = XMLUtils.getChildElementStringValue(itemElement, "Time");
				String url = XMLUtils.getChildElementStringValue(itemElement, "ClickUrl");
				_items[iItem] = new PlaylistFeedItem(id, title, subtitle, url, time, type, auxID);
			}
		}
	}
}
