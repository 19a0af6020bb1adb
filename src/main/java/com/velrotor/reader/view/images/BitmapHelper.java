package com.velrotor.reader.view.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AdSource;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.List;

public final class BitmapHelper {

    private static final String ERROR_CLOSING_STREAM = "Exception caught while closing input stream";
    private static final String TAG = BitmapHelper.class.getSimpleName();

    //Private constructor to prevent instantiation of this class
    private BitmapHelper() {
    }

    public static SoftReference<Bitmap> loadBitmap(InputStream inputStream) {
        return loadBitmap(inputStream, null, 1);
    }

    /**
     * Always closes the stream, even if decoding throws. RGB_565 uses half the memory of ARGB_8888
     * and has no alpha.
     */
    public static SoftReference<Bitmap> loadBitmap(InputStream inputStream, byte[] mTempStorage, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (mTempStorage != null) {
            options.inTempStorage = mTempStorage;
        }
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        options.inScaled = false;
        try {
            // The bitmap inside the SoftReference is null when the stream cannot be decoded.
            return new SoftReference<Bitmap>(BitmapFactory.decodeStream(inputStream, null, options));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    L.w(TAG, ERROR_CLOSING_STREAM);
                }
            }
        }
    }

    public static WeakReference<Bitmap> loadScaledBitmap(InputStream inputStream, Context context, int size) {
        return loadScaledBitmap(inputStream, context, size, Bitmap.Config.RGB_565, false, 0);
    }

    public static WeakReference<Bitmap> loadScaledBitmap(InputStream inputStream, Context context, int size, int fullSize) {
        return loadScaledBitmap(inputStream, context, size, Bitmap.Config.RGB_565, false, fullSize);
    }

    /**
     * Decodes the stream and scales it to width size. The result holds null on a failed decode or
     * when memory runs out.
     */
    public static WeakReference<Bitmap> loadScaledBitmap(InputStream inputStream, Context context, int size, Bitmap.Config config, boolean mutable, int fullSize) {
        WeakReference<Bitmap> ref = null;
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = mutable;
        }
        {
            int maxSampleSize = Application.getVR().getInteger(R.integer.thumbnail_max_sample_size);
            if (fullSize != 0 && maxSampleSize > 1) {
                options.inScaled = true;
                // Integer division picks the subsample, capped at the configured maximum. Example:
                // fullSize 1200, size 300, max 2: 4 is capped to 2.
                options.inSampleSize = fullSize / size;
                if (options.inSampleSize > maxSampleSize) {
                    options.inSampleSize = maxSampleSize;
                }
            }
        }
        options.inPreferredConfig = config;
        try {
            // Running out of memory here is swallowed and handled as a failed decode below.
            bm = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (OutOfMemoryError ex) {
        }
        if (bm == null) {
            ref = new WeakReference<Bitmap>(null);
        } else if (bm.getWidth() == size) {
            ref = new WeakReference<Bitmap>(bm);
        } else {
            // Scale to hit the exact width. Example: decoded width 600, size 300 gives 0.5,
            // applied to both axes so the aspect ratio is kept.
            float scale = (float) size / bm.getWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            try {
                Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                if (mutable) {
                    try {
                        // Copied into the requested config as a mutable bitmap; the intermediate
                        // bitmap is recycled whether or not the copy works.
                        ref = new WeakReference<Bitmap>(resizedBitmap.copy(config, true));
                    } finally {
                        resizedBitmap.recycle();
                    }
                } else {
                    ref = new WeakReference<Bitmap>(resizedBitmap);
                }
            } catch (OutOfMemoryError e) {
                L.e(TAG, e.getMessage(), e);
                ref = new WeakReference<Bitmap>(null);
            } finally {
                // The decoded source is no longer needed once the resized bitmap exists.
                bm.recycle();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        L.w(TAG, ERROR_CLOSING_STREAM);
                    }
                }
            }
        }
        return ref;
    }

    /**
     * Reads only the header; the returned options hold the width and height without allocating
     * pixels. The stream is always closed.
     */
    public static BitmapFactory.Options loadBitmapSize(InputStream inputStream) {
        BitmapFactory.Options options;
        try {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bm = BitmapFactory.decodeStream(inputStream, null, options);
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    L.w(TAG, ERROR_CLOSING_STREAM);
                }
            }
        }
        return options;
    }

    public static BitmapDrawable createReflectedBitmap(Resources resources, Bitmap srcImage, float ratio) {
        // Height in pixels of the transparent gap between the image and its reflection.
        int aStartHeight = 4;

        int aCompositeImageHeight = 0;
        int aReflectionImageStartY = 0;
        int aReflectionViewHeight = 0;

        int aImageWidth = srcImage.getWidth();
        int aImageHeight = srcImage.getHeight();

        // Create an inverted image of the current bitmap
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // Create a Bitmap with the flip matrix applied to it.
        // We only want the bottom part of the image given by ratio.
        aReflectionViewHeight = (int) (aImageHeight * ratio);
        aReflectionImageStartY = aImageHeight - aReflectionViewHeight;
        Bitmap aReflectionImage = Bitmap.createBitmap(srcImage, 0,
                aReflectionImageStartY, aImageWidth, aReflectionViewHeight,
                matrix, false);

        // Create a new bitmap with same width but taller to fit reflection
        aCompositeImageHeight = aImageHeight + aReflectionViewHeight;
        // ARGB_8888 is needed because the reflection fades through alpha.
        Bitmap aBitmapWithReflection = Bitmap.createBitmap(aImageWidth,
                aCompositeImageHeight, Bitmap.Config.ARGB_8888);

        // Create a new Canvas with the bitmap that's big enough for
        // the image plus reflection
        Canvas aCanvas = new Canvas(aBitmapWithReflection);
        aCanvas.drawBitmap(srcImage, 0, 0, null);

        Paint defaultPaint = new Paint();
        defaultPaint.setAlpha(0);
        aCanvas.drawRect(0, aImageHeight, aImageWidth,
                aImageHeight + aStartHeight, defaultPaint);
        aCanvas.drawBitmap(aReflectionImage, 0, aImageHeight + aStartHeight,
                null);
        aReflectionImage.recycle();

        // Create a shader that is a linear gradient that covers the reflection
        Paint paint = new Paint();
        // Fades from partial opacity to fully transparent down the reflection. DST_IN below keeps
        // the existing pixels scaled by the gradient's alpha.
        LinearGradient shader = new LinearGradient(0,
                aImageHeight + aStartHeight, 0,
                aBitmapWithReflection.getHeight() + aStartHeight,
                0x70000000, 0x00000000, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Draw a rectangle using the paint with our linear gradient
        aCanvas.drawRect(0, aImageHeight, aImageWidth,
                aBitmapWithReflection.getHeight() + aStartHeight, paint);
        return new BitmapDrawable(resources, aBitmapWithReflection);
    }

    // Reduces the alpha of the whole bitmap
    public static void createBlackedOutBitmap(Bitmap bm) {
        // Create a shader that is a linear gradient that covers the whole bitmap
        Paint paint = new Paint();
        // Both gradient colours are the same, so every pixel gets the same alpha.
        LinearGradient shader = new LinearGradient(0, 0, bm.getWidth(),
                bm.getHeight(), 0x70000000, 0x70000000, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // Set the Transfer mode to be porter duff and destination in
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Paint the whole canvas using the paint with our linear gradient
        Canvas aCanvas = new Canvas(bm);
        aCanvas.drawPaint(paint);
    }

    /**
     * Create a Bitmap with the width, height and color given as arguments.
     * By default, the Bitmap is created with Config.RGB_565.
     *
     * @param context
     * @param width   in pixels (Bitmap) or dip (BitmapDrawable)
     * @param height  in pixels (Bitmap) or dip (BitmapDrawable)
     * @param color   the colored which the Bitmap is created with.
     * @return a Bitmap with the given properties. The Bitmap is already scaled to fit the proper size for the different layouts
     */
    public static Bitmap createColoredBitmap(Context context, int width, int height, int color) {
        return createColoredBitmap(context, width, height, color, Bitmap.Config.RGB_565);
    }

    public static Bitmap createColoredBitmap(Context context, int width, int height, int color, Bitmap.Config config) {

        // Scale width and height according to size of display
        width = UIHelper.calculateDensitySize(context, width);
        height = UIHelper.calculateDensitySize(context, height);

        // Create a new Bitmap w/h/config
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, config);
        // Fill the bitmap with the color
        Canvas resultCanvas = new Canvas(resultBitmap);
        resultCanvas.drawColor(color);
        return resultBitmap;
    }

    /**
     * Removes each bitmap from the parameter list, calling {@link Bitmap#isRecycled()} on it.
     * If isRecycled returns false, {@link Bitmap#recycle()} will then be called.
     * <p>
     * N.B. The list is empty when this method returns.
     *
     * @param bitmapList the list containing bitmaps that should be recycled
     */
    public static void clearBitmapList(List<Bitmap> bitmapList) {
        while (!bitmapList.isEmpty()) {
            // Always removes index 0, so the loop ends even for null or already recycled entries.
            Bitmap bitmap = bitmapList.remove(0);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static class DownloadImage implements Runnable {

        /**
         * Soft references let the context and callback be collected; if the context is gone,
         * nothing is downloaded.
         */
        private final SoftReference<Context> softReference;
        private final String url;
        private final String filename;
        private final SoftReference<CallBack> callBackSoftReference;
        private final Object object;

        public DownloadImage(Context context, String url, String filename) {
            this(context, url, filename, null, null);
        }

        public DownloadImage(Context context, String url, String filename, CallBack callBack, Object object) {
            softReference = new SoftReference<Context>(context);
            this.url = url;
            this.filename = filename;
            callBackSoftReference = new SoftReference<BitmapHelper.CallBack>(callBack);
            this.object = object;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            Context context = softReference.get();
            if (context != null) {
                Storage storage = Storage.getInstance();
                boolean debug = false;
                InputStream inputStream = storage.writeFileAndLoad(url, filename, debug);
                try {
                    CallBack callBack = callBackSoftReference.get();
                    if (callBack != null) {
                        // The callback gets a null bitmap; it is told the download finished but
                        // does not get an image.
                        callBack.callBack(object, null);
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    L.w(TAG, context.getString(R.string.log_warn_closing_stream));
                }
            }
        }

    }

    public interface CallBack {

        /**
         * This method will NOT be executed in the UI Thread.
         */

        void callBack(Object object, SoftReference<Bitmap> softReference);
    }

    private static final int START = 0x70000000;
    private static final int TRANSPARENT = 0;

    public static Bitmap getBitmapFromStorage(AdSource adSource) {

        Storage storage = Storage.getInstance();
        String filename = adSource.getLocalFilename();
        boolean debug = Application.getVR().getBoolean(R.bool.debug);
        // The stream from storage is closed by loadBitmap; returns null when decoding fails.
        InputStream inputStream = storage.writeFileAndLoad(adSource.getSource(), filename, debug);
        SoftReference<Bitmap> softReference = loadBitmap(inputStream);

        return softReference.get();
    }
}
