package com.bralevio.rc.core.streaming;

/**
 * Listener for streaming service changes
 */
public interface StreamingServiceListener {
    /**
     * Notify of a streaming alert.
     * @param stationId The ID of the station
     * @param text The text to display
     * @param lastFailureInfo - diagnostic info about the last failure
     * @param sessionStartTime - the time at session start
     */
    void onStreamingAlert(String stationId, String text, String lastFailureInfo, long sessionStartTime, String optionalUrl);


    /**
     * Update UI on a change of the player state.
     * @param status The new player status, like loading, playing, stopped, etc.
     * @param percent The loading or buffering percent, when relevant.
     */
    void  onStatusChangedNew(Streamer.UiState status, int percent);

}
