/*
 * Models one detected playlist entry (song, advertisement or info) with its play time, type,
 * title, subtitle, aux ID and the action objects attached to it. createItem picks the concrete
 * subclass from the type string, and subclasses supply the action, caption, send-text and tip
 * behaviour through the abstract methods. fetchImage asks the shared images handler for a
 * fixed-size image keyed by type and aux ID, passing the caller's listener along. Change listeners
 * can be added to and removed from a per-item list.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.server.ItemImage;

import java.util.ArrayList;
import java.util.List;

public abstract class PlaylistItem
{
  /**
   * Requested pixel size for item images; fetchImage passes both values, giving a 300 by 300
   * request.
   */
  public static final int IMAGE_WIDTH = 300;
  public static final int IMAGE_HEIGHT = 300;
  
  private int                  _detectionID;
  private String               _whenPlayed;
  private String               _type;
  private String               _title;
  private String               _subtitle;
  private String               _auxID;
  private PlaylistItemDoIt[]   _doIts;
  
  private List<ChangeListener> _listeners = new ArrayList<PlaylistItem.ChangeListener>();

  protected PlaylistItem(int detectionID, String whenPlayed, String type, String title, String subtitle, String auxID, PlaylistItemDoIt[] doIts)
  {
    _detectionID = detectionID;
    _whenPlayed = whenPlayed;
    _type = type;
    _title = title;
    _subtitle = subtitle;
    _auxID = auxID;
    _doIts = doIts;
  }

  @Override
  public String toString()
  {
    return(_type+"-"+_auxID+"-"+_title+"-"+_whenPlayed);
  }

  
  public static PlaylistItem createItem(int detectionID, String whenPlayed, String type, String title, String subtitle, String auxID, PlaylistItemDoIt[] doIts)
  {
    // Any type other than "Song" or "Advertisement", including "Info" and unknown strings, becomes
    // a PlaylistInfoItem; a null type throws NullPointerException at the first equals call.
    return type.equals("Song")?
                      new PlaylistSongItem(detectionID, whenPlayed, type, title, subtitle, auxID, doIts):
                      type.equals("Advertisement")?
                          new PlaylistAdItem(detectionID, whenPlayed, type, title, subtitle, auxID, doIts):
                          type.equals("Info")?
                              new PlaylistInfoItem(detectionID, whenPlayed, type, title, subtitle, auxID, doIts):
                              new PlaylistInfoItem(detectionID, whenPlayed, type, title, subtitle, auxID, doIts);
  }

  public int getDetectionID()
  {
    return _detectionID;
  }

  public String getWhenPlayed()
  {
    return _whenPlayed;
  }

  public String getTitle()
  {
    return _title;
  }

  public String getSubtitle()
  {
    return _subtitle;
  }

  public String getAuxID()
  {
    return _auxID;
  }

  public String getType()
  {
    return _type;
  }
  
  public PlaylistItemDoIt[] getDoIts()
  {
    return _doIts;
  }

  public ItemImage fetchImage(DatabaseHandler.GetImageListener listener)
  {
    // Returns whatever the images handler gives back for this type and aux ID; the listener goes
    // along with the request.
    return(DatabaseHandler.getImagesHandler().registerForItemImage(_type, _auxID, IMAGE_WIDTH, IMAGE_HEIGHT, listener));
  }
  
  
  public interface ChangeListener
  {
    void onPlaylistItemChange(PlaylistItem sender);
  }
  
  public void addChangeListener(ChangeListener listener)
  {
    _listeners.add(listener);
  }
  

  public void removeChangeListener(ChangeListener listener)
  {
    // ArrayList.remove drops only the first equal entry, so a listener added twice stays
    // registered once.
    _listeners.remove(listener);
  }
  
  /**
   * Does nothing by default; subclasses may override it.
   */
  public void onVisibilityChange(boolean b)
  {
  }
  
  public abstract boolean onInvokeAction();
  public abstract String getDoItActionsCaption(boolean multipleActions);
  public abstract String getSendText();
  public abstract boolean isTipEnabled();
  public abstract String getTipText();
  public abstract boolean invokeSingleDoItWithoutMenuPopup();
}
