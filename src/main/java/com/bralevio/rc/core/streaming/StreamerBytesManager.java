/*
 * Keeps one reusable byte array per BytesName, so buffers are allocated once and handed out again
 * on later calls. askFor is synchronized, so threads share the map safely, and a size mismatch
 * replaces the stored array.
 */
package com.bralevio.rc.core.streaming;

import com.bralevio.rc.core.global.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for cache of byte arrays.
 */
class StreamerBytesManager {
    private Map<BytesName, byte[]> bytes = new HashMap<BytesName, byte[]>();

    /**
     * The same name and size return the same array with its old contents. A different size, such
     * as 50000 when 100000 is held, drops the entry, and the recursive call allocates the new
     * array; earlier holders keep the old one.
     */
    synchronized byte[] askFor(BytesName name, int size) {
        byte[] res = bytes.get(name);

        if (res == null) {
            Logger.logV("SBM: Allocating " + size + " bytes for " + name + ".");
            res = new byte[size];
            bytes.put(name, res);
        } else if (res.length != size) {
            Logger.logW("SBM: asked for " + name + " with different size: "
                    + size + ", currently: " + res.length + ". Reallocating.");
            bytes.remove(name);

            res = askFor(name, size);
        }

        return res;
    }

    enum BytesName {
        CIRCULAR_BYTE_BUFFER,
        OUTPUT_250000,
        OUTPUT_500000,
        INPUT_100000,
        HLS_BYTE_BUFFER;
    }
}
