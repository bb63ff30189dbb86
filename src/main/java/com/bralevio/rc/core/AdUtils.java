/*
 * Shows full-screen interstitial ads and keeps one Google interstitial preloading in a static
 * field, so that each show is followed by loading the next one. initInterstitialAd starts the
 * first load. checkInterstitialAd, on the main looper, shows whatever ad has finished loading and
 * then starts a fresh load. checkInterstitialAdOnPlay allows a show only when more than 30 seconds
 * have passed since the last one, and then picks either the activity's own interstitial or the
 * Google path, depending on a user setting. A completion runnable waits in a static field until
 * the shown ad's close callback posts it to the main thread.
 */
package com.bralevio.rc.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.popup.PopupManager;

public class AdUtils {
	
	/**
	 * The ad that will be offered by the next show; every prepare call replaces it, so only the
	 * newest instance is ever shown.
	 */
	static InterstitialAd _googleInterstitialNextAd;
	/**
	 * Set just before a show and cleared once onAdClosed posts it, so each stored runnable runs at
	 * most once.
	 */
	static Runnable _googleCompletionRunnable;
	/**
	 * Milliseconds at the last show; it starts at 0, so the first check sees a very large gap and
	 * passes the 30-second test.
	 */
	static long _lastInterstitialTime;

	/**
	 * Lets an activity show an interstitial from another source; returning true records the show
	 * time here.
	 */
	public static interface StartAppSupportedActivity {
		
		public boolean showInterstitial();
		
	}
	
	/**
	 * Uses the activity tracked by PopupManager; nothing happens when no activity is current or
	 * when 30 seconds or fewer have passed.
	 */
	public static void checkInterstitialAdOnPlay() {
		Activity currentActivity = PopupManager.getInstance().getCurrentActivity();
		long currentTime = System.currentTimeMillis();
		// Divides by 1000, so this holds whole seconds: 45,500 ms since the last ad gives 45, which
		// passes the 30 check.
		long sinceLastInterstitialInSecs = (currentTime - _lastInterstitialTime) / 1000;
		Logger.logV("AU: currentActivity=" + currentActivity + " elapsedSeconds=" + sinceLastInterstitialInSecs);
		if (currentActivity != null && sinceLastInterstitialInSecs > 30) {
			// When this setting is on, the Google path is skipped, and activities that don't
			// implement the interface get no ad.
			if (User.useStartAppAdsInterstitials()) {
				if (currentActivity instanceof StartAppSupportedActivity) {
					StartAppSupportedActivity startAppSupportedActivity = (StartAppSupportedActivity)currentActivity;
					if (startAppSupportedActivity.showInterstitial()) {
						_lastInterstitialTime = System.currentTimeMillis();
					}
				}
			} else {
				AdUtils.checkInterstitialAd(currentActivity, null);
			}
		}

	}
	
	/**
	 * Always returns false, because the show happens later on the main thread; callers learn the
	 * outcome only through completionRunnable. Nothing happens unless banner status is 1 and the
	 * activity is non-null, and any ad type other than GOOGLE does nothing, so completionRunnable
	 * is then never run.
	 */
	public static boolean checkInterstitialAd(final Activity context, final Runnable completionRunnable) {
		try {
			Logger.logV( "AU: banner ads status:" + User.getBannerAdsStatus());
			if (User.getBannerAdsStatus() == 1 && context != null) { // only if ads are turned on

				Logger.logV( "AU: ad type: " + AppletApplication.getInstance().getAppletCustomization().adType);
				
				AdType adType = AppletApplication.getInstance().getAppletCustomization().adType;
				if (adType == AdType.GOOGLE) {
					
					// Run on the main thread
			        Handler handler = new Handler(AppletApplication.getInstance().getMainLooper());
			        handler.post(new Runnable() {
			            public void run() {
			            	// Takes the current ad before prepare replaces the field; reading the
			            	// field afterwards would give the new, still unloaded ad.
			            	InterstitialAd ad = _googleInterstitialNextAd;
			        		prepareGoogleInterstitialNextAd(context); // for the next Interstitial ad
			                try {
								if (ad != null && ad.isLoaded()) {
									Logger.logD("AdUtils: Ad is ready, about to show");
									// Stored before show so that onAdClosed for this ad can find
									// the runnable.
									_googleCompletionRunnable = completionRunnable;
									ad.show();
									_lastInterstitialTime = System.currentTimeMillis();
								} else {
									Logger.logD("AdUtils: Ad is not ready");
									// When no ad has loaded, the completion runs at once, so
									// callers don't wait for an ad.
									if (completionRunnable != null) {
										completionRunnable.run();
									}
								}
							} catch (Exception ex) {
								Logger.logD("AdUtils: Exception when about to show ad: " + ex);
							}
			            }
			        });

				}
			}
		} catch (Throwable t) { // in try catch. just in case there is a problem with ads it should not crash the app
			Logger.logE("AU: Failed to start interstitial ads.", t);
		}

		return false;
	}

	/**
	 * Preloads so that the first checkInterstitialAd can find a loaded ad; it uses the same
	 * banner-status, activity and ad-type gates.
	 */
	public static void initInterstitialAd(final Activity context) {
		try {
			Logger.logV( "AU: banner ads status:" + User.getBannerAdsStatus());
			if (User.getBannerAdsStatus() == 1 && context != null) { // only if ads are turned on

				Logger.logV( "AU: ad type: " + AppletApplication.getInstance().getAppletCustomization().adType);
				
				AdType adType = AppletApplication.getInstance().getAppletCustomization().adType;
				if (adType == AdType.GOOGLE) {
					
					// Run on the main thread
			        Handler handler = new Handler(AppletApplication.getInstance().getMainLooper());
			        handler.post(new Runnable() {
			            public void run() {
			        		prepareGoogleInterstitialNextAd(context); // for the next Interstitial ad
			            }
			        });

				}
			}
		} catch (Throwable t) { // in try catch. just in case there is a problem with ads it should not crash the app
			Logger.logE("AU: Failed to init interstitial ads.", t);
		}
	}

	/**
	 * The unit ID defaults to the one from User, and the current station's AdMob interstitial ID
	 * replaces it when that ID is non-null.
	 */
	private static void prepareGoogleInterstitialNextAd(final Context context) {
		Logger.logD("AdUtils: prepareGoogleInterstitialAd");
		try {
			_googleInterstitialNextAd = new InterstitialAd(context);
			String unitID = User.getBannerAdsGooglePlayUnitId();
			User user = User.getInstance();
			if (user != null) {
				Station station = user.getCurrentStation();
				if (station != null) {
					String stationBannerID = station.getAdMobInterstitialID();
					if (stationBannerID != null) {
						unitID = stationBannerID;
					}
				}
			}
			Logger.logD("AdUtils: using Interstitial ID " + unitID);
			_googleInterstitialNextAd.setAdUnitId(unitID);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			// Every callback except onAdClosed only logs.
			_googleInterstitialNextAd.setAdListener( new AdListener() {
	
				
				@Override
				public void onAdClosed() {
					Logger.logD("AdUtils: GoogleInterstitialAd: onAdClosed " + this);
					super.onAdClosed();
					
					// run completion runnable, if we have one. it is dealt with using the handler to allow it to run on the UI thread.
					if (_googleCompletionRunnable != null) {
				        Handler handler = new Handler(AppletApplication.getInstance().getMainLooper());
				        handler.post(_googleCompletionRunnable);
				        _googleCompletionRunnable = null;
					}
					
				}
	
				@Override
				public void onAdFailedToLoad(int errorCode) {
					Logger.logD("AdUtils: GoogleInterstitialAd: onAdFailedToLoad (" + errorCode + ") " + this);
					super.onAdFailedToLoad(errorCode);
				}
	
				@Override
				public void onAdLeftApplication() {
					Logger.logD("AdUtils: GoogleInterstitialAd: onAdLeftApplication " + this);
					super.onAdLeftApplication();
				}
	
				@Override
				public void onAdOpened() {
					Logger.logD("AdUtils: GoogleInterstitialAd: onAdOpened " + this);
					super.onAdOpened();
				}
	
				@Override
				public void onAdLoaded() {
					Logger.logD("AdUtils: GoogleInterstitialAd: onAdLoaded " + this);
					super.onAdLoaded();
				}
			});
			Logger.logD("AdUtils: calling loadAd");
			// loadAd returns before loading ends; readiness is seen later through isLoaded in
			// checkInterstitialAd.
			_googleInterstitialNextAd.loadAd(adRequest);
			Logger.logD("AdUtils: returned from loadAd");
		} catch (Exception ex) {
			Logger.logD("AdUtils: prepareGoogleInterstitialAd threw an exception: " + ex);
		}
	
	}
}
