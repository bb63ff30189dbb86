/*
 * Runs the phone main screen: it hosts several list panes, a player pane, a navigation bar, a
 * search box and an optional "my stations" drawer. It also handles StartApp ads when they are
 * enabled. Panes ask to switch, show or hide through PaneListener callbacks. The activity keeps a
 * back stack whose top is the pane to display. A change hides the current pane first, and the top
 * pane is shown only from onPaneHidden. Search box and navigation bar input stays disabled until
 * onPaneShown, and requests arriving meanwhile are ignored. The drawer height is animated as panes
 * hide and show.
 */
package com.bralevio.rc;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bralevio.rc.NavigationBar.NavOption;
import com.bralevio.rc.core.AdUtils;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.utils.LocationDataManager;
import com.bralevio.rc.core.utils.PlaylistManager;
import com.bralevio.rc.rdio.RdioManager;
import com.bralevio.rc.utils.ItemDraggerDropper;
import com.bralevio.rc.utils.NobexUtils;
import com.bralevio.rc.utils.SizeAnimation;
import com.bralevio.rc.utils.ViewAnimation;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.model.AdPreferences;

import java.util.Stack;

/**
 * The main Activity for phone devices.
 * 
 */
public class MainActivity extends NobexActivity implements Pane.PaneListener, ViewAnimation.OnEnd,AdUtils.StartAppSupportedActivity {
	/**
	 * Length passed to SizeAnimation.start for each drawer open or close animation.
	 */
	private static final int MY_STATIONS_ANIM_DURATION = 350;

	private PlaylistPane _playlistPane;
	private SearchPane _searchPane;
	private SearchPane _browsePane;
	private SearchPane _genericListPane1;
	private SearchPane _genericListPane2;
    private MSPlaylistsPane _msPlaylistsPane;
	private OptionsPane _optionsPane;
	private PlayerPane _playerPane;
	private NavigationBar _navigationBar;
	private SearchBox _searchBox;
	private ViewGroup _myStationsDrawer;
	private MyStationsPane _myStationsPane;
    private ItemDraggerDropper _draggerDropper;

	/**
	 * The top entry is the pane that showCurrentPane displays next, and lower entries are where
	 * back and hide requests return to.
	 */
	private Stack<LargePane> _backStack = new Stack<LargePane>();
	private LargePane _currentPane;
	/**
	 * Set when a pane change starts and cleared in onPaneShown; while it is set, switch, show and
	 * hide requests are dropped.
	 */
	private boolean _inTransition;
	/**
	 * Non-null only while a drawer animation runs, so animateMyStationsPane uses it as a busy
	 * flag.
	 */
	private SizeAnimation _myStationsAnim = null;
	/**
	 * Last requested drawer state, not the current height; it starts open and is updated when an
	 * animation starts.
	 */
	private boolean _myStationsShown = true;
	/**
	 * Created only when StartApp is enabled at construction, so every use checks for null.
	 */
	private StartAppAd  startAppAd =  User.isStartAppEnabled()?new StartAppAd(this):null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean showAds=false;
		super.onCreate(savedInstanceState);
		Logger.logI("================= CREATE ======================");		
		
		// Without an initialized application the activity redirects to the splash screen and
		// finishes, leaving every pane field unset.
		if (!AppletApplication.getInstance().isInitialized()) {
		    Logger.logE("MainActivity app not inited, go to splash.");
		    startActivity(new Intent(this, SplashActivity.class));
            finish();
		} else {		
		    // The full layout is used only when both the home screen and favorites are enabled.
		    // findFragmentById returns null for an id missing from the layout, and only the my
		    // stations pane is null-checked below.
		    setContentView(
		            AppletApplication.getInstance().getAppletCustomization().showHomeScreen &&
		            AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled() ?
		             R.layout.main : R.layout.main_one_station);
		    
		_msPlaylistsPane = (MSPlaylistsPane)getSupportFragmentManager().findFragmentById(R.id.main_ms_playlists);
		_optionsPane = (OptionsPane)getSupportFragmentManager().findFragmentById(R.id.main_options);	
		_searchPane =  (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_search);
		_browsePane =  (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_browse);
		_genericListPane1 =  (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_generic_list1);
		_genericListPane2 =  (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_generic_list2);
		_playlistPane = (PlaylistPane)getSupportFragmentManager().findFragmentById(R.id.main_playlist);		
		_myStationsPane = (MyStationsPane)getSupportFragmentManager().findFragmentById(R.id.main_my_stations);		
		_searchBox = (SearchBox) getSupportFragmentManager().findFragmentById(R.id.search_box_fragment);
		_navigationBar = (NavigationBar) getSupportFragmentManager().findFragmentById(R.id.nav_bar);
		_myStationsDrawer = (ViewGroup)findViewById(R.id.main_my_stations_drawer);
		
		// Choose the pane to start with
		if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen ||
		        User.getInstance().getCurrentStation() == null || User.getInstance().getCurrentStation().getShowItems() == 1) {
	
			// Start with the playlist pane at the bottom, so hiding the opening pane pops back to
			// it.
			_backStack.push(_playlistPane);

			if (User.getInstance().getCurrentStation() == null) {
				_browsePane.startOpen = true;
				_navigationBar.select(NavOption.BROWSE);
				_backStack.push(_browsePane);
				_currentPane = _browsePane;
			} else {
				_playlistPane.startOpen = true;
				_navigationBar.select(NavOption.NOW_PLAYING);
				_currentPane = _playlistPane;
			}

		} else {
			// Otherwise the options pane opens itself on start, above the playlist.
			_optionsPane.startOpen = true;
			_backStack.push(_playlistPane);
			_backStack.push(_optionsPane);
			_currentPane = _optionsPane;
		}

		// Initialize Listeners and References
		_searchPane.browseSupported = false;
		_browsePane.searchSupported = false;
		_genericListPane1.searchSupported = false;
		_genericListPane2.searchSupported = false;
		
		if (_myStationsPane != null) {
			// A single row here; MyStationsActivity uses three.
			_myStationsPane.rowsCount = 1;
		}
		
		// Each pane's navOption lets switchPanes highlight the nav bar item for whatever pane ends
		// up on top.
		_searchPane.navOption = NavOption.SEARCH;
		_browsePane.navOption = NavOption.BROWSE;
		_playlistPane.navOption = NavOption.NOW_PLAYING;
		_msPlaylistsPane.navOption = NavOption.MSPLAYLISTS;
		_optionsPane.navOption = NavOption.OPTIONS;
		_genericListPane1.navOption = NavOption.GENERIC_LIST1;
		_genericListPane2.navOption = NavOption.GENERIC_LIST2;
		
		// Only the first two lists get a pane. With one list only pane 1 gets a root id, and with
		// null or zero lists neither does.
		GenericList [] lists = User.getInstance().getGenericLists();
		if ((lists != null) && (lists.length > 0)) {
		    _genericListPane1.setRootListID(lists[0].getID());
		    if (lists.length > 1) {
		        _genericListPane2.setRootListID(lists[1].getID());
		    }
		}
		
		_msPlaylistsPane.addPaneListener(this);
		_optionsPane.addPaneListener(this);
		_searchPane.addPaneListener(this);
		_browsePane.addPaneListener(this);
        _genericListPane1.addPaneListener(this);
        _genericListPane2.addPaneListener(this);
		_playlistPane.addPaneListener(this);
		if (_myStationsPane != null) {
			_myStationsPane.addPaneListener(this);
		}

		// Nav bar taps for these options go straight to the matching pane. SEARCH gets no listener
		// here; onSearchRequested reaches the search pane instead.
		_navigationBar.setListener(NavOption.MSPLAYLISTS, _msPlaylistsPane);
        _navigationBar.setListener(NavOption.OPTIONS, _optionsPane);
		_navigationBar.setListener(NavOption.BROWSE, _browsePane);
		_navigationBar.setListener(NavOption.GENERIC_LIST1, _genericListPane1);
        _navigationBar.setListener(NavOption.GENERIC_LIST2, _genericListPane2);
		_navigationBar.setListener(NavOption.NOW_PLAYING, _playlistPane);
		// dispatchTouchEvent feeds every touch to this dragger before normal dispatch.
		_draggerDropper = new ItemDraggerDropper((ViewGroup)findViewById(R.id.drag_surface));
		if (_myStationsPane != null) {
		    _myStationsPane.setDraggerDropper(_draggerDropper);
		}

		// The player reports pane events to this activity, while its mode changes go to the
		// playlist pane.
		_playerPane = (PlayerPane)getSupportFragmentManager().findFragmentById(R.id.main_player);
		_playerPane.listener = this; 
		_playerPane.modeListener = _playlistPane; 
		
        User user = User.getInstance();	
        boolean showInterSlider =  (User.isStartAppEnabled() && (User.useStartAppAdsSplashAds()||User.useStartAppAdsReturnAds()));
        if (user != null && user.shouldAutoStart() && (showInterSlider||showAds)) {
        }
        if (User.isStartAppEnabled() && User.useStartAppAdsSlider()) {
            StartAppAd.showSlider(this);        
            
        }
		}
	}
		
	/** Called when the activity is destroyed. */
	@Override
	protected void onDestroy() {	
		Logger.logI("================= DESTROY ======================");	
		
		// Detaches this activity from the shared BitmapFetcher, whose pause and resume are driven
		// from onPause and onResume.
		BitmapFetcher.getInstance().destroyActivity(this);
		_browsePane = null;
		_genericListPane1 = null;
        _genericListPane2 = null;
		_searchPane = null;
		_playlistPane = null;
		_msPlaylistsPane = null;
		_optionsPane = null;
		_myStationsPane = null;
		_currentPane = null;
		_navigationBar = null;
		_searchBox = null;
		_myStationsDrawer = null;
		_backStack = null;
		_myStationsAnim = null;
		_draggerDropper = null;
		
		super.onDestroy();
	}

	@Override
    public void onPaneHideRequest(Pane pane) {
		// When the playlist pane asks to hide, browse is pushed and shown. Any other pane pops
		// itself to expose the pane below, e.g. [playlist, options] becomes [playlist] and the
		// playlist is shown.
		if (!_inTransition) {
			if (pane == this._playlistPane) {
				_backStack.push(_browsePane);
			} else {
				_backStack.pop();
			}
			switchPanes();
		}
    }

	/**
	 * Starts a transition after the stack is updated. It selects the nav item of the new top,
	 * blocks input and hides the current pane. The chain hidePane, onPaneHiding, onPaneHidden,
	 * showCurrentPane and onPaneShown then completes it.
	 */
	private void switchPanes() {
		_inTransition = true;
		_navigationBar.select(_backStack.peek().navOption);
		_searchBox.setEnabled(false);
		_navigationBar.setEnabled(false);
		_currentPane.hidePane();
	}

	@Override
    public void onPaneSwitchRequest(Pane pane, NavOption navOption) {
		if (!_inTransition) {

			// Requests for the option already on screen are ignored.
			if (_currentPane.navOption != navOption) {
				LargePane targetPane = getPaneByNavOption(navOption);
				// Switching away from the playlist resets history to [playlist, target]. Otherwise
				// the target moves to the top, e.g. [playlist, browse] switching to OPTIONS gives
				// [playlist, browse, options], and back returns to browse.
				if (pane == _playlistPane) {
                    //We are "leaving" the playlistPane
                    //leave only the playlist pane in the stack, below the target
                    _backStack.clear();  
                    _backStack.add(_playlistPane);
                    _backStack.add(targetPane);
                } else {                
                    //Remove the "new" request from the stack if it's already there					  
                    _backStack.remove(targetPane); 
                    _backStack.add(targetPane); //Add to the top
                }
                switchPanes();			
			}
		}		
	}

	@Override
    public void onPaneShowRequest(Pane pane) {
		// Unlike a switch, a direct show request also drops the options pane from history. For
		// example, [playlist, browse, options] showing search gives [playlist, browse, search],
		// and showing the playlist resets the stack to [playlist].
		if (pane != _currentPane) {
			if (!_inTransition) {
				if (pane == _playlistPane) {
					_backStack.clear();
					_backStack.push(_playlistPane);
				} else {
					_backStack.remove(pane);
					_backStack.remove(this._optionsPane);
					_backStack.push((LargePane)pane);
				}
				
				_inTransition = true;
				_searchBox.setEnabled(false);
				_navigationBar.setEnabled(false);
				_currentPane.hidePane();
				_navigationBar.select(_backStack.peek().navOption);
			}
		}		
	}

	/**
	 * Returns null for a null option and for options with no pane here, such as MY_STATIONS.
	 */
	private LargePane getPaneByNavOption(NavOption navOption) {
		LargePane pane = null;
		if (navOption != null) {
			switch (navOption) {
			case NOW_PLAYING:
				pane = _playlistPane;
				break;
			case SEARCH:
				pane = _searchPane;
				break;
			case BROWSE:
				pane = _browsePane;
				break;
            case GENERIC_LIST1:
                pane = _genericListPane1;
                break;
            case GENERIC_LIST2:
                pane = _genericListPane2;
                break;
			case OPTIONS:
				pane = _optionsPane;
				break;
            case MSPLAYLISTS:
                pane = _msPlaylistsPane;
                break;
			}
		}

		return pane;
	}

	@Override
    public void onPaneHidden(Pane pane) {
		showCurrentPane();
    }

	private void showCurrentPane() {
		// Also called from onResume to redisplay whatever is on top of the stack.
		_currentPane = _backStack.peek();
		_currentPane.showPane();
	}

	@Override
    public void onPaneHiding(Pane pane) {
		// When the my stations pane hides, the drawer collapses. When any other pane hides,
		// _currentPane is cleared until showCurrentPane sets the new one, so onBackPressed ignores
		// back in between.
		if (pane == _myStationsPane) {
			animateMyStationsPane(false);
		} else {
			_currentPane = null;
		}
    }

	@Override
    public void onPaneShowing(Pane pane) {
		// Any pane starting to show requests the drawer open; this is a no-op if it is already
		// open or animating.
		animateMyStationsPane(true);
    }

	@Override
	public void onPaneShown(Pane pane) {
		// Only a transition's own completion re-enables input; shown events outside a transition
		// change nothing.
		if (_inTransition) {
			_searchBox.setEnabled(true);
			_navigationBar.setEnabled(true);
			_inTransition = false;
		}
	}

	private void animateMyStationsPane(boolean show) {
		// Only one animation runs at a time, and a request made during one is dropped rather than
		// queued, even if it reverses direction. The flag is flipped at start so onAnimationEnd
		// knows which way it went.
		if (_myStationsAnim == null && _myStationsShown != show) {
			_myStationsShown = show;
			_myStationsAnim = new SizeAnimation(_myStationsDrawer, null, getDrawerSize(show));
			// getDrawerSize already returns pixels, so no further dp conversion is wanted.
			_myStationsAnim.useDP = false;
			_myStationsAnim.addOnEndListener(this);
			_myStationsAnim.start(MY_STATIONS_ANIM_DURATION);
		} // else: Animating or already animated to that state
	}
	
	private int getDrawerSize(boolean open) {
		// Reads the open or closed height as a dp integer resource and converts it to pixels,
		// truncating any fraction.
		return (int)NobexUtils.dpToPx(NobexUtils.getResInteger(open ? R.integer.my_stations_open_height : R.integer.my_stations_closed_height));
	}

	@Override
	public void onAnimationEnd(View v, ViewAnimation animation) {
		// Clearing the busy flag first lets the pane's callbacks start a new animation.
		_myStationsAnim = null;
		if (_myStationsShown) {
			_myStationsPane.onShown();
		} else {
			_myStationsPane.onHidden();
		}
	}

	@Override
	public boolean onSearchRequested() {
	    User user = User.getInstance();
	    if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen ||
	            user != null && user.getOnDemandEnabled()) {
	        // A null source pane takes the non-playlist branch of onPaneSwitchRequest, so search
	        // is moved to the top of the existing history.
	        onPaneSwitchRequest(null, NavOption.SEARCH);
	    }
		// Returning false reports that no system search UI was started.
		return false;
	}

	private void cancelMyStationsAnim() {
		// Stopping midway can leave the drawer at an intermediate height; resumeMyStationsDrawer
		// later snaps it to the size for _myStationsShown.
		if (_myStationsAnim != null) {
			_myStationsAnim.stop();
			_myStationsAnim = null;
		}
	}

	private void resumeMyStationsDrawer() {
		// Sets the final height directly, without animating, after a pause may have cut an
		// animation short.
		ViewGroup.LayoutParams lp = _myStationsDrawer.getLayoutParams();
		lp.height = getDrawerSize(_myStationsShown);
		_myStationsDrawer.requestLayout();
	}

	@Override
	public void onBackPressed() {
		// The current pane gets the first chance at back. Only if it does not consume it does the
		// exit ad run and the activity handle back. While a pane hides there is no current pane,
		// and back is dropped like the other requests of a transition.
		if (_currentPane != null && !_currentPane.onBackPressed()) {
		    if (startAppAd != null && User.isStartAppEnabled() && User.useStartAppAdsExitAds()) {
		        startAppAd.onBackPressed();
			}
		    
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		// MENU is always consumed and goes to the options pane, so it never reaches the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			_optionsPane.onMenuPressed();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	public void toggleMyStationsDrawer(View v) {
		// Flips to the opposite of the last requested state, and does nothing while an animation
		// is running.
		animateMyStationsPane(!_myStationsShown);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		Logger.logI("================= RESUME ======================");		
		// Resume bitmap fetching a few seconds after the activity is back
		_playlistPane.getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				BitmapFetcher.getInstance().resume(MainActivity.this);
			}
		}, 5000);
		// Auto refresh is on only between onResume and onPause.
		PlaylistManager.getInstance().enableAutoRefresh(true);		
		// Re-shows the top of the back stack.
		showCurrentPane();		
		if (_myStationsPane != null) {
			resumeMyStationsDrawer();
		}
		// The next ad is preloaded with the last known location. When no location is known,
		// onResume loads nothing and only forwards onResume.
		if  (startAppAd != null && User.isStartAppEnabled()) {
		    Location loc= LocationDataManager.getInstance().getLastKnownLocation();
		    if (loc != null)
		        startAppAd.loadAd(new AdPreferences().setLatitude(loc.getLatitude()).setLongitude(loc.getLongitude()));    
		    startAppAd.onResume();		    
		}
	}

    @Override
    protected void onPause() {
    	Logger.logI("================= PAUSE ======================");
    	BitmapFetcher.getInstance().pause();
        PlaylistManager.getInstance().enableAutoRefresh(false);
		// Stops any drawer animation so it does not run while paused; onResume restores the final
		// height.
		cancelMyStationsAnim();
		super.onPause();	
		if (startAppAd != null && User.isStartAppEnabled()) {		
    		startAppAd.onPause();
		}
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The dragger only observes the event; normal dispatch always follows and decides the
        // return value.
        if (_draggerDropper != null) {
            _draggerDropper.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rdio gets the first chance at each result; only results it does not handle reach the
        // default handling.
        if(!RdioManager.getInstance().handleActivityResult(
                requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        
    }

    @Override
    public boolean showInterstitial() {
        // The return value says whether an ad will be attempted, before the posted task runs.
        boolean res = (startAppAd != null && User.isStartAppEnabled());

        if (res ) {
            // Posting to the main looper runs the ad calls on the UI thread, whichever thread
            // calls this.
            Handler mainHandler = new Handler(AppletApplication.getInstance().getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.logD("StartApp showInterstitial");
                    startAppAd.showAd();
                    // After each shown ad, the next one is loaded, with the last known location
                    // when available.
                    Location loc= LocationDataManager.getInstance().getLastKnownLocation();
                    if (loc != null)
                        startAppAd.loadAd(new AdPreferences().setLatitude(loc.getLatitude()).setLongitude(loc.getLongitude()));
                    else
                        startAppAd.loadAd();
                }
            });
        }
        return res;
    }      
    
}
