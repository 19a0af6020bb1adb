/*
 * Front for edition downloads used by the UI: it only writes rows and flags through the shared
 * DatabaseHelper and starts DownloadService, which picks up pending rows and does the network
 * work. Pausing and deleting act through flags that the service rereads before each page, so they
 * take effect between pages, not in the middle of a file. downloadXml and sendStatus are static
 * helpers that the service also calls: the first fills the database from an edition's XML, the
 * second reports the download phase by local broadcast.
 */
package com.velrotor.reader.model.network;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.DownloadUrls;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.parsers.EditionParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.network.UpdateTemplatePackageTask;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;

import okhttp3.Response;

/**
 * Queues, pauses, resumes and deletes edition downloads in the downloads table; DownloadService
 * does the work.
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * Action of the broadcast sent by sendStatus. Listeners register for it with
     * LocalBroadcastManager, so only this process receives it.
     */
    public static final String ACTION_DOWNLOAD_STATUS = "com.velrotor.reader.action.DOWNLOAD_STATUS";
    /**
     * Action that DownloadService broadcasts after each page, with page, totals and success
     * extras.
     */
    public static final String ACTION_PAGE_DOWNLOADED = "com.velrotor.reader.action.PAGE_DOWNLOADED";

    private final DatabaseHelper mDatabaseHelper = DatabaseHelper.getDatabaseHelper();

    /**
     * The newest download row of the catalog, or null when it has none.
     */
    public DownloadInfo getDownloadInfo(Catalog catalog) {
        // getDownloadId answers -1 when the catalog has no download row.
        long id = mDatabaseHelper.getDownloadId(catalog.getCustomer(), catalog.getCatalog());
        return id == -1 ? null : mDatabaseHelper.getDownloadInfo(id);
    }

    public boolean startDownload(AbstractCatalogData catalogData, AuthenticateResponse authenticateResponse) {
        return startDownload(catalogData, authenticateResponse, false);
    }

    /**
     * Queues the download of an edition the user was signed in for, making its catalog row Full.
     * An unfinished download of it is resumed instead. Returns false without access or space.
     */
    public boolean startDownload(AbstractCatalogData catalogData, AuthenticateResponse authenticateResponse, boolean autoDownload) {
        // Because of short-circuit evaluation, space is only checked once sign-in has succeeded;
        // catalogData.getBytes() is the size that must fit.
        if (authenticateResponse == null || !authenticateResponse.isSuccessful() || !Storage.getInstance().spaceFor(catalogData.getBytes())) {
            return false;
        }
        Catalog catalog = mDatabaseHelper.getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
        if (catalog == null) {
            // A catalog not yet stored is inserted from catalogData and read back, so that the
            // download row can refer to the stored record. If it still cannot be read, the
            // download is not queued.
            mDatabaseHelper.insertContainer(catalogData);
            catalog = mDatabaseHelper.getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
            if (catalog == null) {
                return false;
            }
        } else if (catalog.getPartialContent() != AbstractCatalogData.PartialContent.Full) {
            mDatabaseHelper.updateCatalogPartialContent(catalog, AbstractCatalogData.PartialContent.Full);
        }
        DownloadInfo info = getDownloadInfo(catalog);
        // Choosing between resume and a new row: an unfinished, undeleted row (say status 193,
        // paused) gets its control flag cleared and keeps its progress. A row with status 200, or
        // a deleted one, leads to a fresh row built from the sign-in answer's urls.
        if (info != null && info.mStatus != DownloadInfo.STATUS_SUCCESS && !info.mDeleted) {
            mDatabaseHelper.controlDownload(info.mId, 0);
        } else {
            mDatabaseHelper.insertDownload(catalog, new DownloadUrls(authenticateResponse), autoDownload);
        }
        // Tracked on both the resume path and the new-row path, with the reason taken from the
        // sign-in answer.
        TrackingUtilities.getTracker().trackDownload(catalog, authenticateResponse.getReason(), autoDownload);
        startService();
        return true;
    }

    /**
     * Marks the download paused; the service stops after the page it is on. The caller shows the
     * paused state itself.
     */
    public boolean pauseDownload(Catalog catalog) {
        DownloadInfo info = getDownloadInfo(catalog);
        // The status is only set to paused when the control write reports success, so a failed
        // write leaves the row untouched.
        if (info == null || !mDatabaseHelper.controlDownload(info.mId, DownloadInfo.CONTROL_PAUSED)) {
            return false;
        }
        mDatabaseHelper.updateDownloadStatus(info.mId, DownloadInfo.STATUS_PAUSED);
        return true;
    }

    /**
     * Clears the control flag and wakes the service. Returns false when there is no row or the
     * write fails. The row's status is not changed here.
     */
    public boolean resumeDownload(Catalog catalog) {
        DownloadInfo info = getDownloadInfo(catalog);
        if (info == null || !mDatabaseHelper.controlDownload(info.mId, 0)) {
            return false;
        }
        startService();
        return true;
    }

    /**
     * Stops the download of the catalog and deletes its row, content and files.
     */
    public boolean deleteDownload(Catalog catalog) {
        // The deleted flag is set before the row is removed. A service loop working on this
        // download then sees the flag, or finds no row, at its next page check and returns.
        mDatabaseHelper.updateDownloadDeleted(catalog.getCustomer(), catalog.getCatalog());
        mDatabaseHelper.deleteDownload(mDatabaseHelper.getDownloadId(catalog.getCustomer(), catalog.getCatalog()));
        return Catalog.deleteCatalog(catalog);
    }

    /**
     * Uses the application context, so the request does not depend on any activity. IntentService
     * handles the queued start intents one after another on its worker thread.
     */
    public void startService() {
        Application.getAppContext().startService(new Intent(Application.getAppContext(), DownloadService.class));
    }

    /**
     * Fetches the edition XML of a stored catalog and stores its articles, sections, categories,
     * zones and the template package they are shown with. Blocks; returns whether the catalog
     * has articles now.
     */
    public static boolean downloadXml(Catalog catalog) {
        // Catalogs not yet stored (negative database id) are refused before any request is made.
        if (catalog == null || catalog.getDatabaseID() < 0) {
            return false;
        }
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();
        Response response = null;
        try {
            // The url resource is formatted with customer, catalog number and version, in that
            // order.
            response = URLHelper.getHttpResponse(Application.getVR().getString(R.string.url_catalog_xml, catalog.getCustomer(),
                    catalog.getCatalog(), catalog.getVersion()));
            EditionParser parser = new EditionParser(catalog);
            // The body is parsed in full before anything is written, so a failed request or a
            // failed parse leaves the stored data as it was.
            parser.parse(response.body().byteStream());
            databaseHelper.updateCatalog(parser.getCatalog());
            databaseHelper.insertParsedDataIntoDatabase(catalog, parser.getArticles(), parser.getSections(), parser.getCategories(),
                    parser.getEnrichments(), parser.getHitZones());
            // Article images are fetched on the thread pool and may still be loading when this
            // method returns.
            new DownloadArticleImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parser.getArticles());
            UpdateTemplatePackageTask.TemplatePackageInfo info = UpdateTemplatePackageTask.getTemplatePackageInfo(catalog);
            // The template package is only updated when a non-empty url is set, and that update
            // runs on this thread.
            if (info.getUrl() != null && info.getUrl().length() > 0) {
                new UpdateTemplatePackageTask(catalog.getCustomer(), catalog.getFolderId(), info.getUrl(), info.getHash(), null)
                        .updateTemplatePackage();
            }
        } catch (IOException e) {
            // Failures are only logged; the result below still counts articles that were stored
            // earlier.
            L.e(TAG, e.getMessage(), e);
        } finally {
            Utils.closeResponse(response);
        }
        // This check also runs after a failure, so a catalog with older stored articles still
        // returns true.
        return databaseHelper.hasArticles(catalog, null);
    }

    /**
     * running and complete mark the phase: true/false when a download starts, false/true when it
     * has finished, and false/false after a failure.
     */
    static void sendStatus(String customer, int catalog, boolean running, boolean complete) {
        Intent intent = new Intent(ACTION_DOWNLOAD_STATUS);
        intent.putExtra("customer", customer);
        intent.putExtra("catalog", catalog);
        intent.putExtra("download_running", running);
        intent.putExtra("download_complete", complete);
        LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
    }
}
