/*
 * Recently played stations list built on UserStationList with a localized label, a cap of 10 and
 * LIFO order, so the newest station comes first. Station IDs are read from and written to the User
 * singleton. The list listens to its own base list and forwards additions to an optional listener.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;

public class RecentlyPlayedList extends UserStationList implements UserStationList.UserStationListListener
{
  private RecentlyPlayedListListener _listener;
  
  public interface RecentlyPlayedListListener
  {
    void onRecentlyPlayedStationAdded(Station added, Station removed);
  }
  
  public RecentlyPlayedList()
  {
    // Initialize ourselves using the base class
    super(Localization.getString("LABEL_RECENT"), 
          10, 
          true);

    // Runs after the base constructor has already loaded and shown the stored stations.
    setUserStationListListener(this);
  }
  
  public void setListener(RecentlyPlayedListListener listener)
  {
    _listener = listener;
  }

  public void removeListener()
  {
    _listener = null;
  }
  
  @Override
  protected String[] getUserStationIDs()
  {
    return(User.getInstance().getRecentlyPlayedStationIDs());
  }

  @Override
  protected void setUserStationIDs(String[] stationIDs)
  {
    User.getInstance().setRecentlyPlayedStationIDs(stationIDs);
  }

  @Override
  public void onUserStationAdded(Station added, Station removed)
  {
    if (_listener != null)
      _listener.onRecentlyPlayedStationAdded(added, removed);
  }

  /**
   * removeStation calls this only after it has removed and saved, so the exception reaches
   * removeStation's caller with the removal already stored.
   */
  @Override
  public void onUserStationRemoved(Station station)
  {
    // No such case
    throw new UnsupportedOperationException();
  }
}
