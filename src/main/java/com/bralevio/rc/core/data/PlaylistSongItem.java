/*
 * Playlist item for songs, created by PlaylistItem.createItem when the type is "Song". It returns
 * localized captions and tip text, false from onInvokeAction, isTipEnabled and
 * invokeSingleDoItWithoutMenuPopup, and null as send text. It keeps the User singleton taken at
 * construction.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;

public class PlaylistSongItem extends PlaylistItem
{
  private User _user;

  protected PlaylistSongItem(int detectionID, String whenPlayed, String type, String title, String subtitle, String auxID, PlaylistItemDoIt[] doIts)
  {
    super(detectionID, whenPlayed, type, title, subtitle, auxID, doIts);
    _user = User.getInstance();
  }
  
  @Override
  public String getSendText()
  {
    String artistName = getTitle();
    String title = getSubtitle();
    
    return null;
  }
  
  public boolean invokeSingleDoItWithoutMenuPopup()
  {
    return false;
  }

  @Override
  public boolean onInvokeAction()
  {
    return false;
  }

  @Override
  public String getDoItActionsCaption(boolean multipleActions)
  {
    // Plural label when several actions are offered, singular otherwise.
    return multipleActions ? Localization.getString("LABEL_SONG_ACTIONS") : Localization.getString("LABEL_SONG_ACTION");
  }
  
  @Override
  public boolean isTipEnabled()
  {
    return false;
  }

  @Override
  public String getTipText()
  {
    return Localization.getString("TIP_SONGACTIONS");
  }
  
}
