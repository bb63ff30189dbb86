/*
 * Base for the actions attached to a playlist item: it keeps the menu text, an unselected icon
 * resource name and whether the action appears when sharing. toString joins the menu text and icon
 * name with a comma.
 */
package com.bralevio.rc.core.data;

public abstract class PlaylistItemDoIt
{
  private String _menuItemText;
  private String _unselectedIconResourceName;
  private boolean _showInShare;
  
  public PlaylistItemDoIt(String menuItemText, String unselectedIconResourceName, String selectedIconResourceName, boolean showInShare)
  {
    _menuItemText = menuItemText;
    _unselectedIconResourceName = unselectedIconResourceName;
    _showInShare = showInShare;
  }
  
  public String getMenuItemText()
  {
    return _menuItemText;
  }
  
  public boolean showInShare()
  {
    return _showInShare;
  }
  
  @Override
  public String toString()
  {
    return(_menuItemText+","+_unselectedIconResourceName);
  }
  
}
