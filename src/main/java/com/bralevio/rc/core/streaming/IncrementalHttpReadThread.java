/*
 * Supplies the HTTP reader's input by opening the stream URL with the inherited openStream, which
 * returns null on 403 or 404 after reporting the error.
 */
package com.bralevio.rc.core.streaming;

import com.bralevio.rc.core.data.StreamURL;

import java.io.IOException;
import java.io.InputStream;

public class IncrementalHttpReadThread extends IncrementalHttpInputStreamThread {

  protected IncrementalHttpReadThread(Streamer streamer, StreamURL streamURL) {
    super(streamer, streamURL);
  }
  
  @Override
  protected InputStream prepareStream() throws IOException {
    return openStream(streamURL.getURL());
  }
}
