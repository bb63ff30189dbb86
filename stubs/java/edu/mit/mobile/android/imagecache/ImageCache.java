// Stand-in for the MIT image cache library, which no registry serves: loads images from their URLs off the main thread and keeps them in memory.
package edu.mit.mobile.android.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageCache {
    public interface OnImageLoadListener {
        void onImageLoaded(int id, Uri imageUri, Drawable image);
    }

    private static ImageCache _instance;

    private final Context _context;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Bitmaps stay in memory for the life of the process and are never evicted, while the library
     * also keeps a disk cache.
     */
    private final Map<Uri, Bitmap> _bitmaps = new ConcurrentHashMap<Uri, Bitmap>();
    private final Set<OnImageLoadListener> _listeners = new CopyOnWriteArraySet<OnImageLoadListener>();
    private final AtomicInteger _nextID = new AtomicInteger();

    private ImageCache(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (_instance == null) {
            _instance = new ImageCache(context);
        }
        return _instance;
    }

    public int getNewID() {
        return _nextID.getAndIncrement();
    }

    public void registerOnImageLoadListener(OnImageLoadListener listener) {
        _listeners.add(listener);
    }

    public void unregisterOnImageLoadListener(OnImageLoadListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Returns the image at once when it is in memory. Otherwise returns null, loads it in the
     * background and hands it to every listener on the main thread under the given id.
     */
    public Drawable loadImage(final int id, final Uri uri, int width, int height) throws IOException {
        Bitmap bitmap = _bitmaps.get(uri);
        if (bitmap != null) {
            return new BitmapDrawable(_context.getResources(), bitmap);
        }
        // Width and height are ignored, so each image is cached and returned at its full decoded
        // size, where the library scales it to them.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    final Bitmap loaded = BitmapFactory.decodeStream(in);
                    if (loaded != null) {
                        _bitmaps.put(uri, loaded);
                        _handler.post(new Runnable() {
                            public void run() {
                                for (OnImageLoadListener listener : _listeners) {
                                    listener.onImageLoaded(id, uri, new BitmapDrawable(_context.getResources(), loaded));
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.w("ImageCache", "could not load " + uri, e);
                }
            }
        });
        return null;
    }
}
