package com.velrotor.reader.utilities.image;

import android.content.Context;

import com.velrotor.reader.utilities.storage.HtmlCache;

/**
 * The disk cache of rendered spreads.
 */
public class SpreadCache extends HtmlCache {

    public SpreadCache(ImageCacheParams params) {
        super(params);
    }

    /**
     * Where and how the spread cache is kept.
     */
    public static class ImageCacheParams extends HtmlCache.HtmlCacheParams {

        public ImageCacheParams(Context context, String uniqueName) {
            super(context, uniqueName);
        }
    }
}
