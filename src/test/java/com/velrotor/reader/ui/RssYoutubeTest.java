/*
 * Exercises the RSS and YouTube screens against a content server that serves a per-test copy of
 * stubs/content. Tests can delete or rewrite the served files without touching the stubs. setUp
 * starts the server over that copy, points the app at it, runs tasks in line and fakes a mounted
 * storage volume, and the server is stopped after every test. openRss builds the RSS screen from
 * the app's own intent and drains the main looper so the feed has loaded before the pager is read.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.velrotor.reader.AppStart;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.layout.NavDrawerItemYoutube;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class RssYoutubeTest {

    /**
     * The rule creates a fresh temporary folder for each test and removes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Holds the served copy of the content, which the offline test edits while the server runs.
     */
    private File mContent;

    @Before
    public void setUp() throws Exception {
        mContent = mFolder.newFolder("content");
        FileUtils.copyDirectory(new File("stubs/content"), mContent);
        // The value start returns is handed to AppStart.pointAt, so the app requests its content
        // from this server.
        String base = ContentServer.start(0, mContent);
        AppStart.pointAt(base);
        AppStart.runTasksInLine();
        File storage = Storage.getInstance().getFile(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // Registers stats on the storage file and marks it mounted, so the storage the app writes
        // its copies to is treated as available.
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    private static RssActivity openRss() {
        Intent intent = ActivityUtility.getIntentForClass(RssActivity.class.getName());
        RssActivity activity = Robolectric.buildActivity(RssActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The feed's items are listed under their category tabs; one opens, and its text zoom stays. */
    @Test
    public void feedIsListedByCategoryAndDetailKeepsTextZoom() {
        // the detail is for signed-in readers: the card asks the server first
        User.setCredentials("reader@example.com", "secret");
        RssActivity rss = openRss();
        ViewPager pager = (ViewPager) rss.findViewById(R.id.rss_view_pager);
        // The feed gives two category tabs, in this order.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("News", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Culture", pager.getAdapter().getPageTitle(1).toString());
        RecyclerView list = (RecyclerView) pager.getChildAt(0).findViewById(R.id.rss_content_recycler_view);
        // measure(0, 0) passes unspecified specs, and the layout then fixes a 480 by 800 box, so
        // item views exist for the click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent detail = shadowOf(rss).getNextStartedActivity();
        assertEquals(RssDetailActivity.class.getName(), detail.getComponent().getClassName());

        RssDetailActivity first = Robolectric.buildActivity(RssDetailActivity.class, detail).setup().get();
        // The bigger-text tap happens on one detail screen. A second screen built from the same
        // intent then reads a zoom of 110, so the setting outlives the screen that changed it.
        first.findViewById(R.id.rss_bigger_text).performClick();
        RssDetailActivity again = Robolectric.buildActivity(RssDetailActivity.class, detail).setup().get();
        ShadowLooper.idleMainLooper();
        WebView page = (WebView) again.findViewById(R.id.web_view);
        assertEquals(110, page.getSettings().getTextZoom());
    }

    /** In the detail, a link that no installed app opens neither crashes nor closes the screen. */
    @Test
    public void detailLinkThatNoAppOpensKeepsTheDetailOpen() {
        User.setCredentials("reader@example.com", "secret");
        RssActivity rss = openRss();
        ViewPager pager = (ViewPager) rss.findViewById(R.id.rss_view_pager);
        RecyclerView list = (RecyclerView) pager.getChildAt(0).findViewById(R.id.rss_content_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        RssDetailActivity detail = Robolectric.buildActivity(RssDetailActivity.class, shadowOf(rss).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // With checkActivities on, starting an activity that nothing resolves throws, as it does
        // on a device. The mailto link has no handler here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView page = (WebView) detail.findViewById(R.id.web_view);
        // A true result means the client took over the link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:editor@example.com"));
        ShadowLooper.idleMainLooper();
        assertFalse(detail.isFinishing());
    }

    /** Offline, items without a stored copy are left out; an empty feed shows the empty state. */
    @Test
    public void offlineLeavesOutItemsWithoutCopyAndEmptyFeedShowsEmptyState() throws Exception {
        openRss();
        Storage storage = Storage.getInstance();
        // Polls up to 100 times at 50 ms, about 5 seconds, until the worker thread has stored the
        // second item's copy.
        for (int i = 0; i < 100 && !storage.doesFileExists("rss/items/rss-0002.html"); i++) {
            Thread.sleep(50); // the copies are stored by a worker thread
        }
        // the server stays up, so the offline start's background save must not fetch the copy again
        assertTrue(new File(mContent, "help.html").delete());
        assertTrue(storage.deleteFile("rss/items/rss-0002.html"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info makes the app see itself as offline for the screens opened after this.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ViewPager offline = (ViewPager) openRss().findViewById(R.id.rss_view_pager);
        // With the second item's copy gone, only the News tab remains, so that item was left out
        // and its category went with it.
        assertEquals(1, offline.getAdapter().getCount());
        assertEquals("News", offline.getAdapter().getPageTitle(0).toString());

        // Serves an empty feed and deletes the stored rss folder, leaving no items for the next
        // screen to show.
        FileUtils.writeStringToFile(new File(mContent, "rss.xml"), "<fullrss></fullrss>", "UTF-8");
        storage.deleteDirectory(storage.getFile("rss"));
        RssActivity empty = openRss();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.rss_empty_state_layout).getVisibility());
    }

    /** The YouTube item lists the playlist; a click plays it, and the player hands the time back. */
    @Test
    public void playlistIsListedAndThePlayerHandsBackTheTime() {
        // The settings screen only serves as a context for inflating the drawer's YouTube item.
        Activity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NavDrawerItemYoutube item = (NavDrawerItemYoutube) android.view.LayoutInflater.from(host)
                .inflate(R.layout.navdrawer, null).findViewById(R.id.nav_drawer_item_youtube);
        item.startActivity();
        // The item starts the overview through the application, so its intent is read from the
        // application's shadow.
        Intent overview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        YoutubeOverviewActivity youtube = Robolectric.buildActivity(YoutubeOverviewActivity.class, overview).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) youtube.findViewById(R.id.youtube_player_recycler_view);
        assertTrue(list.getAdapter().getItemCount() > 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.getChildAt(1).performClick();
        // The player is started for a result, and pressing back must hand extras back to the
        // overview.
        Intent play = shadowOf(youtube).getNextStartedActivityForResult().intent;
        assertEquals(YoutubeDialogActivity.class.getName(), play.getComponent().getClassName());
        YoutubeDialogActivity player = Robolectric.buildActivity(YoutubeDialogActivity.class, play).setup().get();
        player.onBackPressed();
        assertTrue(shadowOf(player).getResultIntent().getExtras().size() > 0);

        // Without an API key nothing is asked for and the list stays empty.
        Application.getVR().insertKeyValue("google_developer_api_key", "");
        YoutubeOverviewActivity noKey = Robolectric.buildActivity(YoutubeOverviewActivity.class, overview).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView none = (RecyclerView) noKey.findViewById(R.id.youtube_player_recycler_view);
        assertEquals(0, none.getAdapter() == null ? 0 : none.getAdapter().getItemCount());
    }
}
