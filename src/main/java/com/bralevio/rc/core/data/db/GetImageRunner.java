package com.bralevio.rc.core.data.db;

import com.bralevio.rc.core.server.ItemImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up one image name for all its listeners. Results go through the handler, which notifies
 * the listeners and drops the runner from its map.
 */
abstract class GetImageRunner implements Runnable {
    protected ImagesHandler handler;
    protected String imageName;
    /**
     * Filled on the handler's manager thread, which is also the thread that reads it when
     * reporting a result.
     */
    private List<DatabaseHandler.GetImageListener> listeners = new ArrayList<DatabaseHandler.GetImageListener>();

    public GetImageRunner(ImagesHandler handler, String imageName) {
        this.handler = handler;
        this.imageName = imageName;
    }

    public List<DatabaseHandler.GetImageListener> getListeners() {
        return listeners;
    }

    public String getImageName() {
        return imageName;
    }

    public abstract void cancel();

    public void addListener(DatabaseHandler.GetImageListener listener) {
        listeners.add(listener);
    }

    /**
     * Try to get the item image bytes from the memory (map of image name to ItemImage),
     * return true if we had image in memory.
     */
    protected boolean getBytesFromMemory() {
        // A hit is reported right away, so a caller must stop on true and not report again.
        ItemImage image = handler.getItemImageFromMemory(imageName);
        if (image != null) {
            onSucceeded(image);
        }
        return image != null;
    }

    /**
     * Try to get the item image bytes from the persistent, return true if we had image in persistent
     */
    protected boolean getBytesFromPersistence() {
        ItemImage image = handler.getItemImageFromPersistence(imageName);
        if (image != null) {
            onSucceeded(image);
        }
        return image != null;
    }

    protected void saveBytesToMemory(ItemImage image) {
        handler.saveItemImageToMemory(imageName, image);
    }

    protected void onFailed() {
        handler.onRunnerFailed(this);
    }

    protected void onSucceeded(ItemImage image) {
        handler.onRunnerDone(this, image);
    }
}
