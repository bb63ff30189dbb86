/*
 * Runs audio playback as an Android service that owns one Streamer and publishes itself through a
 * static instance set in onStartCommand and cleared in stopService. Callers reach it through
 * getInstance and call play to pick a station. play uses a background thread to stop the old
 * station and show popups about usage, Wi-Fi and carrier rules, then calls start. start unmutes
 * music audio, keeps the notification texts and hands the station ID to the Streamer. The Streamer
 * reports back through notifyStatusChangedNew, notifyAlert and updateServiceForeground, which
 * notify the registered listeners or switch foreground mode with the playing notification.
 */
package com.bralevio.rc.core.streaming;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.CBCAnalytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.ui.Notifier;
import com.bralevio.rc.core.utils.AutoSleepManager;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Audio streaming service
 */
public class StreamingService extends Service {

    /**
     * Assigned in onStartCommand right after the Streamer is built and cleared first thing in
     * stopService, so getInstance returns null before the service starts and after it stops.
     */
    private static StreamingService instance;

    /**
     * Created in onStartCommand and set to null in stopService; the position, duration and
     * continuous queries check it and return -1, while play, stop, pause and getUiState call it
     * directly.
     */
    private Streamer streamer;
    private AutoSleepManager autoSleepManager = new AutoSleepManager();
    /**
     * Iterated by notifyAlert and notifyStatusChangedNew; a listener added twice is called twice,
     * and removeListener takes out only its first occurrence.
     */
    private List<StreamingServiceListener> listeners = new ArrayList<StreamingServiceListener>();

    /**
     * Both texts are set by start for the playing notification and read back through the getters
     * below.
     */
    private String notificationShortText = "";
    private String notificationLongText = "";
    /**
     * Records whether startForeground was the last call made, so updateServiceForeground acts only
     * when the requested state differs; read and written under foregroundLock.
     */
    private boolean runningInForeground = false;
    private final Lock foregroundLock = new ReentrantLock();
    /**
     * Lets checkAutoStart act once per start: set true in onStartCommand, cleared by the first
     * check and by stopService.
     */
    private boolean shouldCheckAutoStart = true;

    /**
     * Service constructor. Only used by OS
     */
    public StreamingService() {
        Logger.logV("service created");
    }

    /**
     * Get service instance
     * @return Instance to service or null if it is not started
     */
    public static StreamingService getInstance() {
        if (instance == null)
            Logger.logW("get service, but null!");
        return instance;
    }

    /**
     * Clears the static instance before shutting the Streamer down, so getInstance stops returning
     * this service, and clears shouldCheckAutoStart so a later checkAutoStart does nothing.
     */
    public void stopService() {
        instance = null;
        streamer.shutdown();
        streamer = null;
        shouldCheckAutoStart = false;

        stopSelf();
    }

    public AutoSleepManager getAutoSleepManager() {
        return autoSleepManager;
    }

    public void addListener(StreamingServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StreamingServiceListener listener) {
        listeners.remove(listener);
    }

    // required for binding of services
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    /**
     * A second start while instance is set keeps the existing Streamer and only logs; a throwable
     * while building the Streamer is logged rather than thrown. START_NOT_STICKY tells Android not
     * to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (instance != null) {
                Logger.logE("SS: Service already started!");
            } else {
                streamer = new Streamer(this);
                // registering as static instance
                instance = this;
                shouldCheckAutoStart = true;
            }
        } catch (Throwable t) {
            Logger.logE("SS: Failed.", t);
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the current station once, if the user enabled auto start.
     */
    public void checkAutoStart() {
        // The flag is cleared before the user is read, so auto start is tried at most once per
        // onStartCommand, even when no station is set or auto start is off.
        if (shouldCheckAutoStart) {
            shouldCheckAutoStart = false;
            User user = User.getInstance();
            Station station = user.getCurrentStation();
            if (user.shouldAutoStart() && station != null) {
                CBCAnalytics.INSTANCE.report("StationAtLaunch", station.getDisplayName());
                play(station, true);
            }
        }
    }

    /**
     * Start streaming given station
     */
    public void play(Station station) {
        // Always allows ads when they are available.
        play(station, true);
    }

    /**
     * Start streaming given station
     */
    public void play(final Station station, final boolean showAdsIfAvailable) {
        // A null station is ignored. The thread runs only for a station other than the Streamer's,
        // or when the UI is STOPPED; e.g. choosing the station that is already playing does
        // nothing.
        if (station != null) {
            if (!station.getID().equals(streamer.stationId)
                    || getUiState() == Streamer.UiState.STOPPED) {
                // Only a station new to the Streamer becomes current and goes into the recently
                // played list, so restarting the same stopped station does not add it again.
                if (!station.getID().equals(streamer.stationId)) {
                    User.getInstance().setCurrentStation(station);
                    User.getInstance().getRecentlyPlayedList().addStation(station);
                }
                // The blocking popup and the carrier popup, whose answer decides whether to
                // stream, are opened on this new thread instead of the caller's.
                new Thread(new Runnable() {
                    public void run() {
                        // Repeats the outer check against stationId as it stands when the thread
                        // runs, and stops the old stream before the new one starts.
                        if (!station.getID().equals(streamer.stationId)) {
                            stop();
                        }
                        User user = User.getInstance();
                        // A non-empty usage message is shown before each play attempt, and
                        // playback then continues.
                        if (!TextUtils.isEmpty(user.getStreamingMessageOnUse())) {
                            Popup popup = new Popup();
                            popup.id = PopupManager.PLAY_POPUP_ID;
                            popup.message = user.getStreamingMessageOnUse();
                            PopupManager.getInstance().openBlockingPopup(popup);
                        }
                        // A streaming status of 0 ends the attempt here with nothing shown and
                        // nothing played.
                        if (user.getStreamingStatus() != 0) {
                            boolean wifiAvailable = Utils.areWeWifi();
                            // With Wi-Fi-only set to non-zero and no Wi-Fi, only the Wi-Fi popup
                            // is shown; otherwise Wi-Fi plays at once, and on another network the
                            // carrier check decides.
                            if (!wifiAvailable && user.getStreamingWiFiOnly() != 0) {
                                Popup popup = new Popup();
                                popup.id = PopupManager.PLAY_POPUP_ID;
                                popup.message = "::LABEL_STREAMING_WIFI_ONLY";
                                PopupManager.getInstance().openBlockingPopup(popup);
                            } else if (wifiAvailable || carrierAcceptableForStreaming(user)) {
                                start(station.getID(), station.getFormattedLongName(),
                                        station.getLongDetails(), showAdsIfAvailable);
                            }
                        }
                    }
                }).start();
            }
        }
    }


    /**
     * Returns true with no popup when the user's carrier is already acceptable; otherwise returns
     * the answer from openCarrierAcceptablePopup, and play starts only on true.
     */
    private boolean carrierAcceptableForStreaming(User user) {
        boolean result = true;
        if (!user.isCarrierAcceptableForStreaming()) {
            result = PopupManager.getInstance().openCarrierAcceptablePopup();
        }
        return result;
    }

    /**
     * Get audio manager in order to interact with audio on the device.
     * @return The audioManager.
     */
    AudioManager getAudioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Start streaming the given station
     */
    public void start(String stationId, String notificationShortText, String notificationLongText) {
        start(stationId, notificationShortText, notificationLongText, true);
    }

    /**
     * Start streaming the given station
     */
    public void start(String stationId, String notificationShortText, String notificationLongText,
                      boolean showAdsIfAvailable) {
        // Clears any mute on the music stream first, as stop also does; the texts are saved before
        // streamer.start so the getters already hold the new station's text once playback begins.
        mute(false);
        this.notificationShortText = notificationShortText;
        this.notificationLongText = notificationLongText;
        streamer.start(stationId, showAdsIfAvailable);
    }

    /**
     * setStreamMute acts on the device-wide STREAM_MUSIC stream, not only on this player.
     */
    private void mute(boolean state) {
        getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, state);
    }

    /**
     * Stop player
     */
    public void stop() {
        mute(false);
        streamer.stop();
    }

    /**
     * Pause player
     */
    public void pause() {
        streamer.pause();
    }

    /**
     * set the position into seekable stream
     */
    public void setPosition(int newpos) {
        if (streamer != null)
            streamer.setPosition(newpos);
    }

    /**
     * get your position into seekable stream
     */
    public int getPosition() {
        // Returns -1 when no Streamer exists, e.g. after stopService; getDuration and
        // getContinuous follow the same rule.
        if (streamer != null)
            return streamer.getPosition();
        else
            return -1;
    }

    /**
     * get stream duration for seekable stream
     */
    public int getDuration() {
        if (streamer != null)
            return streamer.getDuration();
        else
            return -1;
    }

    /**
     * get stream bytes continuously
     * this requires clients to track their last position
     * and compare to this value
     *
     * @return -1 if there is no streamer
     */
    public int getContinuous() {
        if (streamer != null)
            return streamer.getContinuous();
        else
            return -1;
    }

    /**
     * Only logs the station ID; nothing else happens on completion here.
     */
    void notifyCompletion(final String stationId) {
        Logger.logV("SS: notifyCompletion " + stationId + ". This event should be deleted.");
    }


    /**
     * Changes the foreground state of the service.
     *
     * @param state The new state
     */
    void updateServiceForeground(boolean state) {

        // The lock keeps the comparison with runningInForeground and the matching start or stop
        // call together, so two threads asking for the same state produce a single call.
        foregroundLock.lock();

        try {

            if (state != runningInForeground) {
                runningInForeground = state;

                if (runningInForeground) {
                    // stopForeground(true) below also removes the notification posted here.
                    startForeground(Notifier.PLAYING_NOTIFICATION_ID, Notifier.createPlayingNotification());
                } else {
                    stopForeground(true);
                }
            }

        } finally {
            foregroundLock.unlock();
        }
    }

    public String getNotificationLongText() {
        return notificationLongText;
    }

    public String getNotificationShortText() {
        return notificationShortText;
    }


    /**
     * Notify that stream has failed
     * @param stationId ID of station that failed
     */
    public void notifyAlert(String stationId, ErrorInfo errorInfo, String lastFailureInfo,          long sessionStartTime, String optionalUrl) {
        // The listeners get a fixed localized text, while the popup shows the error's own message.
        String text = formatErrorText(errorInfo);

        Popup p = new Popup();
        p.id = PopupManager.STREAMING_ERROR_POPUP_ID;
        // Falls back to the generic play-failed label when the error has no message.
        p.message = TextUtils.isEmpty(errorInfo.getMessage())
                ? Localization.getString("LABEL_PLAY_FAILED_OTHER")
                : errorInfo.getMessage();
        p.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;

        // The listeners below are notified even when no PopupManager exists.
        if (PopupManager.getInstance() != null)
            PopupManager.getInstance().openPopup(p);

        for (StreamingServiceListener l : listeners) {
            l.onStreamingAlert(stationId, text, lastFailureInfo, sessionStartTime, optionalUrl);
        }

    }

    /**
     * The result does not depend on errorInfo: it is the generic failure label, a newline, then
     * the extended label.
     */
    private String formatErrorText(ErrorInfo errorInfo) {
            return Localization.getString("LABEL_PLAY_FAILED_OTHER")
                    + "\n"
                    + Localization.getString("ANDROID_PLAY_FAILED_EXT");
    }


    public void notifyStatusChangedNew(Streamer.UiState status, int percent) {

        // Forwards each state and percent to every listener in the order they were added.
        for (StreamingServiceListener l : listeners)
            l.onStatusChangedNew(status, percent);

    }

    /**
     * Get state of UI.
     *
     * @return UI state value.
     * @see com.bralevio.rc.core.streaming.Streamer.UiState
     */
    public Streamer.UiState getUiState() {
        // Needs a Streamer, so this works only while the service is started.
        return streamer.getUiState();
    }


    public String getLastFailureInfo() {
        return streamer.getLastFailureInfo();
    }
}
