/*
 * Holds app-wide data behind a static instance. The constructor registers itself as the current
 * instance and creates a station cache and an image handler. stop() clears the instance and shuts
 * the image handler down. Generic lists are kept in memory, keyed by their ID.
 */
package com.bralevio.rc.core.data.db;

import com.bralevio.rc.core.data.CachedStations;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.server.ItemImage;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHandler {
    /**
     * Set by the most recent constructor call and cleared by stop(), so getInstance returns null
     * before construction and after stop.
     */
    private static DatabaseHandler instance;
    private CachedStations cachedStations;
    private ImagesHandler imagesHandler;
    private Map<String, GenericList> genericLists = new HashMap<String, GenericList>();

    public DatabaseHandler() {
        instance = this;
        cachedStations = new CachedStations();
        imagesHandler = new ImagesHandler();
    }

    public void stop() {
        instance = null;
        imagesHandler.stop();
    }

    public static DatabaseHandler getInstance() {
        return instance;
    }

    public static ImagesHandler getImagesHandler() {
        return getInstance().imagesHandler;
    }

    public CachedStations getCachedStations() {
        return cachedStations;
    }

    public void saveGenericList(GenericList list) {
        // A list whose ID is already stored replaces the earlier one.
        genericLists.put(list.getID(), list);
    }

    public GenericList getGenericList(String listID) {
        return genericLists.get(listID);
    }

    public static interface GetImageListener {
        void onImageBytesReady(ItemImage image);

        void onFailed();
    }
}
