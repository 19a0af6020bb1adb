/*
 * Displays one page image or a two-page spread in a zoomable PhotoView and, once the zoom passes
 * 1.5x, overlays sharp 256-pixel tiles decoded on background threads from each page's
 * BitmapRegionDecoder, with vector glyph paths painted onto each tile. setImageSource splits a
 * '+'-joined name list into pages and starts one BitmapInitTask per page. Each task waits for the
 * first pre-draw to supply the view size, then hands its decoder to onImageInited, which records a
 * per-page fit scale. The first draw after every decoder has arrived lays out a tile grid in which
 * pages sit side by side; scale, pan and matrix callbacks then cancel, start or recycle
 * BitmapTileTasks for the tiles on screen. On top of the tiles it draws hit zones, dimmed word
 * highlights and blinking enrichment zones, and it reports zoom, pan and edge taps through local
 * broadcasts.
 */
package com.velrotor.reader.utilities.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.WordBox;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.SpreadAsyncTask;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.Compat;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Most state is read and written on the UI thread, but tile tasks read mVectorFilename and
 * mGlyphCache from worker threads, and Tile.loading is the flag both sides use to abandon a
 * decode.
 */
public class SpreadRecyclingImageView extends PhotoView {

    /**
     * Action of the local broadcast sent after a pan or a finished scale; its percentage extras
     * are clamped to 0..100 and the scale extra is the zoom times 100.
     */
    public static final String ZOOMED_SPREAD = "com.velrotor.reader.action.ZOOMED_SPREAD";
    public static final String EXTRA_ZOOM_TOP_LEFT_X_PERCENTAGE = "extra_top_left_x_percentage";
    public static final String EXTRA_ZOOM_TOP_LEFT_Y_PERCENTAGE = "extra_top_left_y_percentage";
    public static final String EXTRA_ZOOM_BOTTOM_RIGHT_X_PERCENTAGE = "extra_bottom_right_x_percentage";
    public static final String EXTRA_ZOOM_BOTTOM_RIGHT_Y_PERCENTAGE = "extra_bottom_right_y_percentage";
    public static final String EXTRA_ZOOM_SCALE = "extra_zoom_scale";
    public static final String EXTRA_ZOOM_METHOD = "extra_zoom_method";
    public static final String EXTRA_ZOOM_ON_SPREAD = "extra_zoom_on_spread";
    /**
     * Tile size in source pixels of the combined spread; the last column and row of each page are
     * cut to the page edge, so they can be smaller.
     */
    public static final int TILE_WIDTH = 256;
    public static final int TILE_HEIGHT = 256;
    private static final String TAG = SpreadRecyclingImageView.class.getSimpleName();

    /**
     * Added to a tile's alpha on each frame it is drawn; from 0 a tile needs 22 frames to become
     * opaque, since 21 steps reach 252 and the 22nd is clamped to 255.
     */
    public static final int TILE_FADE_IN_DELTA_ALPHA = 12;

    public static final int TILE_FADE_IN_INITIAL_ALPHA = 0;

    /**
     * Tiles are decoded only while the zoom is above this value; at or below it only the drawable
     * that PhotoView draws itself is shown.
     */
    public static final float TILE_GENERATION_SCALE_THRESHOLD = 1.5f;

    /**
     * Padding in word-page units added on each side of a word box before highlighting, so the
     * highlight is wider and taller than the glyphs.
     */
    public static final int WORD_OFFSET_X = 10;

    public static final int WORD_OFFSET_Y = 5;
    /**
     * Fallback blink duration, used when the show_enrichment_blink_ms resource is not positive.
     */
    public static final int ENRICHMENT_BLINK_MILLIS = 750;
    private Paint debugPaint;
    private Paint bitmapPaint;
    private LocalBroadcastManager mBroadcastManager;

    private GlyphCache mGlyphCache;

    private String[] mImageFilename;
    private String[] mVectorFilename;

    /**
     * Counted down once by the first pre-draw; each BitmapInitTask waits on it so page scales are
     * computed from the measured view size.
     */
    private CountDownLatch mDisplayMetricsRectLatch = new CountDownLatch(1);
    private Rect mDisplayMetricsRect;

    /**
     * One fit scale per page index, filled by onImageInited; index 0 is the left page and serves
     * as the reference in sourceToViewCoord.
     */
    private float[] mImageScale = new float[] { 1, 1 }; // To handle both portrait and spread.
    private float mZoomScale = 1;
    /**
     * Set from the first decoder's width when the tile grid is built; stays -1 until then.
     */
    private float mSourceWidthLeftPage = -1; // Always pick left page width from portrait in spread
    private List<Tile> mTileGrid;
    /**
     * A TreeMap keyed by page index, so iteration runs in ascending page order, which
     * getRectsFromDecoders relies on to place pages left to right.
     */
    private Map<Integer, BitmapRegionDecoder> decoders = new TreeMap<Integer, BitmapRegionDecoder>();
    private boolean debug = Application.getVR().getBoolean(R.bool.spread_debug);
    /**
     * True from the first onScale above 1 until onScaled, so HIDE_PAGE_BAR is broadcast only once
     * per gesture.
     */
    private boolean mScaling;
    /**
     * Holds the scale of the previous finished gesture while handleScaled runs, because onScaled
     * updates it only afterwards.
     */
    private float mLastScale = 1;

    private List<Zone> mZones;
    private int mCatalogWidth;
    private int mCatalogHeight;
    /**
     * -1 means not yet computed; onDraw computes it once, as soon as the drawable has a size.
     */
    private float mZoneScale = -1;
    /**
     * Zone from a click, drawn on the next frame and then cleared by onDraw.
     */
    private Zone mZone;
    private HashMap<Integer, List<Word>> mWords;
    /**
     * Width in pixels of the left and right tap bands that page back and forward.
     */
    private int mTabThreshold;
    private boolean mEnrichmentsBlink = false;
    /**
     * Ends the blink and redraws; the check skips the redraw when the blink has already stopped.
     */
    private Runnable mStopEnrichmentsBlinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (mEnrichmentsBlink) {
                mEnrichmentsBlink = false;
                invalidate();
            }
        }
    };

    public SpreadRecyclingImageView(Context context) {
        super(context);
        init(context);
    }

    public SpreadRecyclingImageView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    protected void init(Context context) {
        ViewTreeObserver vto = getViewTreeObserver();
        // The measured size is only known at layout time, so it is captured on the first pre-draw.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first makes the listener run once, so the latch is counted down
                // once.
                getViewTreeObserver().removeOnPreDrawListener(this);
                int contentWidth = getMeasuredWidth();
                int contentHeight = getMeasuredHeight();
                mDisplayMetricsRect = new Rect(0, 0, contentWidth, contentHeight);
                L.v(TAG, "Got display metrics");
                mDisplayMetricsRectLatch.countDown();
                return true;
            }
        });
        float density = getResources().getDisplayMetrics().density;
        // Converts 48dp to pixels with rounding; at density 2.0 this gives 96 pixels.
        mTabThreshold = (int) (48 * density + 0.5f);
        // The glyph cache is obtained through the Activity's fragment manager, so with any other
        // context mGlyphCache stays null.
        if (context instanceof Activity) {
            final GlyphCache.GlyphCacheParams cacheParams = new GlyphCache.GlyphCacheParams();
            cacheParams.memCacheSize = 6;
            mGlyphCache = GlyphCache.getInstance(((Activity) context).getFragmentManager(), cacheParams);
        }
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        addListeners();
    }

    private void addListeners() {
        setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {

            @Override
            public void onMatrixChanged(RectF rect) {
                handleMatrixChanged(rect);
            }
        });

        setOnScaleListener(new PhotoViewAttacher.OnScaleListener() {

            @Override
            public void onScale(float scaleFactor, float focusX, float focusY) {
                mZoomScale = scaleFactor;
                // mScaling keeps this broadcast to the first scale step above 1 in a gesture;
                // onScaled resets it.
                if (scaleFactor > 1 && !mScaling) {
                    mScaling = true;
                    Intent i = new Intent();
                    i.setAction("com.velrotor.reader.action.HIDE_PAGE_BAR");
                    mBroadcastManager.sendBroadcast(i);
                }
                // it's important that this event arrives before onMatrixChange
                // event, so stop whatever tile stuff is going on
                // we need to cancel any ongoing transformations
                if (mTileGrid != null) {
                    // Running decodes were started for the old zoom; cancel clears their tile's
                    // loading flag so their results are dropped before handleMatrixChanged starts
                    // new work.
                    for (Tile tile : mTileGrid) {
                        if (tile.taskReference != null) {
                            BitmapTileTask task = tile.taskReference.get();
                            if (task != null) {
                                task.cancel();
                            }
                        }
                    }
                }
            }
        });

        setOnScaledListener(new PhotoViewAttacher.OnScaledListener() {

            @Override
            public void onScaled(float scaleFactor, float focusX, float focusY, boolean animated) {
                // mLastScale is assigned after handleScaled so that handleScaled still sees the
                // previous scale when it decides whether tiles fade in.
                mScaling = false;
                handleScaled(scaleFactor, focusX, focusY, animated);
                mLastScale = scaleFactor;
            }
        });
        setOnPannedListener(new PhotoViewAttacher.OnPannedListener() {

            @Override
            public void onPanned() {
                handlePanned();
            }
        });
        setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                // A tap within mTabThreshold of the left edge asks for the previous spread and one
                // within it of the right edge asks for the next; taps in between send nothing.
                if (x <= mTabThreshold) {
                    Intent i = new Intent();
                    i.setAction("com.velrotor.reader.action.PREVIOUS_SPREAD");
                    mBroadcastManager.sendBroadcast(i);
                } else if (x >= view.getWidth() - mTabThreshold) {
                    Intent i = new Intent();
                    i.setAction("com.velrotor.reader.action.NEXT_SPREAD");
                    mBroadcastManager.sendBroadcast(i);
                }
            }
        });
    }

    private void handleMatrixChanged(RectF rect) {
        // No tiles exist before the first grid build, none are wanted at 1.5x zoom or below, and
        // during a pinch handleScaled takes over once the gesture ends.
        if (mTileGrid == null || mZoomScale <= TILE_GENERATION_SCALE_THRESHOLD || isScaling()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        for (Tile tile : mTileGrid) {
            if (isTileBeingDisplayed(tile)) {
                // Starts a decode only for a visible tile that is neither loading nor filled, so
                // repeated matrix changes don't queue duplicates.
                if (!tile.loading && tile.bitmap == null) {
                    tile.alpha = SpreadRecyclingImageView.TILE_FADE_IN_INITIAL_ALPHA;
                    // The decode scale is zoom times page fit scale, so the tile bitmap matches
                    // its on-screen pixel size.
                    BitmapTileTask task = new BitmapTileTask(this, decoders.get(tile.imageIndex), tile, mZoomScale * mImageScale[tile.imageIndex]);
                    task.executeOnExecutor(SpreadAsyncTask.CORES_THREAD_EXECUTOR);
                }
            } else {
                // Tiles scrolled off screen give up their bitmap at once, so only visible tiles
                // hold memory.
                if (tile.bitmap != null) {
                    tile.bitmap.recycle();
                    tile.bitmap = null;
                }
            }
        }
    }

    private void handlePanned() {
        RectF matrixRect = getDisplayRect();
        sendZoomBroadcast(matrixRect, AbstractTracker.ZoomMethod.Pan);
    }

    /**
     * Runs when a pinch or double tap ends: it reports the zoom, shows or hides the page bar, then
     * rebuilds every tile for the new scale.
     */
    private void handleScaled(float scaleFactor, float focusX, float focusY, boolean animated) {
        L.d(TAG, "Scale change ended: " + scaleFactor + " x:" + focusX + ", y:" + focusY);
        mZoomScale = scaleFactor;
        RectF matrixRect = getDisplayRect();
        sendZoomBroadcast(matrixRect, animated ? AbstractTracker.ZoomMethod.Doubletap : AbstractTracker.ZoomMethod.Pinch);
        sendPageBarBroadcast(scaleFactor);
        if (mTileGrid == null) {
            return;
        }
        for (Tile tile : mTileGrid) {
            // Every task is cancelled, visible or not, because any bitmap in progress was sized
            // for the old scale.
            if (tile.taskReference != null) {
                BitmapTileTask task = tile.taskReference.get();
                if (task != null) {
                    task.cancel();
                }
            }
            if (scaleFactor > TILE_GENERATION_SCALE_THRESHOLD && isTileBeingDisplayed(tile)) {
                // Tiles fade in only when zoom crosses from at or below the threshold to above it;
                // when already zoomed in they appear at full alpha, replacing older tiles without
                // a flash.
                if (mLastScale < TILE_GENERATION_SCALE_THRESHOLD) {
                    tile.alpha = SpreadRecyclingImageView.TILE_FADE_IN_INITIAL_ALPHA;
                } else {
                    tile.alpha = 255;
                }
                BitmapTileTask task = new BitmapTileTask(this, decoders.get(tile.imageIndex), tile, mZoomScale * mImageScale[tile.imageIndex]);
                task.executeOnExecutor(SpreadAsyncTask.CORES_THREAD_EXECUTOR);
            } else {
                if (tile.bitmap != null) {
                    tile.bitmap.recycle();
                    tile.bitmap = null;
                }
            }
        }
        invalidate();
    }

    /**
     * The extras give the visible window as percentages of the displayed image. Example: display
     * 0..1080 wide, image rect left -540, width 2160: top-left x = (0+540)*100/2160 = 25 and
     * bottom-right x = (1080+540)*100/2160 = 75. mDisplayMetricsRect must already be set.
     */
    private void sendZoomBroadcast(RectF matrixRect, AbstractTracker.ZoomMethod method) {
        if (matrixRect != null) {
            float targetWidth = matrixRect.right - matrixRect.left;
            float targetHeight = matrixRect.bottom - matrixRect.top;

            int topLeftXPercentage = (int) ((mDisplayMetricsRect.left - matrixRect.left) * 100 / targetWidth);
            int topLeftYPercentage = (int) ((mDisplayMetricsRect.top - matrixRect.top) * 100 / targetHeight);
            int bottomRightXPercentage = (int) ((mDisplayMetricsRect.right - matrixRect.left) * 100 / targetWidth);
            int bottomRightYPercentage = (int) ((mDisplayMetricsRect.bottom - matrixRect.top) * 100 / targetHeight);

            // When the image is smaller than the view the raw values fall outside 0..100, so each
            // is clamped.
            if (topLeftXPercentage < 0) {
                topLeftXPercentage = 0;
            }
            if (topLeftXPercentage > 100) {
                topLeftXPercentage = 100;
            }
            if (topLeftYPercentage < 0) {
                topLeftYPercentage = 0;
            }
            if (topLeftYPercentage > 100) {
                topLeftYPercentage = 100;
            }
            if (bottomRightXPercentage < 0) {
                bottomRightXPercentage = 0;
            }
            if (bottomRightXPercentage > 100) {
                bottomRightXPercentage = 100;
            }
            if (bottomRightYPercentage < 0) {
                bottomRightYPercentage = 0;
            }
            if (bottomRightYPercentage > 100) {
                bottomRightYPercentage = 100;
            }
            Intent i = new Intent();
            i.setAction(ZOOMED_SPREAD);
            i.putExtra(EXTRA_ZOOM_TOP_LEFT_X_PERCENTAGE, topLeftXPercentage);
            i.putExtra(EXTRA_ZOOM_TOP_LEFT_Y_PERCENTAGE, topLeftYPercentage);
            i.putExtra(EXTRA_ZOOM_BOTTOM_RIGHT_X_PERCENTAGE, bottomRightXPercentage);
            i.putExtra(EXTRA_ZOOM_BOTTOM_RIGHT_Y_PERCENTAGE, bottomRightYPercentage);
            // The scale is sent as an integer percentage; a zoom of 2.5 becomes 250.
            i.putExtra(EXTRA_ZOOM_SCALE, (int) (mZoomScale * 100));
            i.putExtra(EXTRA_ZOOM_METHOD, method);
            // True only when the source named more than one image, that is, a two-page spread.
            i.putExtra(EXTRA_ZOOM_ON_SPREAD, mImageFilename == null ? false : (mImageFilename.length > 1) ? true : false);
            mBroadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Page bar hides while zoomed above 1 and shows again at 1 or below.
     */
    private void sendPageBarBroadcast(float scaleFactor) {
        if (scaleFactor > 1) {
            Intent i = new Intent();
            i.setAction("com.velrotor.reader.action.HIDE_PAGE_BAR");
            mBroadcastManager.sendBroadcast(i);
        } else {
            Intent i = new Intent();
            i.setAction("com.velrotor.reader.action.SHOW_PAGE_BAR");
            mBroadcastManager.sendBroadcast(i);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without clip path support the highlight dimming only works on a software layer;
        // showWordHighlights posts that layer change, so until it takes effect the frame is
        // skipped rather than drawn without highlights.
        if (!SystemUtil.hasClipPathSupport() && //
                getLayerType() != View.LAYER_TYPE_SOFTWARE && //
                mWords != null) { // Without clip path support, word highlights
                                  // need a software layer
            return; // Prevent disappearing highlights
        }
        createPaints();
        // Tiles should only be used when all decoders available
        // If not, we use the normal drawable bitmap draw
        if (!isDecodersAvailable() ||
                getHeight() == 0 ||
                getWidth() == 0) {
            drawWordHighlights(canvas); // Prevent disappearing highlights
            return;
        }
        // The grid is built on the first draw that has all decoders; if the user zoomed in before
        // that, handleScaled is run here so tiles start at once.
        if (mTileGrid == null) {
            List<Rect> bitmapRects = getRectsFromDecoders();
            if (bitmapRects.size() > 0) {
                mSourceWidthLeftPage = bitmapRects.get(0).width();
            }
            initTileMap(bitmapRects);
            if (mZoomScale > 1) {
                handleScaled(mZoomScale, 0, 0, true);
            }
        }
        // Make sure we have something in the drawable
        // before we continue
        if (mZoneScale < 0 && isDrawableInitialized()) {
            if (DebugPrefsUtil.isSpreadLandscapeSinglePageZoomed()) {
                setInitialScale();
            }
            mZoneScale = calculateZoneScale();
        }
        drawTiles(canvas);

        // A clicked zone is shown for one frame only, because mZone is cleared right after
        // drawing.
        if (Application.getVR().getBoolean(R.bool.show_hit_zone_click)) {
            drawZone(canvas, mZone);
            mZone = null;
        }
        drawWordHighlights(canvas);
        drawEnrichments(canvas);

        if (Application.getVR().getBoolean(R.bool.show_hit_zones) && mZones != null) {
            for (Zone zone : mZones) {
                drawZone(canvas, zone);
            }
        }
    }

    /**
     * A drawable with zero intrinsic size gives a display rect that can't yield a zone scale.
     */
    private boolean isDrawableInitialized() {
        return getDrawable().getIntrinsicHeight() > 0 && getDrawable().getIntrinsicWidth() > 0;
    }

    /**
     * While the blink is on, enrichment zones are drawn only when a network is available. Every
     * draw during the blink posts another delayed stop, and the earliest one ends it.
     */
    protected void drawEnrichments(Canvas canvas) {
        if (mEnrichmentsBlink) {
            for (Zone zone : mZones) {
                if (zone instanceof Enrichment) {
                    if (NetworksUtility.isNetworkAvailable()) {
                        drawZone(canvas, zone);
                    }
                }
            }
            Handler handler = getHandler();
            if (handler != null) {
                int blinkTime = getResources().getInteger(R.integer.show_enrichment_blink_ms);
                handler.postDelayed(mStopEnrichmentsBlinkRunnable, blinkTime > 0 ? blinkTime : ENRICHMENT_BLINK_MILLIS);
            }
        }
    }

    /**
     * Draws each filled tile into its view rect with its current fade alpha; in debug mode it also
     * outlines tiles, marks loading ones and labels source rects.
     */
    protected void drawTiles(Canvas canvas) {
        int tileCount = 0;
        int tileMemorySize = 0;
        for (Tile tile : mTileGrid) {
            if (tile.bitmap != null) {
                tileCount++;
                tileMemorySize += tile.getSize();
                adjustTileAlphaForFadeIn(tile);
                bitmapPaint.setAlpha(tile.alpha);
                // Source rect to view rect uses the tile's own page scale, so tiles of a right
                // page with a different scale line up with the left page.
                Rect vRect = convertRect(sourceToViewRect(tile.sRect, mImageScale[tile.imageIndex]));
                canvas.drawBitmap(tile.bitmap,
                        null,
                        vRect,
                        bitmapPaint);
                if (debug) {
                    canvas.drawRect(vRect, debugPaint);
                }
            } else if (tile.loading && debug) {
                Rect vRect = convertRect(sourceToViewRect(tile.sRect, mImageScale[tile.imageIndex]));
                canvas.drawText("LOADING", vRect.left + 5, vRect.top + 35, debugPaint);

            }

            // In debug mode, yellow labels tiles of a page that starts right of x=0 and red labels
            // tiles of the left page.
            if (debug) {
                if (tile.imageOffsetX > 0) {
                    debugPaint.setColor(Color.YELLOW);
                } else {
                    debugPaint.setColor(Color.RED);
                }
                Rect vRect = convertRect(sourceToViewRect(tile.sRect, mImageScale[tile.imageIndex]));
                canvas.drawText(" RECT " + tile.sRect.left + "," + tile.sRect.top + "," + tile.sRect.right + "," + tile.sRect.bottom, vRect.left + 5, vRect.top + 15, debugPaint);
            }
        }
    }

    /**
     * With no image names the page count is 1, so one decoder is enough.
     */
    private boolean isDecodersAvailable() {
        return decoders.size() >= getPageCount();
    }

    private int getPageCount() {
        return mImageFilename != null ? mImageFilename.length : 1;
    }

    /**
     * Pages are laid side by side in one source space: decoders 1000 and 1000 pixels wide give
     * rects [0,1000) and [1000,2000), each as tall as its own image.
     */
    private List<Rect> getRectsFromDecoders() {
        List<Rect> rects = new ArrayList<Rect>(decoders.size());
        int tileOffset = 0;
        for (Iterator<Integer> iterator = decoders.keySet().iterator(); iterator.hasNext();) {
            BitmapRegionDecoder decoder = decoders.get(iterator.next());
            rects.add(new Rect(tileOffset, 0, tileOffset + decoder.getWidth(), decoder.getHeight()));
            tileOffset += decoder.getWidth();
        }
        return rects;
    }

    /**
     * Rect.intersect changes vRect, which is a fresh copy; before a display rect exists every tile
     * counts as not displayed.
     */
    private boolean isTileBeingDisplayed(Tile tile) {
        Rect vRect = convertRect(sourceToViewRect(tile.sRect, mImageScale[tile.imageIndex]));
        boolean intersect = false;
        if (mDisplayMetricsRect != null) {
            intersect = vRect.intersect(mDisplayMetricsRect);
        }
        return intersect;
    }

    /**
     * Each draw raises alpha by one step and asks for another frame, so drawing continues until
     * the tile reaches 255.
     */
    protected void adjustTileAlphaForFadeIn(Tile tile) {
        if (tile.alpha < 255) {
            tile.alpha += TILE_FADE_IN_DELTA_ALPHA;
            if (tile.alpha > 255) {
                tile.alpha = 255;
            }
            Compat.postOnAnimation(this, new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }

    private RectF sourceToViewRect(Rect sRect, float imageScale) {
        return sourceToViewRect(convertRect(sRect), imageScale);
    }

    private RectF sourceToViewRect(RectF sRect, float imageScale) {
        PointF vLT = sourceToViewCoord(new PointF(sRect.left, sRect.top), imageScale);
        PointF vRB = sourceToViewCoord(new PointF(sRect.right, sRect.bottom), imageScale);
        return new RectF(vLT.x, vLT.y, vRB.x, vRB.y);
    }

    private RectF convertRect(Rect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    private Rect convertRect(RectF rect) {
        return new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    public final PointF sourceToViewCoord(PointF sxy, float imageScale) {
        return sourceToViewCoord(sxy.x, sxy.y, imageScale);
    }

    /**
     * Maps source coordinates to view pixels, moving pages whose scale differs from the left page
     * by that difference times the left page width. Example: left scale 1.0, right scale 0.9, left
     * width 1000, zoom 1: the right page's left edge sx=1000 gives 1000*0.9 + 1000*0.1 = 1000 plus
     * translation, which is exactly where the left page ends.
     */
    public final PointF sourceToViewCoord(float sx, float sy, float imageScale) {
        RectF displayRect = getDisplayRect();
        float matrixTransX = displayRect.left;
        float matrixTransY = displayRect.top;
        // In spread mode the left page scale is used as reference; pages with a
        // different scale are shifted by the scale difference
        float leftScale = mImageScale[0];
        float right = leftScale - imageScale;
        float leftMatrix = mSourceWidthLeftPage * mZoomScale * right;
        float vx = mZoomScale * sx * imageScale + matrixTransX + leftMatrix;
        float vy = mZoomScale * sy * imageScale + matrixTransY;
        return new PointF(vx, vy);
    }

    /**
     * Zones and word boxes use catalog coordinates, where the right page is already shifted by
     * mCatalogWidth, so one zone scale applies to both pages.
     */
    public final PointF sourceToViewCoordForZones(float sx, float sy, float zoneScale) {
        RectF displayRect = getDisplayRect();
        float matrixTransX = displayRect.left;
        float matrixTransY = displayRect.top;
        float vx = mZoomScale * sx * zoneScale + matrixTransX;
        float vy = mZoomScale * sy * zoneScale + matrixTransY;
        return new PointF(vx, vy);
    }

    /**
     * Counts the 256-pixel tiles needed to cover each page, rounding up: a page 600 wide needs 3
     * columns, with x ranges 0-256, 256-512 and 512-600. The null check makes the grid a one-time
     * build.
     */
    private synchronized void initTileMap(List<Rect> maxTileDimensionsList) {
        if (mTileGrid == null) {
            for (int i = 0; i < maxTileDimensionsList.size(); i++) {
                Rect maxTileDimensions = maxTileDimensionsList.get(i);

                int xTiles = 1;
                int yTiles = 1;
                int sTileWidth = xTiles * TILE_WIDTH;
                int sTileHeight = yTiles * TILE_HEIGHT;
                // Calculate the number of xTiles and yTiles needed
                while (sTileWidth < maxTileDimensions.right - maxTileDimensions.left) {
                    xTiles++;
                    sTileWidth = xTiles * TILE_WIDTH;
                }
                while (sTileHeight < maxTileDimensions.bottom - maxTileDimensions.top) {
                    yTiles++;
                    sTileHeight = yTiles * TILE_HEIGHT;
                }
                // The capacity uses the first page's tile counts for every page; the list still
                // grows if another page needs more tiles.
                if (mTileGrid == null) {
                    mTileGrid = new ArrayList<Tile>(xTiles * yTiles * maxTileDimensionsList.size());
                }
                // Create rect for each tile
                for (int x = 0; x < xTiles; x++) {
                    for (int y = 0; y < yTiles; y++) {
                        Tile tile = new Tile();
                        tile.imageIndex = i;
                        tile.imageOffsetX = maxTileDimensions.left;
                        // Tile rects are in combined source coordinates, so a right page's tiles
                        // start at that page's left edge; the last column or row ends at the page
                        // edge.
                        tile.sRect = new Rect(x * TILE_WIDTH + maxTileDimensions.left,
                                y * TILE_HEIGHT + maxTileDimensions.top,
                                x < xTiles - 1 ? (x + 1) * TILE_WIDTH + maxTileDimensions.left
                                        : maxTileDimensions.right,
                                y < yTiles - 1 ? (y + 1) * TILE_HEIGHT + maxTileDimensions.top
                                        : maxTileDimensions.bottom);
                        mTileGrid.add(tile);
                    }
                }
            }
        }
    }

    /**
     * Both names may join several pages with '+', and both must be non-null. Each page gets its
     * own init task, and a page with no matching vector name gets null and has no glyphs.
     */
    public void setImageSource(String imageFilename, String vectorFilename) {
        mImageFilename = imageFilename.split("\\+");
        mVectorFilename = vectorFilename.split("\\+");
        for (int i = 0; i < mImageFilename.length; i++) {
            BitmapInitTask initTask = new BitmapInitTask(this, mImageFilename[i], mVectorFilename.length > i ? mVectorFilename[i] : null, i);
            initTask.execute();
        }
    }

    public Pair<String[], String[]> getImageSource() {
        return new Pair<String[], String[]>(mImageFilename, mVectorFilename);
    }

    /**
     * Runs on the UI thread when a page's decoder is ready, and computes that page's fit scale
     * from the view size.
     */
    protected void onImageInited(BitmapRegionDecoder decoder, int sWidth, int sHeight, int imageIndex) {
        decoders.put(imageIndex, decoder);

        // Falls back to the full screen size when no pre-draw has run yet, for example after the
        // latch wait timed out.
        if (mDisplayMetricsRect == null) {
            mDisplayMetricsRect = new Rect(0, 0, Application.getVR().getDisplayMetrics().widthPixels, Application.getVR().getDisplayMetrics().heightPixels);
        }

        // Each page may fill 1/pageCount of the width and all of the height. Example: view
        // 2048x1536, 2 pages, page 1000x1400: scaleX = 2048/2/1000 = 1.024, scaleY = 1536/1400 ≈
        // 1.097, so the scale is 1.024.
        float scaleX = (float) mDisplayMetricsRect.right / getPageCount() / sWidth; // Max width for half the spread because we have two pages in a spread
        float scaleY = (float) mDisplayMetricsRect.bottom / sHeight; // Max spread height because we need all areas of the spread to be visible
        mImageScale[imageIndex] = Math.min(scaleY, scaleX);

        // Redraws only when the last missing page arrives, because onDraw can't build tiles before
        // then.
        if (isDecodersAvailable()) {
            invalidate();
        }
    }

    private void onTileLoaded() {
        invalidate();
    }

    public float[] getImageScale() {
        return mImageScale;
    }

    /**
     * The zones are stored without a redraw, so they appear on the next frame.
     */
    public void showZones(List<Zone> zones, int catalogWidth, int catalogHeight) {
        mZones = zones;
        mCatalogWidth = catalogWidth;
        mCatalogHeight = catalogHeight;
    }

    /**
     * Layer changes must happen on the UI thread, so they are posted; when the view is not
     * attached there is no handler and only mWords is updated.
     */
    public void showWordHighlights(HashMap<Integer, List<Word>> words) {
        mWords = words;
        Handler handler = getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A software layer is switched on only while highlights exist, so normal
                    // drawing keeps hardware acceleration.
                    if (!SystemUtil.hasClipPathSupport()) {
                        if (mWords != null) {
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        } else {
                            setLayerType(View.LAYER_TYPE_NONE, null);
                        }
                    }
                    invalidate(); // Also redraw if words is null
                }
            });
        }
    }

    /**
     * Removes a pending stop first so the new blink runs for the full duration instead of ending
     * early.
     */
    public void shown() {
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(mStopEnrichmentsBlinkRunnable);
        }
        triggerEnrichmentsBlink();
    }

    /**
     * The resource decides whether the blink happens; drawEnrichments posts its stop.
     */
    protected void triggerEnrichmentsBlink() {
        mEnrichmentsBlink = getResources().getBoolean(R.bool.show_enrichment_blinks);
        invalidate();
    }

    /**
     * Per-tile state shared between the view and its decode task; the UI thread sets bitmap and
     * taskReference.
     */
    private static class Tile {
        /**
         * Rect in combined spread coordinates; subtract imageOffsetX to get coordinates within the
         * page image.
         */
        private Rect sRect;
        private Bitmap bitmap;
        /**
         * Drawing alpha, 0..255, raised step by step by adjustTileAlphaForFadeIn.
         */
        private int alpha;
        private int imageIndex;
        private int imageOffsetX;
        /**
         * Set by a new task and cleared by cancel or completion; the task rechecks it between
         * steps and drops its work when it is false.
         */
        private boolean loading;
        /**
         * Weak, so the tile doesn't keep a finished or dropped task alive.
         */
        private WeakReference<BitmapTileTask> taskReference;

        public int getSize() {
            return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
        }

        /**
         * Each page has its own decoder, so a right-page tile at x 1000-1256 with offset 1000
         * decodes region 0-256 of that page.
         */
        public Rect getRectWithoutOffset() {
            return new Rect(sRect.left - imageOffsetX, sRect.top, sRect.right - imageOffsetX, sRect.bottom);
        }
    }

    /**
     * Decodes one tile region, scales it to screen size and paints that page's glyphs onto it;
     * every reference is weak so a discarded view, tile or decoder is not held.
     */
    private static class BitmapTileTask extends SpreadAsyncTask<Void, Void, Bitmap> {

        private final WeakReference<SpreadRecyclingImageView> viewRef;
        private final WeakReference<BitmapRegionDecoder> decoderRef;
        private final WeakReference<Tile> tileRef;
        private final float scale;
        private final Matrix vectorMatrix;

        /**
         * Construction marks the tile loading and links it to this task, which is how handleScaled
         * and onScale later find and cancel it.
         */
        public BitmapTileTask(SpreadRecyclingImageView view, BitmapRegionDecoder decoder, Tile tile, float scale) {
            viewRef = new WeakReference<SpreadRecyclingImageView>(view);
            decoderRef = new WeakReference<BitmapRegionDecoder>(decoder);
            tileRef = new WeakReference<Tile>(tile);
            tile.taskReference = new WeakReference<BitmapTileTask>(this);
            tile.loading = true;
            this.scale = scale;
            this.vectorMatrix = new Matrix();
        }

        /**
         * Clearing the tile reference makes both doInBackground and onPostExecute skip the tile,
         * so a cancelled result is never shown.
         */
        protected void cancel() {
            if (tileRef != null) {
                Tile tile = tileRef.get();
                if (tile != null) {
                    L.d(TAG, "Canceling tile task " + tile.sRect);
                    tile.loading = false;
                }
                tileRef.clear();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                if (decoderRef != null && tileRef != null && viewRef != null) {
                    BitmapRegionDecoder decoder = decoderRef.get();
                    Tile tile = tileRef.get();
                    SpreadRecyclingImageView view = viewRef.get();
                    // Goes on only when view, tile and decoder are still alive, the decoder is not
                    // recycled and the task was not cancelled; otherwise the tile is marked idle.
                    if (decoder != null && tile != null && tile.loading && view != null && !decoder.isRecycled()) {
                        Bitmap bmp = null;
                        // The decoder is shared between tile tasks, so decoding is serialized on it
                        synchronized (decoder) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 halves memory per tile compared with ARGB_8888; dithering
                            // hides the reduced colour depth.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inDither = true;
                            bmp = decoder.decodeRegion(tile.getRectWithoutOffset(), options);
                        }
                        if (bmp == null) {
                            L.ga(new RuntimeException("BitmapTileTask decodeRegion returned null"));
                            return null;
                        }
                        // loading is checked again after the slow decode and after scaling, so a
                        // cancel during either drops the work.
                        if (tile.loading) {
                            // Example: a 256-pixel tile at zoom 2 and page scale 1.024 becomes 524
                            // pixels wide, truncated from 524.288.
                            int targetWidth = (int) (bmp.getWidth() * scale);
                            int targetHeight = (int) (bmp.getHeight() * scale);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
                            // Drawing glyphs needs a Canvas on a mutable bitmap, so an immutable
                            // result is copied.
                            if (!scaledBitmap.isMutable()) {
                                L.d(TAG, "Scaled bitmap wasn't mutable, copying to mutable.");
                                scaledBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);
                            }
                            if (tile.loading) {
                                // Glyphs are painted only when this page has a vector name; if the
                                // cache lost them they are loaded again on this worker thread.
                                if (view.mVectorFilename != null && view.mVectorFilename.length > tile.imageIndex && view.mVectorFilename[tile.imageIndex] != null) {
                                    List<Glyph> glyphs = view.mGlyphCache.getGlyphsFromMemCache(view.mVectorFilename[tile.imageIndex]);
                                    if (glyphs == null) {
                                        view.mGlyphCache.loadGlyphsToCache(view.mVectorFilename[tile.imageIndex]);
                                        glyphs = view.mGlyphCache.getGlyphsFromMemCache(view.mVectorFilename[tile.imageIndex]);
                                    }
                                    // Vector coordinates are based on a backdrop width of 1024.
                                    // We compare this width with the actual width from the decoder
                                    float vectorToBackdropRatio = decoder.getWidth() / 1024f;
                                    drawGlyphs(scaledBitmap, tile.getRectWithoutOffset(), glyphs, vectorToBackdropRatio);
                                }
                                return scaledBitmap;
                            }
                        }
                    } else {
                        if (tile != null) {
                            tile.loading = false;
                        }
                    }
                }
            } catch (Exception e) {
                L.e(TAG, "Failed to decode tile", e);
                L.ga(e);
            } catch (OutOfMemoryError e) {
                L.e(TAG, "Failed to decode tile, out of mem", e);
                L.ga(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The tile is updated only if both it and the view are still referenced; a null bitmap
            // (failure) leaves the tile empty so the next matrix change retries.
            if (viewRef != null && tileRef != null) {
                SpreadRecyclingImageView tiledImageView = viewRef.get();
                Tile tile = tileRef.get();
                if (tiledImageView != null && tile != null) {
                    tile.loading = false;
                    tile.taskReference = null;
                    if (bitmap != null) {
                        tile.bitmap = bitmap;
                        tiledImageView.onTileLoaded();
                    }
                }
            }
        }

        /**
         * Paints the glyph paths in tile coordinates onto the scaled bitmap.
         */
        private void drawGlyphs(Bitmap imageBitmap, Rect sRect, List<Glyph> glyphs, float vectorToBackdropRatio) {
            Canvas canvas = new Canvas(imageBitmap);
            if (canvas == null || glyphs == null) {
                return;
            }
            int skipped = 0;
            Path pathDestination = new Path();
            for (Glyph glyph : glyphs) {

                if (glyph == null) {
                    continue;
                }
                // The scale turns glyph units into tile bitmap pixels. The pre-translation
                // subtracts the tile origin in glyph units, so a glyph point at the tile's
                // top-left lands at 0,0 plus the glyph's own offset.
                vectorMatrix.setScale(0.0625f * scale * vectorToBackdropRatio, 0.0625f * scale * vectorToBackdropRatio);
                vectorMatrix.preTranslate(
                        -sRect.left / 0.0625f / vectorToBackdropRatio + (glyph.pathOffset != null ? glyph.pathOffset.x : 0f),
                        (glyph.pathOffset != null ? glyph.pathOffset.y : 0f) + -sRect.top / 0.0625f / vectorToBackdropRatio);
                glyph.path.transform(vectorMatrix, pathDestination);

                try {
                    // Glyphs wholly outside the bitmap are skipped; the catch draws them all when
                    // quickReject is unsupported.
                    if (!canvas.quickReject(pathDestination, Canvas.EdgeType.AA)) {
                        canvas.drawPath(pathDestination, glyph.paint);
                    } else {
                        skipped++;
                    }
                } catch (UnsupportedOperationException e) {
                    // In hardware canvas quickReject() is not supported
                    canvas.drawPath(pathDestination, glyph.paint);
                }
            }
        }

    }

    /**
     * Opens a page image, creates its region decoder, preloads its glyphs and waits for the view
     * size, then hands the decoder to the view on the UI thread.
     */
    private static class BitmapInitTask extends AsyncTask<Void, Void, int[]> {

        private final WeakReference<SpreadRecyclingImageView> viewRef;
        private final String imageSource;
        private final String vectorSource;
        private BitmapRegionDecoder decoder;
        private final int imageIndex;

        public BitmapInitTask(SpreadRecyclingImageView view, String imageSource, String vectorSource, int imageIndex) {
            viewRef = new WeakReference<SpreadRecyclingImageView>(view);
            this.imageSource = imageSource;
            this.vectorSource = vectorSource;
            this.imageIndex = imageIndex;
        }

        @Override
        protected int[] doInBackground(Void... params) {
            // A null result, from a missing file, an IO error or an interrupt, means onImageInited
            // is never called for this page, so the view keeps drawing only its base drawable.
            SpreadRecyclingImageView view = viewRef.get();
            InputStream imageStream = null;
            if (view != null) {
                L.d(TAG, "BitmapInitTask loading " + imageSource);
                try {
                    imageStream = getInputStream();
                    if (imageStream != null) {
                        return initDecoderAndGlyphs(imageStream, view);
                    }
                } catch (IOException e) {
                    L.e(TAG, "Failed to initialise bitmap decoder", e);
                } catch (InterruptedException e) {
                    L.e(TAG, "Interrupted while waiting for display metrics", e);
                } finally {
                    Utils.closeQuietly(imageStream);
                }
            }
            return null;
        }

        private int[] initDecoderAndGlyphs(InputStream is, SpreadRecyclingImageView view) throws IOException, InterruptedException {
            // The decoder is created shareable, since several tile tasks later decode regions from
            // it.
            decoder = BitmapRegionDecoder.newInstance(is, true);
            if (vectorSource != null && vectorSource.length() > 0) {
                L.v(TAG, "Loading vectors for " + imageSource);
                view.mGlyphCache.loadGlyphsToCache(vectorSource);
            } else {
                L.d(TAG, "No vector for " + imageSource);
            }
            L.v(TAG, "Waiting for display metrics");
            // Waits at most 30 seconds; on timeout it goes on anyway, and onImageInited falls back
            // to screen size if no pre-draw has run.
            view.mDisplayMetricsRectLatch.await(30, TimeUnit.SECONDS);
            L.v(TAG, "Done waiting for display metrics");
            return new int[] { decoder.getWidth(), decoder.getHeight(), imageIndex };
        }

        private InputStream getInputStream() {
            Storage storage = Storage.getInstance();
            if (storage.doesFileExists(imageSource)) {
                return storage.loadFile(imageSource, false);
            } else {
                L.e(TAG, "No input stream for image source " + imageSource);
                return null;
            }
        }

        @Override
        protected void onPostExecute(int[] result) {
            // The result array carries width, height and page index; a null or different-length
            // result skips the view.
            if (decoder != null) {
                SpreadRecyclingImageView view = viewRef.get();
                if (view != null && decoder != null && result != null && result.length == 3) {
                    view.onImageInited(decoder, result[0], result[1], imageIndex);
                }
            }
        }
    }

    public int getTabThreshold() {
        return mTabThreshold;
    }

    public void showZone(Zone zone) {
        this.mZone = zone;
        invalidate();
    }

    /**
     * On a spread, odd zone pages go to the right half by adding mCatalogWidth to each x before
     * mapping with the zone scale; a zone without points draws nothing.
     */
    public void drawZone(Canvas canvas, Zone zone) {
        if (zone == null) return;
        Paint paint = new Paint();
        paint.setColor(Application.getVR().getColor(R.color.hit_zone_click));
        paint.setAlpha(Application.getVR().getInteger(R.integer.alpha_hit_zone_overlay));
        int pageIndex = 0;
        if (getPageCount() > 1) {
            pageIndex = zone.getPage() % 2;
        }
        List<PointF> pointList = zone.getPathPoints();
        if (pointList.size() == 0) {
            return;
        }
        PointF firstPoint = pointList.get(0);
        firstPoint.x += pageIndex > 0 ? mCatalogWidth : 0;
        PointF point = sourceToViewCoordForZones(firstPoint.x, firstPoint.y, mZoneScale);
        Path path = new Path();
        path.moveTo(point.x, point.y);
        for (int i = 1; i < pointList.size(); i++) {
            PointF renderPoint = pointList.get(i);
            renderPoint.x += pageIndex > 0 ? mCatalogWidth : 0;
            point = sourceToViewCoordForZones(renderPoint.x, renderPoint.y, mZoneScale);
            path.lineTo(point.x, point.y);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Collects a rounded rect for every word box, then dims everything outside them with a
     * 100-alpha black fill. An empty map still dims the whole view because the path stays empty.
     */
    protected void drawWordHighlights(Canvas canvas) {
        if (mWords == null) {
            return;
        }
        Path path = new Path();
        if (mWords.size() > 0 && getDisplayRect() != null) {
            int pageWordBoxOffset = 0;
            Set<Integer> keys = mWords.keySet();
            for (Iterator<Integer> iterator = keys.iterator(); iterator.hasNext();) {
                Integer key = iterator.next();
                if (getPageCount() > 1) {
                    pageWordBoxOffset = key % 2;
                }
                List<Word> highlightedList = mWords.get(key);
                for (Word word : highlightedList) {
                    float pageWidthRatio = (float) mCatalogWidth / word.getPageWidth();
                    float pageHeightRatio = (float) mCatalogHeight / word.getPageHeight();
                    for (WordBox wordBox : word.getBoxes()) {
                        // Example: box x1=100, word page width 500, catalog width 1000: ratio 2,
                        // so x1 = (100-10)*2 = 180, or 1180 for an odd page key on a spread.
                        float x1 = ((wordBox.getX1() - WORD_OFFSET_X) * pageWidthRatio) + (pageWordBoxOffset > 0 ? mCatalogWidth : 0);
                        float y1 = (wordBox.getY1() - WORD_OFFSET_Y) * pageHeightRatio;
                        float x2 = ((wordBox.getX2() + WORD_OFFSET_X) * pageWidthRatio) + (pageWordBoxOffset > 0 ? mCatalogWidth : 0);
                        float y2 = (wordBox.getY2() + WORD_OFFSET_Y) * pageHeightRatio;
                        PointF p1 = sourceToViewCoordForZones(x1, y1, mZoneScale);
                        PointF p2 = sourceToViewCoordForZones(x2, y2, mZoneScale);
                        RectF rect = new RectF(p1.x, p1.y, p2.x, p2.y);
                        float radius = 3 * mZoomScale;
                        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
                    }
                }
            }
        }
        // DIFFERENCE excludes the highlight shapes from the clip, so the dark fill leaves the
        // words bright.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawARGB(100, 0, 0, 0);
    }

    /**
     * Paints are created lazily; the debug paint exists only in debug mode, so debug drawing code
     * must check the debug flag first.
     */
    protected void createPaints() {
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
        }
        if (debugPaint == null && debug) {
            debugPaint = new Paint();
            debugPaint.setTextSize(18);
            debugPaint.setColor(Color.MAGENTA);
            debugPaint.setStyle(Paint.Style.STROKE);
        }
    }

    public float getZoneScale() {
        return mZoneScale;
    }

    /**
     * Divides the display rect by the current zoom to get the fitted content size, then fits the
     * catalog into it. Example: 2048x1536 content and a 2000x1400 catalog give min(1.024, 1.097) =
     * 1.024.
     */
    private float calculateZoneScale() {
        RectF displayRect = getDisplayRect();
        float contentWidth = displayRect.width() / mZoomScale;
        float contentHeight = displayRect.height() / mZoomScale;
        float scaleX = contentWidth / mCatalogWidth;
        float scaleY = contentHeight / mCatalogHeight;
        // We can only support constant proportions
        float zoneScale = Math.min(scaleX, scaleY);
        L.v(TAG, "calculateZoneScale zoneScale = " + zoneScale);
        return zoneScale;
    }

    /**
     * In landscape with the debug preference on, zooms until the left page fills the view width:
     * 2048 / (1000 * 1.024) = 2. Otherwise it returns 1.
     */
    private float calculateInitialZoomScale() {
        if (Screen.isInLandscape() && DebugPrefsUtil.isSpreadLandscapeSinglePageZoomed()) {
            return (mDisplayMetricsRect.right / mSourceWidthLeftPage / mImageScale[0]);
        } else {
            return 1;
        }
    }

    public void setInitialScale() {
        setScale(calculateInitialZoomScale(), 0, 0, false);
    }

    /**
     * Applies the same filter to the base drawable and to tile drawing; createPaints runs first so
     * bitmapPaint exists to take it.
     */
    public void setNightMode(boolean enable) {
        if (enable) {
            createPaints();
            ColorMatrix imageMatrix = new ColorMatrix();
            imageMatrix.setSaturation(0);
            // After desaturation each channel is negated and shifted: black becomes red 200, green
            // 10, blue 10, and white becomes black because the negative results are clamped to 0.
            ColorMatrix brightnessMatrix = new ColorMatrix(new float[] {
                    -1, 0, 0, 0, 200,
                    0, -1, 0, 0, 10, // SHIFT BRIGHTNESS LESS NEGATIVELY FOR
                                     // NOTABLY LESS WHITE
                    0, 0, -1, 0, 10, // SHIFT BRIGHTNESS LESS NEGATIVELY FOR
                                     // NOTABLY LESS WHITE
                    0, 0, 0, 1, 0, });
            imageMatrix.postConcat(brightnessMatrix);
            ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(imageMatrix);
            setColorFilter(colorFilter);
            if (bitmapPaint != null) {
                bitmapPaint.setColorFilter(colorFilter);
            }
        } else {
            setColorFilter(null);
            if (bitmapPaint != null) {
                bitmapPaint.setColorFilter(null);
            }
        }
    }
}
