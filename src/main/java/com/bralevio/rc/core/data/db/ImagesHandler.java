/*
 * Caches item and station images in memory, keyed by URL-encoded names that double as file names
 * for persisted copies. Callers register with a listener: a memory hit is returned at once.
 * Otherwise a task on the single-thread manager executor creates or reuses one runner per image
 * name, runs it on a four-thread worker pool and attaches the listener. Runners report back
 * through onRunnerDone or onRunnerFailed, which notify listeners and drop the runner, again on the
 * manager thread. The runners map is touched only from that thread, while the memory map and its
 * byte total are guarded by this object's lock.
 */
package com.bralevio.rc.core.data.db;

import android.content.Context;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.ItemImage;
import com.bralevio.rc.core.utils.NobexThreadFactory;
import com.bralevio.rc.core.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImagesHandler {
    public static final String IMAGE_KEY_ORIGINAL = "original";

    private static boolean debug = false;
    /**
     * Image name to cached image; every change goes through synchronized methods so that size
     * stays equal to the sum of the stored byte lengths.
     */
    private Map<String, ItemImage> memoryItemImages = new HashMap<String, ItemImage>();
    /**
     * Running total of cached bytes, shown in debug logging.
     */
    private long size = 0;
    /**
     * At most one in-flight runner per image name, so concurrent requests for the same image share
     * a single fetch.
     */
    private Map<String, GetImageRunner> runners = new HashMap<String, GetImageRunner>();
    private ExecutorService managerExecutor = Executors.newSingleThreadExecutor(
            new NobexThreadFactory("ImagesHandlerManager"));
    private ExecutorService workExecutor = Executors.newFixedThreadPool(4,
            new NobexThreadFactory("ImagesHandlerWorker"));

    public static final String PERSISTENCE_PLAYLIST_ITEM_IMAGE_FILE_PREFIX = "db_ii.";
    public static final String PERSISTENCE_STATION_IMAGE_FILE_PREFIX = "db_si.";

    public void stop() {
        // After shutdownNow, onRunnerDone and onRunnerFailed skip notification, so pending
        // listeners are never called.
        managerExecutor.shutdownNow();
        workExecutor.shutdownNow();
    }

    public ItemImage registerForItemImage(String type, final String auxID, final int width,
                                          final int height, final DatabaseHandler.GetImageListener listener) {
        final String imageName = getItemImageName(type, auxID, IMAGE_KEY_ORIGINAL);

        // A hit is returned to the caller directly and no listener is registered; a null return
        // means the listener will be called later from the manager thread.
        ItemImage fromMemory = getItemImageFromMemory(imageName);

        if (fromMemory == null) {
            managerExecutor.execute(new Runnable() {
                public void run() {
                    GetItemImageRunner runner = (GetItemImageRunner) runners.get(imageName);
                    if (runner == null) {
                        runner = new GetItemImageRunner(ImagesHandler.this, type, auxID, width, height);
                        runners.put(imageName, runner);
                        // The listener is attached after the runner is submitted, yet cannot miss
                        // its result: the runner's completion is queued on this same single-thread
                        // executor and cannot run until this task finishes.
                        workExecutor.execute(runner);
                    }
                    runner.addListener(listener);
                }
            });
        }

        return fromMemory;
    }

    public void cancelAllRegistrationsForItemImage() {
        managerExecutor.execute(new Runnable() {
            public void run() {
                // Candidates are collected first and removed in a second loop, so the map is not
                // modified while its entry iterator is in use.
                List<GetItemImageRunner> shouldCancel = new ArrayList<GetItemImageRunner>();
                for (Iterator it = runners.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, GetImageRunner> e = (Map.Entry) it.next();
                    // Only item runners are selected; station runners do not support cancel.
                    if (e.getValue() instanceof GetItemImageRunner) {
                        shouldCancel.add((GetItemImageRunner) e.getValue());
                    }
                }
                for (Iterator it = shouldCancel.iterator(); it.hasNext(); ) {
                    GetItemImageRunner r = (GetItemImageRunner) it.next();
                    runners.remove(r.getImageName());
                    // Once canceled, the runner ignores later server responses, so listeners still
                    // waiting get no callback.
                    r.cancel();
                }
            }
        });
    }

    public ItemImage registerForStationItemImage(final String stationId,
                                                 final DatabaseHandler.GetImageListener listener) {
        final String imageName = getStationImageName(stationId, IMAGE_KEY_ORIGINAL);

        ItemImage fromMemory = getItemImageFromMemory(imageName);
        if (fromMemory == null) {
            //not in memory, do async work:
            managerExecutor.execute(new Runnable() {
                public void run() {
                    // The cast relies on the name prefix: station names and item names never
                    // collide because one begins with the station prefix and the other with the
                    // item prefix.
                    GetStationImageRunner runner = (GetStationImageRunner) runners.get(imageName);
                    if (runner == null) {
                        //no one is already looking for it, do it
                        runner = new GetStationImageRunner(ImagesHandler.this, stationId);
                        runners.put(imageName, runner);
                        workExecutor.execute(runner);
                    }
                    runner.addListener(listener);
                }
            });
        }

        return fromMemory;
    }

    void onRunnerDone(final GetImageRunner runner, final ItemImage image) {
        if (!managerExecutor.isShutdown()) {
            managerExecutor.execute(new Runnable() {
                public void run() {
                    for (DatabaseHandler.GetImageListener l : runner.getListeners()) {
                        l.onImageBytesReady(image);
                    }
                    // Registrations queued before this task have already joined this runner's
                    // listener list; later ones normally hit the memory cache, because runners
                    // save the image to memory before reporting success.
                    runners.remove(runner.getImageName());
                }
            });
        }
    }

    void onRunnerFailed(final GetImageRunner runner) {
        if (!managerExecutor.isShutdown()) {
            managerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    for (DatabaseHandler.GetImageListener l : runner.getListeners()) {
                        l.onFailed();
                    }
                    // After a failure the name has no runner, so the next registration starts a
                    // fresh attempt.
                    runners.remove(runner.getImageName());
                }
            });
        }
    }

    /**
     * Get the item image bytes from memory if the bytes are there.
     */
    public synchronized ItemImage getItemImageFromMemory(String imageName) {
        ItemImage imageFromMemory = memoryItemImages.get(imageName);

        if (debug) Logger.logE("getItemImageFromMemory for " + imageName + " = " + imageFromMemory);

        return imageFromMemory;
    }

    /**
     * Get the item image bytes from persistence if the bytes are there.
     */
    ItemImage getItemImageFromPersistence(String imageName) {
        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(AppletApplication.getInstance().openFileInput(imageName));
            ItemImage image = null;
            boolean delete = false;
            try {
                image = (ItemImage) is.readObject();
            } catch (Exception e) {
                //this may have happened because the image was serialised in older app that had older ItemImage class,
                //delete the image so next time we won't try to get from persistence again
                delete = true;
                // The stream is closed and nulled before the file is deleted, so the finally block
                // does not close it a second time.
                is.close();
                is = null;
                AppletApplication.getInstance().deleteFile(imageName);
                Logger.logW("Deleted old version image file: " + imageName, e);
            }

            if (!delete) {
                // A successful read is also put in the memory cache, so later lookups skip the
                // file.
                saveItemImageToMemory(imageName, image);
                return image;
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            //ignoring, the image was not persisted
        } catch (IOException e) {
            Logger.logW("Failed reading image, ignoring.", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.logW("Failed closing stream, ignoring.", e);
                }
            }
        }
        return null;
    }

    public synchronized void saveItemImageToMemory(String imageName, ItemImage image) {
        ItemImage oldValue = memoryItemImages.put(imageName, image);
        if (oldValue != null) {
            // Replacing an entry subtracts the old length first: storing 500 bytes and then 300
            // bytes under the same name leaves size at 300.
            size -= oldValue.getBytes().length;
        }

        // A null image still occupies the key but adds nothing to the total.
        if (image != null) {
            size += image.getBytes().length;
        }

        if (debug) Logger.logE("ImagesHandler size: " + human(size));
    }

    /**
     * Splits a byte count into G, M, K and B parts, omitting zero parts: 1536 gives "1K, 512B" and
     * 0 gives an empty string.
     */
    private String human(long size) {
        long g = size / 1024 / 1024 / 1024;
        long m = size / 1024 / 1024 % 1024;
        long k = size / 1024 % 1024;
        long b = size % 1024;
        String res = "";

        if (g > 0) {
            res += g + " G, ";
        }
        if (m > 0) {
            res += m + " M, ";
        }
        if (k > 0) {
            res += k + "K, ";
        }
        if (b > 0) {
            res += b + "B";
        }

        return res;
    }

    void saveItemImageToPersistence(String imageName, ItemImage image) {
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(
                    AppletApplication.getInstance().openFileOutput(imageName, Context.MODE_PRIVATE));
            // The whole ItemImage is Java-serialized, which is what getItemImageFromPersistence
            // reads back with readObject.
            os.writeObject(image);
            os.flush();
        } catch (IOException e) {
            Logger.logW("Failed saving image, ignoring.", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.logW("Failed closing stream, ignoring.", e);
                }
            }
        }
    }

    public void fixStationItemImagesPersistence(String[] goodStationIds) {
        String[] files = AppletApplication.getInstance().fileList();

        Logger.logD("fixStationItemImagesPersistence: " + Arrays.toString(files));
        //go over the persistence and delete station image files that are not in station list
        for (String file : files) {
            if (file.startsWith(PERSISTENCE_STATION_IMAGE_FILE_PREFIX)) {
                // The station ID is recovered from each station file name, and the file is deleted
                // when the ID is absent from goodStationIds; files with other prefixes are left
                // alone.
                String id = getStationIdFromImageName(file);
                if (Utils.indexOf(goodStationIds, id) == -1) {
                    Logger.logD("  Deleting " + file);
                    AppletApplication.getInstance().deleteFile(file);
                }
            }
        }
    }

    public static String getStationImageName(String stationId, String keyName) {
        // URL-encoding keeps names usable as file names; letters, digits, dot and underscore pass
        // through unchanged, so station "abc" gives "db_si.abc.original".
        return escapeImageName(PERSISTENCE_STATION_IMAGE_FILE_PREFIX + stationId + "." + keyName);
    }

    public static String getItemImageName(String type, String auxID, String keyName) {
        // For type "song", auxID "42" and the original key, the name is "db_ii.song_42.original";
        // an empty key gives the prefix "db_ii.song_42." used by cleanOldPlaylistItemsImages.
        return escapeImageName(PERSISTENCE_PLAYLIST_ITEM_IMAGE_FILE_PREFIX + type + "_" + auxID + "." + keyName);
    }

    private static String getStationIdFromImageName(String imageName) {
        try {
            int startIndex = PERSISTENCE_STATION_IMAGE_FILE_PREFIX.length();
            // The ID runs from the end of the prefix to the next dot and is URL-decoded:
            // "db_si.abc.original" yields "abc".
            return URLDecoder.decode(imageName.substring(startIndex, imageName.indexOf('.', startIndex)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Failed decoding station id: " + imageName, e);
        }
    }

    private static String escapeImageName(String imageName) throws RuntimeException {
        try {
            return URLEncoder.encode(imageName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Failed escaping image name: " + imageName, e);
        }
    }

    public void persistStationItemImage(String stationId) {
        String[] files = AppletApplication.getInstance().fileList();
        String imageName = getStationImageName(stationId, IMAGE_KEY_ORIGINAL);
        // Writes a file only when none exists yet for this station and the image is already cached
        // in memory; otherwise nothing happens.
        if (Utils.indexOf(files, imageName) == -1) {
            //we don't have this file in persistence, so check if we have it in memory
            ItemImage fromMemory = getItemImageFromMemory(imageName);
            if (fromMemory != null) {
                saveItemImageToPersistence(imageName, fromMemory);
            }
        }
    }

    public void deleteStationItemImageFromPersistence(String stationId) {
        AppletApplication.getInstance().deleteFile(getStationImageName(stationId, IMAGE_KEY_ORIGINAL));
    }

    private long getMaxMemorySize() {
        return 1000000;
    }

    public synchronized void cleanPlaylistItemsImages() {
        // The keys are copied first because removeItemImageFromMemory changes the map during the
        // loop.
        List<String> names = new ArrayList<String>(memoryItemImages.keySet());
        for (String s : names) {
            if (s.startsWith(PERSISTENCE_PLAYLIST_ITEM_IMAGE_FILE_PREFIX)) {
                removeItemImageFromMemory(s);
            }
        }
        if (debug) Logger.logE("ImagesHandler cleanPlaylistItemsImages: size " + human(size));
    }

    public synchronized void cleanOldPlaylistItemsImages(PlaylistItem[] keepOnes) {
        List<String> keepList = new ArrayList<String>();
        for (PlaylistItem i : keepOnes) {
            // The empty key name turns each kept item into a prefix ending in a dot, so auxID "4"
            // keeps "db_ii.song_4.original" but not "db_ii.song_42.original".
            keepList.add(getItemImageName(i.getType(), i.getAuxID(), ""));
        }

        if (debug) Logger.logE("cleanOldPlaylistItemsImages new: " + keepList);

        List<String> names = new ArrayList<String>(memoryItemImages.keySet());
        for (String s : names) {
            // Station images are kept regardless; every other name is removed unless it starts
            // with one of the kept prefixes.
            if (!s.startsWith(PERSISTENCE_STATION_IMAGE_FILE_PREFIX)) {
                //not station image file
                boolean shouldRemove = true;
                for (String inList : keepList) {
                    if (s.startsWith(inList)) {
                        shouldRemove = false;
                        break;
                    }
                }

                if (shouldRemove) {
                    if (debug) Logger.logE("Removing: " + s);
                    removeItemImageFromMemory(s);
                }
            }
        }
        if (debug) Logger.logE("ImagesHandler cleanOldPlaylistItemsImages: size " + human(size));
    }

    private synchronized void removeItemImageFromMemory(String s) {
        // Keeps size in step with the map; a missing name or a null entry leaves size unchanged.
        ItemImage image = memoryItemImages.remove(s);
        if (image != null) {
            size -= image.getBytes().length;
        }
    }
}
