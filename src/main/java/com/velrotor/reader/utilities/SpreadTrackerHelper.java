/*
 * Delays publication and page tracking events by TRACKING_DELAY milliseconds on a Handler, so
 * brief opens and closes can cancel each other before anything reaches
 * TrackingUtilities.getTracker(). getInstance keeps one instance per Catalog, and a catalog that
 * is not equal to the stored one gets a fresh instance with a zero counter and empty maps.
 * Publication opens raise a counter and cancel a pending close. Closes lower it and schedule the
 * close event only at zero. For pages, trackPage posts a start runnable per page number, and
 * trackPageClosed cancels it and posts a stop runnable that reports the seconds since the start
 * was recorded in mPageShownTimeMap.
 */
package com.velrotor.reader.utilities;

import android.os.Handler;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class handles the delayed tracking of publication opening/closing, and page opening/closing.
 */
public class SpreadTrackerHelper {

    /**
     * In milliseconds; every delayed post in this class uses it.
     */
    public static final int TRACKING_DELAY = 2000; // 2 Seconds delay before tracking
    private static SpreadTrackerHelper sInstance;

    /**
     * Counts opens not yet matched by closes; trackPublicationClosed clamps it at zero, so a close
     * without an open leaves it at 0 rather than -1.
     */
    private int mPublicationOpenCounter = 0;

    private Catalog mCatalog;

    /*
     * Publication & Page tracking stuff below
     * track publication closing after 2 seconds of the last tracking publication action
     */
    private Runnable mStopTrackingPublicationRunnable = null;

    /**
     * Maps a page number to System.currentTimeMillis() at the moment the page was reported as
     * shown. An entry means a start was tracked and a close is still owed.
     */
    private final HashMap<Integer, Long> mPageShownTimeMap = new HashMap<>();
    /**
     * Pending delayed runnables keyed by page number, kept so a later call for the same page can
     * remove them from the handler before posting a new one.
     */
    private final HashMap<Integer,Runnable> mStopTrackingPageRunnableMap = new HashMap<>();
    private final HashMap<Integer,Runnable> mStartTrackingPageRunnableMap = new HashMap<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so all
     * posted runnables run there.
     */
    private final Handler mHandler = new Handler();

    private SpreadTrackerHelper(Catalog catalog) {
        mCatalog = catalog;
    }

    /**
     * Returns the shared instance, creating a new one when the catalog changes.
     */
    public static SpreadTrackerHelper getInstance(Catalog catalog) {
        // The outer test avoids locking on the common path, and the inner test stops two threads
        // that both saw a mismatch from each creating an instance. catalog must be non-null
        // because equals is called on it.
        if (sInstance == null || !catalog.equals(sInstance.getCatalog())) {
            synchronized (SpreadTrackerHelper.class) {
                if (sInstance == null
                        || !catalog.equals(sInstance.getCatalog())) {
                    sInstance = new SpreadTrackerHelper(catalog);
                }
            }
        }

        return sInstance;
    }

    /**
     * Track publication opening after a 2 seconds delay
     */
    public void trackPublicationOpening() {
        // Track publication after given delay!
        mPublicationOpenCounter++;

        // A reopen within 2 s of a close cancels that pending close, so close-then-reopen sends no
        // close event; the posted open event itself is never cancelled.
        if (mStopTrackingPublicationRunnable != null) {
            mHandler.removeCallbacks(mStopTrackingPublicationRunnable);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TrackingUtilities.getTracker().trackPublicationOpening(mCatalog);
            }
        }, TRACKING_DELAY);
    }

    /**
     * Tracks closing of the publication once the open counter drops below one.
     * The close track is delayed by 2 seconds and a pending close track is replaced,
     * so only the last close event is sent.
     */
    public void trackPublicationClosed() {
        mPublicationOpenCounter--;

        // Example: two opens then one close leave the counter at 1 and nothing is scheduled; the
        // second close brings it to 0 and posts the close.
        if (mPublicationOpenCounter < 1) {
            mPublicationOpenCounter = 0;

            // Replacing the pending runnable keeps only the last close, so closes less than 2 s
            // apart collapse into one event.
            if (mStopTrackingPublicationRunnable != null) {
                mHandler.removeCallbacks(mStopTrackingPublicationRunnable);
            }

            mStopTrackingPublicationRunnable = new Runnable() {
                @Override
                public void run() {
                    TrackingUtilities.getTracker().trackPublicationClosed(mCatalog);
                }
            };

            mHandler.postDelayed(mStopTrackingPublicationRunnable, TRACKING_DELAY);
        }
    }

    /**
     * Track page if stayed 2 seconds shown.
     */
    public void trackPage(final Section section, final int page) {
        // Page numbers of zero or below are ignored by both page methods.
        if (page > 0) {
            // Cancelling a pending close first means a page reshown within the delay keeps its
            // existing shown-time entry, and no duration is reported for the brief gap.
            Runnable r = mStopTrackingPageRunnableMap.get(page);

            if (r != null) {
                mHandler.removeCallbacks(r);
            }

            // Restarting the delay means the page must stay shown a full 2 s after the latest call
            // before it is tracked.
            Runnable start = mStartTrackingPageRunnableMap.get(page);
            if (start != null) {
                mHandler.removeCallbacks(start);
            }

            start = new Runnable() {
                @Override
                public void run() {
                    synchronized (mPageShownTimeMap) {
                        // The containsKey check keeps the original start time when the page is
                        // still recorded as shown, so a repeat trackPage after a cancelled close
                        // sends no second page event.
                        if (page > 0 && ! mPageShownTimeMap.containsKey(page)) {
                            TrackingUtilities.getTracker().trackPage(mCatalog, section, page);

                            mPageShownTimeMap.put(page, System.currentTimeMillis());
                        }
                    }
                }
            };
            mStartTrackingPageRunnableMap.put(page, start);
            mHandler.postDelayed(start, TRACKING_DELAY);
        }
    }

    /**
     * Track page closing after a 2 seconds delay, reporting how long the page was shown
     * */
    public void trackPageClosed(final Section section, final int page) {
        if (page > 0) {
            Runnable r = mStopTrackingPageRunnableMap.get(page);
            if (r != null) {
                mHandler.removeCallbacks(r);
            }

            // Removing the start means a page closed within 2 s is never tracked as shown, and the
            // later stop runnable finds no entry and reports nothing.
            Runnable start = mStartTrackingPageRunnableMap.remove(page);
            if (start != null) {
                mHandler.removeCallbacks(start);
            }

            mStopTrackingPageRunnableMap.put(page, new Runnable() {
                @Override
                public void run() {
                    synchronized (mPageShownTimeMap) {
                        Set<Integer> keySet = mPageShownTimeMap.keySet();
                        // The explicit iterator lets the matched entry be removed during the loop
                        // without a ConcurrentModificationException.
                        for (Iterator<Integer> iter = keySet.iterator(); iter.hasNext(); ) {
                            Integer openPage = iter.next();
                            if(page > 0 && page == openPage){
                                Long timePageOpen = mPageShownTimeMap.get(page);
                                // Integer division truncates, so a page recorded at 10000 ms and
                                // closed at 14999 ms reports 4 seconds.
                                long closePageTimeSeconds = ((System.currentTimeMillis() - timePageOpen) / 1000);
                                //track page closed time in seconds
                                TrackingUtilities.getTracker().trackPageClosed(mCatalog, section, page, closePageTimeSeconds);
                                iter.remove();
                            }
                        }
                    }
                }
            });

            mHandler.postDelayed(mStopTrackingPageRunnableMap.get(page), TRACKING_DELAY);
        }
    }

    public Catalog getCatalog() {
        return mCatalog;
    }
}
