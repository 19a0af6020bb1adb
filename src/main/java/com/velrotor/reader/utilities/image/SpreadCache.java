/*
 * Extends the HTML disk cache with a pool of bitmaps that decoding can draw into instead of
 * allocating new ones. Bitmaps go in through addBitmapToReusableSet and come out through
 * getBitmapFromReusableSet. Both methods lock the cache, so access to the pool is serialized.
 */
package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrotor.reader.utilities.storage.HtmlCache;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The disk cache of rendered spreads, and a pool of page bitmaps that decoding may reuse.
 */
public class SpreadCache extends HtmlCache {

    /**
     * Soft references let the system reclaim pooled bitmaps under memory pressure, and cleared
     * entries are dropped on the next lookup.
     */
    private final Set<SoftReference<Bitmap>> mReusableBitmaps = new HashSet<SoftReference<Bitmap>>();

    public SpreadCache(ImageCacheParams params) {
        super(params);
    }

    /**
     * Offers a mutable bitmap that is no longer shown for reuse.
     */
    public synchronized void addBitmapToReusableSet(Bitmap bitmap) {
        // Only bitmaps that are mutable and not recycled can be decoded into again.
        if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled()) {
            mReusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
        }
    }

    /**
     * Takes a pooled bitmap of exactly the size that the options decode to, or returns null.
     */
    public synchronized Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        // A sample size of 0 counts as 1, which avoids dividing by zero. Example: 2048 by 1536 at
        // sample 4 needs exactly 512 by 384.
        int sampleSize = Math.max(1, options.inSampleSize);
        int width = options.outWidth / sampleSize;
        int height = options.outHeight / sampleSize;
        for (Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator(); iterator.hasNext(); ) {
            Bitmap bitmap = iterator.next().get();
            if (bitmap == null || bitmap.isRecycled()) {
                iterator.remove();
            } else if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                // Removed before it is returned, so no two decodes get the same bitmap.
                iterator.remove();
                return bitmap;
            }
        }
        return null;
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
