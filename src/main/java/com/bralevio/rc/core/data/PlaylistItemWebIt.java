/*
 * Web-link action that stores a URL, a numeric URL type and a LinkType derived from the icon file
 * name. toString lists the base fields, the URL type, the link type and the URL.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.Logger;

public class PlaylistItemWebIt extends PlaylistItemDoIt
{
  public static enum LinkType {NOBEX, FACEBOOK, TWITTER, YOUTUBE, LASTFM, OTHER}
  
	public final String    _url;
	public final int       _urlType;
	public final LinkType  _linkType;

  public PlaylistItemWebIt(String menuItemText, String icon, int share, String url, int urlType)
	{
		// Selected icon name is the icon minus its last four characters plus "_selected.png", e.g.
		// "menu_twitter.png" gives "menu_twitter_selected.png"; an empty icon gives "". A null
		// icon, or one shorter than four characters, throws here. Any non-zero share means the
		// action is shown when sharing.
		super(menuItemText, 
				icon, 
				icon.length()>0 ? icon.substring(0, icon.length()-4)+"_selected.png" : "", 
				share!=0? true:false);
		
		_url = url;
		_urlType = urlType;
		
		// Exact, case-sensitive name match; both "menu_getsong.png" and "menu_premium.png" map to
		// NOBEX, and an unmatched name logs a warning and becomes OTHER.
		if ("menu_getsong.png".equals(icon))
		  _linkType = LinkType.NOBEX;
		else  if ("menu_facebook.png".equals(icon))
		  _linkType = LinkType.FACEBOOK;
		else  if ("menu_twitter.png".equals(icon))
      _linkType = LinkType.TWITTER;
    else  if ("menu_youtube.png".equals(icon))
      _linkType = LinkType.YOUTUBE;
    else  if ("menu_info.png".equals(icon))
      _linkType = LinkType.LASTFM;
    else  if ("menu_premium.png".equals(icon))
      _linkType = LinkType.NOBEX;
    else
    {
      Logger.logW("PIWI: Unknown icon, using OTHER: "+icon);
      _linkType = LinkType.OTHER;
    }
	}

	public String toString()
	{
		return("WebIT: "+super.toString()+","+_urlType+","+_linkType+","+_url);
	}
}
