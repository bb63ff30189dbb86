/*
 * Web-link action that also keeps a client ad ID, alongside the URL, icon, share flag and link
 * type set by PlaylistItemWebIt.
 */
package com.bralevio.rc.core.data;

public class PlaylistItemClientAdWebIt extends PlaylistItemWebIt
{
  private String _clientAdID;
  
  public PlaylistItemClientAdWebIt(String menuItemText, String icon, int share, String url, int urlType, String clientAdID)
  {
    super(menuItemText, icon, share, url, urlType);
    _clientAdID = clientAdID;
  }
}
