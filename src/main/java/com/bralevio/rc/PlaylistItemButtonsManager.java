/*
 * Turns a playlist item's actions into visible buttons in a container, one button per view ID in
 * BUTTON_RESOURCES. setItem rebuilds one click handler per ID, each hiding its button, then maps
 * each of the item's actions to an ID and enables the matching handler. getButtonResourceId
 * chooses the button by action type and by whether Rdio is enabled. isActive reports whether any
 * button has an action to run.
 */
package com.bralevio.rc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.PlaylistItemDoIt;
import com.bralevio.rc.core.data.PlaylistItemGetIt;
import com.bralevio.rc.core.data.PlaylistItemRdioIt;
import com.bralevio.rc.core.data.PlaylistItemWebIt;
import com.bralevio.rc.rdio.RdioManager;

import java.util.HashMap;
import java.util.Map;

public class PlaylistItemButtonsManager {
	
	/**
	 * Order here is the order isActive checks; each ID gets a handler in updateButtons.
	 */
	private static final int [] BUTTON_RESOURCES = 
	{
		R.id.playlist_item_button_ms_play,
		R.id.playlist_item_button_ms_add,
		R.id.playlist_item_button_get_it,
		R.id.playlist_item_button_fb,
		R.id.playlist_item_button_twitter,
		R.id.playlist_item_button_video,
		R.id.playlist_item_button_info,
	};

	/**
	 * Click handler for one button; enableDoIt stores the action, and on click a get-it action
	 * wins over an Rdio action, which wins over a web URL.
	 */
	private class DoIt implements View.OnClickListener {
		
		public String url; 
		public PlaylistItemWebIt.LinkType linkType;
		
		public PlaylistItemGetIt getIt;
		public PlaylistItemRdioIt rdioIt;
		
		public ImageButton button;

		public DoIt(int buttonResourceId) {
			
			// A missing view leaves button null; such a handler is never active and its button is
			// not hidden.
			button = (ImageButton)_container.findViewById( buttonResourceId );
			
			if( button != null )
			{
				button.setOnClickListener(this);
				
				disableDoIt();
			}
		}
		
		public void disableDoIt()
		{
			button.setVisibility( View.GONE );
		}
		
		/**
		 * Shows the button only for the three known action types; any other type leaves it hidden.
		 */
		public void enableDoIt( PlaylistItemDoIt doIt )
		{
			if( doIt instanceof PlaylistItemGetIt) {
				getIt = (PlaylistItemGetIt)doIt;
			} else if( doIt instanceof PlaylistItemRdioIt) {
				rdioIt = (PlaylistItemRdioIt)doIt;
			} else if( doIt instanceof PlaylistItemWebIt) {
				url = ((PlaylistItemWebIt)doIt)._url;
				linkType = ((PlaylistItemWebIt)doIt)._linkType;
			} else {
				button.setVisibility( View.GONE );
				return;
			}
			
			button.setVisibility( View.VISIBLE );
		}
		
		/**
		 * Any exception thrown by the action or the browser launch is caught here and not
		 * rethrown.
		 */
		@Override
		public void onClick(View v) {
			
			try {
			
				if( getIt != null )
				{
					getIt.onInvokeAction();
				} else if( rdioIt != null ) {
					
					Activity activity = (Activity)v.getContext();
					
					rdioIt.onInvokeAction(activity);
					
				} else if( url != null ) {
					
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						fragment.startActivity(browserIntent);
					} catch( Exception e ) {
						
					}
					
					if( linkType == PlaylistItemWebIt.LinkType.FACEBOOK ) {
					
					} else if( linkType == PlaylistItemWebIt.LinkType.TWITTER ) {
						
					}
				}
			} catch( Exception e ) {
				
			}
		}

		/**
		 * Active only with a button and at least one stored action.
		 */
		public boolean isActive() {
			return button != null && (getIt != null || rdioIt != null || url != null);
		}
	}
	
	private ViewGroup _container;
	private PlaylistItem _item;
	/**
	 * Maps each button ID to its handler; it is replaced on every updateButtons.
	 */
	private Map<Integer, DoIt> _doIts = new HashMap<Integer, DoIt>();
	public Fragment fragment;
	
	public PlaylistItemButtonsManager(ViewGroup container, Fragment fragment)
	{
		_container = container;
		this.fragment = fragment;
	}
	
	/**
	 * Returns true if there any buttons enabled
	 */
	public boolean setItem( final PlaylistItem item )
	{
		_item = item;
		
		return updateButtons();
	}
	
	
	
	/**
	 * Returns false when there is no item; otherwise it returns isActive after enabling the item's
	 * actions.
	 */
	private boolean updateButtons() {
		
		// New handlers discard actions from the previous item, and each constructor hides its
		// button.
		_doIts = new HashMap<Integer, DoIt>();
		
		for( int buttonId: BUTTON_RESOURCES)
		{
			_doIts.put(buttonId, new DoIt(buttonId));
		}
		
		boolean isActive = false;
		
		// When the item is null, all buttons are left hidden.
		if( _item != null ) {
		
			// Enable all the actions supported by the item
			for( PlaylistItemDoIt doIt: _item.getDoIts() )
			{
				final int buttonResourceId = getButtonResourceId( doIt );
				
				// An ID of 0 means this action gets no button.
				if( buttonResourceId != 0 ) {
					_doIts.get(buttonResourceId).enableDoIt( doIt );
				}
			}
			
			isActive = this.isActive();
		}
		
		return isActive;
	}

	/**
	 * Stops at the first handler that has a button and an action.
	 */
	public boolean isActive() {
		boolean found = false;
		
		for( int buttonResourceId: BUTTON_RESOURCES ) {
			if( _doIts.get(buttonResourceId).isActive() ) {
				found = true;
				break;
			}
		}
		
		return found;
	}

	/**
	 * Returns 0 when the action should not get a button.
	 */
	private int getButtonResourceId(PlaylistItemDoIt doIt) 
	{
		int ID = 0;

		if( doIt instanceof PlaylistItemGetIt) {
			// A get-it action and an Rdio action are exclusive: get-it only without Rdio, Rdio
			// buttons only with it.
			if( !RdioManager.getInstance().isRdioEnabled()) {
				ID = R.id.playlist_item_button_get_it;
			}
		} else if( doIt instanceof PlaylistItemRdioIt) {
			
			if( RdioManager.getInstance().isRdioEnabled() ) {
				final PlaylistItemRdioIt rdioItem = (PlaylistItemRdioIt) doIt;
			
				// Verbs other than PLAY and ADD leave the ID at 0.
				switch( rdioItem.getVerb() ) {
				case PLAY:
					ID = R.id.playlist_item_button_ms_play;
					break;
				case ADD:
					ID = R.id.playlist_item_button_ms_add;
					break;
				}
			}
		} else if( doIt instanceof PlaylistItemWebIt) {
			
			final PlaylistItemWebIt webIt = (PlaylistItemWebIt)doIt;
			
			switch( webIt._linkType ) {
			case FACEBOOK:
				ID = R.id.playlist_item_button_fb;
				break;
			case TWITTER:
				ID = R.id.playlist_item_button_twitter;
				break;
			case YOUTUBE:
				ID = R.id.playlist_item_button_video;
				break;
			// LASTFM and OTHER share the info button; when an item has both, the later one's URL
			// replaces the earlier one.
			case LASTFM:
				ID = R.id.playlist_item_button_info;
				break;
			case OTHER:
				ID = R.id.playlist_item_button_info;
				break;
			}
		}
		
		return ID;
	}
}
