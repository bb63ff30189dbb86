/*
 * Describes a radio station: ID, names, frequency, description, location, streamable and
 * show-items flags, and ad unit IDs. It can be built from plain values (trimmed), from a station
 * XML element with an id attribute and named children, or from a default-station element scanned
 * child by child. It produces a short name, optionally with the word "radio" removed, and details
 * strings that combine location, description and frequency, subject to the app's customization
 * flags. Equality and hashing use only the ID.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.utils.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Station implements GenericListItem
{
  private String  _id;                    // Station ID
  private String  _name;                  // Station name (e.g., 96Five)
  private String  _frequency;             // FM freq (e.g., 96.5FM)
  private String  _displayName;           // Station's display name (e.g., Bob98)
  private String  _description;           // Description (e.g., Portland's rock station)
  private String  _primaryLocation;       // Primary location (e.g., Portland, Oregon)
  private int     _streamable;            // Gets non-zero if this station is streamable
  /**
   * Starts at 1; the no-argument constructor and createDefaultStation never change it, so default
   * stations keep 1.
   */
  private int     _showItems = 1;
  private String  _adMobBannerID;
  private String  _adMobInterstitialID;
  
  public Station()
  {
  }
  
  public Station(String id, 
                 String name,
                 String frequency,
                 String displayName, 
                 String description,
                 String primaryLocation,
                 int streamable,
                 int showItems,
                 String adMobBannerID,
                 String adMobInterstitialID)
  {
    _id = id;
    // trim throws on a null value for the five text parameters; the ID and ad IDs are stored as
    // given.
    _name = name.trim();
    _frequency = frequency.trim();
    _displayName = displayName.trim();
    _description = description.trim();
    _primaryLocation = primaryLocation.trim();
    _streamable = streamable;
    _showItems = showItems;
    _adMobBannerID = adMobBannerID;
    _adMobInterstitialID = adMobInterstitialID;
  }
  
  public Station(Element stationElement)
  {
    _id = XMLUtils.getAttributeStringValue(stationElement, "id");
    _name = XMLUtils.getChildElementStringValue(stationElement, "Name");
    _frequency = XMLUtils.getChildElementStringValue(stationElement, "Frequency");
    _displayName = XMLUtils.getChildElementStringValue(stationElement, "DisplayName");
    _description = XMLUtils.getChildElementStringValue(stationElement, "Description");
    _primaryLocation = XMLUtils.getChildElementStringValue(stationElement, "PrimaryLocation");
    _streamable = XMLUtils.getChildElementIntValue(stationElement, "Streamable");
    _showItems = XMLUtils.getChildElementIntValue(stationElement, "ShowItems");
    _adMobBannerID = XMLUtils.getChildElementStringValue(stationElement, "AdMobBannerID");
    _adMobInterstitialID = XMLUtils.getChildElementStringValue(stationElement, "AdMobInterstitialID");
    
    // Only the primary location is replaced when absent, so getFormattedDetails can call length()
    // on it.
    if (_primaryLocation == null)
      _primaryLocation = "";
  }
  
  public String getID()
  {
    return(_id);
  }
  
  public String getName()
  {
    return(_name);
  }
  
  public String getFrequency()
  {
    return(_frequency);
  }
  
  public String getDisplayName()
  {
    return(_displayName);
  }
  
  public String getDescription()
  {
    return(_description);
  }
  
  public String getPrimaryLocation()
  {
    return(_primaryLocation);
  }
  
  public int getStreamable()
  {
    return(_streamable);
  }
  
  public int getShowItems()
  {
    return(_showItems);
  }
  
  public String getAdMobBannerID()
  {
    return(_adMobBannerID);
  }

  public String getAdMobInterstitialID()
  {
    return(_adMobInterstitialID);
  }

  public String getFormattedShortName(boolean allowManipulation)
  {
    String name;
    if (allowManipulation)
      name = shortenName(_name);
    else
      name = _name;
    
    // An empty result becomes a single space; e.g. a name of "" returns " ".
    return name.length() == 0 ? " " : name;
  }
  
  private static String shortenName(String name) 
  {
    // Case-insensitive and only as a whole space-separated word: "Big Radio Rock" gives "Big
    // Rock", "Radio Rock FM" gives "Rock FM", "Rock Radio" gives "Rock", while a name of just
    // "Radio" is unchanged.
    return name.replaceAll("(?i) radio ", " ").replaceAll("(?i)^radio ", "").replaceAll("(?i) radio$", "");
  }

  /**
   * Return the short version of the description - location and description, without the frequency.
   */
  public String getShortDetails()
  {
    return getFormattedDetails(false);
  }
  
  /**
   * Return the full version of the description, including the frequency.
   */
  public String getLongDetails()
  {
    return getFormattedDetails(true);
  }
  
  /**
   * Same result as getLongDetails.
   */
  public String getDetails()
  {
    return getFormattedDetails(true);
  }
  
  /**
   * Example: description "Portland's rock station", location "Portland, Oregon", frequency
   * "96.5FM", with both flags off, gives "Portland, Oregon, Portland's rock station, 96.5FM";
   * without the frequency it ends after the description.
   */
  private String getFormattedDetails(boolean includeFrequency)
  {
    String desc = getDescription();
    String name = getFormattedLongName();
    String str = "";       
    // The description is dropped when it matches the long name ignoring case, e.g. description
    // "Bob98" with display name "bob98" leaves only location and frequency.
    if (!desc.equalsIgnoreCase(name))
      str = desc;

    // Prepend the primary location
    if (!AppletApplication.getInstance().getAppletCustomization().hideStationLocation)
    {
      String loc = getPrimaryLocation();
      if ((str.length() > 0) && (loc.length() > 0))
        str = loc + ", " + str;
      else if (loc.length() > 0)
        str = loc;
    }

    // Append the frequency
    if (includeFrequency && !AppletApplication.getInstance().getAppletCustomization().hideStationFrequencies)
    {
      String freq = getFrequency();
      if ((str.length() > 0) && (freq.length() > 0))
        str = str + ", " + freq;
      else if (freq.length() > 0)
        str = freq;
    }

    return str;
  }

  /**
   * Return the formatted long name: the display name, or the name if it is empty.
   */
  @Override
  public String getFormattedLongName()
  {
    // Falls back to the name when the display name is missing or empty.
    String strName = _displayName;
    // Falls back to the name when the display name is null or empty.
    if (strName == null || strName.length() == 0)
      strName = _name;
    
    // Returns null when both the display name and the name are null.
    if (strName != null)
      strName = strName.trim();
    
    return strName;
  }
  
  public void update(String name, 
                     String frequency,
                     String displayName, 
                     String description,
                     String primaryLocation,
                     int streamable,
                     int showItems,
                     String adMobBannerID,
                     String adMobInterstitialID)
  {
    // Unlike the constructors, values are stored untrimmed and a null location is kept as null.
    _name = name;
    _frequency = frequency;
    _displayName = displayName;
    _description = description;
    _primaryLocation = primaryLocation;
    _streamable = streamable;
    _showItems = showItems;
    _adMobBannerID = adMobBannerID;
    _adMobInterstitialID = adMobInterstitialID;
  }
    
  public static Station createDefaultStation(Element defaultStationElement)
  {
     Station s = new Station();

     // Only element children are read and unknown names are skipped; ShowItems is not read here,
     // and a repeated element overwrites the earlier value.
     for (Node node=defaultStationElement.getFirstChild(); node!=null; node=node.getNextSibling())
     {
        if (node.getNodeType() != Node.ELEMENT_NODE)
          continue;

        String nodename = node.getNodeName();
        Element elem = (Element) node;

        if (nodename.equals("ID"))
          s._id = XMLUtils.getElementStringValue(elem);

        else if (nodename.equals("Name"))
          s._name = XMLUtils.getElementStringValue(elem);

        else if (nodename.equals("Frequency"))
          s._frequency = XMLUtils.getElementStringValue(elem);

        else if (nodename.equals("DisplayName"))
          s._displayName = XMLUtils.getElementStringValue(elem);

        else if (nodename.equals("Description"))
          s._description = XMLUtils.getElementStringValue(elem);

        else if (nodename.equals("PrimaryLocation"))
          s._primaryLocation = XMLUtils.getElementStringValue(elem);

        else if (nodename.equals("Streamable"))
          s._streamable = XMLUtils.getElementIntValue(elem);

        else if (nodename.equals("AdMobBannerID"))
          s._adMobBannerID = XMLUtils.getElementStringValue(elem);

        else if (nodename.equals("AdMobInterstitialID"))
          s._adMobInterstitialID = XMLUtils.getElementStringValue(elem);
      }
      
      // Ensure primary location isn't null
      if (s._primaryLocation == null)
        s._primaryLocation = "";
      
      return s;
    }
  
  @Override
  public boolean equals(Object o)
  {
     if (o == null)
       return(false);
          
     if (!(o instanceof Station))
       return(false);
     
     // Case-sensitive ID comparison; throws NullPointerException if this station's ID is null.
     return(_id.equals(((Station)o)._id));
  }

  @Override
  public int hashCode()
  {
     // By ID, as equals is.
     return(_id.hashCode());
  }
}
