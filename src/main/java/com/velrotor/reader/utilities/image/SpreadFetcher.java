/*
 * Builds one Bitmap for a page spread. The public processBitmap(Object, Object) converts both
 * arguments with String.valueOf and calls the private overload. That overload splits the
 * "+"-separated image and vector names, decodes each page through getBitmaps and getBitmap, and
 * getBitmap draws the page's glyphs from the GlyphCache with drawGlyphs. getCombinedBitmap then
 * stitches the pages left to right on one canvas, reusing a bitmap from the SpreadCache when its
 * size matches. Out-of-memory errors lead to one retry at half scale, both while decoding and
 * while combining.
 */
package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Loads page images, draws their vector glyphs onto them and combines them side by side into
 * full page spreads.
 */
public class SpreadFetcher extends SpreadResizer {
    private static final String TAG = SpreadFetcher.class.getSimpleName();
    /**
     * Escaped with a backslash before splitting, because "+" is a quantifier in regular
     * expressions.
     */
    public static final String IMAGE_FILENAME_SEPARATOR = "+";

    private Context mContext;
    private Storage storage;
    private Paint bitmapPaint;
    /**
     * Passed to storage.loadFile for every page.
     */
    private boolean debug;

    public SpreadFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        init(context);
    }

    public SpreadFetcher(Context context, int imageSize) {
        super(context, imageSize);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        storage = Storage.getInstance();
        debug = Application.getVR().getBoolean(R.bool.debug);

        // Filtering and dithering smooth the pages when they are drawn scaled in
        // getCombinedBitmap.
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
        }
    }

    /**
     * Process a full page spread with optional vector data. If the spread is more than one image, a combined
     * Bitmap is returned, where the spread images are in left to right order. All images in the spread are
     * placed side by side, even if it's an odd number.
     *
     * @param spreadFilenames Image filenames separated by plus signs.
     * @param vectorFile Vector filenames separated by plus signs, or null.
     * @return The complete {@link Bitmap}. Returns null if an error occurred.
     */
    private Bitmap processBitmap(String spreadFilenames, String vectorFile) {
        L.v(TAG, "processBitmap - " + spreadFilenames + " + " + vectorFile);
        // A null or empty name list yields no bitmap.
        if (spreadFilenames == null || spreadFilenames.length() == 0) {
            return null;
        }
        String[] filenames = spreadFilenames.split("\\" + IMAGE_FILENAME_SEPARATOR);
        String[] vectorFiles = null;
        // The string "null" is what String.valueOf produces for a null data argument in the public
        // overload, so it also means no vector data.
        if (vectorFile != null && !"null".equals(vectorFile)) {
            // Vector names pair with image names by position, so the i-th vector file is drawn
            // onto the i-th page.
            vectorFiles = vectorFile.split("\\" + IMAGE_FILENAME_SEPARATOR);
        }

        float initialScale = 1.0f;
        Bitmap[] bitmaps = null;
        try {
            // On OutOfMemoryError, decoding is retried once with the scale 1.0 halved to 0.5. A
            // second OutOfMemoryError is not caught here.
            bitmaps = getBitmaps(filenames, vectorFiles, initialScale);
        } catch (OutOfMemoryError e) {
            recycleBitmaps(bitmaps);
            initialScale /= 2.0f;
            L.w(TAG, "Loading bitmaps with reduced scale of " + initialScale);
            bitmaps = getBitmaps(filenames, vectorFiles, initialScale);
        }

        int totalWidth = 0;
        // If any page failed to load, the whole spread yields null.
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                return null;
            }
            totalWidth += bitmaps[i].getWidth();
        }

        // If single page image, we only use one bitmap and no need to combine
        Bitmap bitmapCombined = bitmaps.length == 1 ? bitmaps[0] : getCombinedBitmap(bitmaps, totalWidth, 1.0f);

        // A single page is returned as decoded, without copying.
        return bitmapCombined;
    }

    private void recycleBitmaps(Bitmap[] bitmaps) {
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.length; i++) {
                if (bitmaps[i] != null && !bitmaps[i].isRecycled()) {
                    bitmaps[i].recycle();
                }
            }
        }
    }

    private Bitmap[] getBitmaps(String[] filenames, String[] vectorFiles, float sampleSize) {
        // An entry is null when its file was missing or could not be decoded.
        Bitmap[] bitmaps = new Bitmap[filenames.length];
        for (int i = 0; i < filenames.length; i++) {
            String filename = filenames[i];
            bitmaps[i] = getBitmap(filename, vectorFiles != null ? vectorFiles[i] : null, sampleSize);
        }
        return bitmaps;
    }

    /**
     * Combines (stitches) multiple {@link Bitmap}s side by side.
     * <p>
     * The Bitmaps are put together in the order they appear in the passed array.
     *
     * @param bitmaps The {@link Bitmap}s to combine.
     * @param totalWidth The total width of the passed {@link Bitmap}s.
     * @param scaleFactor Scales the bitmap to avoid out of memory issues.
     */
    private Bitmap getCombinedBitmap(Bitmap[] bitmaps, int totalWidth, float scaleFactor) {
        Bitmap bitmapCombined = null;
        try {
            // Height comes from the first page. For example, two 800x1200 pages have a totalWidth
            // of 1600, and at scale 0.5 the canvas is 800x600.
            int height = (int) (bitmaps[0].getHeight() * scaleFactor);
            int width = (int) (totalWidth * scaleFactor);

            SpreadCache spreadCache = getSpreadCache();
            if (spreadCache != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.outWidth = width;
                options.outHeight = height;
                options.inSampleSize = 1;
                // The reusable set is asked for a bitmap by size. The check below still rejects
                // one whose size differs.
                bitmapCombined = spreadCache.getBitmapFromReusableSet(options);
            }
            if (bitmapCombined == null || bitmapCombined.getWidth() != width || bitmapCombined.getHeight() != height) {
                // RGB_565 uses two bytes per pixel and has no alpha channel.
                bitmapCombined = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }

            Canvas canvas = new Canvas(bitmapCombined);
            float currentWidth = 0f;
            for (int i = 0; i < bitmaps.length; i++) {
                Matrix matrix = new Matrix();
                if (scaleFactor < 1.0f) {
                    matrix.setScale(scaleFactor, scaleFactor);
                }
                // preTranslate applies the offset before the scale, so the offset is in unscaled
                // pixels. At scale 0.5, a second page after an 800-pixel-wide first page is drawn
                // at x = 400.
                matrix.preTranslate(currentWidth, 0f);
                canvas.drawBitmap(bitmaps[i], matrix, bitmapPaint);
                currentWidth += bitmaps[i].getWidth();
                if (spreadCache != null) {
                    // Each source page goes to the cache's reusable set once it has been drawn.
                    spreadCache.addBitmapToReusableSet(bitmaps[i]);
                }
            }
        } catch (OutOfMemoryError e) {
            L.w(TAG, "OutOfMemoryError in combining bitmaps: " + e.getMessage(), e);
            L.ga(e);
            // Only one retry, at 0.5. A failure at that scale returns null, which processBitmap
            // passes on.
            if (scaleFactor >= 1.0f) {
                bitmapCombined = getCombinedBitmap(bitmaps, totalWidth, 0.5f);
            } else {
                bitmapCombined = null;
            }
        }

        return bitmapCombined;
    }

    private Bitmap getBitmap(String imageFile, String vectorFile, float scaleFactor) throws OutOfMemoryError {
        long bitmapStartTime = System.currentTimeMillis();
        Bitmap bitmap = null;
        FileInputStream fileInputStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        float decodingScaleFactor = 1.0f;
        try {
            // A missing file returns null. The finally block still runs.
            fileInputStream = storage.loadFile(imageFile, debug);
            if (fileInputStream != null) {
                FileDescriptor fileDescriptor = fileInputStream.getFD();
                bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, options, mTargetImageWidth,
                        mTargetImageHeight, scaleFactor, getSpreadCache());
                // The decode call sets inSampleSize, e.g. 2 gives a decodingScaleFactor of 0.5.
                decodingScaleFactor = 1.0f / options.inSampleSize;
                L.v(TAG, "Decoding options.outWidth: " + options.outWidth);
            } else {
                L.e(TAG, "File not found for image " + imageFile);
                return null;
            }
        } catch (IOException e) {
            // After an IOException, bitmap stays null and the check below returns null.
            L.e(TAG, "processBitmap - " + e.getMessage(), e);
        } finally {
            Utils.closeQuietly(fileInputStream);
        }

        if (bitmap == null) {
            L.e(TAG, "Bitmap from decodeSampledBitmapFromDescriptor was null");
            return null;
        } else {
            L.v(TAG, "Scaled bitmap size: " + bitmap.getHeight() + ", " + bitmap.getWidth());
        }

        if (vectorFile != null) {
            // Draw glyphs into the bitmap
            List<Glyph> glyphs = null;
            GlyphCache glyphCache = getGlyphCache();
            if (glyphCache != null) {
                // Glyphs are first loaded into the cache and then read from its memory cache.
                // Without a cache, no glyphs are drawn.
                glyphCache.loadGlyphsToCache(vectorFile);
                glyphs = glyphCache.getGlyphsFromMemCache(vectorFile);
            }
            // Ratio between the undecoded backdrop width and a width of 1024
            float vectorToBackdropRatio = (bitmap.getWidth() / decodingScaleFactor) / 1024f;
            L.v(TAG, "Vector to backdrop ratio: " + vectorToBackdropRatio);
            L.v(TAG, "Decoding scale factor: " + decodingScaleFactor);
            if (glyphs != null && glyphs.size() > 0) {
                long startTime = System.currentTimeMillis();
                // The product equals the decoded width divided by 1024. For example, a width of
                // 1000 decoded at inSampleSize 2 gives 0.5 × (2000 / 1024) ≈ 0.977.
                this.drawGlyphs(bitmap, glyphs, decodingScaleFactor * vectorToBackdropRatio);
                L.v(TAG, "Time for drawing glyphs: " + (System.currentTimeMillis() - startTime) + " ms");
            } else {
                L.d(TAG, "No vector data in " + vectorFile);
                L.d(TAG, "No vector data, bitmap: " + bitmap + ", glyphs: " + glyphs + ", glyphs.size(): " + (glyphs != null ? glyphs.size() : "null"));
            }
        } else {
            L.d(TAG, "No vector data");
        }

        // Size in KB is rowBytes times height, divided by 1024.
        L.d(TAG, "Loaded " + imageFile + " with size " + ((bitmap.getRowBytes() * bitmap.getHeight()) / 1024) + " KB in " + (System.currentTimeMillis() - bitmapStartTime) +  " ms");

        return bitmap;
    }

    private void drawGlyphs(Bitmap bitmap, List<Glyph> glyphs, float scale) {
        Path glyphPathPrepared;
        try {
            int glyphsRejected = 0;
            glyphPathPrepared = new Path();
            Matrix matrix;

            Canvas canvas = new Canvas(bitmap);
            // Glyph coordinates are scaled down by 16
            matrix = new Matrix();
            float calculatedScale = 1.0f * scale;
            // Divides glyph coordinates by 16 and then applies the scale. For example, a scale of
            // 0.977 gives about 0.061 on both axes.
            matrix.setScale(1.0f / 16 * calculatedScale, 1.0f / 16 * calculatedScale);
            if (canvas != null) {
                for (Glyph glyph : glyphs) {
                    if (glyph != null) {
                        if (glyph.pathOffset != null) {
                            // Both branches write into the shared prepared path, so the glyph's
                            // own path is left unchanged and each glyph overwrites the previous
                            // one's prepared path.
                            glyph.path.offset(glyph.pathOffset.x, glyph.pathOffset.y, glyphPathPrepared);
                            glyphPathPrepared.transform(matrix);
                        } else {
                            glyph.path.transform(matrix, glyphPathPrepared);
                        }
                        try {
                            // Skips glyphs that lie wholly outside the canvas clip. If quickReject
                            // throws UnsupportedOperationException, the glyph is drawn anyway.
                            if (!canvas.quickReject(glyphPathPrepared, Canvas.EdgeType.AA)) {
                                canvas.drawPath(glyphPathPrepared, glyph.paint);
                            } else {
                                glyphsRejected++;
                            }
                        } catch (UnsupportedOperationException e) {
                            L.e(TAG, "UnsupportedOperationException " + e.getMessage(), e);
                            L.ga(e);
                            canvas.drawPath(glyphPathPrepared, glyph.paint);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Don't crash
            L.e(TAG, e.getMessage());
        }
    }

    @Override
    public Bitmap processBitmap(Object filename, Object data) {
        // A null argument becomes the string "null" here and not null.
        return this.processBitmap(String.valueOf(filename), String.valueOf(data));
    }

}
