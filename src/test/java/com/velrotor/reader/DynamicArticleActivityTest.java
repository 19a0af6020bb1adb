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
import android.text.Html;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.velrotor.reader.fragments.helper.article.ArticleStatusHelper;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executor;

import contentserver.ContentServer;

/**
 * The article screen over edition demo/1003 of stubs/content, downloaded through DownloadManager,
 * opened with the extras its callers (teaser card, library search, bookmark card) put in.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicArticleActivityTest {

    @Before
    public void downloadEdition() throws Exception {
        String base = ContentServer.start(0, new File("stubs/content"));
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("url_")) {
                String url = Application.getVR().getString(field.getInt(null));
                Application.getVR().insertKeyValue(field.getName(), url.replace("http://localhost:8089", base));
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        File storage = Storage.getInstance().getFile(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        User.setCredentials("reader@example.com", "secret");
        Provisional provisional = Provisional.getProvisional("demo", 1003);
        assertTrue(new DownloadManager().startDownload(provisional, Authenticate.authenticate(provisional)));
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Method onHandleIntent = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(Robolectric.buildService(DownloadService.class).create().get(), download);
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    private static DynamicArticleActivity open(String refId, List<Article> articles, String flag) {
        Intent intent = new Intent(Application.getAppContext(), DynamicArticleActivity.class)
                .putExtra("extra_customer", "demo").putExtra("extra_catalog_id", 1003).putExtra("extra_type", 1)
                .putExtra("extra_article_ref", refId).putExtra(flag, true);
        if (articles != null) {
            intent.putExtra("extra_articles", (Serializable) articles);
        }
        DynamicArticleActivity activity = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The toolbar title and the text of the pager's page that shows it. */
    private static String shown(DynamicArticleActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.article_pager);
        String shown = activity.getTitle() + " |";
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView webView = (WebView) pager.getChildAt(i).findViewById(R.id.article_webview);
            String text = Html.fromHtml(shadowOf(webView).getLastLoadDataWithBaseURL().data).toString().replaceAll("\\s+", " ");
            if (text.contains(activity.getTitle())) {
                shown += text;
            }
        }
        System.out.println(shown);
        return shown;
    }

    @Test
    public void teaserOpensArticleSwipingShowsNextWhichIsBookmarkedAndOpensFromBookmarks() {
        DynamicArticleActivity activity = open("1003-a1", null, "extra_from_teaser_or_library");
        assertTrue(shown(activity).startsWith("Local team wins the cup |Front page Local team wins the cup"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.article_pager);
        Gallery gallery = (Gallery) pager.getChildAt(0).findViewById(R.id.article_gallery);
        assertNotNull(((ImageView) gallery.getAdapter().getItem(0)).getDrawable());
        shadowOf(activity).clickMenuItem(R.id.action_text_larger);
        assertEquals(110, ((WebView) pager.getChildAt(1).findViewById(R.id.article_webview)).getSettings().getTextZoom());
        pager.setCurrentItem(1);
        String next = shown(activity);
        assertTrue(ArticleStatusHelper.isRead(1003, "1003-a1") && !next.startsWith("Local team"));
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);

        List<Article> bookmarks = DatabaseHelper.getDatabaseHelper().getBookmarkedArticles();
        assertEquals(1, bookmarks.size());
        assertEquals(next, shown(open(bookmarks.get(0).getRefID(), bookmarks, "extra_bookmark")));
    }

    @Test
    public void searchHitOpensItsArticleAndAnUnknownRefIsNotFound() {
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper();
        List<Article> hits = db.search("weather", db.getCatalog("demo", 1003));
        assertTrue(shown(open("1003-a2", hits, "extra_from_teaser_or_library")).startsWith("Weather for the week |"));

        assertTrue(open("1003-x9", null, "extra_from_teaser_or_library").isFinishing());
        assertEquals("Article 1003-x9 is not in this edition", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheTargetsAndSendsTheLinkWithTheServersToken() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        for (String app : new String[] {"com.twitter.android", "com.android.mms"}) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = app;
            target.activityInfo.name = app + ".Share";
            target.activityInfo.applicationInfo = new ApplicationInfo();
            target.nonLocalizedLabel = app;
            shadowOf(Application.getAppContext().getPackageManager()).addResolveInfoForIntent(send, target);
        }
        DynamicArticleActivity activity = open("1003-a3", null, "extra_from_teaser_or_library");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        String link = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        System.out.println(link);
        assertEquals("http://localhost:8089/share/demo/1003/1003-a3?token=" + Integer.toHexString("demo/1003-a3".hashCode()), link);
    }
}
