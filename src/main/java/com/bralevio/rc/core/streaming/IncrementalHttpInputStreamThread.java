/*
 * Reads an audio stream over HTTP, decodes it with the Native decoder and pushes PCM bytes into
 * the streamer's circular buffer. run gets its input from the subclass's prepareStream and
 * prebuffers up to about 20000 bytes. It then starts an MP3/AAC or WMA decoder and decodes a first
 * chunk of more than 10000 bytes, and uses the format from Native.enquire to build the AudioTrack.
 * After writing that chunk it hands the unused input to goOn, which repeats read, decode and write
 * until input runs out or the play thread sets audioTrackWriteDone. State is shared through
 * Streamer fields: reading blocks a second run, runout marks end of input, and audioTrackWriteDone
 * aborts every stage.
 */
package com.bralevio.rc.core.streaming;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.network.IcyGetRequest;
import com.bralevio.rc.lib.Native;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;

public abstract class IncrementalHttpInputStreamThread implements Runnable {
  protected Streamer streamer;
  protected StreamURL streamURL;

  
  protected IncrementalHttpInputStreamThread(Streamer streamer, StreamURL streamURL) {
    this.streamer = streamer;
    this.streamURL = streamURL;
  }
  
  /**
   * Sends an Icy GET request and checks the status. On 403 or 404 it reports a non-fatal error,
   * clears streamer.reading and returns null. For any other status it wraps the entity content in
   * a BufferedInputStream, so callers must handle a null result.
   */
  protected InputStream openStream(String url) throws IOException {

    IcyGetRequest mConn;
    BufferedInputStream stream = null;
    
    mConn = new IcyGetRequest(url);
    int responseCode;
    HttpResponse response = mConn.get();

    responseCode = response.getStatusLine().getStatusCode();
    if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) // Forbidden
    {
      // The native decoder state is released before the error is reported, as on every error path
      // in this class.
      Native.free_with_log();
      ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, streamURL.getURL(), null, Localization.getString("LABEL_PLAY_FAILED_HTTP403"), null, Logger.contextString("IncrementalHttpInputStreamThread", "openStream", "1"));
      streamer.onError(errorInfo);
      streamer.reading = false;
      Logger.logE("IHIST response code: " + responseCode);
    } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) // Not Found
    {
      Native.free_with_log();
      ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, streamURL.getURL(), null, Localization.getString("LABEL_PLAY_FAILED_HTTP404"), null, Logger.contextString("IncrementalHttpInputStreamThread", "openStream", "2"));
      streamer.onError(errorInfo);
      streamer.reading = false;
      Logger.logE("IHIST response code: " + responseCode);
    } else {
      stream = new BufferedInputStream(response.getEntity().getContent());
    }
    
    return stream;
  }

  public void run() {
    byte input[], output[];
    int numread, n, l_out, l_in, offset, rc;
    byte buffer[];
    StreamingConsts.StreamType streamType;

    // A run is already active while reading is true, so a second start returns at once instead of
    // reading the same stream twice.
    if (streamer.reading)
      return;

    try {
      streamer.reading = true;
      streamer.runout = false;

      streamer.stream = prepareStream();
      // prepareStream can return null, and openStream does so after it has already reported the
      // error, so there is nothing more to do here.
      if (streamer.stream == null) {
        return;
      }

      // The prebuffer reads in 1000-byte steps until at least 20000 bytes arrive or input ends.
      // Each read starts below 20000, so at most 20999 bytes land in the 25000-byte buffer, for
      // example 19999 + 1000.
      buffer = new byte[25000];
      for (numread = 0;;) {
        n = streamer.stream.read(buffer, numread, 1000);
        // A read of 0 or less means end of input. It is fatal only if nothing was read at all;
        // otherwise the bytes already read are decoded.
        if (n <= 0) {
          streamer.runout = true;
          if (numread == 0) {
            // Could'nt read anything, something wrong
            Native.free_with_log();
            Logger.logE("IHRT: Failed to read from stream, numread = 0");
            ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, streamURL.getURL(), null, null, "numread = 0, n = 0", Logger.contextString("IncrementalHttpInputStreamThread", "run", "1"));
            streamer.onError(errorInfo);
            streamer.reading = false;
            return;
          }
        }

        else {
          numread += n;
        }

        if (streamer.audioTrackWriteDone) {
          Native.free_with_log();
          streamer.reading = false;
          return;
        }

        // Progress scales 20000 bytes to 100, so 10000 bytes read report 50.
        streamer.onBufferingUpdate(numread / 200);

        if (numread >= 20000 || streamer.runout)
          break;
      }

      streamType = StreamingConsts.parseStreamType(streamURL.getContentType());

      if (streamType != StreamingConsts.StreamType.WMA) {
        // One decoder code is passed for MP3 and another for any other non-WMA type. A non-zero rc
        // means the decoder could not be set up.
        rc = Native.find_and_begin_with_log(streamType == StreamingConsts.StreamType.MP3 ? 86017 : 86018);
        if (rc != 0) // Failed
        {
          Native.free_with_log();
          Logger.logE("IHRT: Failed to init decoder");
          ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, streamURL.getURL(), null, null, String.format("rc = %d, streamType = %s", rc, streamType.name()), Logger.contextString("IncrementalHttpInputStreamThread", "run", "2"));
          streamer.onError(errorInfo);
          streamer.reading = false;
          return;
        }
      }

      if (streamer.audioTrackWriteDone) {
        Native.free_with_log();
        streamer.reading = false;
        return;
      }

      input = new byte[25000];
      // The prebuffer is copied into input so the frame search below can shift bytes inside input
      // freely.
      l_in = numread;
      System.arraycopy(buffer, 0, input, 0, l_in);
      output = streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_250000, 250000);

      if (streamType != StreamingConsts.StreamType.WMA) {
        // offset starts at -1, so the first search begins at index 0. A found boundary is moved to
        // the front of input, dropping the bytes before it, and then decode2 runs. If the result
        // is 0 to 9999 bytes, the search resumes at offset + 1. The loop ends when no boundary is
        // found, when decode2 returns a negative value, or when it returns at least 10000 bytes.
        offset = -1;
        for (l_out = 0;;) {
          if (streamType == StreamingConsts.StreamType.MP3)
            offset = mp3Boundary(input, offset + 1, l_in);
          else
            offset = aacBoundary(input, offset + 1, l_in);

          if (offset >= 0) {
            if (offset > 0) {
              l_in -= offset;
              System.arraycopy(input, offset, input, 0, l_in);
              offset = 0;
            }

            l_out = Native.decode2(input, l_in, output, output.length);
          }

          if (streamer.audioTrackWriteDone) {
            Native.free_with_log();
            streamer.reading = false;
            return;
          }

          // Did not decode enough, try the next frame boundary
          if (l_out >= 0 && l_out < 10000 && offset >= 0)
            continue;

          break;
        }
      } else {
        l_in = numread;
        System.arraycopy(buffer, 0, input, 0, l_in);
        // For WMA, begin_wma sets up the decoder from the prebuffered bytes and decode_wma
        // produces the first output; no frame search is done.
        rc = Native.begin_wma(input, l_in);
        if (rc != 0) // Failed
        {
          Native.free_with_log();
          Logger.logE("IHRT: Failed to init wma decoder");
          ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, streamURL.getURL(), null, null, String.format("l_in = %d, rc = %d", l_in, rc), Logger.contextString("IncrementalHttpInputStreamThread", "run", "3"));
          streamer.onError(errorInfo);
          streamer.reading = false;
          return;
        }
        l_out = Native.decode_wma(input, l_in, output, output.length);
      }

      // The first decode must yield more than 10000 PCM bytes. If no frame boundary was ever
      // found, l_out is still 0 and this error is reported.
      if (l_out <= 10000) {
        Native.free_with_log();
        Logger.logE("IHRT: Failed to decode the stream");
        ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, streamURL.getURL(), null, null, String.format("l_out = %d", l_out), Logger.contextString("IncrementalHttpInputStreamThread", "run", "4"));
        streamer.onError(errorInfo);
        streamer.reading = false;
        return;
      }

      // As used below, info[0] selects the sample rate, info[1] is the channel count and info[2]
      // selects the sample format.
      int[] info = new int[10];
      Native.enquire(info);

      streamer.onPrepare();

      if (streamer.audioTrackWriteDone) {
        Native.free_with_log();
        streamer.reading = false;
        return;
      }

      // This is 2 bytes per sample times channels. For a rate of 44100 and 2 channels: 44100 * 2 *
      // 2 / 1024 = 172 after integer division.
      streamer.kPerSecond = streamer.samplerate(info[0]) * info[1] * 2
          / 1024; // kilobytes for 1 second

      // Setting mbs also lets IncrementalPlayThread start, since it waits while mbs is 0 or less
      // and then reads chunks of mbs bytes.
      streamer.mbs = AudioTrack.getMinBufferSize(streamer.samplerate(info[0]), streamer.channelconfig(info[1]),
          streamer.format(info[2]));

      streamer.setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, streamer.samplerate(info[0]),
          streamer.channelconfig(info[1]), streamer.format(info[2]), streamer.mbs, AudioTrack.MODE_STREAM));

      if (streamer.audioTrackWriteDone) {
        Native.free_with_log();
        streamer.reading = false;
        return;
      }

      // A null cbbOut means the output side has been released, so decoding stops here.
      if (streamer.cbbOut == null) {
        Native.free_with_log();
        streamer.reading = false;
        return;
      }

      // In play mode 101 a stereo stream is folded to mono, which halves l_out.
      if (streamer.playMode == 101 && info[1] == 2) l_out = toMono(output, l_out);
      
      streamer.cbbOut.write(output, 0, l_out);
      streamer.cbbOut.flush();

      if (streamer.audioTrackWriteDone) {
        Native.free_with_log();
        streamer.reading = false;
        return;
      }

      // input_length_used gives the position in input where the decoder stopped. goOn carries on
      // from that point with the remaining l_in bytes.
      goOn(input, Native.input_length_used(), l_in, streamType);

      Native.free_with_log();
      streamer.reading = false;
    }

    catch (Exception ex) {
      Logger.logE("IHRT failed.", ex);
      Native.free_with_log();
      ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, streamURL.getURL(), ex, null, null, Logger.contextString("IncrementalHttpInputStreamThread", "run", "5"));
      streamer.onError(errorInfo);
      streamer.reading = false;
    }

    finally {
      if (streamer.stream != null) {
        try {
          streamer.stream.close();
          Logger.logI("IHIST: Stream closed.");
        }

        catch (IOException ex) {
          Logger.logW("IHIST: Failed closing stream.", ex);
        }

        streamer.stream = null;
      }
    }
  }

  /**
   * Each pass carries over unused bytes and tops input up to at least 10000 bytes. It then finds a
   * frame boundary and decodes, waits until the circular buffer has room, and writes the output.
   * The loop ends on runout, after closing cbbOut, or when audioTrackWriteDone is set.
   */
  private void goOn(byte[] _input, int offset, int l_in, StreamingConsts.StreamType streamType) throws Exception {
    byte[] input, output;
    int l_out, nLeft, from;

    input = new byte[30000];
    l_out = 0;
    output = streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_250000, 250000);
    from = 0;
    nLeft = 0;

    // Get input, decode, put output, repeat until done

    for (;;) {
      if (streamer.audioTrackWriteDone) {
        break;
      }

      int n;

      // On the first pass only, the bytes left from the initial decode are copied into the fresh
      // 30000-byte buffer. Nulling _input makes later passes use nLeft instead.
      if (_input != null) {
        // There is still input left from the initial decoding.

        n = l_in - offset;
        if (n > 0) {
          System.arraycopy(_input, offset, input, 0, n);
        }

        l_in = n;
        _input = null;
      }

      else {

        // There is some leftover that the decoder did not use for some reason

        l_in = 0;
        // from and nLeft come from the previous decode, and the unconsumed tail is moved to the
        // front of input.
        if (nLeft > 0) {
          System.arraycopy(input, from, input, 0, nLeft);
          l_in = nLeft;
          nLeft = 0;
        }
      }

      for (;;) {
        // Each read asks for up to 4000 bytes but never past capacity. For l_in = 27000 it reads
        // at most 3000 bytes; at 30000 it skips the read.
        if (l_in > input.length - 4000) {
          n = input.length - l_in;
        }

        else {
          n = 4000;
        }

        if (n > 0) {
          n = streamer.stream.read(input, l_in, n);
          if (n <= 0) {
            streamer.runout = true;
          }
        }

        if (n > 0) {
          l_in += n;
        }

        if (streamer.audioTrackWriteDone) {
          return;
        }

        // if there is still more space but we still have not got enough to
        // decode and
        // we are not sure the stream is over, read some more

        if (l_in >= 10000 || streamer.runout) {
          break;
        }
      }

      // The frame search works as in run, but it retries only while more than 5000 bytes remain
      // and the output is below 5000. If no boundary is found, l_out is 0, which later marks the
      // input as run out.
      if (streamType != StreamingConsts.StreamType.WMA) {
        offset = -1;
        for (;;) {
          if (streamType == StreamingConsts.StreamType.MP3)
            offset = mp3Boundary(input, offset + 1, l_in);
          else
            offset = aacBoundary(input, offset + 1, l_in);

          if (offset >= 0) {
            if (offset > 0) {
              l_in -= offset;
              System.arraycopy(input, offset, input, 0, l_in);
              offset = 0;
            }

            l_out = Native.decode2(input, l_in, output, output.length);
          }

          else {
            l_out = 0;
          }

          if (streamer.audioTrackWriteDone) {
            Native.free_with_log();
            streamer.reading = false;
            return;
          }

          // Decoded too little, try the next frame boundary
          if (l_in > 5000 && l_out >= 0 && l_out < 5000 && offset >= 0)
            continue;

          break;
        }
      } else {
        // WMA continues with decode_wma_more on the whole buffer, without a boundary search.
        l_out = Native.decode_wma_more(input, l_in, output, output.length);
      }

      int[] info = new int[10];
      Native.enquire(info);

      // from is how many bytes the decoder consumed, and nLeft is what remains for the next pass.
      // runout is cleared when the decoder consumed bytes and more than 1000 remain, so buffered
      // input keeps being decoded after the stream has ended. For example, l_in 12000 and from
      // 4000 leave nLeft 8000.
      if (l_out > 0) {
        from = Native.input_length_used();
        nLeft = l_in - from;
        if (from > 0 && nLeft > 1000) {
          streamer.runout = false;
        }

        if (streamer.audioTrackWriteDone) {
          break;
        }

        boolean bOK = false;

        for (;;) {

          // Stop once the output stream has been released
          if (streamer.cbbOut == null) {
            return;
          }

          // Polls every 50 ms until the circular buffer can take the whole l_out. The space check
          // uses the size before any mono fold. bOK stays false only when an abort ends the wait.
          int sl = streamer.cbb.getSpaceLeft();
          if (sl >= l_out) {
            if (streamer.playMode == 101 && info[1] == 2) l_out = toMono(output, l_out);
            
            streamer.cbbOut.write(output, 0, l_out);
            streamer.cbbOut.flush();
            bOK = true;
            break;
          }

          else {
            if (streamer.audioTrackWriteDone) {
              break;
            }

            Thread.sleep(50);
          }
        }

        if (!bOK) {
          break;
        }
      }

      else {
        // No output is treated as end of input.
        streamer.runout = true;
      }

      // At end of input, cbbOut is closed and set to null, so no further writes reach the buffer.
      if (streamer.runout) {
        try {
          if (streamer.cbbOut != null) {
            streamer.cbbOut.close();
            streamer.cbbOut = null;
          }
        }

        catch (Exception ex) {
          Logger.logW("Failed closing.", ex);
        }

        break;
      }
    }
  }

  protected abstract InputStream prepareStream() throws IOException;

  /**
   * Scans data[start, end). After a 0xFF byte is seen, the first byte with its top three bits all
   * set ends the scan, and the index just before that byte is returned. It returns -1 when no such
   * byte is found.
   */
  private static int mp3Boundary(byte data[], int start, int end) {
    int cd, i;
    int state;

    state = 0;
    for (i = start; i < end; i++) {
      cd = data[i];
      cd &= 0xff;
      if (state == 0) {
        if (cd == 0xff) {
          state = 1;
        }
      } else {
        if ((cd & (0xe0)) == 0xe0) {
          return i - 1;
        }
      }
    }

    return -1;
  }

  /**
   * Works like mp3Boundary, but the matching byte must have its top four bits all set.
   */
  private static int aacBoundary(byte data[], int start, int end) {
    int cd, i;
    int state;

    state = 0;
    for (i = start; i < end; i++) {
      cd = data[i];
      cd &= 0xff;
      if (state == 0) {
        if (cd == 0xff) {
          state = 1;
        }
      } else {
        if ((cd & (0xf0)) == 0xf0) {
          return i - 1;
        }
      }
    }

    return -1;
  }
  
  /**
   * Treats pcm as 16-bit little-endian stereo frames, left sample first. It averages each pair in
   * place from the start of the array and returns the new length, len / 2 for whole frames. For
   * example, L = 100 and R = -50 give 25. Writing in place is possible because j never passes i.
   */
  private int toMono(byte[] pcm, int len) {
    int i, j;
    int kl, kr, k;
    // interleaved LSB,MSB, left first, right last
    j = 0;
    for (i = 0; i < len; i += 4) {
      kl = ((pcm[i + 1] << 8) | (pcm[i + 0] & 0xFF));
      kr = ((pcm[i + 3] << 8) | (pcm[i + 2] & 0xFF));
      k = (kl + kr) / 2;
      pcm[j++] = (byte) (k & 0x00FF);
      pcm[j++] = (byte) (k >> 8);
    }
    return j;
  }
}
