/*
 * Extends Volley's ImageLoader and keeps its own reference to the BitmapLruCache handed to the
 * superclass, so entries can be removed later.
 */
package com.calmemex.toymail.other;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's ImageLoader that can also forget an image, so a changed photo at the same URL is
 * fetched again.
 */
public class CustomVolleyImageLoader extends ImageLoader {

    private final BitmapLruCache mCache;

    public CustomVolleyImageLoader(RequestQueue queue, BitmapLruCache cache) {
        super(queue, cache);
        mCache = cache;
    }

    /**
     * Volley keys its cache by the requested size followed by the URL, so every size is removed.
     */
    public void removeImageFromCache(String url) {
        // snapshot returns a copy of the entries, so removing from the cache inside the loop does
        // not disturb the iteration.
        for (String key : mCache.snapshot().keySet()) {
            if (key.endsWith(url)) {
                mCache.remove(key);
            }
        }
    }
}
