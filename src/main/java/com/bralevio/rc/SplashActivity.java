/*
 * Startup screen that prepares the application and then opens registration or the main screen. The
 * first onResume starts a worker thread, run, which initializes the application and polls once a
 * second, up to ten times, for the streaming service and localization. When both are ready, the
 * worker goes to registration if there is no client ID. Otherwise it starts the post-registration
 * init, whose handler shows a server status popup or opens the main screen. The volatile state
 * field and readyToContinueWhenResumed coordinate the worker, the lifecycle callbacks and that
 * handler, so that nothing opens while the splash is paused and the work goes on at the next
 * onResume.
 */
package com.bralevio.rc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.bralevio.rc.core.AdUtils;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.PlaylistItemRdioIt;
import com.bralevio.rc.core.global.CBCAnalytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetStatusServerRequest;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.bralevio.rc.push.PushManager;
import com.bralevio.rc.rdio.RdioManager;
import com.bralevio.rc.utils.NobexUtils;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.usage.mmsdk.SDKMonitoringApi;

public class SplashActivity extends NobexActivity implements Runnable {
    /**
     * Written by lifecycle callbacks on the UI thread and read by the worker thread, which stops
     * waiting once it leaves RESUMED. onResume and the worker's end change it under the
     * activity's lock.
     */
    private volatile State state;
    /**
     * Set by the init handler when its result comes while the splash is not resumed; the next
     * onResume then opens the main screen. Nothing here resets it.
     */
    private boolean readyToContinueWhenResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logV("Splash: onCreate");
        SDKMonitoringApi.Start(this);
        
        if (User.isStartAppEnabled()) {
            String devID = User.getStartAppAdsDeveloperID();
            String appID = User.getStartAppAdsAppID();
            boolean returnAds = User.useStartAppAdsReturnAds();

            StartAppSDK.init(this, devID, appID, returnAds);

            if (User.useStartAppAdsSplashAds()) {
                StartAppAd.showSplash(this, savedInstanceState);
            }
        }

        // CREATING tells the first onResume that no worker has been started yet.
        state = State.CREATING;
        setContentView(R.layout.splash);
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);
    }

    @Override
    protected void onStop() {
        Logger.logV("Splash: onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Logger.logV("Splash: onRestart");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Logger.logV("Splash: onDestroy");
        super.onDestroy();
    }

    @Override
    protected synchronized void onResume() {
        Logger.logV("Splash: onResume");
        super.onResume();
        // A worker starts only from CREATING. State becomes RESUMED before the start, so the
        // worker's wait loop runs at once.
        if (state == State.CREATING) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            Logger.logV("Splash: dpi=" + dm.densityDpi + ", screensize="
                    + (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
            state = State.RESUMED;
            new Thread(this).start();
        } else if (readyToContinueWhenResumed) {
            state = State.RESUMED;
            continueAfterUserIsRegisteredWhenResumed(this);
        } 
        // RESUMED is set in every case, so a resume after a pause in the wait also lets a waiting
        // worker go on.
        state = State.RESUMED;
    }

    @Override
    public void run() {
        // An application that is already initialized skips the wait and goes on at once.
        if (AppletApplication.getInstance().isInitialized()) {
            goToNextActivity();
        } else {
            AppletApplication.getInstance().init();
            AdUtils.initInterstitialAd(this);
            boolean paused = false;
            try {
                boolean ready = false;
                int i = 0;
                Logger.logV("Splash: run");
                // Wait up to 10 seconds for the streaming service and localization
                for (; i < 10 && !ready && state == State.RESUMED; i++) {
                    Thread.sleep(1000);
                    boolean streamingServiceReady = StreamingService.getInstance() != null;
                    boolean localizationReady = Localization.ready();
                    ready = streamingServiceReady && localizationReady;
                    Logger.logV("Splash: not ready yet. StreamingService: ["
                            + String.valueOf(streamingServiceReady) + "] LocalizationReady ["
                            + String.valueOf(localizationReady) + "]");
                }
                // When paused during the wait, no screen is opened and no error popup is shown,
                // also when a pause ended the wait early and a resume has come since.
                paused = state == State.PAUSED || (!ready && i < 10);
                if (paused) {
                    Logger.logI("Splash activity paused.");
                } else {
                    if (ready) {
                        Logger.logV("Splash: ready.");
                        goToNextActivity();
                    } else {
                        // All ten polls passed while resumed without both parts ready, so a
                        // blocking dismiss-only popup is shown and the splash closes.
                        Logger.logE("Splash: not ready yet, quitting.");
                        Popup popup = new Popup();
                        popup.id = PopupManager.SPLASH_POPUP_ID;
                        popup.message = "::LABEL_TEMP_PROBLEM_TRY_AGAIN";
                        popup.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;
                        PopupManager.getInstance().openBlockingPopup(popup);
                        this.finish();
                    }
                }
            } catch (InterruptedException e) {
                // After an interrupt, paused stays false, so the block below only handles a PAUSED
                // state.
                Logger.logE("Splash: Failed sleeping.", e);
            }
            // Reverting to CREATING lets the next onResume start a fresh worker thread. A resume
            // that came after the wait ended starts it here instead.
            synchronized (this) {
                // This block holds the same lock as onResume, so a resume cannot land between the
                // state check and the change. For example, if the loop stopped at i == 4 because
                // of a pause and a resume then set RESUMED, paused is true while state is not
                // PAUSED, and a new worker starts the wait again.
                if (state == State.PAUSED) {
                    Logger.logV("Splash: reverting to CREATING");
                    state = State.CREATING;
                } else if (paused) {
                    new Thread(this).start();
                }
            }
        }
    }

    private void goToNextActivity() {
        // A positive client ID means a registered user; zero or below leads to registration.
        if (AppletApplication.getInstance().getAppUser().getClientID() > 0) {
            initAfterUserIsRegistered(this);
        } else {
            // RegisterActivity is opened only while the splash is resumed, but the splash finishes
            // either way.
            if (state == State.RESUMED) {
                Intent myIntent = new Intent(SplashActivity.this, RegisterActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (AppletApplication.getInstance().getAppletCustomization().noEmailRegistration) {
                    myIntent.putExtra(RegisterActivity.SilentRegistrationKey, true);
                }
                startActivity(myIntent);
            } 
            this.finish();
        }
    }

    /**
     * Takes any Activity; the checks on state and readyToContinueWhenResumed apply only when the
     * caller is a SplashActivity.
     */
    static void initAfterUserIsRegistered(final Activity activity) {
        Logger.logV("Splash: initAfterUserIsRegistered");
        AppletApplication.getInstance().initAfterUserIsRegistered(
                new AppletApplication.InitializationHandler() {

                    @Override
                    public void onInitializationComplete(final GetStatusServerRequest request) {
                        Logger.logV("Splash: GetStatus done request=" + request + " activity="
                                + activity
                                + (activity instanceof SplashActivity
                                        ? " state=" + ((SplashActivity) activity).state : ""));
                        PlaylistItemRdioIt.registerHandler(RdioManager.getInstance());
                        if (User.isPushEnabled() && User.isPushAllowed()) {
                            PushManager.getInstance().register();
                        } else {
                            PushManager.getInstance().unregister();
                        }

                        // A non-null request carries a server message and commands shown as a
                        // popup; its dismissal picks the next step in dismissPopup.
                        if (request != null) {
                            Popup popup = new Popup();
                            popup.id = PopupManager.GET_STATUS_POPUP_ID;
                            popup.message = request._message;
                            popup.commands = request._commands;
                            popup.onDismissListener = new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    dismissPopup(activity, request);
                                }
                            };
                            PopupManager.getInstance().openPopup(popup);
                        } else if ((activity instanceof SplashActivity)
                                && (((SplashActivity) activity).state != State.RESUMED)) {
                            // The flag defers opening the main screen to the next onResume of this
                            // splash.
                            Logger.logV("Splash: state is paused, so waiting to be resumed");
                            ((SplashActivity) activity).readyToContinueWhenResumed = true;
                        } else {
                            continueAfterUserIsRegisteredWhenResumed(activity);
                        }
                    }
                });

    }

    private static void continueAfterUserIsRegisteredWhenResumed(final Activity activity) {
        Logger.logV("Splash: resumed, so continuing...");
        openMainActivity(activity);
    }

    public static void openMainActivity(final Activity activity) {
        // Going through runOnUiThread lets this start and finish activities from any calling
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CBCAnalytics.INSTANCE.report("Launch");
                    Intent myIntent = new Intent(activity, getMainActivityClass(true));
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(myIntent);
                    activity.finish();
                    // Applied after finish, so that leaving and entering both use the empty
                    // transition.
                    activity.overridePendingTransition(R.anim.no_activity_transition,
                            R.anim.no_activity_transition);
                } catch (Throwable e) {
                    Logger.logE(
                            "SA: Failed to open main activity after onFailedToReceiveInterstitialAd.",
                            e);
                }
            }
        });
    }

    private static void dismissPopup(final Activity activity, GetStatusServerRequest request) {
        activity.removeDialog(PopupManager.GET_STATUS_POPUP_ID);
        // Any status except STOP opens the main screen, chosen with isStartup false; on STOP the
        // activity only closes.
        if (!request.getStatus().equals("STOP")) {
            Intent myIntent = new Intent(activity, getMainActivityClass(false));
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(myIntent);
        }
        activity.finish();
    }

    /**
     * Tablets always get MainActivity. On phones, a startup with no current station opens
     * BrowseSearchActivity, and any other case opens NowPlayingActivity. For example, dismissPopup
     * passes false, so a phone with no station still opens NowPlayingActivity.
     */
    public static Class<? extends Activity> getMainActivityClass(final boolean isStartup) {
        final Class<? extends Activity> activity;
        if (NobexUtils.isTabletVersion()) {
            activity = MainActivity.class;
        } else if (isStartup && User.getInstance().getCurrentStation() == null) {
            activity = BrowseSearchActivity.class;
        } else {
            activity = NowPlayingActivity.class;
        }
        return activity;
    }

    @Override
    protected void onPause() {
        Logger.logV("Splash: onPause");
        // Set before super.onPause, so the worker sees the pause at its next loop check, within
        // about one sleep.
        state = State.PAUSED;
        super.onPause();
    }

    /**
     * CREATING lets onResume start a worker, RESUMED lets a worker keep waiting and go on, and
     * PAUSED makes it stop waiting.
     */
    private enum State {
        CREATING, RESUMED, PAUSED,
    }
}
