/*
 * Base screen for the phone layout that wires a navigation bar to activity switching. onCreate
 * sends the user to the splash screen when the application is not initialized; otherwise it
 * inflates the subclass layout and selects the subclass's nav option in the bar. Navigation
 * requests from the bar, the menu key, search and panes all go through onNavRequest, which maps an
 * option to a target activity and starts it with animations suppressed. onResume and onPause pair
 * the image fetcher and playlist auto-refresh with the foreground state.
 */
package com.bralevio.rc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bralevio.rc.NavigationBar.NavOption;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.utils.PlaylistManager;
import com.bralevio.rc.rdio.RdioManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class PhoneActivity extends NobexActivity implements NavigationBar.GeneralListener, Pane.PaneListener{

	/**
	 * Obtained from the layout's R.id.nav_bar fragment in onCreate and cleared in onDestroy.
	 */
	protected NavigationBar _navigationBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returns before setContentView, so when this branch runs, no layout is set and
		// _navigationBar stays null.
		if(!AppletApplication.getInstance().isInitialized()){
			Logger.logE("PlayerActivity not inited, go to splash.");
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}
	
		// Subclasses supply the layout, and it must contain the R.id.nav_bar fragment that is
		// looked up next.
		setContentView(getLayoutRes());
		
		// The bar reports navigation requests back here through generalListener.
		_navigationBar = (NavigationBar) getSupportFragmentManager().findFragmentById(R.id.nav_bar);
		_navigationBar.select(getNavOption());
		_navigationBar.generalListener = this;		
	
		// A subclass that returns a pane from getLargePane gets it flagged to start open; the base
		// class returns null, so nothing is flagged.
		LargePane pane = getLargePane();
        if(pane!=null){
        	pane.startOpen = true;
        }
	}
	
	/**
	 * Hook for subclasses that host a large pane; the default returns null.
	 */
	protected LargePane getLargePane() {
		return null;
	}
	
	@Override
	protected void onDestroy() {
		// Lets the shared image fetcher release work tied to this activity before teardown.
		BitmapFetcher.getInstance().destroyActivity(this);
		_navigationBar = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
	    // The hardware menu key opens the options screen and is reported as handled; every other
	    // key goes to the default handling.
	    if(keyCode == KeyEvent.KEYCODE_MENU){
	    	onNavRequest(NavOption.OPTIONS);
	    	result = true;
	    }else{
	    	result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onNavRequest(NavOption option) {
 	    // A request for the option this screen already represents does nothing.
 	    if (option != getNavOption()) {
 	    	
 	    	Map<String, String> extras = new HashMap<String, String>();
    		Class<?> c = null;
    		
    		// Read once up front because only the two generic-list cases use it.
    		GenericList [] lists = User.getInstance().getGenericLists();
 	    	
    		switch( option ) {
			case BROWSE:
				c = BrowseSearchActivity.class;
				break;
			case MY_STATIONS:
				c = MyStationsActivity.class;
				break;
			case NOW_PLAYING:
				c = NowPlayingActivity.class;
				break;
			case OPTIONS:
				c = OptionsActivity.class;
				break;
			// Passes the ID of the first user list when one exists; otherwise FeedActivity is
			// still started, just without a list ID extra.
			case GENERIC_LIST1:
				
				if(lists!=null && lists.length>0){
					extras.put(BrowseSearchActivity.GENERIC_LIST_ID_KEY, lists[0].getID());
				}
				
				c = FeedActivity.class;
				break;
			// Same as the first list, but needs at least two lists, e.g. with one list the extra
			// is omitted.
			case GENERIC_LIST2:
				
				if(lists!=null && lists.length>1){
					extras.put(BrowseSearchActivity.GENERIC_LIST_ID_KEY, lists[1].getID());
				}
				
				c = FeedActivity.class;
				
				break;
				
			// The playlists screen opens only when RdioManager.setup returns true; on false, c
			// stays null and no activity is started.
			case MSPLAYLISTS:
				final RdioManager rm = RdioManager.getInstance();
				
				// The activity is passed to setup; onActivityResult below gives RdioManager the
				// first chance at results.
				if( rm.setup( this ) ) {
					c = MSPlaylistsActivity.class;
				}
				
				break;
    		}
    		
    		// c is null for MSPLAYLISTS when setup fails, and for any option not listed in the
    		// switch.
    		if(c!=null) {
	    	
    		Intent intent = new Intent(this, c);
			// The flag and the override below together remove the transition animation, so the
			// switch between screens looks like a tab change.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	
			if(extras.size()>0){
				Iterator<Map.Entry<String, String>> it = extras.entrySet().iterator();
			    
				while (it.hasNext()) {
			    	Map.Entry<String, String> pairs = it.next();
			    	intent.putExtra(pairs.getKey(), pairs.getValue());
			    }	
			}
			startActivity(intent);
			// Replaces the system transition with the no_activity_transition resource for both
			// entering and exiting.
			overridePendingTransition(R.anim.no_activity_transition,R.anim.no_activity_transition);
    	}
 	    	
 	   
 	    	
		}
	}

	@Override
	public void finish() {
		// Applies the same no-animation transition on close as on open.
		super.finish();
		overridePendingTransition(R.anim.no_activity_transition,R.anim.no_activity_transition);
	}

	/**
	 * Layout resource that onCreate inflates.
	 */
	protected abstract int getLayoutRes();
	
	/**
	 * Option this screen stands for, used to highlight the bar and to ignore requests for the
	 * current screen.
	 */
	protected abstract NavOption getNavOption();
	
	@Override
	protected void onResume() {
		super.onResume();
		BitmapFetcher.getInstance().resume(this);
		// Auto-refresh is enabled only while an activity is in the foreground; onPause turns it
		// back off.
		PlaylistManager.getInstance().enableAutoRefresh(true);
		
		// Reapplied on every resume so the bar shows this screen's option again when the user
		// returns to it.
		_navigationBar.select(getNavOption());
	}
	
	@Override
	protected void onPause() {
		BitmapFetcher.getInstance().pause();
		// Mirrors onResume: the fetcher pauses and auto-refresh stops while the screen is not in
		// the foreground.
		PlaylistManager.getInstance().enableAutoRefresh(false);
		super.onPause();
	}

	@Override
	public void onPaneSwitchRequest(Pane pane, NavOption navOption) {
		// Panes ask for screen changes through the same path as the navigation bar.
		onNavRequest(navOption);
	}

	@Override
	public boolean onSearchRequested() {
		User user = User.getInstance();
		
		// Search goes to the browse screen only when the home screen is enabled or the user has
		// on-demand access.
		if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen || (user != null && user.getOnDemandEnabled()) ) {
			onNavRequest(NavOption.BROWSE);
		}
		// Returns false in both cases, so the system search UI is not started.
		return false;
	}


	@Override
	public void onPaneHideRequest(Pane pane) {
		
	}

	@Override
	public void onPaneShowRequest(Pane pane) {
		
	}

	@Override
	public void onPaneHiding(Pane pane) {
		
	}

	@Override
	public void onPaneHidden(Pane pane) {
		
	}

	@Override
	public void onPaneShowing(Pane pane) {
		
	}

	@Override
	public void onPaneShown(Pane pane) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// RdioManager gets the result first; the default handling runs only when it returns false.
		if( !RdioManager.getInstance().handleActivityResult( requestCode, resultCode, data ) ) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
