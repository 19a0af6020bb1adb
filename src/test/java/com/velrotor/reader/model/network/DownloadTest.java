/*
 * Exercises the whole download path of an edition against a local content server that is started
 * once for the class and stopped after it. The path covers sign-in through Authenticate, the
 * download manager's start, pause, resume and delete, and DownloadService handling the start
 * intent when the test calls it by hand. Before each test every url_* setting is pointed at that
 * server and background tasks run on the calling thread, so a test can assert right after each
 * call. Other tests cover a refused sign-in, how teasers and ads are stored, and a remote
 * configuration value that overrides a resource.
 */
package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.velrotor.reader.AppStart;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;

import contentserver.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Base address returned by the server start, shared by every test because the server lives for
     * the whole class.
     */
    private static String sBase;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the returned base carries that port, so
        // no test can rely on a fixed address.
        sBase = ContentServer.start(0, new File("stubs/content"));
    }

    @AfterClass
    public static void stopServer() {
        ContentServer.stop();
    }

    /** Points every url_* setting at the server's port, and runs background tasks in line. */
    @Before
    public void pointAtServer() throws Exception {
        // Runs before each test because Robolectric gives every test a fresh application, so
        // settings made by an earlier test are not kept.
        AppStart.pointAt(sBase);
        AppStart.runTasksInLine();
    }

    @Test
    public void signedInEditionDownloadsWithPauseAndResumeThenIsDeleted() throws Exception {
        User.setCredentials("reader@example.com", "secret");
        File storage = Storage.getInstance().getFile(null);
        // The download needs mounted external storage that reports free blocks, so the test sets
        // both for the storage root.
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        Provisional provisional = Provisional.getProvisional("demo", 1001);
        AuthenticateResponse auth = Authenticate.authenticate(provisional);
        DownloadManager manager = new DownloadManager();
        // Starting the download stores the catalog and starts DownloadService through an intent
        // instead of downloading; that intent is read back so the service can be run by hand
        // below.
        assertTrue(manager.startDownload(provisional, auth));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());

        DatabaseHelper db = DatabaseHelper.getDatabaseHelper();
        Catalog catalog = db.getCatalog("demo", 1001);
        // The download is paused before the service ever runs, so the first service run must write
        // no pages.
        assertTrue(manager.pauseDownload(catalog));
        assertEquals(DownloadInfo.STATUS_PAUSED, manager.getDownloadInfo(catalog).mStatus);
        // This run of the service on the paused entry leaves page 1 unwritten.
        Robolectric.buildService(DownloadService.class).get().onHandleIntent(started);
        assertFalse(catalog.checkPageExists(1));
        // Resuming sets the entry back to pending rather than downloading at once; the second run
        // of the same intent then does the full download.
        assertTrue(manager.resumeDownload(catalog));
        assertEquals(DownloadInfo.STATUS_PENDING, manager.getDownloadInfo(catalog).mStatus);

        Robolectric.buildService(DownloadService.class).create().get().onHandleIntent(started);
        // Idling lets anything the service posted to the main thread run before the checks read
        // the stored status.
        ShadowLooper.idleMainLooper();
        DownloadInfo done = manager.getDownloadInfo(catalog);
        assertEquals(DownloadInfo.STATUS_SUCCESS, done.mStatus);
        // A finished download has counted exactly as many bytes as its expected total.
        assertEquals(done.mTotalBytes, done.mCurrentBytes);
        assertTrue(catalog.checkPagesExists() && catalog.checkPageExists(3));
        // Besides the pages, page 2 in the vector format, the articles, files version 1 and the
        // template package manifest must all be stored.
        assertTrue(Storage.getInstance().doesFileExists(catalog.getLocalFileLocation(FileType.VECTOR_FORMAT, 2)));
        assertTrue(db.hasArticles(catalog, null));
        assertEquals(1, db.getCatalog("demo", 1001).getCatalogFilesVersion());
        assertTrue(TemplatePackage.getTemplateManifest("demo", "1").exists());

        // Deleting removes the download record, the manifest file on disk and the template package
        // row, as the three checks below show.
        assertTrue(manager.deleteDownload(catalog));
        assertNull(manager.getDownloadInfo(catalog));
        assertFalse(TemplatePackage.getTemplateManifest("demo", "1").exists());
        assertNull(db.getTemplatePackage("demo", "1"));
    }

    @Test
    public void wrongPasswordGivesTheErrorAnswerAndNoDownload() throws Exception {
        // The server refuses these credentials and answers authenticate with the error no_access.
        User.setCredentials("reader@example.com", "wrong");
        Provisional provisional = Provisional.getProvisional("demo", 1002);
        AuthenticateResponse auth = Authenticate.authenticate(provisional);
        assertEquals("no_access", auth.getError());
        // The manager refuses a response that carries an error, so no catalog row is written for
        // the edition.
        assertFalse(new DownloadManager().startDownload(provisional, auth));
        assertNull(DatabaseHelper.getDatabaseHelper().getCatalog("demo", 1002));
    }

    @Test
    public void teasersAreReplacedOnlyByANewerVersionAndAdsAreNotStoredTwice() throws Exception {
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper();
        // The first update, given 0, stores the teasers; the second, given 1, returns false and
        // leaves the two stored teasers in place.
        assertTrue(new GetTeaserContent("demo", 1003).updateTeasers(0));
        assertFalse(new GetTeaserContent("demo", 1003).updateTeasers(1));
        assertEquals(2, db.getArticleTeaser("demo", 1003).size());
        // Fetching the same ad list twice must still leave one splash ad for this issue, so the
        // second fetch stores no duplicate.
        AdUtility.fetchAds(AdUtility.getAdsUrl());
        AdUtility.fetchAds(AdUtility.getAdsUrl());
        assertEquals(1, db.getAds(AdTypes.SPLASH, null, "demo", "1", null, null, false).size());
    }

    @Test
    public void appConfigurationOverridesAResourceValue() {
        // After the configuration is loaded from the server, its value for the kiosk redownload
        // period is returned in place of the integer resource.
        Application.getVR().updateConfiguration();
        assertEquals(60000, Application.getVR().getInteger(R.integer.kiosk_xml_redownload_period));
    }
}
