/*
 * Caches decoded thumbnails in memory, keyed by URI and requested size, and loads missing ones on
 * a background task. getInstance creates a shared instance on first use with a budget of one
 * eighth of the maximum heap in kilobytes; sizeOf counts each bitmap in kilobytes, so the LruCache
 * evicts least-recently-used entries once that total is exceeded. load either sets a cached bitmap
 * on the view at once, or starts a BitmapLoaderTask whose background step puts each non-null
 * result in the cache.
 */
package com.cytario.prontoforms;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.cytario.prontoforms.content.BitmapLoaderTask;
import com.cytario.prontoforms.utils.Matcher;

public class ThumbnailLoader {
    private static ThumbnailLoader instance;

    public static ThumbnailLoader getInstance() {
        if (instance == null) {
            // For example, a 256 MB heap gives 262144 KB, so the cache gets 32768 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // size in kilobytes
            final int CACHE_SIZE = maxMemory / 8;
            instance = new ThumbnailLoader(CACHE_SIZE);
        }
        return instance;
    }

    private final LruCache<String, Bitmap> thumbnailCache;

    public ThumbnailLoader(int cacheSize) {
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size is measured in kilobytes rather than number of items.
                return value.getByteCount() / 1024;
            }
        };
    }
    
    public Bitmap removeCache(String uri, int width, int height) {
        // Must build the key in the same form as load, for example "photo.jpg:100x100", or nothing
        // matches.
        final String cacheKey = uri + ":" + width + "x" + height;
        return thumbnailCache.remove(cacheKey);
    }
    
    public void clearCache() {
        thumbnailCache.evictAll();
    }

    public Bitmap load(ImageView imageView, String uri, int width, int height, boolean maintainRatio, Matcher<ImageView> matcher) {
        final String cacheKey = uri + ":" + width + "x" + height;
        // The same URI at different sizes is stored as separate entries.
        Bitmap bitmap = thumbnailCache.get(cacheKey);
        if (bitmap == null) {
            BitmapLoaderTask task = new BitmapLoaderTask(imageView, width, height, maintainRatio) {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap = super.doInBackground(params);
                    if (bitmap != null) {
                        // The put happens on the background thread; LruCache synchronizes its own
                        // operations.
                        thumbnailCache.put(cacheKey, bitmap);
                    }
                    return bitmap;
                }
            };
            task.setImageViewMatcher(matcher);
            task.execute(uri);
        } else {
            imageView.setImageBitmap(bitmap);
        }
        // Returns null on a cache miss, while the task is still loading, so the caller only gets a
        // bitmap back on a hit.
        return bitmap;
    }
}
