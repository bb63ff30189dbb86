/*
 * Plays decoded PCM. The constructor creates or clears the streamer's 1000000-byte circular buffer
 * and publishes its input and output ends, and the HTTP reader writes into the output end. run
 * reads chunks of streamer.mbs bytes from the input end into the AudioTrack, starting playback
 * after the first chunk. It stops when the streamer is stopped, when the data ends, or on an
 * exception.
 */
package com.bralevio.rc.core.streaming;

import com.bralevio.rc.core.global.Logger;

public class IncrementalPlayThread implements Runnable {

  private Streamer streamer;

  public IncrementalPlayThread(Streamer streamer) {
    this.streamer = streamer;
    
    if (streamer.cbb == null) {
      streamer.cbb = new CircularByteBuffer(1000000, true, streamer.bytesManager, StreamerBytesManager.BytesName.CIRCULAR_BYTE_BUFFER);
    } else
      streamer.cbb.clear();
    
    streamer.cbbIn = streamer.cbb.getInputStream();
    streamer.cbbOut = streamer.cbb.getOutputStream();
  }

  public void run() {
    byte b[];
    int l, tl, count;

    try {
      b = null;
      for (count = 0;;) {
        if (streamer.stopped)
          break;

        if (b == null) {
          // mbs is set by the reader once the decoded format is known, so until then this polls
          // every 200 ms.
          if (streamer.mbs <= 0) {
            Thread.sleep(200);
            continue;
          }

          b = new byte[streamer.mbs];
        }

        tl = 0;

        // Fills b unless a read returns 0 or less; a partly filled chunk is still played.
        for (l = 0; l < b.length;) {
          tl = streamer.cbbIn.read(b, l, b.length - l);
          if (tl <= 0) // Done or an error
            break;
          l += tl;
        }

        if (l > 0) {
          if (streamer.getAudioTrack() != null) {
            streamer.getAudioTrack().write(b, 0, l);

            if (streamer.cbbf != null) {
              streamer.cbbfOut.write(b, 0, l);
              streamer.cbbfOut.flush();
            }

            // play is called once, after the first chunk has been written, while count is still 0.
            if (count == 0)
              streamer.getAudioTrack().play();
          }
          count += l;
          streamer.anySuccess = true;
        }

        else {
          // A negative read means the data has ended and playback completes. A zero read means
          // nothing is available yet, so it retries after 50 ms.
          if (tl < 0) // Done
          {
            streamer.onCompletion();
            break;
          }

          else {
            Thread.sleep(50);
          }
        }

        // Continue playing
      }
    }

    catch (Exception ex) {
      Logger.logE("IPT: Failed.", ex);
      ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, null, ex, null, null, Logger.contextString("IncrementalPlayThread", "run", ""));
      streamer.onError(errorInfo);
    }

    // This flag is set on every exit of run, which makes the reader's checks stop decoding and
    // release the decoder.
    streamer.audioTrackWriteDone = true;
    streamer.setAudioTrack(null);
  }
}
