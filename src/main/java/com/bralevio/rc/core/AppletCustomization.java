/*
 * Holds applet-wide display, browsing, theme, ad and analytics settings, starting from field
 * defaults and overwritten by an XML resource read during construction. One constructor takes the
 * resource id directly. The other finds it by reflection as the static int field "config" of a
 * nested class named "raw". init parses the XML first and then derives logtag, customId,
 * searchTitle and myStationsTitle from the parsed values. The style getters turn a stored 0 into a
 * default.
 */
package com.bralevio.rc.core;

import android.content.Context;
import android.util.Log;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppletCustomization {

	/**
	 * Style codes returned by getBrowseStyle and getFavoritesStyle; a stored 0 means not
	 * configured and is replaced by one of these.
	 */
	public static final int STYLE_HIDE = 0x65;
	public static final int STYLE_SHOWEXPANDABLE = 0x66;
	public static final int STYLE_SHOWSTATIC = 0x67;
	
    public String appletId;
    
    public String browseText;
    
    /**
     * Set only from a Browse2Text element; while it is non-null, getBrowseTitle returns null
     * instead of browseText.
     */
    private String browse2Text;

    public String featuredText;

    public Station defaultStation;

    public boolean showHomeScreen = true;

    public boolean hideStationFrequencies = false;
    
    public boolean hideStationLocation = false;

    public boolean canAddStations = true;
    
    public boolean useNativePlayer = false;
    
    public boolean hidePlayerModeButton = false;
    
    public boolean noEmailRegistration = false;
    
    /**
     * 0 means FavoritesStyle was absent or zero in the config; getFavoritesStyle then picks a
     * default based on canAddStations.
     */
    public int favoritesStyle = 0;

    /**
     * 0 means BrowseStyle was absent or zero; getBrowseStyle then reports STYLE_SHOWSTATIC.
     */
    public int browseStyle = 0;

    public String browseRootID = "$AddStationRoot$";

    /**
     * The three theme components stay -1 unless ThemeHue, ThemeSat or ThemeVal elements are
     * present.
     */
    public int themeHue = -1;

    public int themeSat = -1;

    public int themeVal = -1;

    /**
     * Replaced in init by a tag built from appletId whenever the config supplies an AppletID.
     */
    public String logtag = "bralevio.radio";
    
    /**
     * Stays null unless an AppletID was parsed; an AppletID of "demo" gives "APPLET_DEMO".
     */
    public String customId = null;

    public String aboutSlogan = null;
    
    private String _aboutLink = null;

    /**
     * init replaces this label with featuredText when a FeaturedText element was parsed.
     */
    public String myStationsTitle = "::LABEL_MY_STATIONS";

    public String flurryAppKey;

    /**
     * Replaced by the AdType element; only ADMARVEL makes shouldShowInterstitialOnlyAfterSplash
     * return true.
     */
    public AdType adType = AdType.GOOGLE;

    /**
     * Both maps are filled from DRAnalytics children: analyticURLs by child tag name,
     * genericListAnalyticURLs by the tags inside GenericList.
     */
    public Map<String, String> analyticURLs;
    public Map<String, String> genericListAnalyticURLs;

    public String searchTitle;
    
    public String defaultLocaleID;
   
    public AppletCustomization(Context context, int configResourceId) {
        // The maps must exist before init, because parsing DRAnalytics writes into them.
        analyticURLs = new HashMap<String, String>();
        genericListAnalyticURLs = new HashMap<String, String>();
        init(context, configResourceId);
    }
    
    public AppletCustomization(Context context, Class<?> rClass) {
            analyticURLs = new HashMap<String, String>();
            genericListAnalyticURLs = new HashMap<String, String>();

            // init runs only when a nested "raw" class has a "config" field, so without one
            // searchTitle stays null and logtag keeps its default.
            Class<?>[] classes = rClass.getDeclaredClasses();
            for (Class<?> nestedClass : classes) {
                    if (nestedClass.getSimpleName().equals("raw")) {
                            try {
                                    Field f = nestedClass.getDeclaredField("config");
                                    // getInt(null) reads a static field; a non-static or non-int
                                    // field throws, and that exception is caught and logged below.
                                    int configId = f.getInt(null);
                                    init(context, configId);
                            } catch (NoSuchFieldException ex) {
                                    // ignore - just no configuration file
                            } catch (Exception ex) {
                                    // Other failures, including the RuntimeException from
                                    // loadFromConfigFile, are logged and swallowed here, so any
                                    // settings parsed before the failure are kept.
                                    Log.e("nobex", "Failed init by config resource id.", ex);
                            }
                    }
            }
    }

    private void init(Context context, int configFileResourceId) {
        // A null context or a non-positive id skips loading, but the derivations below still run
        // on the defaults.
        if (context!=null && configFileResourceId>0) {
            loadFromConfigFile(context, configFileResourceId);
        }

        if (this.appletId!=null) {
            // The tag is a fixed prefix plus appletId; the appletId check on the line above means
            // the "radio" branch here is not reached.
            logtag = "nobex." + (appletId==null?"radio":appletId);
            customId = "APPLET_"+appletId.toUpperCase();
        }
        
        // Copied even when browseText is null; reading happens once, so later changes to
        // browseText are not reflected.
        this.searchTitle = browseText;

        if (this.featuredText != null) {
            this.myStationsTitle = featuredText;
        }
    }

    /**
     * Reads the whole resource into memory and then parses it. Any failure in reading or parsing
     * is logged and rethrown as a RuntimeException, which reaches the caller of the int-id
     * constructor.
     */
    private void loadFromConfigFile(Context context, int configResourceId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(configResourceId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The resource is copied in chunks of 10000 bytes until read returns -1 at end of
            // stream.
            byte buf[] = new byte[10 * 1000];
            int l = 0;
            while ((l = in.read(buf)) > -1) {
                out.write(buf, 0, l);
            }
            byte[] xmlBytes = out.toByteArray();

            parseConfigXmlFromBytes(xmlBytes);
        }
        catch (Exception ex) {
            Logger.logE("AC Failed reading config.xml.", ex);

            throw new RuntimeException("Failed reading config.xml.", ex);
        }
        finally {
            // The stream is closed on both success and failure; a failure to close is only logged
            // and does not hide the result.
            if (in!=null) {
                try {
                    in.close();
                }
                catch (IOException ioe) {
                    Logger.logE("AC Failed closing config.xml.", ioe);
                }
            }
        }
    }

    /**
     * Only direct children of the root element are visited, and only DRAnalytics is descended
     * into. Non-element nodes and unknown element names are skipped. A repeated element overwrites
     * the earlier value.
     */
    private void parseConfigXmlFromBytes(byte[] xmlBytes) {
        org.w3c.dom.Element configElement = XMLUtils.getDocumentElement(xmlBytes);

        for (org.w3c.dom.Node node=configElement.getFirstChild(); node!=null; node=node.getNextSibling()) {
            if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                continue;
            }

            String nodeName = node.getNodeName();
            org.w3c.dom.Element nodeElement = ((org.w3c.dom.Element) node);
            if (nodeName.equals("ShowHomeScreen")) {
                this.showHomeScreen = XMLUtils.getElementBooleanValue(nodeElement);
            }
            else if (nodeName.equals("HideStationFrequencies")) {
                this.hideStationFrequencies = XMLUtils.getElementBooleanValue(nodeElement);
            }
            else if(nodeName.equals("HideStationLocation")){
            	this.hideStationLocation = XMLUtils.getElementBooleanValue(nodeElement);
            }
            else if (nodeName.equals("CanAddStations")) {
                this.canAddStations = XMLUtils.getElementBooleanValue(nodeElement);
            }
            else if (nodeName.equals("BrowseRootID")) {
                this.browseRootID = XMLUtils.getElementStringValue(nodeElement);
            }
            else if (nodeName.equals("BrowseText")) {
                this.browseText = XMLUtils.getElementStringValue(nodeElement);
            }
            else if (nodeName.equals("Browse2Text")) {
                this.browse2Text = XMLUtils.getElementStringValue(nodeElement);
            }
            else if(nodeName.equals("BrowseStyle")){
            	this.browseStyle = XMLUtils.getElementIntValue(nodeElement);
            }
            else if(nodeName.equals("FavoritesStyle")){
            	this.favoritesStyle = XMLUtils.getElementIntValue(nodeElement);
            }
            else if (nodeName.equals("FeaturedText")) {
                this.featuredText = XMLUtils.getElementStringValue(nodeElement);
            }
            else if (nodeName.equals("DefaultStation")) {
                this.defaultStation = Station.createDefaultStation(nodeElement);
            }
            else if (nodeName.equals("AppletID")) {
                this.appletId = XMLUtils.getElementStringValue(nodeElement);
            }
            else if (nodeName.equals("AboutSlogan")) {
                this.aboutSlogan = XMLUtils.getElementStringValue(nodeElement);
            }
            else if (nodeName.equals("AboutLink")) {
                this._aboutLink = XMLUtils.getElementStringValue(nodeElement);
            }
            else if (nodeName.equals("AdType")) {
                String adTypeStr = XMLUtils.getElementStringValue(nodeElement);
                // The text is upper-cased before the enum lookup, so "google" resolves to GOOGLE.
                // A name that is not an AdType constant throws, which ends the parse, leaving the
                // elements already read in effect.
                this.adType = AdType.valueOf(adTypeStr.toUpperCase());
            }
            else if (nodeName.equals("FlurryAppKeyDR")) {
                this.flurryAppKey = XMLUtils.getElementStringValue(nodeElement);
            }
            else if (nodeName.equals("ThemeHue")) {
                this.themeHue = XMLUtils.getElementIntValue(nodeElement);
            }
            else if (nodeName.equals("ThemeSat")) {
                this.themeSat = XMLUtils.getElementIntValue(nodeElement);
            }
            else if (nodeName.equals("ThemeVal")) {
                this.themeVal = XMLUtils.getElementIntValue(nodeElement);
            }
            else if (nodeName.equals("DefaultLocaleID")) {
            	this.defaultLocaleID = XMLUtils.getElementStringValue(nodeElement);
            }
            else if (nodeName.equals("DRAnalytics")) {
                    // Each element child of DRAnalytics is handled on its own, so an exception
                    // from one child is logged and the loop moves on to the next.
                    for (Node subNode = node.getFirstChild(); subNode != null; subNode = subNode.getNextSibling()) {
                            if (subNode instanceof Node && subNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element subElement = (Element) subNode;
                                    try {
                                            String nodeTagName = subNode.getNodeName();

                                            if (nodeTagName.equals("GenericList")) {
                                                    for (Node subNode2 = subNode.getFirstChild(); subNode2 != null; subNode2 = subNode2
                                                                    .getNextSibling()) {
                                                            if (subNode2 instanceof Element) {
                                                                    Element subElement2 = (Element) subNode2;
                                                                    String subElementTagName = subNode2.getNodeName();

                                                                    // A Special element is keyed by its id attribute
                                                                    // rather than its tag; for example, <Special
                                                                    // id="x">u</Special> stores "u" under "x".
                                                                    if (subElementTagName.equals("Special")) {
                                                                            subElementTagName = XMLUtils.getAttributeStringValue(subElement2, "id");
                                                                    }

                                                                    String st = XMLUtils.getElementStringValue(subElement2);

                                                                    genericListAnalyticURLs.put(subElementTagName, st);
                                                            }
                                                    }
                                            } else {
                                                    String st = XMLUtils.getElementStringValue(subElement);
                                                    analyticURLs.put(nodeTagName, st);
                                            }
                                    } catch (Exception ex) {
                                            Logger.logE(ex.getLocalizedMessage());
                                    }
                            }
                    }
            } else if (nodeName.equals("UseNativePlayer")) {
            	this.useNativePlayer = XMLUtils.getElementBooleanValue(nodeElement);
            } else if (nodeName.equals("HidePlayerModeButton")) {
            	this.hidePlayerModeButton = XMLUtils.getElementBooleanValue(nodeElement);
            } else if (nodeName.equals("NoEmailRegistration")) {
            	this.noEmailRegistration = XMLUtils.getElementBooleanValue(nodeElement);
            }
        }
    }

    public int getBrowseStyle() {
    	// For example, a stored 0 yields 0x67 (STYLE_SHOWSTATIC); any other stored value,
    	// including one that is not a known style, is returned unchanged.
    	return browseStyle==0?STYLE_SHOWSTATIC:browseStyle;
    }
    
    public boolean isBrowseEnabled() {
    	return getBrowseStyle()!=STYLE_HIDE;
    }

    public int getFavoritesStyle() {
    	// When unset, canAddStations true gives STYLE_SHOWEXPANDABLE and false gives STYLE_HIDE,
    	// which then disables favorites.
    	return favoritesStyle==0?(canAddStations?STYLE_SHOWEXPANDABLE:STYLE_HIDE):favoritesStyle;
    }
    
    public boolean isFavoritesEnabled() {
    	return getFavoritesStyle()!=STYLE_HIDE;
    }
    
    public boolean shouldShowInterstitialOnlyAfterSplash() {
        return this.adType==AdType.ADMARVEL;
    }

    public String getBrowseTitle() {
        // Returns browseText only while browse2Text is null.
        String str = this.browseText;
        if (this.browse2Text!=null)
            str = null;
        return str;
    }
    
    public String getAboutLink(){
    	return _aboutLink;
    }
}
