/*
 * Runs one playback session per station. start posts a GetStreams request, and
 * onRequestPhaseChange takes the returned URL list, with an optional audio preroll put in front.
 * play and launch then hand each URL either to the MediaPlayerStreamer or to a LauncherThread on a
 * single-thread launcher pool. Errors and completions come back through onError and onCompletion,
 * which either move to the next URL via playNextUrl or stop the session and raise an alert. State
 * tracks the session itself, UiState is what gets pushed to the service, and beginTime marks a
 * reported streaming period until its end is reported. The package-visible volatile flags are
 * shared with the playback threads, and waitForPrevious resets them once the previous reader and
 * audio track are gone.
 */
package com.bralevio.rc.core.streaming;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.bralevio.rc.core.AdUtils;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.AVPreroll;
import com.bralevio.rc.core.server.GetStreamsServerRequest;
import com.bralevio.rc.core.server.ReportClientEventServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.AdImageActivity;
import com.bralevio.rc.core.utils.AdWebViewActivity;
import com.bralevio.rc.core.utils.DebugUtils;
import com.bralevio.rc.core.utils.NobexThreadFactory;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.bralevio.rc.lib.Native;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Streamer implements ServerRequest.ChangeListener, AudioManager.OnAudioFocusChangeListener {
    
    /**
     * STARTED covers the stream-list fetch and BUFFERING is set once a URL is launched. onPrepare
     * compares by ordinal, so STOPPED must stay first.
     */
    public enum State {
        STOPPED,
        STARTED,
        BUFFERING
    }
    
    /**
     * Sent to the service together with a buffering percentage by setUiState.
     */
    public static enum UiState { 
        STOPPED,
        CONNECTING,  
        BUFFERING,
        PLAYING
    }
    
    private State state;
    
    private UiState uiState = UiState.STOPPED;
    
    /**
     * Set by setAudioTrack, which stops and releases the previous track, and polled by
     * waitForPrevious.
     */
    private volatile AudioTrack audioTrack = null;
    
    volatile InputStream stream;
    
    /**
     * reading is polled by waitForPrevious. stopped is raised by stopWithoutReporting.
     * waitForPrevious clears stopped, runout, audioTrackWriteDone and anySuccess, and anySuccess
     * decides whether an error or completion may move on to the next URL.
     */
    volatile boolean reading = false; 
    volatile boolean runout = false;
    volatile boolean audioTrackWriteDone = false;    
    volatile boolean stopped = false;
    volatile boolean launching = false;
    volatile boolean anySuccess = false;
        
    volatile int mbs = 0;
    
    volatile CircularByteBuffer cbb = null;
    volatile InputStream cbbIn = null;
    volatile OutputStream cbbOut = null;
    
    volatile CircularByteBuffer cbbf = null;
    volatile InputStream cbbfIn = null;
    volatile OutputStream cbbfOut = null;
    
    /**
     * Taken from the GetStreams response; the value 101 forces mono output in channelconfig.
     */
    int playMode;
    String stationId;
    boolean showAdsIfAvailable;
    
    volatile int kPerSecond;
    
    /**
     * Query-string fragment built on a fatal error; getLastFailureInfo adds its age. start resets
     * it to null.
     */
    private String lastFailureInfo;
    private long lastFailureTime;
    private long sessionStartTime;

    private int songId;
    /**
     * Counts URL switches made after errors in this session; reset by start.
     */
    private int nNonFatals;
    
    private WifiManager.WifiLock wifiLock;

    /**
     * Recorded by the samplerate and channelconfig callbacks.
     */
    private int currentSampleRate = 0;
    private int currentChannelConfig = 0;
    
    /**
     * Null until the stream list arrives. When a preroll exists it sits at index 0, which
     * currentUrlIndex then points into.
     */
    private StreamURL[] urls;
    
    private int currentUrlIndex;
    
    StreamingService service;
        
    /**
     * Each pool has one thread, so queued launches, plays and reads run one at a time in order;
     * shutdown stops all three.
     */
    private ExecutorService launcherThreadPool;
    ExecutorService incrementalPlayThreadPool;
    ExecutorService incrementalReadThreadPool;
    
    StreamerBytesManager bytesManager = new StreamerBytesManager();
    MediaPlayerStreamer mediaPlayerStreamer = new MediaPlayerStreamer(this);
    
    /**
     * _continuousStream picks the player in useNativePlayer and lets playNextUrl wrap around.
     * _usingNativePlayer is set per launch and gates pause, resume and seeking.
     */
    private boolean _continuousStream;
    private boolean _usingNativePlayer;
    
    /**
     * _avPrerollPlaying is true only when the preroll URL was put in front of the list.
     * _avVisualShown keeps the ad visual to one showing per response.
     */
    private AVPreroll _avPreroll;
    private int _interstitial;
    private int _interstitialOnStop;
    private boolean _avPrerollPlaying;
    private boolean _avVisualShown;
    
    /**
     * Milliseconds at which a reported streaming period began; 0 means there is no period to end.
     */
    private long beginTime;   
        
    public Streamer(StreamingService service) {
        this.service = service;
        
        this.urls = null;
        this.currentUrlIndex = 0;
        setState(State.STOPPED);
        this.wifiLock = null;
        
        // Native library setup is done once per Streamer, before any launch can use it.
        Native.jniInit();
         
        launcherThreadPool = Executors.newSingleThreadExecutor(new NobexThreadFactory("LauncherThreadPool"));
        incrementalPlayThreadPool = Executors.newSingleThreadExecutor(new NobexThreadFactory("IncrementalPlayThreadPool"));
        incrementalReadThreadPool = Executors.newSingleThreadExecutor(new NobexThreadFactory("IncrementalReadThreadPool"));
    }
    
    /**
     * Handing in the track that is already set keeps it running. A non-null track requests audio
     * focus and null gives it up.
     */
    void setAudioTrack(AudioTrack newAudioTrack) {
        if (this.audioTrack != null
                && this.audioTrack != newAudioTrack) {
            Logger.logV("Streamer.setAudioTrack stopping & releasing old audio track.");
            if (this.audioTrack != null) {
                Logger.logV("Streamer.setAudioTrack synchronized in.");
                this.audioTrack.stop();
                this.audioTrack.release();
                Logger.logV("Streamer.setAudioTrack synchronized out.");
            }
        }
        
        if (newAudioTrack != null) {
            requestAudioFocus();
        } else {
            abandonAudioFocus();
        }
        
        Logger.logV("Streamer.setAudioTrack synchronized in 2.");
        this.audioTrack = newAudioTrack;
        Logger.logV("Streamer.setAudioTrack synchronized out 2.");
    }
    
    public AudioTrack getAudioTrack() {
        return this.audioTrack;
    }
        
    /**
     * A new session only begins from STOPPED. Otherwise the call goes to resume, which acts only
     * for a paused native non-continuous stream. The stream list arrives later in
     * onRequestPhaseChange, because this object registers as the request's listener.
     */
    public void start(String stationId, boolean showAdsIfAvailable) {
        if (this.state == State.STOPPED) {
            this.stationId = stationId;
            this.showAdsIfAvailable = showAdsIfAvailable;
            songId = 0;
            
            urls = null;
            currentUrlIndex = 0;
            setState(State.STARTED);
            
            Date now = new Date();
            sessionStartTime = now.getTime();
            lastFailureInfo = null;
            nNonFatals = 0;
            
            // Takes the lock only when on Wi-Fi; stop releases it.
            lockWifi();
            
            String via = Utils.getNetworkType();
            GetStreamsServerRequest request = new GetStreamsServerRequest(stationId, via);
            request.addChangeListener(this);
            
            request.post();
            
            setUiState(UiState.CONNECTING, 0);
        } else { 
            resume();
        }       
    }

    /**
     * A refused focus request is only logged, and playback goes on without focus.
     */
    void requestAudioFocus() {
        int result = service.getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.logW("Failed getting audio focus, ignoring.");
        }
    }

    void abandonAudioFocus() {
        int result = service.getAudioManager().abandonAudioFocus(this);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.logW("abandonAudioFocus failed, ignoring.");
        } else {
            Logger.logW("abandonAudioFocus OK.");
        }
    }
    
    /**
     * Ducking lowers whichever player is active to 0.1, and gain restores 1.0. Loss stops the
     * session on a separate thread instead of the callback thread. Unknown values throw and are
     * caught and logged by the catch below.
     */
    @Override
    public void onAudioFocusChange(final int focusChange) {
        try {
            Logger.logV("onAudioFocusChange: " + DebugUtils.audioFocusChangeToString(focusChange));
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (audioTrack != null) {
                    audioTrack.setStereoVolume(0.1f, 0.1f);
                } else if (mediaPlayerStreamer.isWorking()) {
                    mediaPlayerStreamer.setVolume(0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // TODO: Pause instead of stop if it was playing
                // before the focus loss.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                }).start();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (audioTrack != null) {
                    audioTrack.setStereoVolume(1.0f, 1.0f);
                } else if (mediaPlayerStreamer.isWorking()) {
                    mediaPlayerStreamer.setVolume(1.0f);
                }

                // After a loss stopped the session, play restarts from urls[0], so a preroll plays
                // again; it does nothing if no list was loaded.
                if (state == State.STOPPED) {
                    play();
                }
                break;
            default:
                throw new RuntimeException("Unknown focusChange: " + focusChange);
            }
        } catch (Throwable t) {
            Logger.logE("Failed handling audio focus changed.", t);
        }
    }
    
    private void setState(State newState) {
        Logger.logV("streamer.setState: " + state + " -> " + newState);
        state = newState;
    }
    
    /**
     * Creates at most one lock; nothing happens when off Wi-Fi or when a lock is already held.
     */
    private void lockWifi() {
        if (Utils.areWeWifi() && wifiLock == null) {
            WifiManager wm = (WifiManager)service.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(Logger.getLogTag());
            wifiLock.acquire();
        }
    }
    
    /**
     * Safe to call repeatedly, since the field is cleared after release.
     */
    private void unlockWifi() {
        if (wifiLock != null) {
            wifiLock.release();
            
            wifiLock = null;
        }
    }
    
    /**
     * Request phases other than RESPONSE and DONE are ignored, and so is every phase once the session
     * was stopped. DONE without a response counts as a failed fetch.
     */
    @Override
    public void onRequestPhaseChange(ServerRequest request) {
        // The cast relies on this listener being registered on a GetStreamsServerRequest, as start
        // does.
        GetStreamsServerRequest gssr = (GetStreamsServerRequest)request;
        
        if (state == State.STOPPED) {
            return;
        }
        
        if (gssr.getResult() == ServerRequest.Result.RESPONSE) {
            String message = gssr.getMessage();
            showMessage(message);
            
            _continuousStream = gssr.getContinuous();
            playMode = gssr.getPlayMode();
                        
            this.urls = gssr.getStreamURLs();
            
            // An empty list ends the session through stop, with no alert.
            if (urls == null || urls.length == 0) {
                stop();
            } else {
                _avPreroll = gssr.getAVPreroll();
                _interstitial = gssr.getInterstitial();
                _interstitialOnStop = gssr.getInterstitialOnStop();
                Logger.logI("Streamer.ads: _avPreroll=" + _avPreroll + " _intertitial=" + _interstitial);
                
                _avPrerollPlaying = false;
                _avVisualShown = false;
                
                if (_avPreroll != null) {
                    String audioType = _avPreroll.getAudioType();
                    String audioURL = _avPreroll.getAudioURL();
                    
                    // Both preroll URL and type must be non-empty.
                    if (audioURL != null && audioURL.length() > 0 && audioType != null && audioType.length() > 0) {
                        // The preroll is put in front. For example, station URLs A and B become
                        // [preroll, A, B], and since play starts at index 0 the preroll plays
                        // first.
                        StreamURL[] urlsWithPreroll = new StreamURL[urls.length + 1];
                        System.arraycopy(urls, 0, urlsWithPreroll, 1, urls.length);
                        urlsWithPreroll[0] = new StreamURL(audioURL, audioType, "HTTP", 0, -1);
                        
                        urls = urlsWithPreroll;
                        _avPrerollPlaying = true;
                    }
                }
                
                // The interstitial check runs only when ads were allowed in start and the response
                // flag is 1.
                if (showAdsIfAvailable && _interstitial == 1) {
                    AdUtils.checkInterstitialAdOnPlay();
                }
                
                play();
            }
        } else if (gssr.getPhase() == ServerRequest.Phase.DONE) {
            Logger.logE("S: GetStreams failed.");
            stop();
            showMessage(Localization.getString("LABEL_TEMP_PROBLEM_TRY_AGAIN"));
        }
    }
    
    /**
     * An iframe URL is preferred over an image URL, and with neither nothing is shown. The preroll
     * duration is passed to the activity so it can size its display.
     */
    private void showAdVisual() {
        int duration = _avPreroll.getDuration();
        Activity currentActivity = PopupManager.getInstance().getCurrentActivity();
        
        String iFrameUrl = _avPreroll.getIFrameURL();
        String imageUrl = _avPreroll.getImageURL();
        String clickUrl = _avPreroll.getClickURL();
        
        if (iFrameUrl != null && iFrameUrl.length() > 0) {
            Logger.logI("Streamer.ads: currentActivity=" + currentActivity + " duration=" + duration + " iFrameUrl=" + iFrameUrl);
            AdWebViewActivity.startActivity(currentActivity, duration, iFrameUrl);
        } else if (imageUrl != null && imageUrl.length() > 0) {
            Logger.logI("Streamer.ads: currentActivity=" + currentActivity + " duration=" + duration + " imageUrl=" + imageUrl + " clickUrl=" + clickUrl);
            AdImageActivity.startActivity(currentActivity, duration, imageUrl, clickUrl);
        }
    }
    
    /**
     * Null or empty messages are skipped; popups use id 11 with a dismiss-only command.
     */
    private void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            Popup p = new Popup();
            p.id = 11;
            p.message = message;
            p.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY; 
            
            PopupManager.getInstance().openPopup(p);
        }
    }
    
    /**
     * Always starts again from index 0, urls[0], which is the preroll when there is one. Nothing
     * happens while a launch is in progress or when no URLs are loaded.
     */
    private void play() {
        if (!launching && urls != null && urls.length != 0) {
            service.updateServiceForeground(true);
            currentUrlIndex = 0;
            launch(urls[0]);
        }
    }
    
    /**
     * After shutdownNow the pools reject new tasks, so this Streamer cannot launch again.
     */
    public void shutdown() {
        stop();
        launcherThreadPool.shutdownNow();
        incrementalPlayThreadPool.shutdownNow();
        incrementalReadThreadPool.shutdownNow();
    }
    
    /**
     * Releases the Wi-Fi lock; stopWithoutReporting still reports the end of a begun period.
     */
    public void stop() {        
        unlockWifi();
        stopWithoutReporting();
   } 
    
    /**
     * A true pause happens only for a playing native non-continuous stream. It ends the reported
     * period and shows STOPPED at 100 but leaves state untouched, so a later start calls resume.
     * Any other case may show an interstitial and then stops fully.
     */
    public void pause() {
        if (_usingNativePlayer && !_continuousStream && mediaPlayerStreamer.isPlaying()) {
            mediaPlayerStreamer.pause();
            service.updateServiceForeground(false);
            
            setUiState(UiState.STOPPED, 100);
            
            if (beginTime > 0) {
                long endTime = System.currentTimeMillis();
                long time = endTime - beginTime;
                ReportClientEventServerRequest.reportStreamingEnds(beginTime, time, stationId);
                
                String apiKey = AppletApplication.getInstance().getAppletCustomization().flurryAppKey;
                if (!TextUtils.isEmpty(apiKey)) {
                    Logger.logE("FLURRY end");
                    FlurryAgent.onEndSession(service.getApplicationContext());
                } 
                beginTime = 0;
            }
        } else {
            if (showAdsIfAvailable && _interstitialOnStop == 1) {
                AdUtils.checkInterstitialAdOnPlay();
            }
            stop();
        }
    }
    
    /**
     * Does nothing unless the native player handles a non-continuous stream; it begins a new
     * reported period before resuming the player.
     */
    public void resume() {    
        if (_usingNativePlayer && !_continuousStream) {
            service.updateServiceForeground(true);
            
            setUiState(UiState.PLAYING, 100);
            
            beginTime = System.currentTimeMillis();
            ReportClientEventServerRequest.reportStreamingBegins(stationId, beginTime);
            
            String apiKey = AppletApplication.getInstance().getAppletCustomization().flurryAppKey;
            if (!TextUtils.isEmpty(apiKey)) {
                Logger.logE("FLURRY start");
                FlurryAgent.onStartSession(service.getApplicationContext(), apiKey);
            } 
            
            mediaPlayerStreamer.resume();
        } 
    }
    
    public void setPosition(int position) {
        if (_usingNativePlayer) {
            mediaPlayerStreamer.setPosition(position);
        }
    }
    
    /**
     * Position and duration are -1 when the library player is in use.
     */
    public int getPosition() {
        return _usingNativePlayer ? mediaPlayerStreamer.getPosition() : -1;
    }
    
    public int getDuration() {
        return _usingNativePlayer ? mediaPlayerStreamer.getDuration() : -1;
    }
    
    /**
     * -1 before a stream list exists, otherwise 1 for continuous and 0 for not.
     */
    public int getContinuous() {
        return urls != null ? (_continuousStream ? 1 : 0) : -1;
    }
    
    /**
     * Fills in a missing URL index (-1) and URL from the current index before logging. The bounds
     * check keeps a stale index from reading past the list.
     */
    void onError(ErrorInfo errorInfo) {
        if (errorInfo.getUrlIndex() == -1) {
            errorInfo.setUrlIndex(currentUrlIndex);
        }
        
        if (errorInfo.getURL() == null) {
            if (currentUrlIndex > -1 && urls != null && currentUrlIndex < urls.length) {
                errorInfo.setUrl(urls[currentUrlIndex].getURL());
            }
        }
        
        if (errorInfo.getException() != null) {
            Logger.logE(errorInfo.toString(), errorInfo.getException());
        } else {
            Logger.logE(errorInfo.toString());
        }
        
        onOurError(errorInfo);
    }
    
    /**
     * beginTime is read first because the stop paths below clear it.
     */
    private void onOurError(ErrorInfo info) {
        // Taken first, because the stop paths below clear beginTime.
        long errorBeginTime = beginTime;
        
        if (urls == null) {
            Logger.logE("urls is null.");
        } else {
            Logger.logE("urls: " + Arrays.toString(urls) + " " + urls.length + "<=" + (currentUrlIndex + 1) + " " + anySuccess);
        }
        
        // Moves on only if a URL follows the current one and something has already played. For
        // example, with 3 URLs at index 1, 3 > 2 so it advances; at index 2 the error is fatal.
        if (urls != null && urls.length > currentUrlIndex + 1 && anySuccess) {
            nNonFatals++;
            playNextUrl();
        } else {
            // A fatal error stops the session, records the failure text and time, then alerts the
            // service.
            info.setSeverity(ErrorInfo.Severity.SEVERITY_FATAL);
            stop();
            
            lastFailureTime = System.currentTimeMillis();
            lastFailureInfo = formatFailureInfo(rawErrorText(info, true));
                
            displayAlert(info, null);
        }
        
        // The error is reported only if a streaming period had begun before this error.
        if (errorBeginTime > 0) {
            ReportClientEventServerRequest.reportStreamingError(stationId, info, errorBeginTime);
        }
    }
    
    /**
     * The service is told about every completion; the next URL plays only if this session already
     * had a success.
     */
    public void onCompletion() {
        service.notifyCompletion(stationId);
        
        if (anySuccess) {
            playNextUrl();
        }
    }
    
    /**
     * Percentages are shown only while buffering, before the player plays, and below 100.
     */
    public void onBufferingUpdate(int percent) {
        if (state == State.BUFFERING && 
                !mediaPlayerStreamer.isPlaying() && 
                percent < 100) {
            setUiState(UiState.BUFFERING, percent);
        }
    }
    
    public boolean canStop() {
        return state != State.STOPPED;
    }
    
    /**
     * Ignored if the session was stopped while preparing. Otherwise it begins the reported period
     * and shows the preroll visual the first time it plays.
     */
    public void onPrepare() {
        if (state.compareTo(State.STOPPED) > 0) {
            setUiState(UiState.PLAYING, 100);
            
            beginTime = System.currentTimeMillis();
            ReportClientEventServerRequest.reportStreamingBegins(stationId, beginTime);
            
            String apiKey = AppletApplication.getInstance().getAppletCustomization().flurryAppKey;
            if (!TextUtils.isEmpty(apiKey)) {
                Logger.logE("FLURRY start");
                FlurryAgent.onStartSession(service.getApplicationContext(), apiKey);
            } 
            
            if (_avPrerollPlaying && !_avVisualShown) {
                _avVisualShown = true;
                showAdVisual();
            }
        }
    }
    
    private void setUiState(UiState newState, int bufferingPercents) {
        this.uiState = newState;
        service.notifyStatusChangedNew(newState, bufferingPercents);
    }
    
    public UiState getUiState() {
        return this.uiState;
    }
    
    /**
     * Passes the decoder's rate through unchanged, recording it.
     */
    int samplerate(int fromAv) {
        currentSampleRate = fromAv;
        
        return fromAv;
    }

    /**
     * 1 gives mono; other counts give stereo unless playMode is 101. For example, fromAv 2 with
     * playMode 101 yields CHANNEL_OUT_MONO.
     */
    int channelconfig(int fromAv) {
        int result;
        
        if (fromAv == 1) {
            result = AudioFormat.CHANNEL_OUT_MONO;
            currentChannelConfig = result;
        } else {
            if (playMode != 101) {
                result = AudioFormat.CHANNEL_OUT_STEREO;
                currentChannelConfig = result;
            } else {
                result = AudioFormat.CHANNEL_OUT_MONO;
                currentChannelConfig = result;
            }
        }
        
        return result;
    }
    
    /**
     * Output is 16-bit PCM whatever the decoder reports.
     */
    int format(int fromAv) {
        return AudioFormat.ENCODING_PCM_16BIT;
    }
    
    /**
     * Skipped while a launch is in progress. For a continuous stream with 3 URLs at index 2, (2 +
     * 1) % 3 = 0, so playback wraps to the first URL. A non-continuous stream at its last URL
     * stops instead. stopWithoutReporting ends the previous URL's period but keeps the Wi-Fi lock.
     */
    private void playNextUrl() {
        if (!launching) {
            Logger.logE("Streamer.playNextUrl: " + urls + " " + (urls != null ? (urls.length + " continuous: " + _continuousStream + " currentIndex: " + currentUrlIndex) : ""));
            
            if (!canMoveToNext()) {
                stop();
            } else {
                stopWithoutReporting();
                
                currentUrlIndex = (currentUrlIndex + 1) % urls.length;
                Logger.logE("Streamer.playNextUrl: Moved to next currentIndex: " + currentUrlIndex);
                launch(urls[currentUrlIndex]);
            }
        }
    }
    
    /**
     * Continuous streams can always move on when URLs exist; others only before the last index.
     */
    private boolean canMoveToNext() {
        boolean result;
        
        if (urls == null) {
            result = false;
        } else if (_continuousStream) {
            result = urls.length > 0;
        } else {
            result = currentUrlIndex < urls.length - 1;
        }
        
        return result;
    }
    
    /**
     * Both paths queue on the launcher pool, so a new launch waits for the previous launcher task;
     * _usingNativePlayer is set after queueing.
     */
    private void launch(StreamURL stream) {
        setState(State.BUFFERING);
        
        if (useNativePlayer(stream)) {
            Logger.logI("Streamer.launch: Using Native Player");
            mediaPlayerStreamer.setUrl(stream);
            launcherThreadPool.execute(mediaPlayerStreamer);
            
            _usingNativePlayer = true;
        } else {
            Logger.logI("Streamer.launch: Using RCLIB");
            launcherThreadPool.execute(new LauncherThread(this, stream));
            
            _usingNativePlayer = false;
        }
    }
    
    private boolean useNativePlayer(StreamURL stream) {
        // Non-continuous streams always use the native player; continuous ones
        // only for MP3 (when enabled), RTSP, or HLS on API 14 and up.
        
        boolean result;
        
        if (!_continuousStream) {
            result = true;
        } else if (AppletApplication.getInstance().getAppletCustomization().useNativePlayer && stream.getURL().endsWith("mp3")) {
            result = true;
        } else {
            String protocol = stream.getProtocol();
            
            result = protocol.equals("RTSP") 
            || (protocol.equals("HLS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        }
        
        return result;
    }

    /**
     * Acts only when not already STOPPED, so repeated calls do nothing. It raises stopped for the
     * playback threads and stops the media player on its own thread, logging any failure. It
     * reports the end of a begun period, clears beginTime and notifies the application.
     */
    public void stopWithoutReporting() {
        Logger.logV("Streamer: stopping.");
        
        if (state != State.STOPPED) {
            stopped = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayerStreamer.stop();
                    } catch (Throwable t) {
                        Logger.logE("Streamer failed to stop mediaplayer.", t);
                    }
                }
            }).start();

            service.updateServiceForeground(false);

            setState(State.STOPPED);
            setUiState(UiState.STOPPED, 0);
            
            if (beginTime > 0) {
                long endTime = System.currentTimeMillis();
                long time = endTime - beginTime;
                ReportClientEventServerRequest.reportStreamingEnds(beginTime, time, stationId);
                
                String apiKey = AppletApplication.getInstance().getAppletCustomization().flurryAppKey;
                if (!TextUtils.isEmpty(apiKey)) {
                    Logger.logE("FLURRY end");
                    FlurryAgent.onEndSession(service.getApplicationContext());
                } 
                beginTime = 0;
            }
            
            AppletApplication.getInstance().streamingStopped();            
        }
    }
    
    /**
     * Produces text like "[Code CODE_PLAYER_START] msg [java.io.IOException] url", with an empty
     * message or class name left blank and NOURL standing in for a missing URL.
     */
    private String rawErrorText(ErrorInfo errorInfo, boolean includingUrl) {
        ErrorInfo.Code errorCode = errorInfo.getCode();
        String url = errorInfo.getURL();
        Exception throwable = errorInfo.getException();
        String message = errorInfo.getMessage();
        
        String s = "[Code " + errorCode + "] " + (message != null ? message : "") + " [" + (throwable != null ? throwable.getClass().getName() : "") + "] ";
        if (includingUrl) {
            if (url != null) {
                s = s + url;
            } else {
                s = s + "NOURL";
            }
        }

        return s;
    }
    
    /**
     * Builds "&sf_sid=<station>&sf_via=<network>&sf_error=<url-encoded text>". UTF-8 is a standard
     * charset on every Java platform, so the catch is not expected to run.
     */
    private String formatFailureInfo(String rawText) {
        StringBuffer allMessageValues = new StringBuffer();
        allMessageValues.append("&sf_sid=").append(stationId);
        allMessageValues.append("&sf_via=").append(Utils.getNetworkType());
                
        try {
            allMessageValues.append("&sf_error=").append(URLEncoder.encode(rawText, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        
        return allMessageValues.toString();
    }

    
    private void displayAlert(ErrorInfo info, String optionalUrl) {
        service.notifyAlert(stationId, info, lastFailureInfo, sessionStartTime, optionalUrl);
    }
    
    /**
     * Appends whole seconds since the failure; a failure 90,500 ms ago gives "&sf_ago=90". Null
     * when there has been no failure.
     */
    String getLastFailureInfo() {
        String result = lastFailureInfo;
        if (result != null) {
            result += "&sf_ago=" + (System.currentTimeMillis() - getLastFailureTime()) / 1000;            
        }
        
        return result;
    }
    
    long getLastFailureTime() {
        return lastFailureTime;
    }
    
    /**
     * If reading is not finished from the previous launcher thread, wait for a while (setting all flags to false).
     * 
     * If it still doesn't finish, there's a bug. 
     */
    void waitForPrevious() {
        // Polls every 500 ms up to 16 times, about 8 s, until the previous audio track is released
        // and reading has stopped.
        try {
            int counter = 0;
            while ((getAudioTrack() != null || reading) && counter < 16) {
                Thread.sleep(500); 
             
                counter++;
            }
            
            // On timeout it forces the track off and clears reading, then reports a non-fatal
            // error that may advance or stop the session. It returns without resetting the flags
            // or stopping the media player.
            if (counter >= 16) {
                setAudioTrack(null);
                reading = false;
                Thread.sleep(1000); 
                
                Logger.logE("LT: Failed, counter >= 16");
                String additionalData = String.format("getAudioTrack != null: %b  reading: %b", getAudioTrack() != null, reading);
                onError(new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_START, -1, null, null, null, additionalData, Logger.contextString("Streamer",  "waitForPrevious", "")));
                
                launching = false;
                
                return;
            }

            // Cleared only after the previous playback is gone, so that old threads do not see the
            // new session's flags.
            stopped = false;
            audioTrackWriteDone = false;
            runout = false;
            anySuccess = false;
        } catch (InterruptedException ie) {
            Logger.logW("Streamer interrupted.", ie);
        }
        
        // Also reached after an interrupt, in which case the flags above were not reset.
        mediaPlayerStreamer.stop(); 
    }
}
