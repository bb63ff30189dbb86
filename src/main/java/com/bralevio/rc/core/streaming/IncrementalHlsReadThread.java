/*
 * Plays an HLS stream by fetching a playlist while following redirects by hand, taking its first
 * URI line as the chunklist, downloading that chunklist, and then copying every listed chunk in
 * order into a circular byte buffer whose input side is returned as the stream. prepareStream runs
 * on the caller's thread and fills playlistUrl, chunkListUrl, chunkUrls and buffer before it hands
 * a ChunkConsumer to a single-thread executor, which becomes the buffer's only writer. Each setup
 * failure frees native state, reports a non-fatal CODE_PLAYER_CREATE error, sets the streamer's
 * anySuccess flag, clears its reading flag and yields a null result. A failure while copying
 * chunks is reported as fatal instead.
 */
package com.bralevio.rc.core.streaming;

import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.NobexThreadFactory;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.lib.Native;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class IncrementalHlsReadThread extends IncrementalHttpInputStreamThread {

    /**
     * Size of the scratch array in readInput: the largest read, write or ID3-skip step, in bytes.
     */
    private static final int CHUNK_SIZE = 1000;
    /**
     * Starts as the configured URL and is overwritten by readPlaylistUrl with the last URL in the
     * redirect chain.
     */
    private String playlistUrl;
    /**
     * Holds the chunklist entry as written in the playlist, then its full URL, which is the base
     * for every chunk URL.
     */
    private String chunkListUrl;
    private List<String> chunkUrls;
    /**
     * The consumer thread writes to out while the player reads from in.
     */
    private CircularByteBuffer buffer;
    /**
     * A single thread, so chunks are downloaded and written strictly one after another.
     */
    private ExecutorService consumerThreadPool;
    
    protected IncrementalHlsReadThread(Streamer streamer, StreamURL streamURL) {
        super(streamer, streamURL);
        consumerThreadPool =  Executors.newSingleThreadExecutor(new NobexThreadFactory("IncrementalHlsReadThreadPool"));
    }

    /**
     * Returns null on every failure path, after the error has been reported, and also when a lower
     * step returns null without reporting.
     */
    protected InputStream prepareStream() throws IOException {

        BufferedReader playlistReader;
        InputStream is = null;

        // Get playlist file.
        playlistUrl = streamURL.getURL();
        Logger.logD("IHlsRT: Reading playlist from " + playlistUrl);
        playlistReader = readPlaylistUrl(playlistUrl, null);
        if (playlistReader != null) {
            // Find chunklist url.
            chunkListUrl = getChunklistUrl(playlistReader);
            if (chunkListUrl != null) {
                Logger.logD("IHlsRT: Got chunklist: " + chunkListUrl);
                // Build full url.
                chunkListUrl = buildFullUrl(playlistUrl, chunkListUrl);

                // Download chunklist.
                Logger.logD("IHlsRT: Reading chunklist from " + chunkListUrl);
                BufferedReader chunkListReader = readUrl(chunkListUrl);
                if (chunkListReader != null) {
                    // Parse chunklist.
                    chunkUrls = getChunkUrls(chunkListReader);
                    // A chunklist with only comment or blank lines gives no audio, so it is
                    // reported as an error and no consumer is started.
                    if (chunkUrls.size() == 0) {
                        Native.free();
                        ErrorInfo error = new ErrorInfo(
                                ErrorInfo.Severity.SEVERITY_NON_FATAL,
                                ErrorInfo.Code.CODE_PLAYER_CREATE,
                                -1,
                                streamURL.getURL(),
                                null,
                                null,
                                "Empty chunk list from: " + chunkListUrl,
                                Logger.contextString("IncrementalHlsReadThread", "prepareStream", ""));
                        streamer.anySuccess = true;
                        streamer.onError(error);
                        streamer.reading = false;
                    } else {
                        
                        // Holds up to 500000 bytes, and its size is tracked by the streamer's
                        // bytes manager under the HLS buffer name.
                        buffer = new CircularByteBuffer(500000, true, streamer.bytesManager, StreamerBytesManager.BytesName.HLS_BYTE_BUFFER);
                        
                        // Start the reader on the fly.
                        consumerThreadPool.execute(new ChunkConsumer());
                        // Lets the task already submitted run to its end but refuses any later
                        // one, so a second prepareStream on this instance would get
                        // RejectedExecutionException.
                        consumerThreadPool.shutdown();
                        
                        // Set the buffer as the InputStream.
                        is = buffer.in;
                        
                    }
                }
            }
        }
        
        return is;
    }

    /**
     * Fetches the chunklist with HttpURLConnection, which follows redirects itself. Only 403 and
     * 404 are reported here; other error codes such as 500 make getInputStream throw IOException
     * to the caller.
     */
    private BufferedReader readUrl(String foundUrl) throws IOException {
        BufferedReader reader;

        URL url = new URL(foundUrl);
        HttpURLConnection con;
        con = (HttpURLConnection) url.openConnection();

        con.addRequestProperty("User-Agent", "NobexRadio/DR/"
                + Utils.getVersionName());

        int responseCode = con.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            Native.free();
            ErrorInfo error = new ErrorInfo(
                    ErrorInfo.Severity.SEVERITY_NON_FATAL,
                    ErrorInfo.Code.CODE_PLAYER_CREATE,
                    -1,
                    streamURL.getURL(),
                    null,
                    Localization.getString("LABEL_PLAY_FAILED_HTTP403"),
                    null,
                    Logger.contextString("IncrementalHlsReadThread",
                            "readUrl", "1"));
            streamer.anySuccess = true;
            streamer.onError(error);
            streamer.reading = false;

            reader = null;
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            Native.free();
            ErrorInfo error = new ErrorInfo(
                    ErrorInfo.Severity.SEVERITY_NON_FATAL,
                    ErrorInfo.Code.CODE_PLAYER_CREATE,
                    -1,
                    streamURL.getURL(),
                    null,
                    Localization.getString("LABEL_PLAY_FAILED_HTTP404"),
                    null,
                    Logger.contextString("IncrementalHlsReadThread",
                            "readUrl", "2"));
            streamer.anySuccess = true;
            streamer.onError(error);
            streamer.reading = false;

            reader = null;
        } else {
            reader = new BufferedReader(new InputStreamReader(
                    con.getInputStream(), "UTF-8"));
        }

        return reader;
    }

    /**
     * Fetches the playlist one hop at a time, recursing on each 301 or 302 response. The top-level
     * call passes null for the history, and each recursive call passes the set of URLs already
     * redirected from.
     */
    private BufferedReader readPlaylistUrl(String foundUrl,
            Set<String> redirectHistory) throws IOException {
        if (redirectHistory == null) {
            redirectHistory = new HashSet<String>();
        } else {
            // A URL seen earlier in this chain means the redirects form a loop.
            if (redirectHistory.contains(foundUrl)) {
                Native.free();
                ErrorInfo error = new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL,
                        ErrorInfo.Code.CODE_PLAYER_CREATE,
                        -1,
                        streamURL.getURL(),
                        null,
                        null,
                        "IHlsRT Circual redirect: "
                                + foundUrl,
                        Logger.contextString("IncrementalHlsReadThread",
                                "readPlaylistUrl", "1"));
                streamer.anySuccess = true;
                streamer.onError(error);
                streamer.reading = false;

                return null;
            } else if (redirectHistory.size() > 5) {
                Logger.logE("IHRT Too many redirects.");
                Native.free();
                ErrorInfo error = new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL,
                        ErrorInfo.Code.CODE_PLAYER_CREATE,
                        -1,
                        streamURL.getURL(),
                        null,
                        null,
                        "IHlsRT Too many redirects.",
                        Logger.contextString("IncrementalHlsReadThread",
                                "readPlaylistUrl", "2"));
                streamer.anySuccess = true;
                streamer.onError(error);
                streamer.reading = false;

                return null;
            }

        }

        BufferedReader reader;

        Logger.logD("IHRT readPlaylistUrl: " + foundUrl);

        HttpParams params = new BasicHttpParams();
        // Automatic redirects are turned off so that every hop passes through the loop and count
        // checks above.
        HttpClientParams.setRedirecting(params, false);
        // A new client for each hop; its connection manager is shut down on every path except
        // success, where the returned reader still reads from the response entity.
        HttpClient httpclient = new DefaultHttpClient(params);

        HttpGet httpget = new HttpGet(foundUrl);
        HttpContext context = new BasicHttpContext();
        HttpResponse res = httpclient.execute(httpget, context);
        int responseCode = res.getStatusLine().getStatusCode();

        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            httpclient.getConnectionManager().shutdown();
            Native.free();
            ErrorInfo error = new ErrorInfo(
                    ErrorInfo.Severity.SEVERITY_NON_FATAL,
                    ErrorInfo.Code.CODE_PLAYER_CREATE,
                    -1,
                    streamURL.getURL(),
                    null,
                    Localization.getString("LABEL_PLAY_FAILED_HTTP403"),
                    null,
                    Logger.contextString("IncrementalHlsReadThread",
                            "readPlaylistUrl", "3"));
            streamer.anySuccess = true;
            streamer.onError(error);
            streamer.reading = false;

            reader = null;
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            httpclient.getConnectionManager().shutdown();
            Native.free();
            ErrorInfo error = new ErrorInfo(
                    ErrorInfo.Severity.SEVERITY_NON_FATAL,
                    ErrorInfo.Code.CODE_PLAYER_CREATE,
                    -1,
                    streamURL.getURL(),
                    null,
                    Localization.getString("LABEL_PLAY_FAILED_HTTP404"),
                    null,
                    Logger.contextString("IncrementalHlsReadThread",
                            "readPlaylistUrl", "4"));
            streamer.anySuccess = true;
            streamer.onError(error);
            streamer.reading = false;

            reader = null;
        } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
            httpclient.getConnectionManager().shutdown();
            Header[] locationHeader = res.getHeaders("Location");
            if (locationHeader.length == 0) {
                Native.free();
                ErrorInfo error = new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL,
                        ErrorInfo.Code.CODE_PLAYER_CREATE,
                        -1,
                        streamURL.getURL(),
                        null,
                        null,
                        "No location header: " + foundUrl,
                        Logger.contextString("IncrementalHlsReadThread",
                                "readPlaylistUrl", "5"));
                streamer.anySuccess = true;
                streamer.onError(error);
                streamer.reading = false;

                reader = null;
            } else {
                String nurl = new URL(new URL(foundUrl), locationHeader[0].getValue()).toString();
                redirectHistory.add(foundUrl); // to prevent circular redirects.
                reader = readPlaylistUrl(nurl, redirectHistory);
            }

        } else {
            // The final URL after redirects becomes playlistUrl, so a relative chunklist path
            // resolves against it.
            playlistUrl = foundUrl;
            Logger.logD("IHlsRT using palylist real url: " + playlistUrl);
            reader = new BufferedReader(new InputStreamReader(
                    res.getEntity().getContent(), "UTF-8"));
        }

        return reader;
    }

    /**
     * Returns the first line that is not empty and starts with neither '#' nor a space, so from a
     * master playlist that lists several variants only the first one is used. Reports the error
     * and returns null when no such line exists.
     */
    private String getChunklistUrl(BufferedReader reader) throws IOException {
        String ret = null;
        try {
            String line = reader.readLine();
            
            while (line != null) {
                if( line.length()>0 && !line.startsWith("#") && !line.startsWith(" ")) {
                    ret = line;
                    break;
                }
                
                line = reader.readLine();
            }
            
            if( ret == null ){
                Native.free();
                ErrorInfo error = new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_NON_FATAL,
                        ErrorInfo.Code.CODE_PLAYER_CREATE,
                        -1,
                        streamURL.getURL(),
                        null,
                        Localization.getString("LABEL_PLAY_FAILED_HTTP404"),
                        "No chunklist url. ",
                        Logger.contextString("IncrementalHlsReadThread",
                                "getChunkListUrl", ""));
                streamer.anySuccess = true;
                streamer.onError(error);
                streamer.reading = false;
                return null;
            }
            
        } finally {
            reader.close(); // close regardless of previous return or exception
        }

        return ret;
    }

    private String buildFullUrl(String baseUrl, String chunklistUrl) {
        String ret;
        if( chunklistUrl == null) {
            ret = null;
        } else if( chunklistUrl.startsWith("http:") || chunklistUrl.startsWith("https:") ) {
            ret = chunklistUrl;
        } else {
            // We assume the chunklist is listed w.r.t. the playlist URL, and chunks w.r.t. the
            // chunklist URL.
            // Trim the base URL after the last slash.
            int index = baseUrl.lastIndexOf('/');
            if (index >= 0) {
                ret = baseUrl.substring(0, index + 1) + chunklistUrl;
            } else {
                ret = null;
            }
        }
        
        return ret;
    }

    /**
     * Collects every line that passes the same filter as getChunklistUrl, in file order,
     * duplicates included. The chunklist is downloaded once, and the consumer plays exactly these
     * entries.
     */
    private List<String> getChunkUrls(BufferedReader reader) throws IOException {
        List<String> ret;
        try {
            ret = new ArrayList<String>();
            String line = reader.readLine();
            while (line != null) {
                // Ignore comments.
                if( line.length()>0 && !line.startsWith("#") && !line.startsWith(" ") ) {
                    ret.add(line);
                }
                line = reader.readLine();
            }
        } finally {
            reader.close(); // close regardless of previous return or exception
        }
        return ret;
    }
    
    /**
     * Copies one chunk into the buffer, first skipping an ID3v2 tag if the chunk starts with one.
     * It returns false on a bad tag, a short tag or a failed write, and true at end of chunk or
     * once playback has already finished.
     */
    private boolean readInput(InputStream is) throws IOException {
        try {
            byte[] _payload = new byte[CHUNK_SIZE];
            int count = readBytes(is, _payload, 0, 10);
            // A chunk shorter than 10 bytes cannot hold an ID3 header, so its bytes go straight to
            // the write loop.
            if (count == 10
                    && _payload[0] == (byte) 'I'
                    && _payload[1] == (byte) 'D'
                    && _payload[2] == (byte) '3') {
                // ID3 tag detected - read number of ID3 bytes and skip
                int _id3bytes;
                int _id3tagversion;
                int size;

                _id3tagversion = _payload[3];

                _id3bytes = 0;
                // Builds the tag size from header bytes 6 to 9: base 128 for version 4 and above,
                // base 256 below. For example, bytes 00 00 02 01 give 2*128+1 = 257 in version 4
                // and 2*256+1 = 513 in version 3.
                for (int i = 6; i < 10; i++) {
                    // id3/4 size structure EXCLUDES the tag-size header (10
                    // bytes); for version 4 each byte holds 7 bits
                    int _byte = _payload[i] & 0xff;
                    if (_id3tagversion >= 4) {
                        // In version 4 and above a size byte may use only its low seven bits, so a
                        // set high bit makes the tag invalid.
                        if ((_byte & 0b10000000) != 0) {
                            Logger.logE("IHRT: high bit was set");
                            return false;
                        }
                        _id3bytes *= 128;
                    } else {
                        _id3bytes *= 256;
                    }
                    _id3bytes += _byte;
                }

                Logger.logD("IHlsRT DL ID3 " + _id3tagversion + " "
                        + _id3bytes);

                // skip id3v2 info
                size = _id3bytes;

                // Reuses the scratch array to throw away the tag body in steps of at most
                // CHUNK_SIZE; reaching end of stream before the tag ends fails the chunk.
                while (size > 0) {
                    int readSize = Math.min(size, _payload.length);
                    int skip = readBytes(is, _payload, 0, readSize);
                    if (skip != readSize) {
                        Logger.logE("skip != readSize");
                        return false;
                    }
                    size -= skip;
                }

                // read next buffer
                count = readBytes(is, _payload, 0, _payload.length);
            }

            // read non-id3 data

            while (count > 0) {
                // A false result means the buffer rejected the write; that only counts as success
                // when the streamer reports that audio output is already done.
                if (writeData(_payload, 0, count)) {
                    count = readBytes(is, _payload, 0, _payload.length);
                } else if (streamer.audioTrackWriteDone) {
                    return true; // playback already finished
                } else {
                    Logger.logE("writeData failed.");
                    return false;
                }
            }
            
            return true;

        } finally {
            is.close(); // close regardless of previous return or exception
        }
    }

    /**
     * Flushes after every write and turns an IOException into a false result, which readInput
     * treats as a failure unless playback has ended.
     */
    protected boolean writeData(byte[] data, int off, int len) {
        boolean ret = true;

        try {
            buffer.out.write(data, off, len);
            buffer.out.flush();
        } catch (IOException ex) {
            Logger.logD("IHlsRT DL BI CLOSED", ex);
            ret = false;
        }

        return ret;
    }

    /**
     * Keeps reading until len bytes arrive or the stream ends, so a result below len means end of
     * stream; len 0 returns 0 without reading.
     */
    protected int readBytes(InputStream is, byte[] data, int off, int len) throws IOException {
        int count = 0;
        int taccum = 0;
        while (len - taccum > 0 && (count = is.read(data, off + taccum, len - taccum)) != -1) {
            taccum += count;
        }

        return taccum;
    }
    
    /**
     * Runs on the executor's thread and reads chunkUrls, chunkListUrl and buffer as prepareStream
     * set them before submitting it. Closes the buffer's output side once every chunk has been
     * written.
     */
    private class ChunkConsumer implements Runnable {

        @Override
        public void run() {
            Iterator<String> iter;
            InputStream is;
            boolean success;
            String chunkUrl = null;
            String currentFullChunkUrl = null;

            try {
                // Process downloaded chunks.
                iter = chunkUrls.iterator();
                while (iter.hasNext()) {
                    chunkUrl = iter.next();
                    // Checked before each chunk; leaving here reports no error and does not close
                    // the buffer's output side.
                    if (streamer.audioTrackWriteDone) {
                        return;
                    }
                    // Build full url.
                    currentFullChunkUrl = buildFullUrl(chunkListUrl, chunkUrl);

                    // Read from the input stream.
                    Logger.logD("IHlsRT: Reading chunk from " + currentFullChunkUrl);
                    is = openStream(currentFullChunkUrl);
                    success = readInput(is);
                    if (!success) {
                        // Thrown so that a failed chunk goes through the same catch path as an
                        // exception from openStream.
                        throw new Exception("IHlsRT readInput failed.");
                    }
                }
                Logger.logD("IHlsRT: Done reading all chunks.");
                buffer.out.close();
            } catch (Exception ex) {
                Native.free();
                ErrorInfo error = new ErrorInfo(
                        ErrorInfo.Severity.SEVERITY_FATAL,
                        ErrorInfo.Code.CODE_PLAYER_ERROR,
                        -1,
                        streamURL.getURL(),
                        ex,
                        null,
                        "Failed with chunk: " + currentFullChunkUrl,
                        Logger.contextString("IncrementalHlsReadThread:ChunkConsumer", "run", ""));
                streamer.onError(error);
                streamer.reading = false;
            }
        }
        
    }

}
