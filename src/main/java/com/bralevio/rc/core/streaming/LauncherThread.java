/*
 * Starts one playback session for a stream URL. The streamer's launching flag keeps launches from
 * overlapping; a launch waits for the previous session, then submits a play thread and a
 * protocol-specific read thread to the streamer's pools. Unknown protocols and exceptions are
 * reported as non-fatal start errors.
 */
package com.bralevio.rc.core.streaming;

import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.global.Logger;

/**
 * 
 * Starts the play and read threads for a stream URL
 *
 */
public class LauncherThread implements Runnable {
    
    private Streamer streamer;
    StreamURL url;
    
    public LauncherThread(Streamer streamer, StreamURL url) {
        this.streamer = streamer;
        this.url = url;
    }
    
    @Override
    public void run() {
        try {
            // A second launch while one runs returns without touching the flag, so the running
            // launch still clears it.
            if (streamer.launching)
                return;
            streamer.launching = true;

            Logger.logV("LauncherThread trying to play URL: " + url.getURL());

            streamer.waitForPrevious();
            // A session stopped while this launch waited starts nothing.
            if (!streamer.canStop()) {
                streamer.launching = false;
                return;
            }
            // The play thread is submitted first; the protocol strings must match "HTTP", "HLS" or
            // "WMSP" exactly, case included.
            streamer.incrementalPlayThreadPool.execute(new IncrementalPlayThread(streamer));
            if (url.getProtocol().equals("HTTP")) {
                streamer.incrementalReadThreadPool.execute(new IncrementalHttpReadThread(streamer, url));
            } else if (url.getProtocol().equals("HLS")) {
                streamer.incrementalReadThreadPool.execute(new IncrementalHlsReadThread(streamer, url));
            } else if (url.getProtocol().equals("WMSP")) {
                streamer.incrementalReadThreadPool.execute(new IncrementalWmspReadThread(streamer, url));
            } else {
                Logger.logE("LT: Failed, unknown protocol: " + url.getProtocol());
                streamer.onError(
                    new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                        ErrorInfo.Code.CODE_PLAYER_START, 
                        -1, 
                        url.getURL(), 
                        null, 
                        "URL Protocol not recognized",
                        String.format("Protocol = %s", url.getProtocol()), 
                        Logger.contextString("LauncherThread", "run", "1")));
            }
        } catch (final Exception e) {
            Logger.logE("LT: Failed", e);
            streamer.onError(
                new ErrorInfo(
                    ErrorInfo.Severity.SEVERITY_NON_FATAL, 
                    ErrorInfo.Code.CODE_PLAYER_START, 
                    -1, 
                    null, 
                    e, 
                    null, 
                    null, 
                    Logger.contextString("LauncherThread", "run", "2")));
        }
        // Cleared after both normal completion and a caught exception, so a later launch can
        // proceed.
        streamer.launching = false;
    }
}
