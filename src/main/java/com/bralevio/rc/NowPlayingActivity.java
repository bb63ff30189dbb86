/*
 * Phone screen that hosts the player and playlist panes and links them to each other. It also
 * drives StartApp ads through the activity lifecycle: loading and resuming on resume, pausing on
 * pause, exit ads on back, and interstitials on request. The ad object is created only if StartApp
 * was enabled at construction, and each use checks both that it exists and that StartApp is still
 * enabled.
 */
package com.bralevio.rc;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.bralevio.rc.core.AdUtils;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.LocationDataManager;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.model.AdPreferences;

public class NowPlayingActivity extends PhoneActivity implements AdUtils.StartAppSupportedActivity
{
	private StartAppAd   startAppAd;
	private PlayerPane   _playerPane;
	private PlaylistPane _playlistPane;

	public NowPlayingActivity()
	{
		super();
		// Decided once at construction, so enabling StartApp later has no effect on this activity
		// instance.
		startAppAd = User.isStartAppEnabled() ? new StartAppAd(this) : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.logV("NowPlayingActivity: onCreate");
		super.onCreate(savedInstanceState);
		// The base onCreate may already have finished the activity; the fragments are only wired
		// up when it has not.
		if (!isFinishing())
		{
			_playerPane = (PlayerPane)getSupportFragmentManager().findFragmentById(R.id.main_player);
			_playlistPane = (PlaylistPane)getSupportFragmentManager().findFragmentById(R.id.main_playlist);
			
			// Player mode changes go to the playlist pane, and playlist pane events go back to the
			// player, so each pane follows the other.
			_playerPane.modeListener = _playlistPane;
			_playlistPane.addPaneListener(_playerPane);
			_playerPane.listener = this;
			
			User user = User.getInstance();

			boolean isStartAppAdsEnabled = User.isStartAppEnabled() && (User.useStartAppAdsSplashAds() || User.useStartAppAdsReturnAds());
			if (user != null && user.shouldAutoStart() == false && isStartAppAdsEnabled == false)
			{
			}

			if (User.isStartAppEnabled() && User.useStartAppAdsSlider()) {
				StartAppAd.showSlider(this);
			}
		}
	}

	@Override
	protected void onPause()
	{
		Logger.logV("NowPlayingActivity: onPause");
		super.onPause();
		if (startAppAd != null && User.isStartAppEnabled())
		{
			startAppAd.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		Logger.logV("NowPlayingActivity: onResume");
		super.onResume();

		if (startAppAd != null && User.isStartAppEnabled())
		{
			Location location = LocationDataManager.getInstance().getLastKnownLocation();
			if (location != null)
			{
				// The ad is targeted with the last known location only when one is available;
				// otherwise no new ad is loaded here.
				startAppAd.loadAd(new AdPreferences().setLatitude(location.getLatitude()).setLongitude(location.getLongitude()));
			}
			
			startAppAd.onResume();
		}
	}

	@Override
	protected void onDestroy()
	{
		Logger.logV("NowPlayingActivity: onDestroy");
		super.onDestroy();
	}

	@Override
	protected LargePane getLargePane()
	{
		return (LargePane)getSupportFragmentManager().findFragmentById(R.id.main_playlist);
	}

	@Override
	protected int getLayoutRes()
	{
		return R.layout.now_playing_activity;
	}

	@Override
	protected NavigationBar.NavOption getNavOption()
	{
		return NavigationBar.NavOption.NOW_PLAYING;
	}

	@Override
	public void onBackPressed()
	{
		// The player pane handles Back first; only when it does not consume it is an exit ad shown
		// and the activity closed.
		if (!_playerPane.onBackPressed())
		{
			if (startAppAd != null && User.isStartAppEnabled() && User.useStartAppAdsExitAds())
			{
				startAppAd.onBackPressed();
			}
			
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean showInterstitial() 
	{
		boolean result = false;
		
		if (startAppAd != null && User.isStartAppEnabled()) 
		{
			// Posting to the main looper lets callers on any thread request an ad, since the ad is
			// shown on the UI thread.
			Handler mainHandler = new Handler(AppletApplication.getInstance().getMainLooper());

			mainHandler.post(new Runnable() 
			{
				
				@Override
				public void run() {
					Logger.logD("StartApp showInterstitial");
					startAppAd.showAd();
					
					// Preload a new ad to be ready next time
					Location location = LocationDataManager.getInstance().getLastKnownLocation();
					if (location!=null) {
						startAppAd.loadAd(new AdPreferences()
							.setLatitude(location.getLatitude())
							.setLongitude(location.getLongitude()));
					} else {
						startAppAd.loadAd();
					}
				}
			});
			
			// True means an ad was queued, not that it was shown.
			result = true;
		}
        
		return result;
	}
}
