/*
 * Holds a target size and optional caches for subclasses that render spreads. Also offers static
 * helpers that decode a file descriptor down to about a requested size. Decoding reads the same
 * descriptor twice. The first pass reads only the bounds to pick a sample size. The second pass
 * decodes, reusing a pooled bitmap when the cache has one.
 */
package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrotor.reader.parsers.GlyphCache;

import java.io.FileDescriptor;

/**
 * Decodes page images down to about the size they are shown at. Subclasses make the bitmap of a
 * spread in {@link #processBitmap(Object, Object)}.
 */
public abstract class SpreadResizer {
    protected int mTargetImageWidth;
    protected int mTargetImageHeight;
    /**
     * Stays null until setSpreadCache is called, and the glyph cache likewise stays null until it
     * is set.
     */
    private SpreadCache mSpreadCache;
    private GlyphCache mGlyphCache;

    public SpreadResizer(Context context, int imageWidth, int imageHeight) {
        mTargetImageWidth = imageWidth;
        mTargetImageHeight = imageHeight;
    }

    public SpreadResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    public SpreadCache getSpreadCache() {
        return mSpreadCache;
    }

    public void setSpreadCache(SpreadCache spreadCache) {
        mSpreadCache = spreadCache;
    }

    public GlyphCache getGlyphCache() {
        return mGlyphCache;
    }

    public void setGlyphCache(GlyphCache glyphCache) {
        mGlyphCache = glyphCache;
    }

    /**
     * Decodes a mutable bitmap at least as big as the requested size times scaleFactor, sampled
     * down by a power of two. The caller's options tell the sample size and source size
     * afterwards. A bitmap of the cache's reuse pool is used when one fits.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, BitmapFactory.Options options,
            int reqWidth, int reqHeight, float scaleFactor, SpreadCache cache) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        // The scaled request is truncated to int, so 400 by 300 at 1.5 asks for 600 by 450.
        options.inSampleSize = calculateInSampleSize(options, (int) (reqWidth * scaleFactor), (int) (reqHeight * scaleFactor));
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        if (cache != null) {
            // A pooled bitmap is taken only when its size matches the options set just above, so
            // this step must come after the sample size is chosen.
            options.inBitmap = cache.getBitmapFromReusableSet(options);
        }
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A request of 0 or less gives 1. Example: 2000 by 1500 for a request of 400 by 300
        // doubles to 4, giving 500 by 375, and stops there because 8 would give only 250 wide.
        while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public abstract Bitmap processBitmap(Object filename, Object data);
}
