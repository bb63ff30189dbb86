/*
 * Acts as the application base that owns the app-wide managers (user, server requests,
 * localization, database, popups, location, playlist) and tears them down after the app has been
 * left. A subclass calls the protected init with its branding and notification resources; init
 * starts the streaming and billing services, restores the user from shared preferences and marks
 * the app initialized. initAfterUserIsRegistered then chains a client-features request and a
 * status request, and on the main thread finishes setup in continueInitialization before reporting
 * back. appStarted, appStopped and streamingStopped share a lock and one pending-runner field, and
 * use them to schedule clear() either 60 seconds after the app is left while streaming is stopped,
 * or at once when streaming stops after the app was left.
 */
package com.bralevio.rc.core;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bralevio.rc.core.billing.BillingService;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetClientFeaturesServerRequest;
import com.bralevio.rc.core.server.GetStatusServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.server.ServerRequestManager;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.Notifier;
import com.bralevio.rc.core.utils.CellInfoManager;
import com.bralevio.rc.core.utils.LocationDataManager;
import com.bralevio.rc.core.utils.NobexThreadFactory;
import com.bralevio.rc.core.utils.PlaylistManager;
import com.bralevio.rc.core.utils.popup.PopupCreator;
import com.bralevio.rc.core.utils.popup.PopupManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AppletApplication extends Application {

	public static interface InitializationHandler {
		public void onInitializationComplete(GetStatusServerRequest statusRequest);
	}

	/**
	 * Set by the constructor, so getInstance returns the object Android created for the process.
	 */
	private static AppletApplication instance;

	/**
	 * Guards appClosed and appStoppedRunner, which are touched both by the lifecycle calls and by
	 * runners on the checker executor thread.
	 */
	private Lock appStoppedLock = new ReentrantLock();
	private ScheduledExecutorService appStoppedCheckerExecutor;
	/**
	 * Only this runner may clear; replacing it or nulling it turns any already-scheduled runner
	 * into a no-op.
	 */
	private AppStoppedRunner appStoppedRunner;
	private boolean appClosed = false;
	private boolean initialized = false;
	private LocationDataManager locationManager;
	private PlaylistManager playlistManager;
	private ServerRequestManager serverRequestManager;
	private Localization localization;
	private DatabaseHandler databaseHandler;
	private User user;
	private String productName;
	private PopupManager popupManager;
	private String _customID; // specific to the applet
	private String _appletID; // Applet ID for display
	private String _appletSlogan; // Slogan of the applet
	private AppletCustomization _appletCustomization; // applet specific customization
	
	public boolean isInitialized() {
		return this.initialized;
	}
	
	public static AppletApplication getInstance() {
		return instance;
	}

	public AppletApplication() {
		instance = this;
	}
	
	public abstract void init();
	
	/**
	 * Sets initialized to false first, so isInitialized reports false during teardown. The timers
	 * stop before the location and cell-info managers are stopped. Shutting down the executor last
	 * still lets a runner that is calling clear finish its own task.
	 */
	public void clear() {
		this.initialized = false;
		
		this.stopTimers();
		this.user.stop();
		this.user = null;
		this.serverRequestManager.stop();
		this.serverRequestManager = null;
		this.localization.stop();
		this.localization = null;
		this.databaseHandler.stop();
		this.databaseHandler = null;
		this.popupManager.stop();
		this.popupManager = null;
		this.locationManager.stop();
		this.locationManager = null;
		// Made by continueInitialization, which has not run if the app stopped before the
		// features and status answers came.
		if (this.playlistManager != null) {
			this.playlistManager.stop();
		}
		this.playlistManager = null;
		CellInfoManager.stop();
		BillingService.stop();
		StreamingService.getInstance().stopService();
		BitmapFetcher.shutdown();
		this.appStoppedCheckerExecutor.shutdown();
	}
	
	/**
	 * Sets up Logger with the tag first, so every later log in this method carries it.
	 */
	protected void init(
			String productName, 
			String tag, 
			long timestamp, 
			String customID, 
			String appletID, 
			String appletSlogan,
			AppletCustomization appletCustomization,
			String defaultLocaleId,
			int notifIcon,
			int notifLayout,
			int notifIconID,
			int notifIconSrcID,
			int notifTextID,
			Intent notifIntent,
			PopupCreator popupCreator) {
		Logger.init(tag);
		Logger.logD("AppletApplication: init");
		
		// Reading optional metadata; any failure, including a missing metadata bundle, is ignored.
		try {
			// check for test variables (optional)
			ApplicationInfo ai;
			ai = getPackageManager().getApplicationInfo(
			    getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String testVal = bundle.getString("SampleTest");
			Logger.logD(testVal);
		} catch (Exception ex) {
		}
		
		
		// Boot open streaming service
		Intent intent = new Intent(this, StreamingService.class);
		this.startService(intent);

		this.popupManager = new PopupManager(popupCreator);
		
		this.productName = productName;
		SharedPreferences prefs = this.getPreferences();

		// Create user with persisted data
		this.user = new User();
		// A client ID of 0 or below means no stored user; only a positive ID restores the other
		// fields, which default to empty strings.
		int clientID = prefs.getInt("user.clientID", 0);
		if (clientID > 0) {
			this.user.setClientID(clientID);
			this.user.setClientGUID(prefs.getString("user.clientGUID", ""));
			this.user.setEmailAddress(prefs.getString("user.emailAddress", ""));
			this.user.setSubscriptionKey(prefs.getString("user.subscriptionKey", ""));
			this.user.setAboutNote(prefs.getString("user.aboutNote", ""));
		}
		
		this.serverRequestManager = new ServerRequestManager(this);
		this._customID = customID;
		this._appletID = appletID;
		this._appletSlogan = appletSlogan;
		this._appletCustomization = appletCustomization;
		this.localization = new Localization(this.getApplicationContext(), "Nobex Radio", defaultLocaleId);
		this.databaseHandler = new DatabaseHandler();
		Notifier.init(notifIcon, notifLayout, notifIconID, notifIconSrcID, notifTextID, notifIntent);
		this.locationManager = new LocationDataManager();
		// A single thread, so scheduled runners execute one at a time.
		this.appStoppedCheckerExecutor = Executors.newSingleThreadScheduledExecutor(new NobexThreadFactory("AppletApplication.appStoppedChecker"));
		
		// Boot open billing service
		Intent billingIntent = new Intent(this, BillingService.class);
		this.startService(billingIntent);
		
		// Resets appClosed, so a re-initialized app does not start out treated as left.
		this.appClosed = false;
		this.initialized = true;
	}
	
	/**
	 * Sends the status request only after the features request reaches DONE, and ignores every
	 * other phase, so the handler is never called if either request never finishes. On the main
	 * thread, the handler gets the status request only when the status is INFO or STOP; any other
	 * or null status gives null.
	 */
	public void initAfterUserIsRegistered(final InitializationHandler handler) {
		GetClientFeaturesServerRequest featuresRequest = new GetClientFeaturesServerRequest();
		featuresRequest.addChangeListener(new ServerRequest.ChangeListener() {
			@Override
			public void onRequestPhaseChange(final ServerRequest request) {
				if (request.getPhase() == ServerRequest.Phase.DONE) {
					GetStatusServerRequest statusRequest = new GetStatusServerRequest();
					statusRequest.addChangeListener(new ServerRequest.ChangeListener() {
						@Override
						public void onRequestPhaseChange(final ServerRequest request) {
							if (request.getPhase() == ServerRequest.Phase.DONE) {
						        Handler uiHandler = new Handler(AppletApplication.this.getMainLooper());
						        uiHandler.post(new Runnable() {
						            public void run() {
										String status = ((GetStatusServerRequest)request).getStatus();
										Logger.logI("GS " + status);
										// Runs before the handler in every case, so the handler
										// sees favorites, the playlist manager and the timers
										// already set up.
										AppletApplication.this.continueInitialization();
										if (status != null && (status.equals("INFO") || status.equals("STOP"))) {
											handler.onInitializationComplete((GetStatusServerRequest)request);
										} else {
											handler.onInitializationComplete(null);
										}
						            }
						        });
							}
						}});
					statusRequest.send();
				}
			}});
		featuresRequest.send();
	}

	/**
	 * With no current station, the first favorite becomes current; with an empty favorites list
	 * the station stays null.
	 */
	private void continueInitialization() {
		this.user.initFavorites();
		if (this.user.getCurrentStation() == null) {
			if (this.user.getFavoritesList().getList().size() > 0) {
				this.user.setCurrentStation(this.user.getFavoritesList().getList().get(0));
			}
		} else {
			this.user.updateCurrentStationOnStartup();
		}
		this.user.initRecentlyPlayedList();
		this.playlistManager = new PlaylistManager();

		// Auto-start is skipped when the streaming service object doesn't exist yet.
		if (StreamingService.getInstance() != null) {
			StreamingService.getInstance().checkAutoStart();
		}
		
		this.startTimers();
	}
	
	/**
	 * Nulling the runner cancels a pending clear: the scheduled task still fires, but its identity
	 * check fails and it does nothing.
	 */
	public void appStarted() {
		this.appStoppedLock.lock();
		try {
			this.appClosed = false;
			if (this.appStoppedRunner != null) {
				this.appStoppedRunner = null;
			}
		} finally {
			this.appStoppedLock.unlock();
		}
	}

	/**
	 * Schedules a clear only while the streaming UI state is STOPPED; during playback,
	 * streamingStopped schedules it instead.
	 */
	public void appStopped() {
		this.appStoppedLock.lock();
		try {
			this.appClosed = true;
			if (StreamingService.getInstance() != null && StreamingService.getInstance().getUiState() == Streamer.UiState.STOPPED) {
				this.appStoppedRunner = new AppStoppedRunner();
				this.appStoppedCheckerExecutor.schedule(this.appStoppedRunner, 60, TimeUnit.SECONDS);
			}
		} finally {
			this.appStoppedLock.unlock();
		}
	}

	/**
	 * Acts only after the app was left; a delay of 0 runs the runner as soon as the executor
	 * thread is free. Each call makes a new runner, which supersedes any earlier one still
	 * pending.
	 */
	public void streamingStopped() {
		this.appStoppedLock.lock();
		try {
			if (this.appClosed) {
				this.appStoppedRunner = new AppStoppedRunner();
				this.appStoppedCheckerExecutor.schedule(this.appStoppedRunner, 0, TimeUnit.SECONDS);
			}
		} finally {
			this.appStoppedLock.unlock();
		}
	}
	
	private class AppStoppedRunner implements Runnable {

		@Override
		public void run() {
			AppletApplication.this.appStoppedLock.lock();
			try {
				// An identity check: only the most recently scheduled runner that hasn't been
				// cancelled performs the clear.
				if (AppletApplication.this.appStoppedRunner == this) {
					AppletApplication.this.clear();
					AppletApplication.this.appStoppedRunner = null;
				}
			} finally {
				AppletApplication.this.appStoppedLock.unlock();
			}
		}
		
	}

	/**
	 * Reads the statuses and intervals from user, so this needs init to have run and clear not yet
	 * to have run.
	 */
	public void startTimers() {
		LocationDataManager.getInstance().start(this.user.getLocationStatus(), this.user.getLocationInterval());
		CellInfoManager.getInstance().start(this.user.getCellInfoStatus(), this.user.getCellInfoInterval());
	}
	
	public void stopTimers() {
		LocationDataManager.getInstance().stopTimer();
		CellInfoManager.getInstance().stopTimer();
	}
	
	/**
	 * Writes the same keys that init reads back; commit writes synchronously.
	 */
	public void persistUser() {
		SharedPreferences prefs = this.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("user.clientID", this.user.getClientID());
		editor.putString("user.clientGUID", this.user.getClientGUID());
		editor.putString("user.emailAddress", this.user.getEmailAddress());
		editor.putString("user.subscriptionKey", this.user.getSubscriptionKey());
		editor.putString("user.aboutNote", this.user.getAboutNote());
		editor.commit();		
	}

	public String getProductName() {
		return this.productName;
	}
	
	public Localization getLocalization() {
		return this.localization;
	}
	
	public ServerRequestManager getServerRequestManager() {
		return this.serverRequestManager;
	}
	
	public User getAppUser() {
		return this.user;
	}

	public String getCustomID() {
		return this._customID;
	}

	/**
	 * Both init and persistUser use the app context's default preferences, so they share one
	 * store.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	}

	public String getAppletSlogan() {
		return this._appletSlogan;
	}

	public AppletCustomization getAppletCustomization() {
		return this._appletCustomization;
	}
	
}
