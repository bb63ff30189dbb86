/*
 * Maps a type string to a StreamType by substring, with "mpeg" checked before "aac": "audio/mpeg"
 * gives MP3, "audio/aac" gives AAC, and any other string gives WMA.
 */
package com.bralevio.rc.core.streaming;

public class StreamingConsts {
    public enum StreamType { MP3, AAC, WMA }
    
    public static StreamType parseStreamType(String stype) {
        return
            stype.indexOf("mpeg") >= 0 ?
                    StreamType.MP3
                    : stype.indexOf("aac") >= 0 ?
                            StreamType.AAC
                            : StreamType.WMA;
    } 
}
