/*
 * Process-wide singleton holding decoded thumbnails in an LRU cache keyed by asset path. Callers
 * ask getBitmap for a path. On a miss it starts the given ThumbnailLoadTask, which decodes in the
 * background and hands the result back through put, so the next request for that path is a hit.
 */
package pedicure.galeria;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** Thumbnails decoded from the photo assets, kept in memory for the grid. */
public final class ThumbnailCache {

    /**
     * Created lazily under the class lock, with the application context, so no activity is kept
     * alive by the cache.
     */
    private static ThumbnailCache instance;

    final Context context;
    private final LruCache<String, BitmapDrawable> cache;

    private ThumbnailCache(Context context) {
        this.context = context;
        // An eighth of the heap, counted in bytes.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public static synchronized ThumbnailCache getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail of the asset, or null after starting the task that loads it
     * into the cache and onto its view.
     */
    public BitmapDrawable getBitmap(String assetPath, ThumbnailLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        // A null task only checks the cache; a task passed here must be fresh, as an AsyncTask can
        // be executed only once.
        if (drawable == null && task != null) {
            task.execute(this);
        }
        return drawable;
    }

    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
