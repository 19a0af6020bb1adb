/*
 * Plain holder for one download row, plus a Reader that builds it from a cursor. DownloadService
 * and DownloadManager read these snapshots and write changes back to the table through
 * DatabaseHelper; editing a field alone changes nothing stored.
 */
package com.velrotor.reader.model.network;

import android.content.Context;
import android.database.Cursor;

/**
 * One row of the downloads table: which edition, its state and the url templates of its files.
 * Status codes follow the platform download provider: 190 pending, 192 running, 193 paused,
 * 195 waiting for network, 200 done, 400 failed.
 */
public class DownloadInfo {

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_ERROR = 400;
    /**
     * Value of the control column that DownloadService checks before every page. DownloadManager
     * writes 0 to clear it.
     */
    public static final int CONTROL_PAUSED = 1;

    public long mId;
    public String mCustomer;
    public int mCatalog;
    public int mControl;
    public int mStatus;
    /**
     * True only when the deleted column holds exactly 1.
     */
    public boolean mDeleted;
    public int mNumFailed;
    /**
     * DownloadService stores the count of pages done and the page total in these two fields, not
     * byte counts.
     */
    public long mCurrentBytes;
    public long mTotalBytes;
    /**
     * Url templates that hold the AuthenticateResponse.PAGE placeholder. When the template a page
     * needs is null, fetch fails with an IOException.
     */
    public String mTeaserUrl;
    public String mVectorUrl;
    public String mBackdropUrl;
    public String mBackdropWebpUrl;
    public String mArchiveUrl;

    /**
     * Reads DownloadInfo objects from a cursor over every column of the downloads table. NULL
     * numbers read as 0.
     */
    public static class Reader {
        private final Cursor mCursor;

        public Reader(Cursor cursor) {
            mCursor = cursor;
        }

        /**
         * Builds the info from the row the cursor is on now, so the caller must have moved the
         * cursor there first. A missing column throws IllegalArgumentException from
         * getColumnIndexOrThrow. NULL text columns come back as null.
         */
        public DownloadInfo newDownloadInfo(Context context) {
            DownloadInfo info = new DownloadInfo();
            info.mId = getLong("id");
            info.mCustomer = getString("customer");
            info.mCatalog = (int) getLong("catalog");
            info.mControl = (int) getLong("control");
            info.mStatus = (int) getLong("status");
            info.mDeleted = getLong("deleted") == 1;
            info.mNumFailed = (int) getLong("numfailed");
            info.mCurrentBytes = getLong("current_bytes");
            info.mTotalBytes = getLong("total_bytes");
            info.mTeaserUrl = getString("teaser_url");
            info.mVectorUrl = getString("vector_url");
            info.mBackdropUrl = getString("backdrop_url");
            info.mBackdropWebpUrl = getString("backdrop_webp_url");
            info.mArchiveUrl = getString("archive_url");
            return info;
        }

        private long getLong(String column) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
        }

        private String getString(String column) {
            return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
        }
    }
}
