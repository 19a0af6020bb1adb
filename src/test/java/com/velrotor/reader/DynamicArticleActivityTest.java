/*
 * Each test starts a local content server over stubs/content, points the app at it, fakes mounted
 * storage with free space, signs in and downloads edition 1003 by calling DownloadService's
 * handler directly, so the edition is on disk before any screen opens. Articles are then reached
 * through the kiosk, library search, a bookmark card or a direct intent. What an article shows is
 * read as the toolbar title plus the plain text of the matching web page. The template tests serve
 * edited copies of the content folder to drive package updates, and the server is stopped after
 * every test.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SearchView;

import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.network.RemoveTemplatePackageTask;
import com.velrotor.reader.utilities.storage.Storage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import contentserver.ContentServer;

/**
 * The article screen over edition demo/1003 of stubs/content, downloaded through DownloadManager,
 * opened as a user does: a kiosk teaser (from the splash screen), a library search hit, a bookmark card.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicArticleActivityTest {

    /**
     * Holds the edited copies of the content folder; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Base address of the server started before each test; startKiosk points the app back at it
     * after the splash screen.
     */
    private String mBase;

    @Before
    public void downloadEdition() throws Exception {
        mBase = ContentServer.start(0, new File("stubs/content"));
        AppStart.pointAt(mBase);
        AppStart.runTasksInLine();
        File storage = Storage.getInstance().getFile(null);
        // Storage is reported as mounted and given registered block counts, so the download finds
        // a usable medium with room.
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        User.setCredentials("reader@example.com", "secret");
        download(1003);
    }

    /** Downloads the edition through DownloadManager and DownloadService. */
    private static void download(int catalog) throws Exception {
        Provisional provisional = Provisional.getProvisional("demo", catalog);
        // The download must be accepted; it queues a service intent, which is then taken from the
        // application's started services.
        assertTrue(new DownloadManager().startDownload(provisional, Authenticate.authenticate(provisional)));
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // onHandleIntent is not public, so it is called by reflection on a created service, and
        // the call returns once the handler does.
        Method onHandleIntent = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildService(DownloadService.class).create().get(), download);
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Opens the article as a teaser card's intent names it. */
    private static DynamicArticleActivity open(String refId) {
        // The extras a teaser card puts on its intent; the edition is demo/1003 and refId picks
        // the article.
        Intent intent = new Intent(Application.getAppContext(), DynamicArticleActivity.class)
                .putExtra("extra_customer", "demo").putExtra("extra_catalog_id", 1003).putExtra("extra_type", 1)
                .putExtra("extra_article_ref", refId).putExtra("extra_from_teaser_or_library", true);
        DynamicArticleActivity activity = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The toolbar title and the text of the pager's page that shows it. */
    private static String shown(DynamicArticleActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.article_pager);
        // The result has the form "title |" followed by page text, for example "Local team wins
        // the cup |Demo Daily ...".
        String shown = activity.getTitle() + " |";
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView webView = (WebView) pager.getChildAt(i).findViewById(R.id.article_webview);
            // HTML is reduced to text and runs of whitespace to one space, so assertions compare
            // plain sentences.
            String text = Html.fromHtml(shadowOf(webView).getLastLoadDataWithBaseURL().data).toString().replaceAll("\\s+", " ");
            // The pager may keep neighbouring pages loaded; only pages whose text contains the
            // title are appended.
            if (text.contains(activity.getTitle())) {
                shown += text;
            }
        }
        System.out.println(shown);
        return shown;
    }

    /** Starts the article screen that from started and lets it load. */
    private static DynamicArticleActivity opened(android.app.Activity from) throws Exception {
        // Waits for the next activity the given screen started, starts it and runs the main
        // looper's pending work.
        DynamicArticleActivity activity = (DynamicArticleActivity) AppStart.start(AppStart.nextStarted(from, 10000));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The kiosk as the app's start opens it. */
    private KioskActivity startKiosk() throws Exception {
        // The splash screen's next intent is the kiosk; the server address is set again before the
        // kiosk starts so it loads from this test's server.
        Intent next = AppStart.nextStarted(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), 10000);
        AppStart.pointAt(mBase);
        KioskActivity kiosk = (KioskActivity) AppStart.start(next);
        KioskActivityTest.waitForKiosk(kiosk);
        return kiosk;
    }

    @Test
    public void teaserOpensArticleSwipingShowsNextWhichIsBookmarkedListedAndOpensFromItsCard() throws Exception {
        KioskActivity kiosk = startKiosk();
        KioskActivityTest.teaser(kiosk, "Local team wins the cup").performClick();
        DynamicArticleActivity activity = opened(kiosk);
        assertTrue(shown(activity).startsWith("Local team wins the cup |Demo Daily"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.article_pager);
        Gallery gallery = (Gallery) pager.getChildAt(0).findViewById(R.id.article_gallery);
        assertNotNull(((ImageView) gallery.getAdapter().getItem(0)).getDrawable());
        shadowOf(activity).clickMenuItem(R.id.action_text_larger);
        // One step larger gives a text zoom of 110, and it reaches the next page's web view as
        // well as the first.
        assertEquals(110, ((WebView) pager.getChildAt(1).findViewById(R.id.article_webview)).getSettings().getTextZoom());
        pager.setCurrentItem(1);
        String shown = shown(activity);
        String title = activity.getTitle().toString();
        // Swiping away marks 1003-a1 read, and the title now belongs to another article.
        assertTrue(ArticleStatusHelper.isRead(1003, "1003-a1") && !title.startsWith("Local team"));
        // The second article is bookmarked; its title and shown text are kept for the checks
        // below.
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);

        BookmarksActivity bookmarks = LibraryTest.open("bookmarks", BookmarksActivity.class).get();
        RecyclerView list = LibraryTest.list(bookmarks, R.id.bookmarks_recycler_view);
        String listed = LibraryTest.texts(list);
        System.out.println(listed);
        assertTrue(listed.contains("|" + title + "|"));
        list.getChildAt(0).findViewById(R.id.bookmark_card).performClick();
        assertEquals(shown, shown(opened(bookmarks)));
    }

    /**
     * From the start, a teaser's article is composed with the edition's template package; a new
     * package that a later download cannot fetch leaves it, one that it brings shows the next time;
     * without a package the article shows the plain page.
     */
    @Test
    public void articleShowsTheTemplatePackageThenItsUpdateAndWithoutOneThePlainPage() throws Exception {
        KioskActivity kiosk = startKiosk();
        View teaser = KioskActivityTest.teaser(kiosk, "Local team wins the cup");
        teaser.performClick();
        String templated = shown(opened(kiosk));
        // With the package from the first download, the page starts with the edition name, date
        // and title.
        assertTrue(templated.startsWith("Local team wins the cup |Demo Daily 14 December 2026 Local team wins the cup Local team wins"));

        // An update whose zip cannot be fetched keeps the current templates.
        File content = mTmp.newFolder();
        // A copy of the content is served so its template description can be edited without
        // touching stubs/content.
        FileUtils.copyDirectory(new File("stubs/content"), content);
        // The description gets hash 2 and a zip that cannot be fetched; the download of 1001 then
        // meets this update.
        FileUtils.writeStringToFile(new File(content, "templates/demo.json"), "{\"zip_url\":\"http://localhost:8089/templates/gone.zip\",\"hash\":\"2\"}", "UTF-8");
        AppStart.pointAt(ContentServer.start(0, content));
        download(1001);
        teaser.performClick();
        assertEquals(templated, shown(opened(kiosk)));

        // Now the description with hash 2 names the real package and its article template is
        // replaced, so downloading 1002 brings in the new template.
        FileUtils.writeStringToFile(new File(content, "templates/demo.json"), "{\"zip_url\":\"http://localhost:8089/templates/demo.zip\",\"hash\":\"2\"}", "UTF-8");
        FileUtils.writeStringToFile(new File(content, "templates/demo/default/article.html"), "<p>Evening template</p><h1>[TITLE]</h1>", "UTF-8");
        AppStart.pointAt(ContentServer.start(0, content));
        download(1002);
        teaser.performClick();
        assertEquals("Local team wins the cup |Evening template Local team wins the cup", shown(opened(kiosk)).trim());

        // Removing the package from 1003's folder makes the article fall back to its plain page,
        // which starts with "Front page".
        new RemoveTemplatePackageTask("demo", DatabaseHelper.getDatabaseHelper().getCatalog("demo", 1003).getFolderId()).execute();
        teaser.performClick();
        assertTrue(shown(opened(kiosk)).startsWith("Local team wins the cup |Front page Local team wins the cup"));
    }

    /** A package whose zip breaks off is not taken as installed: the next download fetches it again. */
    @Test
    public void templatePackageThatBreaksOffIsFetchedAgain() throws Exception {
        // The database outlives a test: editions 1001 and 1002 are downloaded afresh
        for (int catalog : new int[] {1001, 1002}) {
            Catalog stored = DatabaseHelper.getDatabaseHelper().getCatalog("demo", catalog);
            if (stored != null) {
                new DownloadManager().deleteDownload(stored);
            }
        }
        File content = mTmp.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        FileUtils.writeStringToFile(new File(content, "templates/demo/default/article.html"), "<p>Evening template</p><h1>[TITLE]</h1>", "UTF-8");
        // The zip is built in memory from the manifest and the edited article template.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("manifest"));
        zip.write(FileUtils.readFileToByteArray(new File(content, "templates/demo/manifest")));
        zip.putNextEntry(new ZipEntry("default/article.html"));
        // putNextEntry has already written the second entry's header, so the cut keeps the whole
        // first entry, that header and 4 bytes of the template's data, with no central directory.
        int cut = bytes.size() + 4;
        zip.write(FileUtils.readFileToByteArray(new File(content, "templates/demo/default/article.html")));
        zip.close();
        FileUtils.writeByteArrayToFile(new File(content, "templates/cut.zip"), Arrays.copyOf(bytes.toByteArray(), cut));
        // The package description points at the cut zip with hash 2, so downloading 1001 starts
        // unpacking it and breaks off.
        FileUtils.writeStringToFile(new File(content, "templates/demo.json"), "{\"zip_url\":\"http://localhost:8089/templates/cut.zip\",\"hash\":\"2\"}", "UTF-8");
        AppStart.pointAt(ContentServer.start(0, content));
        download(1001);

        // The real package is offered with the same hash 2; as the broken one was not recorded as
        // installed, downloading 1002 fetches it.
        FileUtils.writeStringToFile(new File(content, "templates/demo.json"), "{\"zip_url\":\"http://localhost:8089/templates/demo.zip\",\"hash\":\"2\"}", "UTF-8");
        download(1002);
        assertEquals("Local team wins the cup |Evening template Local team wins the cup", shown(open("1003-a1")).trim());
    }

    @Test
    public void searchHitOpensItsArticleAndAnUnknownRefIsNotFound() throws Exception {
        LibraryActivity library = LibraryTest.open("library", LibraryActivity.class).get();
        SearchView search = (SearchView) library.findViewById(R.id.search_button_library);
        search.setIconified(false);
        // A query for weather; running the looper lets the results appear, and the first hit opens
        // the weather article.
        search.setQuery("weather", false);
        shadowOf(Looper.getMainLooper()).idle();
        LibraryTest.list(library, R.id.library_search_recycler_view).getChildAt(0).performClick();
        assertTrue(shown(opened(library)).startsWith("Weather for the week |"));

        // A ref missing from the edition finishes the screen at once and names the ref in a toast.
        assertTrue(open("1003-x9").isFinishing());
        assertEquals("Article 1003-x9 is not in this edition", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheTargetsAndSendsTheLinkWithTheServersToken() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Two share targets are registered for plain-text sends, and the share dialog must list
        // exactly these two.
        for (String app : new String[] {"com.twitter.android", "com.android.mms"}) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = app;
            target.activityInfo.name = app + ".Share";
            target.activityInfo.applicationInfo = new ApplicationInfo();
            target.nonLocalizedLabel = app;
            shadowOf(Application.getAppContext().getPackageManager()).addResolveInfoForIntent(send, target);
        }
        DynamicArticleActivity activity = open("1003-a1"); // it has a hit zone too
        shadowOf(activity).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Picks the second entry; the intent it starts carries the link as its text.
        shadowOf(dialog).clickOnItem(1);
        String link = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        System.out.println(link);
        // The token is the hexadecimal String.hashCode of customer and ref joined by a slash.
        assertEquals("http://localhost:8089/share/demo/1003/1003-a1?token=" + Integer.toHexString("demo/1003-a1".hashCode()), link);
        // The link's host is replaced by the running server's address to fetch the shared page,
        // which must carry the article's title.
        String page = IOUtils.toString(new URL(link.replace("http://localhost:8089", mBase)), "UTF-8");
        assertTrue(page.contains("<h1>Local team wins the cup</h1>"));
    }
}
