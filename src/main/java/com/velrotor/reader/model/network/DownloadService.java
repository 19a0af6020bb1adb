/*
 * Background worker that drains the downloads table one row at a time. onHandleIntent asks
 * nextDownload for the first pending, unpaused, undeleted row, runs download on it, and repeats
 * until none is left. download makes sure the edition's articles exist, then fetches each missing
 * page through downloadPage and fetch. It rereads the row before every page, so a pause or delete
 * from DownloadManager stops it between pages. Progress and outcome are written back to the row
 * and announced with ACTION_PAGE_DOWNLOADED and sendStatus broadcasts.
 */
package com.velrotor.reader.model.network;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.Response;

/**
 * Works the downloads table: for each pending download it fetches the edition XML and the page
 * files, records the progress in pages, and tells LibraryFragment by local broadcasts. It stops
 * a download that is paused or deleted after the current page.
 */
public class DownloadService extends IntentService {

    private static final String TAG = DownloadService.class.getSimpleName();

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();
        DownloadInfo info;
        // The table is queried afresh each round, so downloads queued while one is running are
        // picked up in the same start. On every path, download either moves the row out of pending
        // (running, then success or a failure code) or deletes it, which keeps the same row from
        // being picked again.
        while ((info = nextDownload(databaseHelper)) != null) {
            download(databaseHelper, info);
        }
        if (intent != null) {
            // Releases the wake lock when a WakefulBroadcastReceiver started this intent. For
            // plain startService intents the call finds no lock and does nothing.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private DownloadInfo nextDownload(DatabaseHelper databaseHelper) {
        Cursor cursor = databaseHelper.getDownloadsCursor();
        try {
            DownloadInfo.Reader reader = new DownloadInfo.Reader(cursor);
            while (cursor.moveToNext()) {
                DownloadInfo info = reader.newDownloadInfo(this);
                // Rows are taken in the cursor's order. Only status 190 with no pause flag
                // qualifies, so rows with a failure, waiting or paused status are passed over.
                if (!info.mDeleted && info.mControl != DownloadInfo.CONTROL_PAUSED && info.mStatus == DownloadInfo.STATUS_PENDING) {
                    return info;
                }
            }
        } finally {
            // Closed in finally so that the early return inside the loop does not leak the cursor.
            cursor.close();
        }
        return null;
    }

    private void download(DatabaseHelper databaseHelper, DownloadInfo info) {
        Catalog catalog = databaseHelper.getCatalog(info.mCustomer, info.mCatalog);
        if (catalog == null) {
            // A download whose catalog is gone is removed without any broadcast.
            databaseHelper.deleteDownload(info.mId);
            return;
        }
        long start = System.currentTimeMillis();
        databaseHelper.updateDownloadStatus(info.mId, DownloadInfo.STATUS_RUNNING);
        DownloadManager.sendStatus(info.mCustomer, info.mCatalog, true, false);
        try {
            // The edition XML is fetched only when no articles are stored yet. If there are still
            // no articles after that, the download counts as failed.
            if (!databaseHelper.hasArticles(catalog, null) && !DownloadManager.downloadXml(catalog)) {
                throw new IOException("No articles in edition " + catalog);
            }
            List<Integer> pages = catalog.getUndownloadedPages();
            // Pages already on disk count as done. With 20 pages and 5 still missing, done starts
            // at 15 and the first new page reports 16 of 20.
            int done = catalog.getPages() - pages.size();
            for (int page : pages) {
                DownloadInfo current = databaseHelper.getDownloadInfo(info.mId);
                // This reread is what makes pause and delete work. A stopped download returns here
                // with its status left at running and sends no broadcast.
                if (current == null || current.mDeleted || current.mControl == DownloadInfo.CONTROL_PAUSED) {
                    L.d(TAG, "Download stopped: " + catalog);
                    return;
                }
                downloadPage(catalog, info, page);
                done++;
                ContentValues values = new ContentValues();
                values.put("current_bytes", done);
                values.put("total_bytes", catalog.getPages());
                values.put("lastmod", System.currentTimeMillis());
                // The page counts go into the bytes columns, and lastmod records when the row last
                // changed.
                databaseHelper.updateDownload(info.mId, values, null);
                Intent intent = new Intent(DownloadManager.ACTION_PAGE_DOWNLOADED);
                intent.putExtra("customer", info.mCustomer);
                intent.putExtra("catalog", info.mCatalog);
                intent.putExtra("page", page);
                intent.putExtra("pages_total", catalog.getPages());
                intent.putExtra("bytes_downloaded", (long) done);
                intent.putExtra("bytes_total", (long) catalog.getPages());
                intent.putExtra("success", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            // Written only after every page has succeeded. For version 3 the file holds
            // {"version": 3}.
            Storage.getInstance().writeFile(new ByteArrayInputStream(("{\"version\": " + catalog.getVersion() + "}")
                    .getBytes(StandardCharsets.UTF_8)), catalog.getInfoFilePath());
            databaseHelper.updateDownloadStatus(info.mId, DownloadInfo.STATUS_SUCCESS);
            // Kept at 1 ms or more so the speed division never divides by zero. For example,
            // 5,000,000 bytes in 2,500 ms give 2,000,000 bytes a second.
            long duration = Math.max(1, System.currentTimeMillis() - start);
            TrackingUtilities.getTracker().trackDownloadCompleted(catalog, duration, false, catalog.getBytes() * 1000L / duration);
            DownloadManager.sendStatus(info.mCustomer, info.mCatalog, false, true);
        } catch (IOException e) {
            L.e(TAG, "Download failed: " + catalog, e);
            ContentValues values = new ContentValues();
            // A failure counts as waiting for network when no network is available at that moment,
            // and as an error otherwise. numfailed grows from the count read when the download was
            // picked.
            values.put("status", NetworksUtility.isNetworkAvailable() ? DownloadInfo.STATUS_ERROR : DownloadInfo.STATUS_WAITING_FOR_NETWORK);
            values.put("numfailed", info.mNumFailed + 1);
            // String.valueOf turns a null message into the text "null", so the column is not given
            // null.
            values.put("errorMsg", String.valueOf(e.getMessage()));
            databaseHelper.updateDownload(info.mId, values, null);
            TrackingUtilities.getTracker().trackDownloadCompleted(catalog, System.currentTimeMillis() - start, true, 0);
            DownloadManager.sendStatus(info.mCustomer, info.mCatalog, false, false);
        }
    }

    /**
     * Writes the thumbnail and either the large archive image or the backdrop and vector file of
     * a page.
     */
    private void downloadPage(Catalog catalog, DownloadInfo info, int page) throws IOException {
        // The thumbnail for the current screen is always fetched first. Any failed file aborts the
        // page and, through the caller, the whole download.
        fetch(info.mTeaserUrl, catalog.getLocalFileLocation(Screen.getThumbnailIdForScreen(), page), page);
        if (catalog.isArchive()) {
            fetch(info.mArchiveUrl, catalog.getLocalFileLocation(FileType.ARCHIVE_LARGE, page), page);
        } else {
            // The WebP backdrop is used whenever its url is set; the plain backdrop is used
            // otherwise.
            if (info.mBackdropWebpUrl != null) {
                fetch(info.mBackdropWebpUrl, catalog.getLocalFileLocation(FileType.BACKGROUND_WEBP, page), page);
            } else {
                fetch(info.mBackdropUrl, catalog.getLocalFileLocation(FileType.BACKGROUND, page), page);
            }
            fetch(info.mVectorUrl, catalog.getLocalFileLocation(FileType.VECTOR_FORMAT, page), page);
        }
    }

    private void fetch(String urlTemplate, String localFile, int page) throws IOException {
        if (urlTemplate == null) {
            throw new IOException("No url for " + localFile);
        }
        Response response = null;
        try {
            // Every AuthenticateResponse.PAGE placeholder in the template is replaced by the page
            // number in decimal, so page 7 puts 7 there.
            response = URLHelper.getHttpResponse(urlTemplate.replace(AuthenticateResponse.PAGE, String.valueOf(page)));
            // A write result of 0 or less counts as failure. The response is closed in finally
            // whether the write worked or not.
            if (Storage.getInstance().writeFile(response.body().byteStream(), localFile) <= 0) {
                throw new IOException("Could not write " + localFile);
            }
        } finally {
            Utils.closeResponse(response);
        }
    }
}
