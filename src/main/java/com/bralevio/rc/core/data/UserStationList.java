/*
 * Abstract, size-capped list of stations that feeds a GenericList. Subclasses decide where the
 * station IDs are stored; the constructor loads them and resolves each through the database's
 * cached stations. Every change (setList, addStation, removeStation) rebuilds the GenericList
 * items, calls onChange and writes the ID array back through setUserStationIDs; add and remove
 * then notify the single optional listener. In LIFO mode a re-added station moves to the front,
 * otherwise new stations go to the end and existing ones stay put.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.data.db.DatabaseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class UserStationList extends GenericList
{
  private UserStationListListener _listener;
  List<Station>                   _stations = new ArrayList<Station>();
  private int                     _maxStations;
  private boolean                 _lifo;
  
  public interface UserStationListListener
  {
    void onUserStationAdded(Station added, Station removed); 
    void onUserStationRemoved(Station station);
  }

  public UserStationList(String text, int maxStations, boolean lifo)
  {
    super("", text, false, false, false);
    
    _maxStations = maxStations;
    _lifo = lifo;
    // init calls the subclass's getUserStationIDs before the subclass's own field initializers and
    // constructor body run, so that method must not rely on subclass fields.
    init();
    updateItems();
  }
  
  public void setUserStationListListener(UserStationListListener listener)
  {
    _listener = listener;
  }

  public void removeUserStationListListener()
  {
    _listener = null;
  }
  
  protected abstract String[] getUserStationIDs();
  protected abstract void setUserStationIDs(String[] stationIDs);
  
  protected void init()
  {
    String[] ids = getUserStationIDs();
    if (ids != null)
    {
      for (int i=0; i<ids.length; i++)
      {
        // IDs are resolved in stored order; no cap is applied while loading.
        Station station = DatabaseHandler.getInstance().getCachedStations().getStation(ids[i]);
        _stations.add(station);
      }
    }
  }
  
  public void setList(List<Station> newList)
  {
    // A list over the cap throws before anything changes; a list exactly at the cap is accepted.
    if (newList.size() > _maxStations)
      throw new RuntimeException("newList is too big.");
    
    _stations.clear();
    for (Station s : newList)
    {
      DatabaseHandler.getInstance().getCachedStations().putStation(s);
      _stations.add(s);
    }
    
    DatabaseHandler.getInstance().getCachedStations().save();
    updateItems();
    saveChanges();
  }
  
  public List<Station> getList()
  {
    // Read-only view that reflects later changes to the list.
    return Collections.unmodifiableList(_stations);
  }
  
  public void addStation(Station station)
  {
    // Put the station into the cache
    DatabaseHandler.getInstance().getCachedStations().putStation(station);
    DatabaseHandler.getInstance().getCachedStations().save();
    
    int index = findStation(station.getID());
    if (_lifo) 
    {
      if (index >= 0)
        _stations.remove(index);
      
      _stations.add(0, station);
    }
    else
    {
      if (index == -1) 
      {
        _stations.add(station);
      }
    }

    // Enforce the max stations rule
    Station removedStation = null;
    // Trims the oldest: from the end of a LIFO list, from the start of others, so the station
    // just added stays. If several stations drop off, only the last one removed reaches the
    // listener. Re-adding a listed station removes nothing and passes null.
    while (_stations.size() > _maxStations) 
    {
      removedStation = _stations.remove(_lifo ? _maxStations : 0);
    }
    
    updateItems();
    saveChanges();
    
    if (_listener != null)
     _listener.onUserStationAdded(station, removedStation);
  }
  
  public void removeStation(Station station)
  {
    int index = findStation(station.getID());
    
    // An unknown station removes nothing, yet the list is still saved and the listener is still
    // told.
    if (index >= 0)
      _stations.remove(index);
    
    updateItems();
    saveChanges();
    
    if (_listener != null)
      _listener.onUserStationRemoved(station);
  }
  
  private int findStation(String id)
  {
    int count = _stations.size();
    for (int i=0; i<count; i++)
    {
      Station station = _stations.get(i);
      // Matches by String.equals on the ID, returning the first hit or -1.
      if (station.getID().equals(id))
        return i;
    }
    
    return -1;
  }
  
  private void updateItems()
  {
    GenericListItem[] items = new GenericListItem[_stations.size()];
    items = _stations.toArray(items);
    // Items are rebuilt from the current list order before onChange is raised.
    setItems(items);
    onChange();
  }
  
  private void saveChanges()
  {
    int count = _stations.size();
    String[] stationIDs = new String[count];
    for (int i=0; i<count; i++)
    {
      Station station = _stations.get(i);
      stationIDs[i] = station.getID();
    }
    
    // IDs are saved in list order, so a LIFO list stores the newest station first.
    setUserStationIDs(stationIDs);
  }
}
