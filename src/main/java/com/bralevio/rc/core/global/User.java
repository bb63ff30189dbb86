/*
 * Holds the user's settings and server-sent feature switches in one object reached through a
 * static instance, and keeps most of them in the application's SharedPreferences.
 * saveClientFeatureFromServer unpacks a server response into feature keys. The many getters read
 * those keys back with fixed defaults through the typed getFromPref overloads. The current station
 * is cached in memory, rebuilt from its keys on first read, written back on every change and
 * announced to registered listeners. Favorites and recently played IDs are stored as comma-joined
 * strings, and two server lists are kept as XML text and parsed once into cached arrays.
 */
package com.bralevio.rc.core.global;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bralevio.rc.core.AdType;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.FavoritesList;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.RecentlyPlayedList;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.server.RegisterClientServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Constructing a User makes it the shared instance; the static methods work without one, since
 * they reach preferences through the application object directly.
 */
public class User {
	
	// Preference keys
	/* Streaming */
	private static final String PREF_CLIENT_FEATURES_STREAMING_STATUS = "clientFeatures.StreamingStatus";
	/**
	 * Each constant here is the stored name of a preference, so changing a string value leaves
	 * data saved under the old name unreadable through this class. Every clientFeatures. key is
	 * written only by saveClientFeatureFromServer, while the pref. keys come either from that
	 * method or from the setters further down.
	 */
	private static final String PREF_CLIENT_FEATURES_STREAMING_WIFI_ONLY = "clientFeatures.StreamingWiFiOnly";
	private static final String PREF_CLIENT_FEATURES_STREAMING_MESSAGE_ON_USE = "clientFeatures.StreamingMessageOnUse";
	/* Social */
	private static final String PREF_CLIENT_FEATURES_SOCIAL_STATUS = "clientFeatures.SocialStatus";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_URL = "clientFeatures.SocialURL";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_MESSAGE_ON_USE = "clientFeatures.SocialMessageOnUse";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_MENU_ITEM_TEXT = "clientFeatures.SocialMenuItemText";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_URL_TYPE = "clientFeatures.SocialURLType";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_ICON = "clientFeatures.SocialIcon";
	/* Location */
	private static final String PREF_CLIENT_FEATURES_LOCATION_STATUS = "clientFeatures.LocationStatus";
	private static final String PREF_CLIENT_FEATURES_LOCATION_INTERVAL = "clientFeatures.LocationInterval";
	/* Cell Info */
	private static final String PREF_CLIENT_FEATURES_CELL_INFO_STATUS = "clientFeatures.CellInfoStatus";
	private static final String PREF_CLIENT_FEATURES_CELL_INFO_INTERVAL = "clientFeatures.CellInfoInterval";
	/* Client Ad Impressions */
	private static final String PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_STATUS = "clientFeatures.ClientAdImpressionStatus";
	private static final String PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_TIMER1 = "clientFeatures.ClientAdImpressionTimer1";
	private static final String PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_TIMER2 = "clientFeatures.ClientAdImpressionTimer2";
	/* Generic Lists */
	private static final String PREF_CLIENT_FEATURES_GENERIC_LISTS = "clientFeatures.GenericLists";
	/* Scringo */
	private static final String PREF_SCRINGO_APP_ID = "pref.scringoAppId";
	/**
	 * This key and the app ID key above carry the pref. prefix yet are filled from the server
	 * response, not from a user setter.
	 */
	private static final String PREF_SCRINGO_STATUS = "pref.scringoStatus";
	/* Rdio */
	private static final String PREF_CLIENT_FEATURES_RDIO_STATUS = "clientFeatures.RdioStatus";
	private static final String PREF_CLIENT_FEATURES_RDIO_APIKEY = "clientFeatures.RdioAPIKey";
	private static final String PREF_CLIENT_FEATURES_RDIO_APISECRET = "clientFeatures.RdioAPISecret";
	private static final String PREF_CLIENT_FEATURES_RDIO_PACKAGENAME = "clientFeatures.RdioPackageName";
	private static final String PREF_CLIENT_FEATURES_RDIO_INSTALLLINK = "clientFeatures.RdioInstallLink";
	private static final String PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTNAME = "clientFeatures.RdioNobexPlaylistName";
	private static final String PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTDESCRIPTION = "clientFeatures.RdioNobexPlaylistDescription";
	private static final String PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTISPUBLISHED = "clientFeatures.RdioNobexPlaylistIsPublished";
	/**
	 * Holds the serialized Playlists XML element, not a ready list of keys; the playlist-key
	 * getter further down extracts the keys from it.
	 */
	private static final String PREF_CLIENT_FEATURES_RDIO_PLAYLISTS = "clientFeatures.RdioNobexPlaylists";
	/**
	 * The access token and secret are written only through the setter that stores both in one
	 * commit.
	 */
	private static final String PREF_RDIO_ACCESSTOKEN = "pref.RdioAccessToken";
	private static final String PREF_RDIO_ACCESSSECRET = "pref.RdioAccessSecret";
	private static final String PREF_RDIO_PROMPTSHOWN  = "pref.RdioPromptShown";
	/* PUSH */
	private static final String PREF_CLIENT_FEATURES_PUSH_STATUS = "clientFeatures.PushStatus";
	private static final String PREF_CLIENT_FEATURES_PUSH_SENDERID = "clientFeatures.PushSenderID";
	/**
	 * A local switch that defaults to true when unset, kept apart from the server-sent push status
	 * key above.
	 */
	private static final String PREF_PUSH_ALLOWED = "pref.pushAllowed";
	private static final String PREF_PUSH_TOKEN = "pref.pushToken";
	/**
	 * These keys record the client version, OS version and sender ID stored alongside the token;
	 * setPushToken writes all four values in one commit.
	 */
	private static final String PREF_PUSH_TOKEN_CLIENT_VERSION = "pref.pushTokenClientVersion";
	private static final String PREF_PUSH_TOKEN_OS_VERSION = "pref.pushTokenOSVersion";
	private static final String PREF_PUSH_TOKEN_SENDERID = "pref.pushTokenSenderID";
	private static final String PREF_PUSH_LAST_RECEIVED_MSGID = "pref.pushLastReceivedMsgID";
	/* Station Chat */
	private static final String PREF_CLIENT_FEATURES_STATION_CHAT_STATUS = "clientFeatures.StationChatStatus";	
	/* Banner Ads */
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_STATUS = "clientFeatures.BannerAdsStatus";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_TEST_MODE = "clientFeatures.BannerAdsTestMode";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_HTML = "clientFeatures.BannerAdsHtml";	
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_HTML_BASE_URL = "clientFeatures.BannerAdsHtmlBaseUrl";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_URL = "clientFeatures.BannerAdsUrl";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ZONE_ID = "clientFeatures.BannerAdsZoneID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_GBA_MODE = "clientFeatures.BannerAdsGBAMode";
	/**
	 * These four ID keys are written only when the response's AdSource matches neither of the two
	 * named sources; values stored earlier stay when a later response picks another source.
	 */
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_BANNER_INV_ID = "clientFeatures.BannerAdsSamsungBannerInvID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_PLAY_INV_ID = "clientFeatures.BannerAdsSamsungPlayInvID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_BANNER_UNIT_ID = "clientFeatures.BannerAdsGoogleBannerUnitID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_PLAY_UNIT_ID = "clientFeatures.BannerAdsGooglePlayUnitID";
	/**
	 * Written only in the branch where AdSource equals the first named source string in
	 * saveClientFeatureFromServer.
	 */
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_REFRESH_RATE = "clientFeatures.BannerAdsAdMarvelRefreshRate";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_PARTNER_ID = "clientFeatures.BannerAdsAdMarvelPartnerID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_SITE_ID = "clientFeatures.BannerAdsAdMarvelSiteID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_SITE_ID = "clientFeatures.BannerAdsAdMarvelInterstitialSiteID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_TIMEOUT = "clientFeatures.BannerAdsAdMarvelInterstitialTimeout";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_MILLENNIAL_APID = "clientFeatures.BannerAdsMillennialAPID";
	
	/* Google analytics */
	private static final String PREF_CLIENT_FEATURES_GA_STATUS = "clientFeatures.GAStatus";
	private static final String PREF_CLIENT_FEATURES_GA_ID = "clientFeatures.GAID";
	
	/* OnDemand */
	private static final String PREF_CLIENT_FEATURES_ONDEMAND_STATUS = "clientFeatures.OnDemandStatus";
	/* Start App Ads */
	private static final String PREF_CLIENT_FEATURES_STARTAPPADS_DEVELOPERID = "clientFeatures.StartAppAdsDeveloperID";
	private static final String PREF_CLIENT_FEATURES_STARTAPPADS_APPID = "clientFeatures.StartAppAdsAppID";
	private static final String PREF_CLIENT_FEATURES_STARTAPPADS_BANNERS = "clientFeatures.StartAppAdsBanners";
	private static final String PREF_CLIENT_FEATURES_STARTAPPADS_INTERSTITIALS = "clientFeatures.StartAppAdsInterstitials";
	private static final String PREF_CLIENT_FEATURES_STARTAPPADS_SPLASHADS = "clientFeatures.StartAppAdsSplashAds";
	private static final String PREF_CLIENT_FEATURES_STARTAPPADS_RETURNADS = "clientFeatures.StartAppAdsReturnAds";
	private static final String PREF_CLIENT_FEATURES_STARTAPPADS_EXITADS = "clientFeatures.StartAppAdsExitAds";
	private static final String PREF_CLIENT_FEATURES_STARTAPPADS_SLIDER = "clientFeatures.StartAppAdsSlider";
		
	/**
	 * User-interface choices written by their setters; each getter supplies its own default, such
	 * as 60 for the sleep time and true for the station pane and favorites tab.
	 */
	private static final String PREF_PLAYLIST_MODE = "pref.playlistMode";
	private static final String PREF_AUTO_START = "pref.autoStart";
	private static final String PREF_AUTO_SLEEP_TIME_IN_MINUTES = "pref.autoSleepTimeInMinutes";
	private static final String PREF_OPEN_TAB = "pref.openTab";
	private static final String PREF_MY_STATION_OPEN = "pref.myStationOpen";
	private static final String PREF_PLAYLIST_DRAWER_OPEN = "pref.playlistDrawerOpen";
	private static final String PREF_FAVORITES_TAB_SELECTED = "pref.favoritesTabSelected";
	
	// current station preferences
	private static final String PREF_CURRENT_STATION_ID = "currentStationId";
	/**
	 * The ID key gates the rest: updateCurrentStationFromPref builds a Station only when an ID is
	 * stored, so these other keys may remain after a clear without any effect.
	 */
	private static final String PREF_CURRENT_STATION_NAME = "currentStationName";
	private static final String PREF_CURRENT_STATION_FREQUENCY = "currentStationFrequency";
	private static final String PREF_CURRENT_STATION_DISPLAY_NAME = "currentStationDisplayName";
	private static final String PREF_CURRENT_STATION_DESCRIPTION = "currentStationDescription";
	private static final String PREF_CURRENT_STATION_PRIMARY_LOCATION = "currentStationPrimaryLocation";
	private static final String PREF_CURRENT_STATION_STREAMABLE = "currentStationStreamable";
	private static final String PREF_CURRENT_STATION_SHOW_ITEMS = "currentStationShowItems";
	private static final String PREF_CURRENT_STATION_ADMOB_BANNERID = "currentStationAdMobBannerID";
	private static final String PREF_CURRENT_STATION_ADMOB_INTERSTITIALID = "currentStationAdMobInterstitialID";

	/**
	 * Read with a default of true, so the pane counts as visible until set otherwise.
	 */
	private static final String PREF_CURRENT_FAVORITES_PANE_VISIBLE = "currentFavoritesPaneVisible";
	
	/**
	 * Both ID lists are stored as comma-terminated strings, for example "12,34," for two IDs,
	 * built by formatArray and split back by parseArray.
	 */
	private static final String PREF_RECENTLY_PLAYED_STATION_IDS = "recentlyPlayedStationIds";
	private static final String PREF_FAVORITES_STATION_IDS = "favoritesStationIds";
	/**
	 * An opaque string passed through unchanged by getCachedStations and setCachedStations.
	 */
	private static final String PREF_USER_CACHED_STATIONS = "userCachedStations";
	
	/**
	 * Reads as false until a value is stored; its setter also notifies the single registered
	 * listener.
	 */
	private static final String PREF_CARRIER_ACCEPTABLE_FOR_STREAMING = "carrierAcceptableForStreaming";
	
	/**
	 * Set by the constructor and cleared by stop(); getInstance returns null before the first
	 * construction and after stop, and a second construction replaces the first.
	 */
	private static User instance = null;

	/**
	 * These identity fields live only in memory; the setters here never write them to preferences,
	 * so they must be set again on a new instance.
	 */
	private int clientID;
	private String clientGUID;
	private String emailAddress;
	private String subscriptionKey;
	/**
	 * Null until initFavorites runs; the recently played list is likewise null until its init
	 * method runs, and again after deleteRecentlyPlayedList.
	 */
	private FavoritesList favoritesList;
	private RecentlyPlayedList recentlyPlayedList;
	/**
	 * Null means not yet loaded or cleared; getCurrentStation then tries preferences again.
	 */
	private Station currentStation;
	
	/**
	 * An ArrayList allows the same listener twice, in which case it is called twice per change and
	 * one remove call drops only the first copy.
	 */
	private List<StationChangedListener> stationChangedListeners = new ArrayList<StationChangedListener>();
	
	private String aboutNote;
	/**
	 * Parsed once from the stored XML and then kept for the life of this object, so later saves of
	 * feature data do not change it; stays null while nothing can be parsed.
	 */
	private GenericList[] _genericLists;
	/**
	 * Built the same lazy way as the generic lists cache, from the stored playlists XML, and
	 * likewise kept once non-null.
	 */
	private String[] _rdioPlaylistKeys;
	/**
	 * A single slot rather than a list: setting a new listener replaces the previous one.
	 */
	private CarrierAcceptableForStreamingListener carrierAcceptableForStreamingListener;
	 
	/**
	 * Called synchronously by setCurrentStation after the new station is saved, and with null when
	 * the station is cleared.
	 */
	public interface StationChangedListener {
		void onStationChanged(Station station);
	}
	
	/**
	 * Clears only the static reference; this object's fields and listeners stay as they are for
	 * any code still holding it.
	 */
	public void stop() {
		instance = null;
	}
	
	/**
	 * After this, getRecentlyPlayedList returns null until initRecentlyPlayedList builds a new
	 * list; the stored ID string in preferences is not touched.
	 */
	public void deleteRecentlyPlayedList() {
		recentlyPlayedList = null;
	}
	
	public void addStationChangedListener(StationChangedListener listener) {
		stationChangedListeners.add(listener);
	}
	
	public void removeStationChangedListener(StationChangedListener listener) {
		stationChangedListeners.remove(listener);
	}

	/**
	 * Registers the new object as the shared instance and initializes nothing else, so the lists
	 * need their init methods before use.
	 */
	public User() {
		instance = this;
	}

	/**
	 * Each call replaces any existing list with a fresh FavoritesList.
	 */
	public void initFavorites() {
		this.favoritesList = new FavoritesList();
	}
	
	public void initRecentlyPlayedList() {
		this.recentlyPlayedList = new RecentlyPlayedList();
	}
	
	/**
	 * May return null; see the instance field.
	 */
	public static User getInstance() {
		return instance;
	}
	
	public FavoritesList getFavoritesList() {
		return favoritesList;
	}

	public RecentlyPlayedList getRecentlyPlayedList() {
		return recentlyPlayedList;
	}
	
	public int getClientID() {
		return clientID;
	}

	public String getClientGUID() {
		return clientGUID;
	}
	
	public String getEmailAddress() {
		return emailAddress; 
	}
	
	/**
	 * onEmailFailed serves both a rejected address and a finished request without a response;
	 * onEmailChanged is called only for a finished request that got a response.
	 */
	public interface EmailAddressChangeListener {
		void onEmailChanged();
		void onEmailFailed(String errorMessage);
	}
	
	/**
	 * Validates locally first, so an invalid address fails synchronously before any request is
	 * built. Otherwise the listener is notified later from the request's phase callback. This
	 * method does not change the emailAddress field.
	 */
	public void requestEmailAddressChange(String newEmail, final EmailAddressChangeListener listener) {
		if (!Utils.isEmailAddressValid(newEmail)) {
			listener.onEmailFailed(Localization.getString("LABEL_DETAILS_VALID_EMAIL"));
			return;
			
		}
		// The second constructor argument is passed as null; only the new address is supplied.
		RegisterClientServerRequest request = new RegisterClientServerRequest(newEmail, null);
		request.addChangeListener(new ServerRequest.ChangeListener() {
			@Override
			public void onRequestPhaseChange(ServerRequest request) {
				// Intermediate phases are ignored; only DONE leads to a callback.
				ServerRequest.Phase phase = request.getPhase();
				if (phase == ServerRequest.Phase.DONE) {
					ServerRequest.Result result = request.getResult();
					// Any result other than RESPONSE is reported as a save failure with the same
					// localized text.
					if (result == ServerRequest.Result.RESPONSE) {
						listener.onEmailChanged();
					} else {
						listener.onEmailFailed(Localization.getString("LABEL_SAVING_FAILED"));
					}
				}
			}
		});
		// The change listener is attached before send, so it sees every phase change that send
		// triggers.
		request.send();
	}

	public String getSubscriptionKey() {
		return subscriptionKey;
	}

	public String getAboutNote() {
		return aboutNote;
	}

	public void setClientID(int clientID) {
		this.clientID = clientID;
	}

	public void setClientGUID(String clientGUID) {
		this.clientGUID = clientGUID;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setSubscriptionKey(String subscriptionKey) {
		this.subscriptionKey = subscriptionKey;
	}

	public void setAboutNote(String aboutNote) {
		this.aboutNote = aboutNote;
	}

	/**
	 * Loads from preferences lazily when nothing is cached; it can still return null when no
	 * station ID is stored.
	 */
	public Station getCurrentStation() {
		Log.d("BJ", "getCurrentStation on enter " + currentStation);
		if (currentStation == null) {
			updateCurrentStationFromPref();
		}
		Log.d("BJ", "getCurrentStation returning " + currentStation);
		return currentStation;
	}

	/**
	 * Rebuilds the station from its stored fields, migrating an ID stored as an int to a string on
	 * the way.
	 */
	private void updateCurrentStationFromPref() {
		SharedPreferences preferences = getPref();
		String stationId;
		// SharedPreferences.getString throws ClassCastException when the value stored under this
		// key is not a string.
		try {
			stationId = preferences.getString(PREF_CURRENT_STATION_ID, null);
		} catch (ClassCastException e) {
			// the id may be stored as an int; convert it to a string
			int iStationId = preferences.getInt(PREF_CURRENT_STATION_ID, 0);
			// For a stored int 42 this yields "42", which is written back as a string so the next
			// read takes the normal path.
			stationId = Integer.toString(iStationId);
			// commit blocks until written, so the migrated string is stored before the remaining
			// fields are read.
			preferences.edit().remove(PREF_CURRENT_STATION_ID).putString(PREF_CURRENT_STATION_ID, stationId).commit();
		}
		// Without an ID nothing is built and currentStation stays null, whatever other station
		// keys remain.
		if (stationId != null) {
			String name = preferences.getString(PREF_CURRENT_STATION_NAME, null);
			String frequency = preferences.getString(PREF_CURRENT_STATION_FREQUENCY, null);
			String displayName = preferences.getString(PREF_CURRENT_STATION_DISPLAY_NAME, null);
			String description = preferences.getString(PREF_CURRENT_STATION_DESCRIPTION, null);
			String primaryLocation = preferences.getString(PREF_CURRENT_STATION_PRIMARY_LOCATION, null);
			// Missing int fields default to 0 and missing strings to null.
			int streamable = preferences.getInt(PREF_CURRENT_STATION_STREAMABLE, 0);
			int showItems = preferences.getInt(PREF_CURRENT_STATION_SHOW_ITEMS, 0);
			String adMobBannerID = preferences.getString(PREF_CURRENT_STATION_ADMOB_BANNERID, null);
			String adMobInterstitialID = preferences.getString(PREF_CURRENT_STATION_ADMOB_INTERSTITIALID, null);
			currentStation = new Station(stationId, name, frequency, displayName, description, primaryLocation, streamable, showItems, adMobBannerID, adMobInterstitialID);
		}
	}

	/**
	 * Looks up the database's cached copy of the station by the current station's ID, replaces the
	 * in-memory station with it and persists it. Unlike setCurrentStation, it notifies no
	 * listeners. Because it calls getCurrentStation, it also triggers the lazy preference load
	 * when nothing is cached.
	 */
	public void updateCurrentStationOnStartup() {
		Station newData = DatabaseHandler.getInstance().getCachedStations().getStation(getCurrentStation().getID());
		currentStation = newData; 
		saveCurrentStationToPref();
	}
	
	/**
	 * The station is persisted before listeners run, so a listener that reads preferences or calls
	 * getCurrentStation sees the new value. Passing null clears the stored ID and notifies
	 * listeners with null.
	 */
	public void setCurrentStation(Station currentStation) {
		this.currentStation = currentStation;
		saveCurrentStationToPref();
		for (StationChangedListener listener : stationChangedListeners) {
			listener.onStationChanged(currentStation);
		}
	}

	/**
	 * Writes every field through one editor and one commit; for null only the ID key is removed,
	 * which alone makes the next load produce no station.
	 */
	private void saveCurrentStationToPref() {
		SharedPreferences.Editor editor = getPref().edit();
		if (currentStation == null) {
			editor.remove(PREF_CURRENT_STATION_ID);
			editor.commit();
		} else {
			editor.putString(PREF_CURRENT_STATION_ID, currentStation.getID());
			editor.putString(PREF_CURRENT_STATION_NAME, currentStation.getName());
			editor.putString(PREF_CURRENT_STATION_FREQUENCY, currentStation.getFrequency());
			editor.putString(PREF_CURRENT_STATION_DISPLAY_NAME, currentStation.getDisplayName());
			editor.putString(PREF_CURRENT_STATION_DESCRIPTION, currentStation.getDescription());
			editor.putString(PREF_CURRENT_STATION_PRIMARY_LOCATION, currentStation.getPrimaryLocation());
			editor.putInt(PREF_CURRENT_STATION_STREAMABLE, currentStation.getStreamable());
			editor.putInt(PREF_CURRENT_STATION_SHOW_ITEMS, currentStation.getShowItems());
			editor.putString(PREF_CURRENT_STATION_ADMOB_BANNERID, currentStation.getAdMobBannerID());
			editor.putString(PREF_CURRENT_STATION_ADMOB_INTERSTITIALID, currentStation.getAdMobInterstitialID());
			editor.commit();
		}
	}

	public void setFavoritesPaneVisible(boolean visible) {
		getPref().edit().putBoolean(PREF_CURRENT_FAVORITES_PANE_VISIBLE, visible).commit();
	}

	public boolean getFavoritesPaneVisible() {
		return getPref().getBoolean(PREF_CURRENT_FAVORITES_PANE_VISIBLE, true);
	}

	public String getCachedStations() {
		return getPref().getString(PREF_USER_CACHED_STATIONS, null);
	}

	public void setCachedStations(String userStations) {
		getPref().edit().putString(PREF_USER_CACHED_STATIONS, userStations).commit();
	}
	
	/**
	 * Returns null when nothing has been stored and an empty array when an empty string was
	 * stored, so callers can tell "never saved" from "saved empty".
	 */
	public String[] getFavoriteStationIDs() {
		return parseArray(getPref().getString(PREF_FAVORITES_STATION_IDS, null));
	}
	
	public String[] getRecentlyPlayedStationIDs() {
		return parseArray(getPref().getString(PREF_RECENTLY_PLAYED_STATION_IDS, null));
	}
	
	/**
	 * String.split drops trailing empty strings, so the trailing comma written by formatArray
	 * yields no extra element: "12,34," splits to ["12","34"].
	 */
	private String[] parseArray(String str) {
		if (str == null) {
			return null;
		} else if (str.length() == 0) {
			return new String[0];
		} else {
			return str.split(",");
		}
	}
	
	/**
	 * The array must not be null, since formatArray reads its length directly.
	 */
	public void setFavoriteStationIDs(String[] stationIDs) {
		getPref().edit().putString(PREF_FAVORITES_STATION_IDS, formatArray(stationIDs)).commit();
	}

	public void setRecentlyPlayedStationIDs(String[] stationIDs) {
		getPref().edit().putString(PREF_RECENTLY_PLAYED_STATION_IDS, formatArray(stationIDs)).commit();
	}
	
	/**
	 * Appends a comma after every element, including the last; an empty array gives the empty
	 * string, which parseArray reads back as a zero-length array. An element that contains a comma
	 * would come back as two elements.
	 */
	private String formatArray(String[] a) {
		String r = "";
		if (a.length > 0) {
			for (String e : a) {
				r += e + ",";
			}
		}
		return r;
	}
	
	public boolean isCarrierAcceptableForStreaming() {
		return getPref().getBoolean(PREF_CARRIER_ACCEPTABLE_FOR_STREAMING, false);
	}
	
	public interface CarrierAcceptableForStreamingListener {
		public void onCarrierAcceptableForStreamingChanged(boolean isCarrierAcceptableForStreaming);
	}
	
	public void setCarrierAcceptableForStreamingListener(CarrierAcceptableForStreamingListener listener) {
		carrierAcceptableForStreamingListener = listener;
	}
	
	public void removeCarrierAcceptableForStreamingListener() {
		carrierAcceptableForStreamingListener = null;
	}
	
	/**
	 * The value is committed before the listener runs, so the listener and
	 * isCarrierAcceptableForStreaming agree; the listener is called even when the value did not
	 * change.
	 */
	public void setCarrierAcceptableForStreaming(boolean isCarrierAcceptableForStreaming) {
		getPref().edit().putBoolean(PREF_CARRIER_ACCEPTABLE_FOR_STREAMING, isCarrierAcceptableForStreaming).commit();
		if (carrierAcceptableForStreamingListener != null) {
			carrierAcceptableForStreamingListener.onCarrierAcceptableForStreamingChanged(isCarrierAcceptableForStreaming);
		}
	}

	/**
	 * Reads the Features element of a server response and writes each known Feature's children
	 * into preferences through one editor committed at the end. Feature blocks absent from the
	 * response leave their earlier stored values untouched, except the on-demand status, which is
	 * rewritten every time. When the response has no Features element nothing is written and the
	 * station is left alone.
	 */
	public void saveClientFeatureFromServer(Element response) {
		// The old on-demand status is read before any writes so it can be compared after the
		// commit.
		int onDemandOldStatus = getFromPref(PREF_CLIENT_FEATURES_ONDEMAND_STATUS, 0);
		// Stays 0 unless an OnDemand feature appears, so a response without that block turns it
		// off: old 1, no OnDemand block, new 0.
		int onDemandNewStatus = 0;
		Element featuresElement = XMLUtils.getChildElement(response, "Features");
		if (featuresElement != null) {
			SharedPreferences.Editor editor = getPref().edit();
			Element[] featureElements = XMLUtils.getChildElements(featuresElement, "Feature");
			for (int iFeature = 0; iFeature < featureElements.length; iFeature++) {
				Element featureElement = featureElements[iFeature];
				String name = XMLUtils.getAttributeStringValue(featureElement, "name");
				// Names are matched case-sensitively; Testing and ConnectionParams are accepted
				// but store nothing, the same as unknown names.
				if (name.equals("Streaming")) {
					// Both flags are stored as ints; the streaming status getter defaults to 1
					// when this has never been stored.
					int status = XMLUtils.getChildElementIntValue(featureElement, "Status");
					int wifiOnly = XMLUtils.getChildElementIntValue(featureElement, "WiFiOnly");
					String messageOnUse = XMLUtils.getChildElementStringValue(featureElement, "MessageOnUse");
					editor.putInt(PREF_CLIENT_FEATURES_STREAMING_STATUS, status);
					editor.putInt(PREF_CLIENT_FEATURES_STREAMING_WIFI_ONLY, wifiOnly);
					editor.putString(PREF_CLIENT_FEATURES_STREAMING_MESSAGE_ON_USE, messageOnUse);
				} else if (name.equals("Testing")) {
				} else if (name.equals("StationChat")) {
					int status = XMLUtils.getChildElementIntValue(featureElement, "Status");
					editor.putInt(PREF_CLIENT_FEATURES_STATION_CHAT_STATUS, status);
				} else if (name.equals("BannerAds")) {
					int status = XMLUtils.getChildElementIntValue(featureElement, "Status");
					int zoneID = XMLUtils.getChildElementIntValue(featureElement, "ZoneID");
					int testMode = XMLUtils.getChildElementIntValue(featureElement, "TestMode");
					String html = XMLUtils.getChildElementStringValue(featureElement, "AdHtml");
					String htmlBaseUrl = XMLUtils.getChildElementStringValue(featureElement, "AdHtmlBaseUrl");
					String url = XMLUtils.getChildElementStringValue(featureElement, "AdUrl");
					
					// Every ad field is read up front whatever the AdSource; the branch below
					// decides which of them are stored.
					int gbaMode = XMLUtils.getChildElementIntValue(featureElement, "GBAMode");
					String samsungBannerInvID = XMLUtils.getChildElementStringValue(featureElement, "SamsungBannerInvID");
					String samsungPlayInvID = XMLUtils.getChildElementStringValue(featureElement, "SamsungPlayInvID");
					String googleAdUnitID = XMLUtils.getChildElementStringValue(featureElement, "GoogleAdUnitID");
					String googleAdInterstitialUnitID = XMLUtils.getChildElementStringValue(featureElement, "GoogleAdInterstitialUnitID");
					String adSource = XMLUtils.getChildElementStringValue(featureElement, "AdSource");
					int admarvelRefreshRate = XMLUtils.getChildElementIntValue(featureElement, "AdMarvelRefreshRate");
					String admarvelPartnerID = XMLUtils.getChildElementStringValue(featureElement, "AdMarvelPartnerID");
					String admarvelSiteID = XMLUtils.getChildElementStringValue(featureElement, "AdMarvelSiteID");
					String admarvelInterstitialSiteID = XMLUtils.getChildElementStringValue(featureElement, "AdMarvelInterstitialSiteID");
					int admarvelInterstitialTimeout = XMLUtils.getChildElementIntValue(featureElement, "AdMarvelInterstitialTimeout");
					String millennialAdAPID = XMLUtils.getChildElementStringValue(featureElement, "MillennialAPID");
					
					Logger.logD("GBAMode="+gbaMode);
					Logger.logD("SamsungBannerInvID="+samsungBannerInvID);
					Logger.logD("SamsungPlayInvID="+samsungPlayInvID);
					Logger.logD("bannerAdsGoogleBannerUnitId="+googleAdUnitID);
					Logger.logD("bannerAdsGooglePlayUnitId="+googleAdInterstitialUnitID);
					Logger.logD("adSource="+adSource);
					Logger.logD("bannerAdsAdMarvelRefreshRate="+admarvelRefreshRate);
					Logger.logD("bannerAdsAdMarvelPartnerID="+admarvelPartnerID);
					Logger.logD("bannerAdsAdMarvelSiteID="+admarvelSiteID);
					Logger.logD("bannerAdsAdMarvelInterstitialSiteID="+admarvelInterstitialSiteID);
					Logger.logD("bannerAdsAdMarvelInterstitialTimeout="+admarvelInterstitialTimeout);
					Logger.logD("millennialAdAPID="+millennialAdAPID);
					
					// Status, zone, test mode, HTML, base URL, URL and GBA mode are stored for
					// every source; only the source-specific IDs depend on the branch.
					editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_STATUS, status);
					editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_ZONE_ID, zoneID);
					editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_TEST_MODE, testMode);
					editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_HTML, html);
					editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_HTML_BASE_URL, htmlBaseUrl);
					editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_URL, url);
					editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_GBA_MODE, gbaMode);
					
					// Besides storing keys, the first two branches set the ad type on the
					// application's customization object in memory at once, before the commit. The
					// last branch covers any other or missing AdSource and leaves the ad type as
					// it was.
					if ("AdMarvel".equals(adSource)) {
						AppletApplication.getInstance().getAppletCustomization().adType = AdType.ADMARVEL;
						editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_REFRESH_RATE, admarvelRefreshRate);
						editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_PARTNER_ID, admarvelPartnerID);
						editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_SITE_ID, admarvelSiteID);
						editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_SITE_ID, admarvelInterstitialSiteID);
						editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_TIMEOUT, admarvelInterstitialTimeout);
					} else if ("Millennial".equals(adSource)) {
						AppletApplication.getInstance().getAppletCustomization().adType = AdType.MILLENNIAL;
						editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_MILLENNIAL_APID, millennialAdAPID);
					} else {
						editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_BANNER_INV_ID, samsungBannerInvID);
						editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_PLAY_INV_ID, samsungPlayInvID);
						editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_BANNER_UNIT_ID, googleAdUnitID);
						editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_PLAY_UNIT_ID, googleAdInterstitialUnitID);
					}
				} else if (name.equals("Social")) {
					// URLType is stored as an int beside the URL; the menu-text and URL getters
					// default to the empty string when these were never stored.
					int status = XMLUtils.getChildElementIntValue(featureElement, "Status");
					String messageOnUse = XMLUtils.getChildElementStringValue(featureElement, "MessageOnUse");
					String menuItemText = XMLUtils.getChildElementStringValue(featureElement, "MenuItemText");
					String iconFilename = XMLUtils.getChildElementStringValue(featureElement, "Icon");
					String url = XMLUtils.getChildElementStringValue(featureElement, "URL");
					int urlType = XMLUtils.getChildElementIntValue(featureElement, "URLType");
					editor.putInt(PREF_CLIENT_FEATURES_SOCIAL_STATUS, status);
					editor.putString(PREF_CLIENT_FEATURES_SOCIAL_MESSAGE_ON_USE, messageOnUse);
					editor.putString(PREF_CLIENT_FEATURES_SOCIAL_MENU_ITEM_TEXT, menuItemText);
					editor.putString(PREF_CLIENT_FEATURES_SOCIAL_ICON, iconFilename);
					editor.putString(PREF_CLIENT_FEATURES_SOCIAL_URL, url);
					editor.putInt(PREF_CLIENT_FEATURES_SOCIAL_URL_TYPE, urlType);
					Logger.logD("PREF_CLIENT_FEATURES_SOCIAL_URL="+url);
				} else if (name.equals("Location")) {
					// Location and cell-info intervals are stored as raw ints with no unit
					// conversion; their getters default to 0.
					int status = XMLUtils.getChildElementIntValue(featureElement, "Status");
					int interval = XMLUtils.getChildElementIntValue(featureElement, "Interval");
					editor.putInt(PREF_CLIENT_FEATURES_LOCATION_STATUS, status);
					editor.putInt(PREF_CLIENT_FEATURES_LOCATION_INTERVAL, interval);
				} else if (name.equals("CellInfo")) {
					int status = XMLUtils.getChildElementIntValue(featureElement, "Status");
					int interval = XMLUtils.getChildElementIntValue(featureElement, "Interval");
					editor.putInt(PREF_CLIENT_FEATURES_CELL_INFO_STATUS, status);
					editor.putInt(PREF_CLIENT_FEATURES_CELL_INFO_INTERVAL, interval);
				} else if (name.equals("ClientAdImpressions")) {
					int status = XMLUtils.getChildElementIntValue(featureElement, "Status");
					int timer1 = XMLUtils.getChildElementIntValue(featureElement, "Timer1");
					int timer2 = XMLUtils.getChildElementIntValue(featureElement, "Timer2");
					editor.putInt(PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_STATUS, status);
					editor.putInt(PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_TIMER1, timer1);
					editor.putInt(PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_TIMER2, timer2);
				} else if (name.equals("ConnectionParams")) {
				} else if (name.equals("GenericLists")) {
					// The whole Feature element is serialized, not just its children;
					// getGenericLists later parses this string's document element and picks its
					// GenericList children.
					String genericListString = XMLUtils.xmlToString(featureElement);
					editor.putString(PREF_CLIENT_FEATURES_GENERIC_LISTS, genericListString);
				} else if (name.equals("Scringo")) {
					String scringoAppId = XMLUtils.getChildElementStringValue(featureElement, "AppID");
					editor.putString(PREF_SCRINGO_APP_ID, scringoAppId);
					int scringoStatus = XMLUtils.getChildElementIntValue(featureElement, "Status");
					editor.putInt(PREF_SCRINGO_STATUS, scringoStatus);
				} else if (name.equals("Rdio")) {
					// Each value is stored under its own key; the published flag is an int whose
					// getter maps it to true only for 1.
					int rdioStatus = XMLUtils.getChildElementIntValue(featureElement, "Status");
					editor.putInt(PREF_CLIENT_FEATURES_RDIO_STATUS, rdioStatus);
					String rdioAPIKey = XMLUtils.getChildElementStringValue(featureElement, "APIKey");
					editor.putString(PREF_CLIENT_FEATURES_RDIO_APIKEY, rdioAPIKey);
					String rdioAPISecret = XMLUtils.getChildElementStringValue(featureElement, "APISecret");
					editor.putString(PREF_CLIENT_FEATURES_RDIO_APISECRET, rdioAPISecret);
					String rdioPackageName = XMLUtils.getChildElementStringValue(featureElement, "PackageName");
					editor.putString(PREF_CLIENT_FEATURES_RDIO_PACKAGENAME, rdioPackageName);
					String rdioInstallLink = XMLUtils.getChildElementStringValue(featureElement, "InstallLink");
					editor.putString(PREF_CLIENT_FEATURES_RDIO_INSTALLLINK, rdioInstallLink);
					String rdioNobexPlaylistName = XMLUtils.getChildElementStringValue(featureElement, "NobexPlaylistName");
					editor.putString(PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTNAME, rdioNobexPlaylistName);
					String rdioNobexPlaylistDescription = XMLUtils.getChildElementStringValue(featureElement, "NobexPlaylistDescription");
					editor.putString(PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTDESCRIPTION , rdioNobexPlaylistDescription);
					int rdioNobexPlaylistIsPublished = XMLUtils.getChildElementIntValue(featureElement, "NobexPlaylistIsPublished");
					editor.putInt(PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTISPUBLISHED, rdioNobexPlaylistIsPublished);
					// Playlists is optional; when it is absent, the playlists XML stored earlier
					// is kept.
					Element playlistsElement = XMLUtils.getChildElement(featureElement, "Playlists");
					if (playlistsElement != null) {
						String rdioPlaylists = XMLUtils.xmlToString(playlistsElement);
						editor.putString(PREF_CLIENT_FEATURES_RDIO_PLAYLISTS, rdioPlaylists);
					}
				} else if (name.equals("GoogleAnalytics")) {
					int googleAnalyticsStatus = XMLUtils.getChildElementIntValue(featureElement, "Status");
					editor.putInt(PREF_CLIENT_FEATURES_GA_STATUS, googleAnalyticsStatus);
					String googleAnalyticsID = XMLUtils.getChildElementStringValue(featureElement, "ID");
					editor.putString(PREF_CLIENT_FEATURES_GA_ID, googleAnalyticsID);
				} else if (name.equals("OnDemand")) {
					// Only captured here; it is written after the loop, where the 0 default also
					// applies.
					onDemandNewStatus = XMLUtils.getChildElementIntValue(featureElement, "Status");
				} else if (name.equals("Push")) {
					// Push status and sender ID come from the server; the local allow flag and the
					// token live under separate pref. keys.
					int status = XMLUtils.getChildElementIntValue(featureElement, "Status");
					editor.putInt(PREF_CLIENT_FEATURES_PUSH_STATUS, status);
					String senderID = XMLUtils.getChildElementStringValue(featureElement, "SenderID");
					editor.putString(PREF_CLIENT_FEATURES_PUSH_SENDERID, senderID);
				} else if (name.equals("StartAppAds")) {
					// The two string IDs alone decide the enabled check further down; the six ints
					// are flags read back as true only when stored as 1.
					String developerID = XMLUtils.getChildElementStringValue(featureElement, "DeveloperID");
					editor.putString(PREF_CLIENT_FEATURES_STARTAPPADS_DEVELOPERID, developerID);
					String appID = XMLUtils.getChildElementStringValue(featureElement, "AppID");
					editor.putString(PREF_CLIENT_FEATURES_STARTAPPADS_APPID, appID);
					int banners = XMLUtils.getChildElementIntValue(featureElement, "Banners");
					editor.putInt(PREF_CLIENT_FEATURES_STARTAPPADS_BANNERS, banners);
					int interstitials = XMLUtils.getChildElementIntValue(featureElement, "Interstitials");
					editor.putInt(PREF_CLIENT_FEATURES_STARTAPPADS_INTERSTITIALS, interstitials);
					int splashAds = XMLUtils.getChildElementIntValue(featureElement, "SplashAds");
					editor.putInt(PREF_CLIENT_FEATURES_STARTAPPADS_SPLASHADS, splashAds);
					int returnAds = XMLUtils.getChildElementIntValue(featureElement, "ReturnAds");
					editor.putInt(PREF_CLIENT_FEATURES_STARTAPPADS_RETURNADS, returnAds);
					int exitAds = XMLUtils.getChildElementIntValue(featureElement, "ExitAds");
					editor.putInt(PREF_CLIENT_FEATURES_STARTAPPADS_EXITADS, exitAds);
					int slider = XMLUtils.getChildElementIntValue(featureElement, "Slider");
					editor.putInt(PREF_CLIENT_FEATURES_STARTAPPADS_SLIDER, slider);
				} else {
					// unknown feature
				}
			}
			// Written unconditionally, so a response without an OnDemand block resets the stored
			// status to 0.
			editor.putInt(PREF_CLIENT_FEATURES_ONDEMAND_STATUS, onDemandNewStatus);
			// commit is synchronous, so the new features are stored before setCurrentStation runs
			// below.
			editor.commit();
			// A change of on-demand status in either direction clears the current station, which
			// also removes its stored ID and notifies station listeners with null.
			if (onDemandNewStatus != onDemandOldStatus) {
				Log.d("BJ", "setCurrentStation to null");
				setCurrentStation(null);
			}
		}
	}
	
	/**
	 * Defaults to 1, where most feature statuses here default to 0.
	 */
	public int getStreamingStatus() {
		return getFromPref(PREF_CLIENT_FEATURES_STREAMING_STATUS, 1);
	}
	
	public int getStreamingWiFiOnly() {
		return getFromPref(PREF_CLIENT_FEATURES_STREAMING_WIFI_ONLY, 0);
	}
	
	public String getStreamingMessageOnUse() {
		return getFromPref(PREF_CLIENT_FEATURES_STREAMING_MESSAGE_ON_USE, null);
	}
	
	@Deprecated
	public int getStationChatStatus() {
		return getFromPref(PREF_CLIENT_FEATURES_STATION_CHAT_STATUS, 0);
	}
	
	/**
	 * Static so it can be read without a User instance; it goes straight to the application
	 * preferences.
	 */
	public static int getBannerAdsStatus() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_STATUS, 0);
	}
	
	/**
	 * The default of 1 applies when no banner-ads block has ever been stored.
	 */
	public int getBannerAdsGbaMode() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_GBA_MODE, 1);
	}
	
	public String getBannerAdsSamsungBannerInvID() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_BANNER_INV_ID, null);
	}
	
	public String getBannerAdsSamsungPlayInvID() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_PLAY_INV_ID, null);
	}
	
	public static String getBannerAdsGoogleBannerUnitId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_BANNER_UNIT_ID, null);
	}
	
	public static String getBannerAdsGooglePlayUnitId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_PLAY_UNIT_ID, null);
	}
	
	public String getBannerAdsAdMarvelPartnerId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_PARTNER_ID, null);
	}
	
	public String getBannerAdsAdMarvelSiteId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_SITE_ID, null);
	}
	
	public int getBannerAdsAdMarvelRefreshRate() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_REFRESH_RATE, 0);
	}
	
	public String getBannerAdsAdMarvelInterstitialSiteId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_SITE_ID, null);
	}
	
	public int getBannerAdsAdMarvelInterstitialTimeout() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_TIMEOUT, 0);
	}
	
	public String getBannerAdsMillennialAPID() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_MILLENNIAL_APID, null);
	}
	
	public int getSocialStatus() {
		return getFromPref(PREF_CLIENT_FEATURES_SOCIAL_STATUS, 0);
	}
	
	/**
	 * Defaults to the empty string rather than null, unlike most string getters here.
	 */
	public String getSocialMenuItemText() {
		return getFromPref(PREF_CLIENT_FEATURES_SOCIAL_MENU_ITEM_TEXT, "");
	}
	
	public String getSocialUrl() {
		return getFromPref(PREF_CLIENT_FEATURES_SOCIAL_URL, "");
	}
	
	public int getLocationStatus() {
		return getFromPref(PREF_CLIENT_FEATURES_LOCATION_STATUS, 0);
	}
	
	public int getLocationInterval() {
		return getFromPref(PREF_CLIENT_FEATURES_LOCATION_INTERVAL, 0);
	}

	public int getCellInfoStatus() {
		return getFromPref(PREF_CLIENT_FEATURES_CELL_INFO_STATUS, 0);
	}
	
	public int getCellInfoInterval() {
		return getFromPref(PREF_CLIENT_FEATURES_CELL_INFO_INTERVAL, 0);
	}
	
	public boolean shouldAutoStart() {
		return getFromPref(PREF_AUTO_START, false);
	}

	public void setAutoStart(boolean autoStart) {
		getPref().edit().putBoolean(PREF_AUTO_START, autoStart).commit();
	}

	/**
	 * Returns 60 when no value has been set.
	 */
	public int getAutoSleepTimeInMinutes() {
		return getFromPref(PREF_AUTO_SLEEP_TIME_IN_MINUTES, 60);
	}

	public void setAutoSleepTimeInMinutes(int autoSleepTimeInMinutes) {
		getPref().edit().putInt(PREF_AUTO_SLEEP_TIME_IN_MINUTES, autoSleepTimeInMinutes).commit();
	}

	public boolean isPlaylistMode() {
		return getFromPref(PREF_PLAYLIST_MODE, false);
	}

	public void setPlaylistMode(boolean playlistMode) {
		getPref().edit().putBoolean(PREF_PLAYLIST_MODE, playlistMode).commit();
	}

	/**
	 * A stored index, 0 by default; no range check is made here.
	 */
	public int getOpenTab() {
		return getFromPref(PREF_OPEN_TAB, 0);
	}
	
	public void setOpenTab(int index) {
		getPref().edit().putInt(PREF_OPEN_TAB, index).commit();
	}
	
	public boolean isMyStationOpen() {
		return getFromPref(PREF_MY_STATION_OPEN, true);
	}

	public void setMyStationOpen(boolean open) {
		getPref().edit().putBoolean(PREF_MY_STATION_OPEN, open).commit();
	}

	public boolean isPlaylistDrawerOpen() {
		return getFromPref(PREF_PLAYLIST_DRAWER_OPEN, false);
	}

	public void setPlaylistDrawerOpen(boolean open) {
		getPref().edit().putBoolean(PREF_PLAYLIST_DRAWER_OPEN, open).commit();
	}
	
	public boolean isFavoritesTabSelected() {
		return getFromPref(PREF_FAVORITES_TAB_SELECTED, true);
	}

	public void setFavoritesTabSelected(boolean selected) {
		getPref().edit().putBoolean(PREF_FAVORITES_TAB_SELECTED, selected).commit();
	}

	/**
	 * Parses the stored generic-lists XML on the first call that finds data and caches the result.
	 * When the string is missing or empty, or has no GenericList children, it returns null and
	 * tries again on the next call.
	 */
	public GenericList[] getGenericLists() {
		if (_genericLists == null) {
			String genericListString = getPref().getString(PREF_CLIENT_FEATURES_GENERIC_LISTS, null);
			if (genericListString != null && genericListString.length() > 0) {
				Element[] genericListElements = XMLUtils.getChildElements(XMLUtils.getDocumentElement(genericListString), "GenericList");
				if (genericListElements != null && genericListElements.length > 0) {
					GenericList[] genericLists = new GenericList[genericListElements.length];
					for (int i = 0; i < genericListElements.length; i++) {
						Element genericListElement = genericListElements[i];
						String id = XMLUtils.getAttributeStringValue(genericListElement, "id");
						String text = XMLUtils.getAttributeStringValue(genericListElement, "text");
						// The refresh attribute is read as an int and passed through as the
						// refresh interval.
						int refreshInterval = XMLUtils.getAttributeIntValue(genericListElement, "refresh");
						String icon = XMLUtils.getAttributeStringValue(genericListElement, "icon");
						genericLists[i] = GenericList.get(id, text, false, false, false, refreshInterval, icon);
					}
					_genericLists = genericLists;
				}
			}
		}
		return _genericLists;
	}
	
	public String getScringoAppId() {
		return getFromPref(PREF_SCRINGO_APP_ID, "");
	}

	/**
	 * Status flags like this one count as enabled only when the stored int is exactly 1; 0, 2 or a
	 * missing value all give false.
	 */
	public boolean getScringoEnabled() {
		int scringoStatus =  getFromPref(PREF_SCRINGO_STATUS, 0);
		return scringoStatus == 1;
	}
	
	public boolean getRdioEnabled() {
		int rdioStatus =  getFromPref(PREF_CLIENT_FEATURES_RDIO_STATUS, 0);
		return rdioStatus == 1;
	}
	
	public String getRdioAPIKey() {
		return getFromPref(PREF_CLIENT_FEATURES_RDIO_APIKEY, null);
	}
	
	public String getRdioAPISecret() {
		return getFromPref(PREF_CLIENT_FEATURES_RDIO_APISECRET, null);
	}
	
	public String getRdioPackageName() {
		return getFromPref(PREF_CLIENT_FEATURES_RDIO_PACKAGENAME, null);
	}
	
	public String getRdioInstallLink() {
		return getFromPref(PREF_CLIENT_FEATURES_RDIO_INSTALLLINK, null);
	}
		
	public String getRdioNobexPlaylistName() {
		return getFromPref(PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTNAME, null);
	}
	
	public String getRdioNobexPlaylistDescription() {
		return getFromPref(PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTDESCRIPTION, null);
	}
	
	public boolean getRdioNobexPlaylistIsPublished() {
		int rdioIsPublished =  getFromPref(PREF_CLIENT_FEATURES_RDIO_NOBEXPLAYLISTISPUBLISHED, 0);
		return rdioIsPublished == 1;
	}	
	
	/**
	 * Follows the same lazy pattern as getGenericLists: the stored Playlists XML is parsed on
	 * first success, each Playlist child's key element becomes one entry, and null is returned
	 * while nothing is stored.
	 */
	public String[] getRdioPlaylistKeys() {
		if (_rdioPlaylistKeys == null) {
			String rdioPlaylistKeysString = getPref().getString(PREF_CLIENT_FEATURES_RDIO_PLAYLISTS, null);
			if (rdioPlaylistKeysString != null && rdioPlaylistKeysString.length() > 0) {
				Element[] playlistElements = XMLUtils.getChildElements(XMLUtils.getDocumentElement(rdioPlaylistKeysString), "Playlist");
				if (playlistElements != null && playlistElements.length > 0) {
					String[] playlistKeys = new String[playlistElements.length];
					for (int i=0; i<playlistElements.length; i++) {
						playlistKeys[i] = XMLUtils.getChildElementStringValue(playlistElements[i], "key");
					}
					_rdioPlaylistKeys = playlistKeys;
				}
			}			
		}
		return _rdioPlaylistKeys;
	}
	
	public String getRdioAccessToken() {
		return getFromPref(PREF_RDIO_ACCESSTOKEN, null);
	}	

	public String getRdioAccessSecret() {
		return getFromPref(PREF_RDIO_ACCESSSECRET, null);
	}	

	/**
	 * Both values go into one commit, so they are always stored together.
	 */
	public void setRdioAccessTokenAndSecret(String accessToken, String accessSecret) {
		getPref().edit().putString(PREF_RDIO_ACCESSTOKEN, accessToken).putString(PREF_RDIO_ACCESSSECRET, accessSecret).commit();		
	}
	
	public boolean getRdioPromptShown() {
		return getFromPref(PREF_RDIO_PROMPTSHOWN, false);
	}	

	public void setRdioPromptShown(boolean promptShown) {
		getPref().edit().putBoolean(PREF_RDIO_PROMPTSHOWN, promptShown).commit();
	}
	
	/**
	 * A local permission that defaults to true; isPushEnabled separately reads the server-sent
	 * status.
	 */
	public static boolean isPushAllowed() {
		return getFromPref(PREF_PUSH_ALLOWED, true);
	}
	
	public static void setPushAllowed(boolean pushAllowed) {
		getPref().edit().putBoolean(PREF_PUSH_ALLOWED, pushAllowed).commit();
	}
	
	public static String getPushToken() {
		return getFromPref(PREF_PUSH_TOKEN, "");
	}
	
	public static int getPushTokenClientVersion() {
		return getFromPref(PREF_PUSH_TOKEN_CLIENT_VERSION, 0);
	}
	
	public static String getPushTokenOSVersion() {
		return getFromPref(PREF_PUSH_TOKEN_OS_VERSION, "");
	}
	
	public static String getPushTokenSenderID() {
		return getFromPref(PREF_PUSH_TOKEN_SENDERID, "");
	}
	
	/**
	 * The four values share one editor and commit, which SharedPreferences applies as a unit.
	 */
	public static void setPushToken(String token, int version, String os, String senderId) {
		getPref().edit().
		putString(PREF_PUSH_TOKEN, token).
		putInt(PREF_PUSH_TOKEN_CLIENT_VERSION, version).
		putString(PREF_PUSH_TOKEN_OS_VERSION, os).
		putString(PREF_PUSH_TOKEN_SENDERID, senderId).
		commit();
	}
	
	public static String getPushLastReceivedMsgID() {
		return getFromPref(PREF_PUSH_LAST_RECEIVED_MSGID, "");
	}
	
	public static void setPushLastReceivedMsgID(String value) {
		getPref().edit().putString(PREF_PUSH_LAST_RECEIVED_MSGID, value).commit();
	}
	
	public boolean getGAEnabled() {
		int gaStatus =  getFromPref(PREF_CLIENT_FEATURES_GA_STATUS, 0);
		return gaStatus == 1;
	}
	
	public String getGAID() {
		return getFromPref(PREF_CLIENT_FEATURES_GA_ID, null);
	}
	
	public boolean getOnDemandEnabled() {
		int status = getFromPref(PREF_CLIENT_FEATURES_ONDEMAND_STATUS, 0);
		return status == 1;
	}
	
	/**
	 * True only for a stored server status of exactly 1.
	 */
	public static boolean isPushEnabled() {
		int status = getFromPref(PREF_CLIENT_FEATURES_PUSH_STATUS, 0);
		return status == 1;
	} 
	
	public static String getPushSenderID() {
		return getFromPref(PREF_CLIENT_FEATURES_PUSH_SENDERID, "");
	} 
	
	/**
	 * TextUtils.isEmpty treats null and "" alike, so both IDs must be present and non-empty; the
	 * individual usage flags are not consulted here.
	 */
	public static boolean isStartAppEnabled() {
		String devId = getStartAppAdsDeveloperID();
		String appId = getStartAppAdsAppID();
		return !TextUtils.isEmpty(devId) && !TextUtils.isEmpty(appId);
	}
	
	public static String getStartAppAdsDeveloperID() {
		return getFromPref(PREF_CLIENT_FEATURES_STARTAPPADS_DEVELOPERID, null);
	}
	
	public static String getStartAppAdsAppID() {
		return getFromPref(PREF_CLIENT_FEATURES_STARTAPPADS_APPID, null);
	}
	
	/**
	 * Each of these usage flags is true only for a stored 1, and false when the server never sent
	 * it.
	 */
	public static boolean useStartAppAdsBanners() {
		int status = getFromPref(PREF_CLIENT_FEATURES_STARTAPPADS_BANNERS, 0);
		return status == 1;
	}
	
	public static boolean useStartAppAdsInterstitials() {
		int status = getFromPref(PREF_CLIENT_FEATURES_STARTAPPADS_INTERSTITIALS, 0);
		return status == 1;
	}
	
	public static boolean useStartAppAdsSplashAds() {
		int status = getFromPref(PREF_CLIENT_FEATURES_STARTAPPADS_SPLASHADS, 0);
		return status == 1;
	}
	
	public static boolean useStartAppAdsReturnAds() {
		int status = getFromPref(PREF_CLIENT_FEATURES_STARTAPPADS_RETURNADS, 0);
		return status == 1;
	}
	
	public static boolean useStartAppAdsExitAds() {
		int status = getFromPref(PREF_CLIENT_FEATURES_STARTAPPADS_EXITADS, 0);
		return status == 1;
	} 
	
	public static boolean useStartAppAdsSlider() {
		int status = getFromPref(PREF_CLIENT_FEATURES_STARTAPPADS_SLIDER, 0);
		return status == 1;
	}

	/**
	 * The three overloads are chosen by the default's type; a call passing null as the default
	 * resolves to the String version, since null cannot be an int or boolean.
	 */
	private static int getFromPref(String key, int defaultValue) {
		return getPref().getInt(key, defaultValue);
	}
	
	private static boolean getFromPref(String key, boolean defaultValue) {
		return getPref().getBoolean(key, defaultValue);
	}
	
	private static String getFromPref(String key, String defaultValue) {
		return getPref().getString(key, defaultValue);
	}
	
	/**
	 * Every preference read and write in this class passes through here, so the application object
	 * must exist before any of them is used.
	 */
	private static SharedPreferences getPref() {
		return AppletApplication.getInstance().getPreferences();
		
	}


}
