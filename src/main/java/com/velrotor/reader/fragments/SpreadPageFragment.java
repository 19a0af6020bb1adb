/*
 * Loads and shows one catalog spread. On view creation, a background task reads the spread's hit
 * zones, enrichments and sections from the database and builds the page bitmap from the background
 * and vector files. The UI thread then hands the bitmap, the sources and the zones to the image
 * view and marks the fragment loaded. Visibility changes report each page to the spread tracker
 * and call shown() on the view once both visibility and loading have happened, whichever comes
 * last. Taps go through a gesture detector to a polygon hit test that opens an article screen or a
 * link.
 */
package com.velrotor.reader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.image.SpreadFetcher;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one spread (one or two pages) of a catalog: the page bitmap with its vector text, zoom
 * and tiles, and the hit zones and enrichments, which open their article or link when tapped.
 */
public class SpreadPageFragment extends AbstractSpreadFragment {
    private static final String TAG = SpreadPageFragment.class.getSimpleName();
    private static final String ARG_CATALOG = "com.velrotor.reader.catalog";
    private static final String ARG_PAGES = "com.velrotor.reader.pages";

    /**
     * Set only in setArguments and never changed afterwards.
     */
    private Catalog mCatalog;
    private Pages mPages;
    private SpreadRecyclingImageView mImageView;
    /**
     * Filled on the loader's worker thread and read on the UI thread only after mLoaded is set;
     * every hit zone comes before every enrichment.
     */
    private final List<Zone> mZones = new ArrayList<Zone>();
    /**
     * Null until the loader has run, so getSection finds no section before then.
     */
    private List<Section> mSections;
    /**
     * Set at the end of onPostExecute; until then taps are ignored and shown() is left to
     * onPostExecute.
     */
    private boolean mLoaded;

    public static SpreadPageFragment newInstance(Catalog catalog, Pages pages) {
        SpreadPageFragment fragment = new SpreadPageFragment();
        Bundle args = new Bundle();
        // Both are stored as Serializable so the fragment can be rebuilt from its arguments after
        // recreation.
        args.putSerializable(ARG_CATALOG, catalog);
        args.putSerializable(ARG_PAGES, pages);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read here: the pager makes the fragment visible before it is created.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mCatalog = (Catalog) args.getSerializable(ARG_CATALOG);
        mPages = (Pages) args.getSerializable(ARG_PAGES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made with the Activity itself: the view takes its glyph cache from the Activity
        mImageView = new SpreadRecyclingImageView(getActivity());
        final GestureDetector tapDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return false;
            }
        });
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                // The detector only watches; returning false leaves zooming and panning to the
                // view's own touch handling.
                return false;
            }
        });
        // The cast requires the host to be a SpreadActivity. The thread pool executor lets several
        // spreads load at once instead of queuing on AsyncTask's serial executor.
        new LoadSpreadTask((SpreadActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return mImageView;
    }

    /**
     * The '+'-joined files of the spread's pages of the given type; backdrops fall back to WebP
     * and archive images.
     */
    private String getFiles(FileType type) {
        StringBuilder files = new StringBuilder();
        // Example: pages 4 and 5 give the file for 4, the separator, then the file for 5. A page
        // number of 0 or less is skipped, so a one-page spread yields one file with no separator.
        for (int page : new int[] { mPages.leftPage, mPages.rightPage }) {
            if (page > 0) {
                if (files.length() > 0) {
                    files.append(SpreadFetcher.IMAGE_FILENAME_SEPARATOR);
                }
                files.append(type == FileType.BACKGROUND ? mCatalog.getExistingBackdropFilePath(page) : mCatalog.getLocalFileLocation(type, page));
            }
        }
        return files.toString();
    }

    private int getPageCount() {
        // A spread counts as two pages exactly when it has a right page.
        return mPages.rightPage > 0 ? 2 : 1;
    }

    private class LoadSpreadTask extends AsyncTask<Void, Void, Bitmap> {
        private final Context mContext;
        private final GlyphCache mGlyphCache;
        private final SpreadCache mSpreadCache;
        private final DisplayMetrics mMetrics;

        /**
         * Everything taken from the activity is read here on the UI thread, so the worker thread
         * never touches the activity.
         */
        LoadSpreadTask(SpreadActivity activity) {
            mContext = activity.getApplicationContext();
            mGlyphCache = GlyphCache.getInstance(activity.getFragmentManager(), new GlyphCache.GlyphCacheParams());
            mSpreadCache = activity.getSpreadCache();
            mMetrics = activity.getResources().getDisplayMetrics();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(mContext);
            // These database reads run off the UI thread and append to the shared zone list, hit
            // zones first.
            mZones.addAll(databaseHelper.getHitZones(mCatalog, mPages));
            mZones.addAll(databaseHelper.getEnrichments(mCatalog, mPages));
            mSections = databaseHelper.getSections(mCatalog);
            // The fetcher gets the screen width divided by the page count and the full screen
            // height, e.g. 540 and 1920 for a two-page spread on a 1080 x 1920 screen.
            SpreadFetcher fetcher = new SpreadFetcher(mContext, mMetrics.widthPixels / getPageCount(), mMetrics.heightPixels);
            fetcher.setGlyphCache(mGlyphCache);
            fetcher.setSpreadCache(mSpreadCache);
            // A null result means no page image could be made; onPostExecute turns it into a blank
            // page.
            return fetcher.processBitmap(getFiles(FileType.BACKGROUND), getFiles(FileType.VECTOR_FORMAT));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A view already gone (a spread made again) gets no image: its decoders would wait
            // for a draw that never comes
            if (getView() == null) {
                return;
            }
            if (bitmap == null) {
                // A missing page file is a blank page (downloads delete blank pages)
                L.w(TAG, "No page image for " + getFiles(FileType.BACKGROUND) + ", showing a blank page");
                // The blank bitmap is the catalog page size times the page count, at least 1 x 1
                // so a zero size can't fail. For example, 600 x 800 pages on a two-page spread
                // give 1200 x 800.
                bitmap = Bitmap.createBitmap(Math.max(1, mCatalog.getWidth()) * getPageCount(), Math.max(1, mCatalog.getHeight()), Bitmap.Config.RGB_565);
                bitmap.eraseColor(Color.WHITE);
            }
            // The view needs its drawable before its image source, and its zones before shown()
            mImageView.setImageBitmap(bitmap);
            mImageView.setImageSource(getFiles(FileType.BACKGROUND), getFiles(FileType.VECTOR_FORMAT));
            mImageView.showZones(mZones, mCatalog.getWidth(), mCatalog.getHeight());
            mLoaded = true;
            // If the fragment became visible before loading ended, onVisibilityChanged skipped
            // shown(), so it is called here instead.
            if (isFragmentVisible()) {
                mImageView.shown();
            }
        }
    }

    public Pages getPages() {
        return mPages;
    }

    @Override
    public int getItemId() {
        // The left page number serves as the fragment's id.
        return mPages.leftPage;
    }

    @Override
    protected void onVisibilityChanged(boolean becameVisible) {
        SpreadTrackerHelper tracker = SpreadTrackerHelper.getInstance(mCatalog);
        // Each page above 0 is reported opened or closed together with the section holding it; the
        // section is null if sections have not loaded yet.
        for (int page : new int[] { mPages.leftPage, mPages.rightPage }) {
            if (page > 0) {
                if (becameVisible) {
                    tracker.trackPage(getSection(page), page);
                } else {
                    tracker.trackPageClosed(getSection(page), page);
                }
            }
        }
        // Before loading ends the view has nothing to show, so onPostExecute calls shown() then.
        if (becameVisible && mLoaded) {
            mImageView.shown();
        }
    }

    private Section getSection(int page) {
        if (mSections != null) {
            for (Section section : mSections) {
                // Both bounds are inclusive, and the first matching section wins if ranges
                // overlap.
                if (section.getFirstPage() <= page && page <= section.getLastPage()) {
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Opens the topmost zone under a tap (zones come ordered by z position); taps near the edges
     * turn the spread instead.
     */
    void onTap(float x, float y) {
        int threshold = mImageView.getTabThreshold();
        // Taps within the threshold of the left or right edge, taps before loading, and taps while
        // the zone scale is negative do nothing here.
        if (!mLoaded || x <= threshold || x >= mImageView.getWidth() - threshold || mImageView.getZoneScale() < 0) {
            return;
        }
        // The first zone holding the tap is opened and the search stops. Since mZones lists hit
        // zones before enrichments, an overlapping hit zone is the one opened.
        for (Zone zone : mZones) {
            if (contains(zone, x, y)) {
                mImageView.showZone(zone);
                if (zone instanceof Enrichment) {
                    TrackingUtilities.getTracker().trackHotspotClicked(mCatalog, (Enrichment) zone);
                    try {
                        // An ActivityNotFoundException, raised when no app can view the URL, is
                        // passed to L.e and nothing opens.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((Enrichment) zone).getUrl())));
                    } catch (ActivityNotFoundException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                } else {
                    // The article screen is started by class name, with the catalog's customer and
                    // number, type 1, and the zone's ref id.
                    Intent intent = new Intent().setClassName(getActivity(), "com.velrotor.reader.DynamicArticleActivity");
                    intent.putExtra("extra_customer", mCatalog.getCustomer());
                    intent.putExtra("extra_catalog_id", mCatalog.getCatalog());
                    intent.putExtra("extra_type", 1);
                    intent.putExtra("extra_article_ref", zone.getRefID());
                    startActivity(intent);
                }
                return;
            }
        }
    }

    /**
     * Whether the zone's polygon, mapped to view coordinates, holds the point (even-odd rule).
     */
    private boolean contains(Zone zone, float x, float y) {
        List<PointF> points = zone.getPathPoints();
        // On a two page spread, odd pages are the right page
        float offsetX = getPageCount() > 1 && zone.getPage() % 2 > 0 ? mCatalog.getWidth() : 0;
        boolean inside = false;
        PointF previous = null;
        // The loop runs one step past the last point and wraps to the first with the modulo, so
        // the closing edge is tested too. Polygons with fewer than three points never hold
        // anything.
        for (int i = 0; i <= points.size() && points.size() > 2; i++) {
            PointF source = points.get(i % points.size());
            PointF point = mImageView.sourceToViewCoordForZones(source.x + offsetX, source.y, mImageView.getZoneScale());
            // Toggles when the edge from previous to point crosses the tap's horizontal line to
            // the right of the tap. For the square (0,0) (10,0) (10,10) (0,10) and a tap at (5,5),
            // only the right edge crosses to the right of x 5, so the tap is inside.
            if (previous != null && (point.y > y) != (previous.y > y)
                    && x < (previous.x - point.x) * (y - point.y) / (previous.y - point.y) + point.x) {
                inside = !inside;
            }
            previous = point;
        }
        return inside;
    }
}
