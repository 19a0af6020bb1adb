/*
 * Opens editions in SpreadActivity the way the app does, from a library cover tap or an edition
 * deep link, after LibraryTest has fetched them. It then drives the viewer by touch, through the
 * two page bars and through a hit zone. Downloads run on the test thread by calling the download
 * service's handler through reflection. Page images come from background tasks, so helpers sleep
 * and advance the main looper until the shown spread has a drawable. After the viewer closes, the
 * library's grid and read progress are checked, including after a turn to landscape.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.adapters.SpreadAdapter;
import com.velrotor.reader.layout.PageBarHorizontalScrollView;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.HackyViewPager;
import com.velrotor.reader.view.ImageContainerGallery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import contentserver.ContentServer;

/**
 * The page viewer over editions of stubs/content that the app's own download code fetches, opened
 * from the library or by an edition link.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadActivityTest {

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /** Runs the download service on the download that was started. */
    private static void runDownload() throws Exception {
        // Takes the next started service intent, which is the download the app asked for, and
        // hands it straight to the protected onHandleIntent of a freshly created service. The
        // download therefore runs on the test thread and has finished when this returns.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Method handle = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(DownloadService.class).create().get(), started);
    }

    /** Runs the main looper while the page tasks work. */
    private static void idle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep plus 50 ms of looper time give about half a second of both
        // real time and main-looper time to the page tasks.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** The shown spread's image, once its page task has made it (a loaded machine takes a while). */
    private static android.graphics.drawable.Drawable drawn(SpreadActivity viewer) throws InterruptedException {
        // Tries up to 40 idle rounds, about 20 seconds, and the final read may still be null if
        // the task never finished.
        for (int i = 0; i < 40 && shown(viewer).getDrawable() == null; i++) {
            idle();
        }
        return shown(viewer).getDrawable();
    }

    private static SpreadRecyclingImageView shown(SpreadActivity viewer) {
        HackyViewPager pager = (HackyViewPager) viewer.findViewById(R.id.spread_pager);
        SpreadAdapter adapter = (SpreadAdapter) pager.getAdapter();
        // Logs the current spread as a 1-based number, the spread count and the spread's left page
        // to standard output.
        System.out.println("Spread " + (pager.getCurrentItem() + 1) + "/" + adapter.getCount() + " shows page "
                + adapter.getSpreadForPosition(pager.getCurrentItem()).pages.leftPage);
        // The fragment registered for the current position has the image view as its view, which
        // is what the cast relies on.
        return (SpreadRecyclingImageView) adapter.getRegisteredFragment(pager.getCurrentItem()).getView();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, x and y are in the view's own
        // coordinates, and meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void libraryEditionTurnsJumpsOpensAHitZoneAndTheLibraryShowsTheProgress() throws Exception {
        LibraryTest.download(1001);
        ActivityController<LibraryActivity> libraryScreen = LibraryTest.open("library", LibraryActivity.class);
        LibraryActivity library = libraryScreen.get();
        // 1001 is the oldest edition: the library's last (another test may download 1002)
        RecyclerView grid = LibraryTest.list(library, R.id.library_recycler_view);
        // The grid's last child is the oldest edition, so this taps the cover overlay of 1001.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.library_item_frontpage_feedback_overlay).performClick();
        Intent opened = AppStart.nextStarted(library, 3000);
        // The library is paused and stopped as it would be under the viewer, and is restarted
        // later to receive the viewer's result.
        libraryScreen.pause().stop();
        ActivityController<SpreadActivity> controller = Robolectric.buildActivity(SpreadActivity.class, opened).setup();
        SpreadActivity viewer = controller.get();
        // The first page shows its image, not a blank page
        assertEquals("Demo Daily", viewer.getTitle());
        assertNotEquals(768, drawn(viewer).getIntrinsicWidth());
        assertEquals(1, viewer.getCurrentPageNumber());

        // A swipe to the left shows the next spread
        View pager = viewer.findViewById(R.id.spread_pager);
        // The swipe goes down at x 300, moves through 280, 240, 200, 160, 120 and 80 at a fixed y
        // of 200, and lifts at 40, so it travels 260 pixels to the left.
        touch(pager, MotionEvent.ACTION_DOWN, 300, 200);
        for (int x = 280; x > 40; x -= 40) {
            touch(pager, MotionEvent.ACTION_MOVE, x, 200);
        }
        touch(pager, MotionEvent.ACTION_UP, 40, 200);
        idle();
        SpreadRecyclingImageView page2 = shown(viewer);
        assertEquals(2, viewer.getCurrentPageNumber());

        // The hit zone at the foot of page 2 opens its article
        page2.draw(new Canvas(Bitmap.createBitmap(page2.getWidth(), page2.getHeight(), Bitmap.Config.ARGB_8888)));
        // The view was first drawn into an offscreen bitmap. The source point 384, 960 is then
        // mapped to view coordinates with the view's zone scale, and the tap lands at that point.
        PointF zone = page2.sourceToViewCoordForZones(384, 960, page2.getZoneScale());
        touch(page2, MotionEvent.ACTION_DOWN, zone.x, zone.y);
        touch(page2, MotionEvent.ACTION_UP, zone.x, zone.y);
        idle();
        // The viewer itself starts the article, so the intent is read from the viewer's shadow
        // rather than through AppStart.
        Intent article = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.velrotor.reader.DynamicArticleActivity", article.getComponent().getClassName());
        assertEquals("1001-a1", article.getStringExtra("extra_article_ref"));

        // The gallery page bar opens on a tap and jumps to page 1
        View galleryBar = viewer.getFragmentManager().findFragmentById(R.id.page_bar_container).getView();
        // A click on the bar's view opens the gallery, and idling lets the gallery fill before an
        // item is clicked.
        galleryBar.performClick();
        idle();
        ImageContainerGallery gallery = (ImageContainerGallery) galleryBar.findViewById(R.id.pages);
        // The item view is taken from the gallery's own adapter at position 0, so performItemClick
        // gets a real view for page 1.
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        idle();
        // The returned view is unused here; the call logs the current spread before the page
        // number is checked.
        shown(viewer);
        assertEquals(1, viewer.getCurrentPageNumber());

        // The page overview bar jumps to page 3
        PageBarHorizontalScrollView pageBar = (PageBarHorizontalScrollView) viewer.findViewById(R.id.spread_page_bar);
        ((ViewGroup) pageBar.getPageBar()).getChildAt(2).performClick();
        // The third child of the overview bar belongs to page 3, as the assertion below confirms.
        idle();
        shown(viewer);
        assertEquals(3, viewer.getCurrentPageNumber());

        // Back in the library, the edition's read progress bar stands at page 3 of 3
        viewer.onBackPressed();
        // The viewer is destroyed before the library receives its result and restarts, and the
        // grid is then looked up again from the restarted library.
        controller.pause().stop().destroy();
        // The library gets RESULT_CANCELED with no data for the intent it started.
        shadowOf(library).receiveResult(opened, android.app.Activity.RESULT_CANCELED, null);
        libraryScreen.restart().resume();
        grid = LibraryTest.list(library, R.id.library_recycler_view);
        ProgressBar progress = (ProgressBar) grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.library_read_progress_bar);
        // Progress 3 with a maximum of 3 means the last page viewed was page 3 of the three pages.
        assertEquals(3, progress.getProgress());
        assertEquals(3, progress.getMax());

        // Turned to landscape (the platform tells the application, then makes the screen anew), the
        // library shows three columns
        RuntimeEnvironment.setQualifiers("+land");
        // The application's onConfigurationChanged is called by hand with the new configuration
        // before recreate, in that order.
        RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        grid = (RecyclerView) libraryScreen.recreate().get().findViewById(R.id.library_recycler_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void linkedEditionFollowsItsDownloadAndAMissingPageFileShowsABlankPage() throws Exception {
        // Edition 1002 is opened by deep link before its data is on the device, and runDownload
        // below fetches it.
        LibraryTest.download();
        BaseActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        screen.handleDeepLinking(new Intent(Intent.ACTION_VIEW, Uri.parse("velrotor://open?catalog=1002")));
        // The viewer is built from the intent the deep link started, before the download has run.
        SpreadActivity viewer = Robolectric.buildActivity(SpreadActivity.class, AppStart.nextStarted(screen, 3000)).setup().get();
        idle();
        // The edition's data and pages arrive: the first page shows its image
        runDownload();
        idle();
        assertNotEquals(768, drawn(viewer).getIntrinsicWidth());

        Catalog catalog = DatabaseHelper.getDatabaseHelper().getCatalog("demo", 1002);
        // Deleting the stored catalog's page 1 background file leaves the next viewer without that
        // page's image.
        Storage.getInstance().deleteFile(catalog.getLocalFileLocation(FileType.BACKGROUND, 1));
        // A second viewer is opened straight from the catalog through Keys.CATALOG, without the
        // library or a link.
        viewer = Robolectric.buildActivity(SpreadActivity.class, new Intent().putExtra(Keys.CATALOG, catalog)).setup().get();
        idle();
        // A white page of the edition's page size
        assertEquals(catalog.getWidth(), drawn(viewer).getIntrinsicWidth());
    }

    /** The page bar open when the reader turns to landscape is still filled with the edition's pages. */
    @Test
    public void openPageBarKeepsItsPagesWhenTheReaderTurns() throws Exception {
        LibraryTest.download(1001);
        ActivityController<LibraryActivity> libraryScreen = LibraryTest.open("library", LibraryActivity.class);
        LibraryActivity library = libraryScreen.get();
        RecyclerView grid = LibraryTest.list(library, R.id.library_recycler_view);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.library_item_frontpage_feedback_overlay).performClick();
        // Follows the same path as the first test: tap the last grid item, take the started
        // intent, then pause and stop the library.
        Intent opened = AppStart.nextStarted(library, 3000);
        libraryScreen.pause().stop();
        ActivityController<SpreadActivity> controller = Robolectric.buildActivity(SpreadActivity.class, opened).setup();
        View galleryBar = controller.get().getFragmentManager().findFragmentById(R.id.page_bar_container).getView();
        galleryBar.performClick();
        idle();
        // This is the page count in portrait with the bar open, and it is compared with the count
        // after the turn.
        int items = ((ImageContainerGallery) galleryBar.findViewById(R.id.pages)).getAdapter().getCount();
        assertNotEquals(0, items);

        RuntimeEnvironment.setQualifiers("+land");
        // recreate rebuilds the viewer under the landscape qualifiers, so the gallery is looked up
        // on the new instance.
        SpreadActivity turned = controller.recreate().get();
        idle();
        ImageContainerGallery gallery = (ImageContainerGallery) turned.findViewById(R.id.pages);
        assertNotNull(gallery.getAdapter());
        assertEquals(items, gallery.getAdapter().getCount());
        // getPageNumber returns an array, and the first entry for the gallery's first item must be
        // page 1.
        assertEquals(1, ((PageImageContainer) gallery.getAdapter().getItem(0)).getPageNumber()[0]);
    }
}
