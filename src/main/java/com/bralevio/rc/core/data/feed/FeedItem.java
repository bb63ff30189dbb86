/*
 * Base class for feed entries. It stores the shared id, title, subtitle, click URL and time, and
 * turns the time string into a Calendar once, at construction. Type.parse maps a feed's type text
 * to an enum constant. Each subclass assigns the protected _type in its own constructor, because
 * this class never sets it.
 */
package com.bralevio.rc.core.data.feed;

import com.bralevio.rc.core.data.GenericListItem;
import com.bralevio.rc.core.utils.DateHelper;

import java.text.ParseException;
import java.util.Calendar;

public abstract class FeedItem implements GenericListItem {

	public enum Type {
		Unknown			(0),
		Story			(1),
		Video			(2),
		Twitter			(3),
		Facebook		(4),
		Win				(5),
		ListenAgain		(6),
		Gallery			(7),
		/**
		 * Gallery and Playlist both carry value 7, so code comparing the int value cannot tell
		 * them apart; compare the constants instead.
		 */
		Playlist		(7);
		
		public int value;

		private Type(int v) {
		    this.value = v;
		  }
		  public static Type parse(String typeString) {
			  
			  // Matching ignores case, so "YouTube" gives Video, and any unmatched text yields
			  // Unknown; a null argument throws NullPointerException here.
			  final String lcType = typeString.toLowerCase();		
			  Type type = Type.Unknown;
			  if (lcType.equals("story")) {
				  
				  type = Type.Story;
			  } else if (lcType.equals("video") || lcType.equals("youtube") ) {
				  
				  type =  Type.Video;
			  } else if (lcType.equals("twitter")) {
				  
				  type = Type.Twitter;
			  } else if (lcType.equals("facebook")) {
				  
				  type = Type.Facebook;
			  } else if (lcType.equals("win")) {
				  
				  type = Type.Win;
			  } else if (lcType.equals("listen-again")) {
				  
				  type = Type.ListenAgain;
			  }  else if (lcType.equals("gallery")) {
				  
				  type = Type.Gallery;

			  } else if (lcType.equals("playlist")) {
				  
					  type = Type.Playlist;
			  }  
			  return type;			  
		  }
	}

	private String _id;
	private String _title;
	private String _subtitle;
	private String _url;
	private String _time;
	private Calendar _calendar;
    protected Type _type; 

	
    public FeedItem(String id, String title, String subtitle, String url, String time) {
    	
		_id = id;
		_title = title;
		_subtitle = subtitle;
		_url = url;
		_time = time;
		// A null time, or one that DateHelper.calendar rejects with ParseException, leaves
		// _calendar null, so callers of getCalendar must handle null.
		if (_time != null) {
			try {
				_calendar = DateHelper.calendar(getTime());
			} catch (ParseException e) {
				
			}
		}
    }
	
	public String getFormattedLongName() {
		return _title;
	}
    public String getTitle() {
    	
    	return _title;
    }

    public String getSubtitle() {
    	
    	return _subtitle;
    }
    
    public Type getType() {
    	
    	return _type;
    }

    public String getTime() {
    	
    	return _time;
    }
    
    public Calendar getCalendar() {
    
    	return _calendar;
    }
    
    public String getClickURL() {
    	
    	return _url;
    }
    
    public String getId() {
    	
    	return _id;
    }
    
}
