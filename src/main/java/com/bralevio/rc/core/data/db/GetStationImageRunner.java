/*
 * Loads a station image by trying the shared memory cache, then a persisted file, then an HTTP
 * download whose body is checked against the declared content length. Each outcome goes to the
 * ImagesHandler as success or failure. Once opened, the connection is disconnected in the finally
 * block.
 */
package com.bralevio.rc.core.data.db;

import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.ItemImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class GetStationImageRunner extends GetImageRunner implements Runnable {

    private static final String STATION_IMAGE_URL_BASE = "http://rc1.images.example/StationImage.ashx?Size=300&StationID=";

    private static final int READ_BUFFER_SIZE = 8192;

    private String stationId;

    public GetStationImageRunner(ImagesHandler handler, String stationId) {
        super(handler, ImagesHandler.getStationImageName(stationId, ImagesHandler.IMAGE_KEY_ORIGINAL));
        this.stationId = stationId;
    }

    public void run() {
        HttpURLConnection connection = null;
        try {
            //try to get from memory
            if (getBytesFromMemory()) {
                return;
            }

            // not in memory, so next try to get from persistence
            if (getBytesFromPersistence()) {
                return;
            }

            // not in persistence also, so try server
            URL url = new URL(STATION_IMAGE_URL_BASE + URLEncoder.encode(stationId, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            int size = connection.getContentLength();
            // A missing (-1) or zero content length is treated as failure, since the loop below
            // needs a known byte count.
            if (size <= 0) {
                onFailed();
                return;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, READ_BUFFER_SIZE));
            byte[] buffer = new byte[READ_BUFFER_SIZE];

            //read all the bytes from the stream
            int read = 0;
            while (read < size) {
                // Each read asks for at most the bytes still expected, so the output never exceeds
                // size; for size 10000 the reads request 8192 and then 1808 bytes.
                int n = is.read(buffer, 0, Math.min(buffer.length, size - read));
                if (n > -1) {
                    out.write(buffer, 0, n);
                    read += n;
                } else {
                    break;
                }
            }
            // A stream that ends early (read returns -1) leaves read below size and is reported as
            // failure instead of returning a truncated image.
            if (read != size) {
                Logger.logE("Read too few bytes: " + read + " instead of " + size + ".");
                onFailed();
                return;
            }

            //we got the bytes - store them in memory and call the listeners
            byte[] bytes = out.toByteArray();
            ItemImage image = new ItemImage(bytes, false);
            // Downloaded images go only to memory; writing them to a file is left to
            // persistStationItemImage in ImagesHandler.
            saveBytesToMemory(image);
            onSucceeded(image);
        } catch (IOException e) {
            Logger.logE("Failed getting image.", e);
            onFailed();
        } catch (Throwable t) {
            Logger.logE("Failed getting image.", t);
            onFailed();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void cancel() {
        throw new UnsupportedOperationException(); // not applicable
    }
}
