/*
 * Feed entry for a playlist that adds playlist type and aux ID strings; its type is always
 * Playlist, whatever the playlistType text says.
 */
package com.bralevio.rc.core.data.feed;

public class PlaylistFeedItem extends FeedItem {
    
	String _playlistType;
	String _auxID;
	
    public PlaylistFeedItem(String id, String title, String subtitle, String url, String time, String playlistType, String auxID) {
    	super(id, title, subtitle, url, time);

    	_playlistType = playlistType;
    	_auxID = auxID;
    	
    	_type = FeedItem.Type.Playlist;
    }

	public String getAuxID() {
		
		return _auxID;
	}

	public String getPlaylistType() {
		
		return _playlistType;
	}

}
