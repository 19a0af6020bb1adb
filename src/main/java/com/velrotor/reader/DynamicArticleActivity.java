/*
 * Pages through the articles of one edition, opening at the article whose ref the intent names.
 * The articles come either serialized in the intent or through loadData and onDataLoaded, which
 * reads them from ArticleDataHolder. Both paths meet in showArticles, which builds the pager and
 * starts tracking. Each page the adapter makes composes the article HTML into a WebView and fills
 * an image gallery, whose views wait in a shared map for DownloadImageTask callbacks. The current
 * article, the time it was shown and the text zoom are state shared by the menu, the gallery
 * clicks and the lifecycle tracking.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.ArticleHelpers;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.TaskPoolController;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.content.templatepackage.TemplateSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadArticleImagesTask;
import com.velrotor.reader.ui.ShareDialog;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.storage.HtmlCache;
import com.velrotor.reader.view.ImageContainerGallery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Shows the articles of an edition in a pager, starting at the referenced one: the article HTML,
 * its images in a gallery, text size, bookmark and share.
 */
public class DynamicArticleActivity extends DynamicActivity implements DownloadImageTask.Notify {

    private static final String TAG = DynamicArticleActivity.class.getSimpleName();
    /**
     * Text zoom bounds in percent, as WebSettings.setTextZoom takes them; each menu step moves the
     * zoom by TEXT_ZOOM_STEP and is clamped to this range.
     */
    private static final int MIN_TEXT_ZOOM = 50;
    private static final int MAX_TEXT_ZOOM = 200;
    private static final int TEXT_ZOOM_STEP = 10;
    /**
     * File name of the article template, looked up inside the chosen template set's directory.
     */
    private static final String ARTICLE_TEMPLATE = "article.html";

    private ViewPager mPager;
    private List<Article> mArticles;
    private Article mCurrentArticle;
    private String mArticleRef;
    /**
     * Current text zoom percent, read from preferences in onCreate and applied to every WebView in
     * mWebViews.
     */
    private int mTextZoom;
    /**
     * Wall-clock time at which the current article was shown; gallery clicks report the seconds
     * since then.
     */
    private long mArticleShownAt;
    /**
     * WebViews of the pages the pager holds now: added in instantiateItem and removed in
     * destroyItem, so a zoom change reaches only live pages.
     */
    private final List<WebView> mWebViews = new ArrayList<>();
    /**
     * Gallery image views keyed by their image, so isDoneDownloadingImage can find where a
     * finished bitmap goes.
     */
    private final Map<ImageContainer, ImageView> mImageViews = new HashMap<>();
    private HtmlCache mArticleCache;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_article);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mPager = (ViewPager) findViewById(R.id.article_pager);
        // 100 percent when the user never changed the text size.
        mTextZoom = ReaderPreferenceUtilities.getPreferencesInt(Keys.TEXT_SIZE, 100);
        HtmlCache.HtmlCacheParams cacheParams = new HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_article_html");
        cacheParams.initDiskCacheOnCreate = true;
        mArticleCache = new HtmlCache(cacheParams);

        Intent intent = getIntent();
        mArticleRef = intent.getStringExtra("extra_article_ref");
        // Unchecked cast: the extra is expected to be a serialized list of articles.
        List<Article> articles = (List<Article>) intent.getSerializableExtra("extra_articles");
        // With articles in the intent the pager shows at once; otherwise the edition is loaded by
        // customer, catalog id and type (0 when missing), and onDataLoaded shows it.
        if (articles != null) {
            showArticles(articles);
        } else {
            loadData(intent.getStringExtra("extra_customer"), intent.getIntExtra("extra_catalog_id", 0), intent.getIntExtra("extra_type", 0));
        }
    }

    @Override
    protected void onDataLoaded(boolean templateLoaded) {
        // The templateLoaded flag is not needed here, because composeFromTemplatePackage checks
        // for a manifest on each page and falls back to the plain layout.
        showArticles(ArticleDataHolder.getInstance().getArticles());
    }

    /**
     * Shows the pager at the referenced article, or tells that it is not in the edition.
     */
    private void showArticles(List<Article> articles) {
        mArticles = articles;
        int index = -1;
        // Linear search that stops at the first match; a null list or a ref that matches nothing
        // leaves index at -1.
        for (int i = 0; articles != null && i < articles.size() && index < 0; i++) {
            if (articles.get(i).getRefID().equals(mArticleRef)) {
                index = i;
            }
        }
        // Without a match there is no start page, so the user is told and the screen closes.
        if (index < 0) {
            L.w(TAG, "Article not found: " + mArticleRef);
            Toast.makeText(this, getString(R.string.article_not_found, mArticleRef), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Fetches the images of every article in the background, whichever pages the pager builds.
        new DownloadArticleImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, articles);
        mPager.setAdapter(new ArticlePagerAdapter());
        // Jumps without animation, and before the listener is added, so the start page is
        // announced only once, by the explicit articleShown call below.
        mPager.setCurrentItem(index, false);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                articleShown(position);
            }
        });
        articleShown(index);
    }

    /**
     * Makes the article at position the current one. It ends the reading time of the previous
     * article, marks the new one read, titles the screen, restarts the timer used by gallery
     * clicks and begins tracking. The menu is rebuilt so the bookmark state matches the new
     * article.
     */
    private void articleShown(int position) {
        if (mCurrentArticle != null) {
            TrackingUtilities.getTracker().trackArticleReadingStop(mCurrentArticle.getCatalog(), mCurrentArticle);
        }
        mCurrentArticle = mArticles.get(position);
        mCurrentArticle.hasBeenRead();
        setTitle(mCurrentArticle.getTitle());
        mArticleShownAt = System.currentTimeMillis();
        TrackingUtilities.getTracker().trackArticleReadingStart(mCurrentArticle.getCatalog(), mCurrentArticle);
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking resumes for the article left open at pause; before the first article is shown
        // there is nothing to track.
        if (mCurrentArticle != null) {
            TrackingUtilities.getTracker().trackArticleReadingStart(mCurrentArticle.getCatalog(), mCurrentArticle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCurrentArticle != null) {
            TrackingUtilities.getTracker().trackArticleReadingStop(mCurrentArticle.getCatalog(), mCurrentArticle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dynamic_article, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Bookmark and share stay hidden until an article is shown; the && keeps getBookmark from
        // being called with a null article.
        boolean shown = mCurrentArticle != null;
        menu.findItem(R.id.action_bookmark).setVisible(shown)
                .setChecked(shown && DatabaseHelper.getDatabaseHelper().getBookmark(mCurrentArticle) != null);
        menu.findItem(R.id.action_share).setVisible(shown);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            ShareDialog.showArticleSharingDialog(this, mCurrentArticle);
        } else if (id == R.id.action_bookmark) {
            BookmarkUtility.bookmarkArticle(this, mCurrentArticle);
            TrackingUtilities.getTracker().trackBookmarkedArticle(mCurrentArticle.getCatalog(), mCurrentArticle, AbstractTracker.Type.Article, "article");
            // Re-runs onPrepareOptionsMenu so the bookmark item's check reflects the new state.
            supportInvalidateOptionsMenu();
        } else if (id == R.id.action_text_larger || id == R.id.action_text_smaller) {
            int step = (id == R.id.action_text_larger) ? TEXT_ZOOM_STEP : -TEXT_ZOOM_STEP;
            // Clamped to 50..200. From 200, another larger step gives min(200, 210) = 200; from
            // 100, a smaller step gives 90.
            mTextZoom = Math.max(MIN_TEXT_ZOOM, Math.min(MAX_TEXT_ZOOM, mTextZoom + step));
            // Stored so the next article screen starts at this size; live pages are updated
            // directly below.
            ReaderPreferenceUtilities.setPreferenceValue(Keys.TEXT_SIZE, mTextZoom);
            for (WebView webView : mWebViews) {
                webView.getSettings().setTextZoom(mTextZoom);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Callback from the DownloadImageTasks that setupGallery queues. The bitmap goes to the view
     * registered for that image; a null bitmap, or an image with no view, changes nothing.
     */
    @Override
    public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
        ImageView imageView = mImageViews.get(imageContainer);
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Fills the article's image gallery, loading the images one after another.
     */
    private void setupGallery(View page, final Article article) {
        ImageContainerGallery gallery = (ImageContainerGallery) page.findViewById(R.id.article_gallery);
        List<Image> images = article.getImages();
        // An article without images shows no gallery and starts no downloads.
        if (images.isEmpty()) {
            gallery.setVisibility(View.GONE);
            return;
        }
        final List<ImageView> views = new ArrayList<>();
        // Tasks are collected first and run together once the gallery is set up.
        TaskPoolController taskPool = new TaskPoolController(this, null);
        for (final Image image : images) {
            ImageView imageView = new ImageView(this);
            // The Holder tag gives the gallery each item's name, which is the image caption.
            imageView.setTag(new ImageContainerGallery.Holder() {
                @Override
                public String getName() {
                    return image.getCaption();
                }
            });
            views.add(imageView);
            // Registered before the downloads start at the end of this method, so a finished
            // bitmap finds its view.
            mImageViews.put(image, imageView);
            taskPool.addToPool(new DownloadImageTask(this, this, image, -1, 0, FileType.THUMBNAIL_PAGE));
        }
        gallery.setTitleView((TextView) page.findViewById(R.id.article_gallery_title));
        // The adapter hands out the prebuilt views as they are, ignoring convertView; item ids are
        // the positions.
        gallery.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public Object getItem(int position) {
                return views.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return views.get(position);
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Whole seconds since the article was shown: 12500 ms gives 12.
                long seconds = (System.currentTimeMillis() - mArticleShownAt) / 1000;
                TrackingUtilities.getTracker().trackGalleryInteraction(article.getCatalog(), article, seconds);
            }
        });
        // Starts the queued downloads only after the adapter and click listener are in place.
        taskPool.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The article composed with the article template of the set that the edition's template
     * package (the manifest ArticleDataHolder holds) picks for it, kept in the article HTML cache;
     * null without a package, a manifest or a set that fits.
     */
    private String composeFromTemplatePackage(Article article, String pageImage) {
        TemplateManifest manifest = ArticleDataHolder.getInstance().getTemplateManifest();
        // The set is chosen for this single article. A missing manifest or set, or a set without
        // article.html, returns null, and the caller falls back.
        TemplateSet set = manifest == null ? null : manifest.getTemplateSet(null, Collections.singletonList(article));
        File template = set == null ? null : new File(set.getPath(), ARTICLE_TEMPLATE);
        if (template == null || !template.isFile()) {
            return null;
        }
        // One cache entry per customer, catalog, version and article ref. Customer a, catalog 12,
        // version 3 and ref x give a_12_3_x, so a new version never reads an older page.
        String key = article.getCatalog().getCustomer() + "_" + article.getCatalog().getCatalog() + "_"
                + article.getCatalog().getVersion() + "_" + article.getRefID();
        String html = mArticleCache.get(key);
        if (html == null) {
            try {
                html = ArticleHelpers.composeArticleContentHtml(FileUtils.readFileToString(template, "UTF-8"), article, null, null,
                        null, pageImage, null, null);
            } catch (IOException e) {
                L.w(TAG, "Unable to read " + template, e);
                // A template that can't be read counts as no template, so the page uses the
                // fallback.
                return null;
            }
            // Kept once the page image is there to show
            if (pageImage.length() > 0) {
                mArticleCache.put(key, html);
            }
        }
        return html;
    }

    /**
     * One page per article: the gallery and the article HTML composed with the template package,
     * or else from raw/article_share.
     */
    private class ArticlePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mArticles.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Article article = mArticles.get(position);
            View page = getLayoutInflater().inflate(R.layout.dynamic_article_page, container, false);
            WebView webView = (WebView) page.findViewById(R.id.article_webview);
            webView.getSettings().setTextZoom(mTextZoom);
            String pageImagePath = ArticleHelpers.composePageImagePath(article);
            // An empty string when the article has no page image; composeFromTemplatePackage then
            // keeps the result out of the cache.
            String pageImage = (pageImagePath == null) ? "" : "<img src=\"" + pageImagePath + "\"/>";
            String html = composeFromTemplatePackage(article, pageImage);
            if (html == null) {
                html = ArticleHelpers.composeArticleSharingContent(article, null, null, null, pageImage, null, null);
            }
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            // Tracked so text zoom changes reach this page while it lives.
            mWebViews.add(webView);
            // Each page built adds its images to mImageViews and queues their downloads, also when
            // a page is built again.
            setupGallery(page, article);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View page = (View) object;
            // Drops the page's WebView so zoom changes skip destroyed pages.
            mWebViews.remove(page.findViewById(R.id.article_webview));
            container.removeView(page);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
