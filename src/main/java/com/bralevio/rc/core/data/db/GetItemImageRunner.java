/*
 * Fetches one playlist item image off the caller's thread. run checks the shared memory cache and,
 * on a miss, posts a server request whose phase changes call back into this runner. That callback
 * caches the result and reports success or failure to the ImagesHandler. A canceled flag, read and
 * written under the runner's lock in run, the callback and cancel, stops any further reporting
 * once cancel has been called.
 */
package com.bralevio.rc.core.data.db;

import android.text.TextUtils;

import com.bralevio.rc.core.server.GetItemImagesServerRequest;
import com.bralevio.rc.core.server.ItemImage;
import com.bralevio.rc.core.server.ServerRequest;

class GetItemImageRunner extends GetImageRunner implements ServerRequest.ChangeListener {
    private String type, auxID;
    private int width, height;
    private GetItemImagesServerRequest request;
    private boolean canceled;

    GetItemImageRunner(ImagesHandler handler, String type, String auxID, int width, int height) {
        // The key uses the original image key, so every width and height requested for the same
        // type and auxID shares one cache entry and one runner.
        super(handler, ImagesHandler.getItemImageName(type, auxID, ImagesHandler.IMAGE_KEY_ORIGINAL));
        canceled = false;
        this.type = type;
        this.auxID = auxID;
        this.width = width;
        this.height = height;
    }

    public synchronized void run() {
        if (canceled) {
            return;
        }

        try {
            if (TextUtils.isEmpty(auxID)) {
                onFailed();
                return;
            }

            //try to get from memory
            if (getBytesFromMemory()) {
                return;
            }

            // image is not in memory, so try to get from server
            request = new GetItemImagesServerRequest(width, height, type, auxID);
            request.addChangeListener(this);
            request.post();
        } catch (Throwable t) {
            onFailed();
        }
    }

    public synchronized void onRequestPhaseChange(ServerRequest request) {
        if (canceled) {
            return;
        }

        if (request.getResult() == ServerRequest.Result.RESPONSE) {
            GetItemImagesServerRequest r = (GetItemImagesServerRequest) request;
            ItemImage image = r.getImage();
            if (image == null) {
                // no image returned by the server, use an empty fallback image
                image = new ItemImage(new byte[0], true);
            }
            saveBytesToMemory(image);
            onSucceeded(image);
        } else {
            // Only a final non-response phase counts as failure; earlier phase changes are ignored
            // and the runner keeps waiting.
            if (request.getPhase() == ServerRequest.Phase.DONE) {
                onFailed();
            }
        }
    }

    public synchronized void cancel() {
        if (!canceled) {
            canceled = true;
            if (request != null) {
                request.cancel();
            }
        }
    }
}
