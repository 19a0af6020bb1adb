/*
 * Drives the library and bookmarks screens under Robolectric against the local content server.
 * Most tests first call download(), which runs the download service's intent handler directly on
 * the test thread. They then open a screen by its deep link with open(), lay out its lists with
 * list() and read their visible text with texts(), while idle() drains the main looper after each
 * action so posted work lands before the assertions. The server is stopped after every test, so
 * each test starts it again through download().
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import contentserver.ContentServer;

/**
 * The library of editions demo/1001 and 1002 of stubs/content, downloaded through DownloadManager
 * and DownloadService, opened by its deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Runs after every test, pass or fail, so the next test's download() can start the server
     * again.
     */
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * Prepares the environment and then downloads each given demo catalog in turn. It starts the
     * server, makes tasks run in line, fakes a mounted storage volume with registered stats, and
     * sets the credentials. For each catalog it has DownloadManager queue a service intent and
     * hands that intent to the service's handler. Called with no arguments it only prepares the
     * environment, which pausedDownloadShowsPlayAndResumesToTheEnd uses so that it can queue a
     * download it does not run.
     */
    static void download(int... catalogs) throws Exception {
        AppStart.serve();
        AppStart.runTasksInLine();
        File storage = Storage.getInstance().getFile(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        User.setCredentials("reader@example.com", "secret");
        // getDeclaredMethod finds only methods DownloadService declares itself, and setAccessible
        // lets the test invoke the handler even though it is not public.
        Method onHandleIntent = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (int catalog : catalogs) {
            Provisional provisional = Provisional.getProvisional("demo", catalog);
            // The assertion requires startDownload to report success before the intent it started
            // is taken off the shadow application's queue of started services.
            assertTrue(new DownloadManager().startDownload(provisional, Authenticate.authenticate(provisional)));
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // A fresh service is built and created for each catalog, and the intent is handled
            // synchronously on the test thread before the loop moves to the next catalog.
            onHandleIntent.invoke(Robolectric.buildService(DownloadService.class).create().get(), download);
        }
    }

    /** Opens a screen by its deep link (velrotor://view?name=...) from the web screen. */
    static <T extends android.app.Activity> ActivityController<T> open(String name, Class<T> screen) throws Exception {
        // A set-up WebActivity handles the deep link, and AppStart.nextStarted waits up to 3000 ms
        // for the intent that handling starts.
        WebActivity from = Robolectric.buildActivity(WebActivity.class).setup().get();
        from.handleDeepLinking(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("velrotor://view?name=" + name)));
        Intent intent = AppStart.nextStarted(from, 3000);
        // Checks that the link routed to the expected screen before its intent is used to build
        // and set up that screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Drains the main looper so the work the new screen posted while starting has run before
        // callers inspect it.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texts(View view) {
        // A hidden view adds nothing, and neither do its children, so the result holds only what
        // is on screen.
        if (!view.isShown()) {
            return "";
        }
        // Each TextView adds its text plus a "|" separator, even when the text is empty, so
        // callers collapse runs of "|".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        String texts = "";
        // The instanceof test comes first in the loop condition, so a plain View that is neither a
        // TextView nor a group yields "". For example, a visible group holding TextViews "A" and
        // "B" and one hidden child gives "A|B|".
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts += texts(((android.view.ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    static RecyclerView list(android.app.Activity library, int id) {
        RecyclerView list = (RecyclerView) library.findViewById(id);
        // Measures exactly 768 by 4000 pixels and lays out in that box so the RecyclerView creates
        // item views for getChildAt and texts(). The tall height leaves room for every item of
        // these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 768, 4000);
        return list;
    }

    @Test
    public void listsTheEditionsWithTheirCovers() throws Exception {
        download(1001, 1002);
        LibraryActivity library = open("library", LibraryActivity.class).get();
        RecyclerView grid = list(library, R.id.library_recycler_view);
        String shown = texts(grid);
        System.out.println(shown);
        // Collapsing the separator runs leaves only the non-empty texts: a title and a date for
        // each of the two editions.
        assertEquals("Morning|13 December 2026|Morning|12 December 2026|", shown.replaceAll("\\|+", "|"));

        // The covers Glide loads (it loads nothing under Robolectric): the editions' first thumbnails
        for (int catalog : new int[] {1001, 1002}) {
            // Glide draws nothing here, so the check looks at storage instead: the file at index 1
            // for the screen's thumbnail id must exist for each edition.
            Catalog edition = DatabaseHelper.getDatabaseHelper().getCatalog("demo", catalog);
            assertTrue(Storage.getInstance().doesFileExists(edition.getLocalFileLocation(com.velrotor.reader.utilities.Screen.getThumbnailIdForScreen(), 1)));
        }
    }

    /** A queued download is resumed, paused and resumed from its library item, then completes. */
    @Test
    public void pausedDownloadShowsPlayAndResumesToTheEnd() throws Exception {
        // No catalogs are given, so this only starts the server and sets up storage and
        // credentials.
        download();
        Provisional provisional = Provisional.getProvisional("demo", 1001);
        // The queued service intent is taken off and dropped without being handled. The download
        // stays pending, and the next started service is one the library button sends.
        assertTrue(new DownloadManager().startDownload(provisional, Authenticate.authenticate(provisional)));
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        LibraryActivity library = open("library", LibraryActivity.class).get();
        View item = list(library, R.id.library_recycler_view).getChildAt(0);
        ImageButton button = (ImageButton) item.findViewById(R.id.library_toggle_download_status);
        // Each of the three clicks is followed by idle before the icon is compared. The icons go
        // pause, play, pause: resume, then pause, then resume again.
        for (int icon : new int[] {R.drawable.ic_pause_white, R.drawable.ic_play_arrow_white, R.drawable.ic_pause_white}) {
            button.performClick();
            idle();
            assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        // Handling this intent on the test thread runs the download to its end, and then the info
        // file, the empty list of undownloaded pages and the hidden progress container confirm
        // that it completed.
        Intent resumed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Method onHandleIntent = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildService(DownloadService.class).create().get(), resumed);
        idle();
        Catalog edition = DatabaseHelper.getDatabaseHelper().getCatalog("demo", 1001);
        assertTrue(Storage.getInstance().doesFileExists(edition.getInfoFilePath()));
        assertTrue(edition.getUndownloadedPages().isEmpty());
        assertFalse(item.findViewById(R.id.library_download_progress_container).isShown());
    }

    @Test
    public void searchListsHitsUnderTheirEditionOpensOneAndSaysWhenNothingMatches() throws Exception {
        download(1001, 1002);
        LibraryActivity library = open("library", LibraryActivity.class).get();
        SearchView search = (SearchView) library.findViewById(R.id.search_button_library);
        // Expanding the search view lets setQuery reach its listener. setQuery without submit
        // searches as the text changes, and idle delivers the results.
        search.setIconified(false);
        idle();
        search.setQuery("harbour", false);
        idle();
        RecyclerView hits = list(library, R.id.library_search_recycler_view);
        System.out.println(texts(hits));
        assertEquals(1, hits.getAdapter().getItemCount());
        // Tapping the single hit starts the article screen with the hit's article ref as an extra.
        hits.getChildAt(0).performClick();
        Intent article = shadowOf(library).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1001-a1", article.getStringExtra("extra_article_ref"));

        // A quoted phrase must also match exactly one hit.
        search.setQuery("\"reopens after storm\"", false);
        idle();
        assertEquals(1, hits.getAdapter().getItemCount());
        // The same hit bound again keeps its text, as does a card bound before it is laid out
        list(library, R.id.library_search_recycler_view);
        idle();
        assertTrue(hits.getChildAt(0).findViewById(R.id.library_content_text).isShown());
        // Creates and binds a holder outside any layout, which covers the case of a card that is
        // bound before it is laid out.
        RecyclerView.ViewHolder ahead = hits.getAdapter().createViewHolder(hits, hits.getAdapter().getItemViewType(0));
        hits.getAdapter().bindViewHolder(ahead, 0);
        idle();
        assertEquals(View.VISIBLE, ahead.itemView.findViewById(R.id.library_content_text).getVisibility());
        search.setQuery("weather", false);
        idle();
        assertEquals(2, hits.getAdapter().getItemCount());
        search.setQuery("volcano", false);
        idle();
        // A query with no matches leaves the "No results" text on the screen.
        assertEquals("No results", ((TextView) library.findViewById(R.id.no_search_items_text)).getText().toString());
    }

    @Test
    public void selectAllAndDeleteSkipTheLockedEditionAndTheLastDeletionShowsTheWatermark() throws Exception {
        download(1001, 1002);
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper();
        com.velrotor.reader.activityhelper.ReaderPreferenceUtilities.applyPreferenceValue("auto_delete", "7");
        // As the kiosk opens it when the network goes
        Intent intent = new Intent(Application.getAppContext(), LibraryActivity.class)
                .putExtra(LibraryActivity.INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY, "No network");
        // The screen is built directly with the info extra, and the test checks that this extra
        // appears as the message of the latest alert dialog.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
        idle();
        assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        RecyclerView grid = list(library, R.id.library_recycler_view);
        // The first grid item is edition 1002, as the next assertion shows, and tapping its lock
        // sets auto-delete prevention on it.
        grid.getChildAt(0).findViewById(R.id.library_auto_delete_prevention).performClick();
        idle();
        assertTrue(db.getCatalog("demo", 1002).getAutoDeletePrevention());

        // The menu item enters selection mode, and then select all and delete act on the whole
        // grid.
        shadowOf(library).clickMenuItem(R.id.library_selected_items);
        library.findViewById(R.id.library_select_all).performClick();
        library.findViewById(R.id.library_delete_icon).performClick();
        idle();
        // (a catalog with a bookmark stays in the database, no longer full)
        assertEquals(1002, db.getCatalogs(null, null, "partialcontent = 'Full'").get(0).getCatalog());
        grid = list(library, R.id.library_recycler_view);
        assertEquals(1, grid.getAdapter().getItemCount());

        // A long click selects that edition alone. Deleting it leaves no Full catalog, so the lock
        // held it back from select all only.
        grid.getChildAt(0).findViewById(R.id.library_item_frontpage_feedback_overlay).performLongClick();
        library.findViewById(R.id.library_delete_icon).performClick();
        idle();
        assertEquals(0, db.getCatalogs(null, null, "partialcontent = 'Full'").size());
        // Once the last edition is gone, the empty-state layout and its message show.
        assertEquals("No downloaded editions", ((TextView) library.findViewById(R.id.no_library_items_download_text)).getText().toString());
        assertTrue(library.findViewById(R.id.library_empty_state_layout).isShown());
    }

    @Test
    public void bookmarkedArticlesAreListedAndOneIsDeletedRestoredWithUndoThenDeleted() throws Exception {
        download(1001, 1002);
        // Opens the article screen for one article of each edition and taps its bookmark action.
        for (String ref : new String[] {"1001-a1", "1002-a2"}) {
            // The catalog id comes from the first four characters of the ref, so "1001-a1" gives
            // 1001.
            Intent intent = new Intent(Application.getAppContext(), DynamicArticleActivity.class).putExtra("extra_customer", "demo")
                    .putExtra("extra_catalog_id", Integer.parseInt(ref.substring(0, 4))).putExtra("extra_type", 1)
                    .putExtra("extra_article_ref", ref).putExtra("extra_from_teaser_or_library", true);
            DynamicArticleActivity article = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
            idle();
            shadowOf(article).clickMenuItem(R.id.action_bookmark);
        }
        // The controller is kept so the screen can be paused at the end of the test.
        ActivityController<BookmarksActivity> controller = open("bookmarks", BookmarksActivity.class);
        BookmarksActivity bookmarks = controller.get();
        RecyclerView list = (RecyclerView) bookmarks.findViewById(R.id.bookmarks_recycler_view);
        // Uses the same fixed 768 by 4000 layout as list(), so the bookmark cards exist as
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 768, 4000);
        String shown = texts(list);
        System.out.println(shown);
        // One edition's header and its bookmarked article must come first, and the other edition's
        // header and article must appear later in the text.
        assertTrue(shown.startsWith("Morning - 13 December 2026|Weather for the week|")
                && shown.indexOf("|Morning - 12 December 2026|Harbour reopens after storm|") > 0);
        // A card bound before it is laid out shows its text too
        RecyclerView.ViewHolder ahead = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(ahead, 0);
        idle();
        assertEquals(View.VISIBLE, ahead.itemView.findViewById(R.id.bookmark_content_text).getVisibility());

        // Tapping a card opens its article on the article screen.
        list.getChildAt(0).findViewById(R.id.bookmark_card).performClick();
        assertEquals(DynamicArticleActivity.class.getName(), shadowOf(bookmarks).getNextStartedActivity().getComponent().getClassName());
        // Deleting a bookmark removes it from the list and shows a count in the footer. Undo puts
        // it back, so the list grows from 1 to 2.
        list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
        assertEquals("1 bookmark deleted", ((TextView) bookmarks.findViewById(R.id.bookmark_footer_deleted_text)).getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        bookmarks.findViewById(R.id.undo_button).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
        // After the second delete, pausing the screen is what the database check waits on. One
        // bookmark is left, 1001-a1, so the card at index 0 was 1002-a2.
        controller.pause();
        assertEquals(1, DatabaseHelper.getDatabaseHelper().getBookmarkedArticles().size());
        assertEquals("1001-a1", DatabaseHelper.getDatabaseHelper().getBookmarkedArticles().get(0).getRefID());
    }

    /** Shortening the query below three letters while its search still runs leaves no hits and no spinner. */
    @Test
    public void shortenedQueryDropsTheSearchStillRunning() throws Exception {
        download(1001, 1002);
        LibraryActivity library = open("library", LibraryActivity.class).get();
        final List<Runnable> queued = new ArrayList<>();
        // Replaces the async task executor with one that only queues, so the search for "harbour"
        // is held back while the query changes.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        SearchView search = (SearchView) library.findViewById(R.id.search_button_library);
        search.setIconified(false);
        idle();
        search.setQuery("harbour", false);
        search.setQuery("ha", false);
        // The held tasks run only after the query is shortened to "ha". Their late results must be
        // dropped, leaving no hits and a hidden spinner.
        for (Runnable task : queued) {
            task.run();
        }
        idle();
        assertEquals(0, list(library, R.id.library_search_recycler_view).getAdapter().getItemCount());
        assertFalse(library.findViewById(R.id.library_deleting_progress_bar).isShown());
    }
}
