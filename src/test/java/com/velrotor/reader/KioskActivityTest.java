/*
 * Tests start the kiosk over a local content server. The server serves a temporary copy of the
 * stub content whose dates are rewritten relative to now, so the date tabs and today's cards do
 * not depend on when the tests run. Each test goes through startKiosk, which builds the splash
 * screen, follows the intent it starts into the kiosk and runs the main looper until the loading
 * spinner is off. The user's credentials, the database, storage and the HTTP cache outlive a test,
 * so the setup resets them before each one. Sign-in is driven by hand: a click records an intent,
 * LoginTest signs in, and the login's result is fed back to the kiosk. The download then runs by
 * calling DownloadService's handler through reflection on the service intent the app queued.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import contentserver.ContentServer;

/**
 * The kiosk as the app's start opens it, over a copy of stubs/content whose editions are dated
 * today, five and six days ago, and whose feed and playlist items are dated today and yesterday.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    /**
     * Intent extra under which the reader receives an already downloaded Catalog; the tests read a
     * null here as the path that must download first.
     */
    private static final String CATALOG = "com.velrotor.reader.catalog";

    /**
     * A new folder per test, removed afterwards, so one test's edits to the served files never
     * reach the next.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * The served copy that read and write resolve names against; tests edit it before they start
     * the kiosk.
     */
    private File mContent;
    /**
     * Kept because startKiosk has to point the app at it again after the splash screen.
     */
    private String mBase;

    @Before
    public void startServer() throws Exception {
        mContent = mTmp.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), mContent);
        String xml = read("demo/kiosk.xml");
        // Offsets in days, paired by index with catalogs 1003, 1002 and 1001 through 3 - i: at i =
        // 1 the pattern is built for catalog 1002, whose published value becomes day(-5).
        int[] days = {0, -5, -6};
        for (int i = 0; i < days.length; i++) {
            // The $1 group puts the matched catalog and published tags back, so only the date
            // after them changes; a catalog whose tags are not adjacent in that order is left as
            // it was.
            xml = xml.replaceAll("(<catalog>100" + (3 - i) + "</catalog><published>)[-0-9]+", "$1" + day(days[i]));
        }
        write("demo/kiosk.xml", xml);
        // The feed's and the playlist's items of the sample's last two days move along to today and yesterday.
        for (String feed : new String[] {"rss.xml", "youtube/demo_playlist.json"}) {
            write(feed, read(feed).replace("2026-12-14", day(0)).replace("2026-12-13", day(-1)));
        }
        // The base this returns is what AppStart.pointAt aims the app's requests at.
        mBase = ContentServer.start(0, mContent);
        AppStart.pointAt(mBase);
        // Responses cached while serving an earlier test's copy could otherwise be returned
        // instead of this test's edited files.
        OkHttpClientFactory.getInstance().cache().evictAll();
        // Storage keeps the root it first made, maybe an earlier test's: that root is mounted.
        ShadowEnvironment.setExternalStorageState(Storage.getInstance().getFile(null), Environment.MEDIA_MOUNTED);
        // The app's singletons outlive a test: each starts signed out, with edition 1003 not downloaded.
        User.clearCredentials();
        // A 1003 downloaded by an earlier test would make the cover open the reader directly and
        // skip the sign-in path.
        Catalog downloaded = DatabaseHelper.getDatabaseHelper().getCatalog("demo", 1003);
        if (downloaded != null) {
            new DownloadManager().deleteDownload(downloaded);
        }
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void startShowsEditionsInDateTabs() throws Exception {
        KioskActivity kiosk = startKiosk();
        // The tab titles are read from the first child of the sliding tabs view, one text1 label
        // per tab.
        List<String> tabs = texts((ViewGroup) ((ViewGroup) kiosk.findViewById(R.id.kiosk_sliding_tabs)).getChildAt(0));
        // Same five-day offset as the setup, but formatted with the app's kiosk_date pattern in
        // the default locale, so the expected title follows whatever that string resource holds.
        String older = new SimpleDateFormat(kiosk.getString(R.string.kiosk_date), Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 5 * 86400000L));
        assertEquals("[Regions, Today, " + older + ", Archive]", tabs.toString());
        // Today's cards: cover, demo, then one card per source and round (the priorities are all 1):
        // the video of the day, the RSS item of the day, the two teasers (landscape, then left image).
        RecyclerView cards = (RecyclerView) pager(kiosk).getRegisteredFragment(1).getView().findViewById(R.id.kiosk_content_recycler_view);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            types.add(cards.getAdapter().getItemViewType(i));
        }
        assertEquals("[1, 8, 4, 5, 2, 7]", types.toString());
    }

    /** The chosen region of a two-level structure is listed, reloads the kiosk and stays chosen. */
    @Test
    public void regionChoiceReloadsEditionsAndIsKept() throws Exception {
        // A root folder with two child folders, whose customers are demo and north.
        write("structure.xml", "<structure><folder id=\"0\"><customer>demo</customer><name>All</name>"
                + "<folder id=\"1\"><customer>demo</customer><name>Demo Daily</name></folder>"
                + "<folder id=\"2\"><customer>north</customer><name>North</name></folder></folder></structure>");
        // The north kiosk copies demo's, with catalogs 100x renamed 200x: the asserts can then
        // tell which region's list loaded, as 1003 against 2003.
        write("north/kiosk.xml", read("demo/kiosk.xml").replace("<customer>demo", "<customer>north")
                .replace("<folder>1", "<folder>2").replace("<catalog>100", "<catalog>200"));
        KioskActivity kiosk = startKiosk();
        assertEquals(1003, pager(kiosk).getProvisionals().get(0).getCatalog());
        RecyclerView regions = (RecyclerView) pager(kiosk).getRegisteredFragment(0).getView().findViewById(R.id.regionpicker_recyclerview);
        ((View) find(regions, "North").getParent()).performClick();
        // The choice reloads the editions in the background, so the test waits for the spinner
        // again.
        waitForKiosk(kiosk);
        assertEquals(2003, pager(kiosk).getProvisionals().get(0).getCatalog());
        // A fresh start after finishing shows that the choice was stored, not just held by this
        // activity.
        kiosk.finish();
        assertEquals("north", startKiosk().getCustomerPrefix());
    }

    /**
     * A cover not downloaded opens the login screen; its sign-in result (request 9001) starts the download and the reader.
     * Downloaded, the cover opens the reader itself; with its last page gone it downloads again.
     */
    @Test
    public void coverOpensThroughSignInAndDownloadThenDirectly() throws Exception {
        // Reports the storage root with all 1000 of its 1000 blocks free and available, so the
        // download has room.
        ShadowStatFs.registerStats(Storage.getInstance().getFile(null), 1000, 1000, 1000);
        KioskActivity kiosk = startKiosk();
        RecyclerView cards = (RecyclerView) pager(kiosk).getRegisteredFragment(1).getView().findViewById(R.id.kiosk_content_recycler_view);
        // The cover is the first child of the front-page placeholder in the first card.
        View cover = ((ViewGroup) cards.getChildAt(0).findViewById(R.id.kiosk_placeholder_view_front_page)).getChildAt(0);
        cover.performClick();
        Intent toLogin = AppStart.nextStarted(kiosk, 10000);
        LoginBuyActivity login = (LoginBuyActivity) AppStart.start(toLogin);
        AppStart.print(login);
        LoginTest.signIn(login, "secret");
        // Hands the login's result code and data to the kiosk as its activity result, which is
        // what starts the download and the reader.
        shadowOf(kiosk).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent reader = AppStart.nextStarted(kiosk, 10000);
        assertEquals(SpreadActivity.class.getName(), reader.getComponent().getClassName());
        // No Catalog extra: at this point the edition is not downloaded yet.
        assertNull(reader.getSerializableExtra(CATALOG));
        // The download is not run by the test environment on its own: calling the handler through
        // reflection, with the intent the app queued, runs it on the test thread before the next
        // click.
        Method download = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        download.setAccessible(true);
        download.invoke(Robolectric.buildService(DownloadService.class).create().get(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        cover.performClick();
        // Now downloaded, the cover passes its Catalog along, so the reader opens without a
        // download.
        Catalog catalog = (Catalog) AppStart.nextStarted(kiosk, 10000).getSerializableExtra(CATALOG);
        assertEquals(1003, catalog.getCatalog());
        Storage.getInstance().deleteFile(catalog.getLocalFileLocation(FileType.VECTOR_FORMAT, 3));
        cover.performClick();
        // Without that page file the edition counts as incomplete again, and the reader is started
        // without a Catalog.
        assertNull(AppStart.nextStarted(kiosk, 10000).getSerializableExtra(CATALOG));
    }

    /**
     * A teaser of an edition not downloaded opens the login screen; after the sign-in and the
     * download the reader opens the teaser's article. Downloaded, the teaser opens it directly.
     */
    @Test
    public void teaserOpensItsArticleThroughSignInAndDownload() throws Exception {
        ShadowStatFs.registerStats(Storage.getInstance().getFile(null), 1000, 1000, 1000);
        KioskActivity kiosk = startKiosk();
        View teaser = teaser(kiosk, "Local team wins the cup");
        teaser.performClick();
        Intent toLogin = AppStart.nextStarted(kiosk, 10000);
        LoginBuyActivity login = (LoginBuyActivity) AppStart.start(toLogin);
        LoginTest.signIn(login, "secret");
        shadowOf(kiosk).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The reader is built from the intent the kiosk started after the sign-in result.
        SpreadActivity reader = (SpreadActivity) AppStart.start(AppStart.nextStarted(kiosk, 10000));
        // Until the download is done, the reader starts nothing.
        assertNull(shadowOf(reader).getNextStartedActivity());
        Method download = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        download.setAccessible(true);
        download.invoke(Robolectric.buildService(DownloadService.class).create().get(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Once the download is done, the reader starts the teaser's article, which is built here.
        Activity article = AppStart.start(AppStart.nextStarted(reader, 10000));
        // The article sets its title from work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local team wins the cup", article.getTitle().toString());
        teaser.performClick();
        // The second click skips the reader and goes straight to the article screen.
        assertEquals(DynamicArticleActivity.class.getName(), AppStart.nextStarted(kiosk, 10000).getComponent().getClassName());
    }

    /** An empty kiosk file leaves the kiosk without pages and its spinner off. */
    @Test
    public void emptyKioskFileShowsNoEditions() throws Exception {
        write("demo/kiosk.xml", "<items></items>");
        KioskActivity kiosk = startKiosk();
        // A null adapter shows that the pager was never set up.
        assertNull(pager(kiosk));
        assertFalse(kiosk.findViewById(R.id.kiosk_download_progress_bar).isShown());
    }

    /** The pull message pops up at the first start only; a newer pull.json pops up at the next start. */
    @Test
    public void pullMessageShowsOnceUntilANewerOne() throws Exception {
        AppStart.runTasksInLine();
        assertEquals("Welcome to the demo edition", pulled(startKiosk()));
        assertNull(pulled(startKiosk()));
        write("demo/pull.json", "{\"id\":2,\"message\":\"Extra edition out\"}");
        assertEquals("Extra edition out", pulled(startKiosk()));
    }

    /** An archive grid whose kiosk list comes back empty shows the demo card and its loading row. */
    @Test
    public void emptyArchiveGridShowsDemoCard() throws Exception {
        KioskActivity kiosk = startKiosk();
        // The grid gets edition 1003 of demo, fetched while the kiosk file still lists it.
        Provisional demo = Provisional.getProvisional("demo", 1003);
        write("demo/kiosk.xml", "<items></items>");
        // Evicting the cache makes the grid's own fetch read the emptied file, not the response
        // kept from the kiosk's start.
        OkHttpClientFactory.getInstance().cache().evictAll();
        AppStart.runTasksInLine();
        KioskGridFragment grid = KioskGridFragment.newInstance("demo", true, demo);
        // commitNow adds the fragment at once, so its view exists on the next line.
        kiosk.getSupportFragmentManager().beginTransaction().add(R.id.kiosk_fragment_placeholder, grid).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = (RecyclerView) grid.getView().findViewById(R.id.archive_recycler_view);
        // A RecyclerView creates its item views only once it is measured and laid out; 768 by 2000
        // pixels leaves room for both rows.
        cards.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 768, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[3, 2]", types(cards).toString());
        assertNotNull(cards.getChildAt(0).findViewById(R.id.demo_issue_card_view));
    }

    /** Started offline, the kiosk opens the library and finishes; its load, run after the destroy, ends quietly. */
    @Test
    public void offlineStartFinishesAndItsLoadEndsAfterDestroy() throws Exception {
        // The executor only collects the tasks, so their bodies run only when the loop below runs
        // them, after the destroy.
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        // No active network info is how the kiosk sees that it is offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Only create is needed: the kiosk already finishes and starts the library there.
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).create();
        assertTrue(controller.get().isFinishing());
        assertEquals(LibraryActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
        // An index loop also runs tasks that are appended while the list is worked through; an
        // enhanced for would throw on such an append.
        for (int i = 0; i < queued.size(); i++) {
            queued.get(i).run();
        }
        // Delivers whatever the tasks posted back to the destroyed kiosk; the test passes if
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A date page that the pager drops and builds again still has its RSS card. */
    @Test
    public void rebuiltDatePageKeepsItsRssCard() throws Exception {
        KioskActivity kiosk = startKiosk();
        ViewPager pages = (ViewPager) kiosk.findViewById(R.id.kiosk_view_pager);
        // With page 3 current and a limit of 1, only pages 2 and 3 are kept, so the pager drops
        // page 1.
        pages.setOffscreenPageLimit(1);
        pages.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pager(kiosk).getRegisteredFragment(1));
        // Going back makes the pager build page 1's fragment again.
        pages.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = (RecyclerView) pager(kiosk).getRegisteredFragment(1).getView().findViewById(R.id.kiosk_content_recycler_view);
        assertEquals("[1, 8, 4, 5, 2, 7]", types(cards).toString());
    }

    /** The view types of a card list's items. */
    private static List<Integer> types(RecyclerView cards) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            types.add(cards.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** The message of the kiosk's pull popup, or null without one. */
    private static String pulled(KioskActivity kiosk) {
        // Looked up in the platform fragment manager, not the support one, under the popup's tag.
        DialogFragment popup = (DialogFragment) kiosk.getFragmentManager().findFragmentByTag("PULL_NOTIFICATION");
        return popup == null ? null : ((TextView) popup.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private KioskActivity startKiosk() throws Exception {
        // setup takes the splash screen through its whole start, which makes it start its next
        // screen.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = AppStart.nextStarted(splash, 10000);
        // The splash's app configuration drops the test's URL values: they are set again.
        AppStart.pointAt(mBase);
        KioskActivity kiosk = (KioskActivity) AppStart.start(next);
        waitForKiosk(kiosk);
        return kiosk;
    }

    /** Runs the main looper until the kiosk's spinner is off. */
    static void waitForKiosk(KioskActivity kiosk) throws InterruptedException {
        // i == 0 makes the looper run at least once even before the spinner is shown; at most 200
        // rounds of 50 ms each, about ten seconds, are waited.
        for (int i = 0; i < 200 && (i == 0 || kiosk.findViewById(R.id.kiosk_download_progress_bar).isShown()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Runs whatever was posted in the round that turned the spinner off.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clickable card of the teaser with the title, on the kiosk's first date tab. */
    static View teaser(KioskActivity kiosk, String title) {
        RecyclerView cards = (RecyclerView) pager(kiosk).getRegisteredFragment(1).getView().findViewById(R.id.kiosk_content_recycler_view);
        // 8000 pixels of height let every card of the day be laid out, so find can reach the
        // title's view.
        cards.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 768, 8000);
        View teaser = find(cards, title);
        // The title's own view may have no click listener; the first ancestor that has one is the
        // card.
        while (!teaser.hasOnClickListeners()) {
            teaser = (View) teaser.getParent();
        }
        return teaser;
    }

    /**
     * Null when the kiosk has not set an adapter on the pager, as with an empty kiosk file.
     */
    static KioskFragmentPagerAdapter pager(KioskActivity kiosk) {
        return (KioskFragmentPagerAdapter) ((ViewPager) kiosk.findViewById(R.id.kiosk_view_pager)).getAdapter();
    }

    /**
     * A depth-first search in child order that returns the first TextView whose text equals the
     * given one, or null.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Each tab's child holds its title in a text1 view.
            texts.add(((TextView) child.findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    private static String day(int offset) {
        // offset * 86400000L is a long product, so there is no int overflow; day(-1) is 24 hours
        // ago, written with US digits as yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    private String read(String name) throws Exception {
        return FileUtils.readFileToString(new File(mContent, name), "UTF-8");
    }

    private void write(String name, String text) throws Exception {
        // Missing parent folders are created, as north/ needs for its kiosk file.
        FileUtils.writeStringToFile(new File(mContent, name), text, "UTF-8");
    }
}
