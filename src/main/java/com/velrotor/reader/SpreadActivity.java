/*
 * Reader screen for one catalog's page images: a pager of spreads built from the catalog's
 * sections, plus page bars. Local broadcasts drive paging, page bar visibility, zoom tracking and
 * page downloads. showCatalog picks the catalog from the intent or the database; showSpreads
 * builds SpreadHelper and SpreadAdapter and jumps to a page; openArticle puts the requested
 * article on top once its articles are stored. While the catalog downloads, the first page
 * broadcast rereads the catalog and rebuilds everything, and later ones reload a single spread.
 * Every page change and every pause writes the current spread's left page back as the catalog's
 * page bookmark.
 */
package com.velrotor.reader;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.adapters.SpreadAdapter;
import com.velrotor.reader.fragments.PageBarFragment;
import com.velrotor.reader.fragments.SpreadPageFragment;
import com.velrotor.reader.layout.PageBarHorizontalScrollView;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.SpreadHelper;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.SpreadCache;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.reader.view.HackyViewPager;

import java.util.List;

/**
 * Shows the pages of a downloaded catalog as spreads, one page in portrait and pairs in
 * landscape, with the page bars, and keeps the page read last as the catalog's bookmark.
 */
public class SpreadActivity extends AppCompatActivity implements SpreadNavigationInterface {
    private static final String TAG = SpreadActivity.class.getSimpleName();
    /**
     * Intent extra with the page number to open; without it, the catalog's saved page bookmark is
     * used.
     */
    private static final String EXTRA_PAGE_TO_OPEN = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START";
    private static final String ACTION_PREVIOUS_SPREAD = "com.velrotor.reader.action.PREVIOUS_SPREAD";
    private static final String ACTION_NEXT_SPREAD = "com.velrotor.reader.action.NEXT_SPREAD";
    private static final String ACTION_HIDE_PAGE_BAR = "com.velrotor.reader.action.HIDE_PAGE_BAR";
    private static final String ACTION_SHOW_PAGE_BAR = "com.velrotor.reader.action.SHOW_PAGE_BAR";

    private Catalog mCatalog;
    private SpreadHelper mSpreadHelper;
    private SpreadAdapter mAdapter;
    private HackyViewPager mPager;
    private View mControls;
    private PageBarFragment mPageBarFragment;
    private SpreadCache mSpreadCache;
    /**
     * False until the first page-downloaded broadcast for the shown catalog; showCatalog resets
     * it.
     */
    private boolean mCatalogDataArrived;
    /**
     * Ref of an article still to open over the reader; cleared once it has been opened.
     */
    private String mArticleRef;

    private final BroadcastReceiver mSpreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Previous and next move one spread; ViewPager clamps a move past either end.
            if (ACTION_PREVIOUS_SPREAD.equals(action)) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            } else if (ACTION_NEXT_SPREAD.equals(action)) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            } else if (ACTION_HIDE_PAGE_BAR.equals(action)) {
                setSpreadUiControlsVisibilityAndCollapse(false, true);
            } else if (ACTION_SHOW_PAGE_BAR.equals(action)) {
                // Showing only makes the controls visible; the page bar fragment keeps its
                // collapsed or expanded state.
                mControls.setVisibility(View.VISIBLE);
            } else if (DownloadManager.ACTION_PAGE_DOWNLOADED.equals(action)) {
                // Only pages of the shown catalog count: catalog id and customer must both match,
                // and a missing catalog extra reads as -1.
                if (mCatalog.getCatalog() == intent.getIntExtra("catalog", -1) && mCatalog.getCustomer().equals(intent.getStringExtra("customer"))) {
                    onPageDownloaded(intent.getIntExtra("page", 0));
                }
            } else {
                // The only other action registered is the zoom broadcast.
                trackZoom(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread);
        if (savedInstanceState != null) {
            // The article the reader was opened for has been opened already
            getIntent().removeExtra("refid");
            // The spreads differ between orientations: drop the old spread pages, the bookmark
            // tells where to reopen
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SpreadPageFragment) {
                    transaction.remove(fragment);
                }
            }
            // Committed synchronously, so the adapter built in showSpreads starts with no old
            // spread pages.
            transaction.commitNow();
        }
        mSpreadCache = new SpreadCache(new SpreadCache.ImageCacheParams(this, "spreads"));
        mPager = (HackyViewPager) findViewById(R.id.spread_pager);
        mControls = findViewById(R.id.spread_controls);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                saveBookmark();
            }
        });
        // The receiver is registered with the local broadcast manager here and unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PREVIOUS_SPREAD);
        filter.addAction(ACTION_NEXT_SPREAD);
        filter.addAction(ACTION_HIDE_PAGE_BAR);
        filter.addAction(ACTION_SHOW_PAGE_BAR);
        filter.addAction(SpreadRecyclingImageView.ZOOMED_SPREAD);
        filter.addAction(DownloadManager.ACTION_PAGE_DOWNLOADED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mSpreadReceiver, filter);
        showCatalog(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The kiosk reorders this screen to the front, possibly with another catalog
        setIntent(intent);
        Catalog catalog = (Catalog) intent.getSerializableExtra(Keys.CATALOG);
        // Another catalog rebuilds the screen; the same catalog, or none, only jumps to the
        // requested page when the extra is there.
        if (catalog != null && !catalog.equals(mCatalog)) {
            showCatalog(intent);
        } else if (intent.hasExtra(EXTRA_PAGE_TO_OPEN)) {
            goToPage(intent.getIntExtra(EXTRA_PAGE_TO_OPEN, 1));
        }
    }

    private void showCatalog(Intent intent) {
        mCatalog = (Catalog) intent.getSerializableExtra(Keys.CATALOG);
        mCatalogDataArrived = false;
        mArticleRef = intent.getStringExtra("refid");
        AbstractCatalogData provisional = (AbstractCatalogData) intent.getSerializableExtra(Keys.PROVISIONAL);
        // When no full catalog came, the provisional entry's customer and catalog are looked up in
        // the database.
        if (mCatalog == null && provisional != null) {
            mCatalog = DatabaseHelper.getDatabaseHelper(this).getCatalog(provisional.getCustomer(), provisional.getCatalog());
        }
        if (mCatalog == null) {
            L.e(TAG, "No catalog to show, opened from " + intent.getStringExtra(Keys.PARENT_ACTIVITY_CLASS_NAME));
            finish();
            return;
        }
        // A requested page takes precedence over the saved bookmark.
        showSpreads(intent.getIntExtra(EXTRA_PAGE_TO_OPEN, mCatalog.getBookmark(Catalog.Bookmark.Page)), false);
        openArticle();
    }

    /**
     * Opens the article the reader was opened for (a teaser's or a link's) over it, once the
     * edition's articles are stored.
     */
    private void openArticle() {
        // Opens only when a ref is pending and the edition's articles are in the database;
        // otherwise the ref stays, and onPageDownloaded tries again.
        if (mArticleRef != null && DatabaseHelper.getDatabaseHelper(this).hasArticles(mCatalog, null)) {
            startActivity(new Intent(this, DynamicArticleActivity.class).putExtra("extra_customer", mCatalog.getCustomer())
                    .putExtra("extra_catalog_id", mCatalog.getCatalog()).putExtra("extra_type", 1)
                    .putExtra("extra_article_ref", mArticleRef).putExtra("extra_from_teaser_or_library", true));
            // Cleared so later rebuilds don't open the same article a second time.
            mArticleRef = null;
        }
    }

    /**
     * Lays the catalog's pages out in spreads and shows the one with the page. Done again for
     * each page that arrives while the catalog downloads.
     */
    private void showSpreads(int page, boolean newPageBar) {
        setTitle(mCatalog.getTitle());
        // Sections are read from the database on every call, so a rebuild after the catalog data
        // arrives sees the new layout.
        List<Section> sections = DatabaseHelper.getDatabaseHelper(this).getSections(mCatalog);
        mSpreadHelper = new SpreadHelper(sections, mCatalog);
        mAdapter = new SpreadAdapter(getSupportFragmentManager(), mCatalog, mSpreadHelper.getSpreads());
        mPager.setAdapter(mAdapter);

        FragmentManager fragmentManager = getFragmentManager();
        mPageBarFragment = (PageBarFragment) fragmentManager.findFragmentById(R.id.page_bar_container);
        // A new page bar fragment is made when one is asked for, when none exists, or when the
        // existing one was built for another catalog.
        if (newPageBar || mPageBarFragment == null || !mCatalog.equals(mPageBarFragment.getArguments().getSerializable(Keys.CATALOG))) {
            mPageBarFragment = PageBarFragment.newInstance(mCatalog, true);
            fragmentManager.beginTransaction().replace(R.id.page_bar_container, mPageBarFragment).commit();
        }
        PageBarHorizontalScrollView pageBar = (PageBarHorizontalScrollView) findViewById(R.id.spread_page_bar);
        // The scrolling page bar needs the use_page_bar resource and at least one section;
        // otherwise it is hidden.
        if (getResources().getBoolean(R.bool.use_page_bar) && !sections.isEmpty()) {
            pageBar.setCatalog(mCatalog);
            pageBar.setScreenSizeWidth(getResources().getDisplayMetrics().widthPixels);
            pageBar.setViewPager(mPager);
        } else {
            pageBar.setVisibility(View.GONE);
        }
        // If no spread holds the page, goToPage returns false and the pager stays where setAdapter
        // left it.
        goToPage(page);
    }

    /**
     * A page of the shown catalog has arrived. The first one comes after the catalog's own data
     * (its size, title and sections), so the spreads and page bars are made again; later ones
     * reload their spread.
     */
    private void onPageDownloaded(int page) {
        if (!mCatalogDataArrived) {
            mCatalogDataArrived = true;
            // Reread from the database, then rebuilt around the page shown now, with a new page
            // bar.
            mCatalog = DatabaseHelper.getDatabaseHelper(this).getCatalog(mCatalog.getCustomer(), mCatalog.getCatalog());
            showSpreads(getCurrentPageNumber(), true);
            openArticle();
        } else {
            // Later pages refresh only their own spread.
            mAdapter.reloadPage(page);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tracker is kept per catalog; onResume and onPause pair the opening and closing
        // events.
        SpreadTrackerHelper.getInstance(mCatalog).trackPublicationOpening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SpreadTrackerHelper.getInstance(mCatalog).trackPublicationClosed();
        // Saving on pause keeps the bookmark even when the screen is left without a page change.
        saveBookmark();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSpreadReceiver);
        super.onDestroy();
    }

    /**
     * Keeps the current page as the catalog's read progress, shown by the library.
     */
    private void saveBookmark() {
        // Skipped before any adapter exists or when there are no spreads, where
        // getCurrentPageNumber would have no spread to read.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mCatalog.setBookmark(getCurrentPageNumber(), Catalog.Bookmark.Page);
            DatabaseHelper.getDatabaseHelper(this).updateCatalogBookmark(mCatalog);
        }
    }

    private void trackZoom(Intent intent) {
        // The defaults describe the whole page: 0 to 100 percent on both axes.
        int leftX = intent.getIntExtra(SpreadRecyclingImageView.EXTRA_ZOOM_TOP_LEFT_X_PERCENTAGE, 0);
        int topY = intent.getIntExtra(SpreadRecyclingImageView.EXTRA_ZOOM_TOP_LEFT_Y_PERCENTAGE, 0);
        int rightX = intent.getIntExtra(SpreadRecyclingImageView.EXTRA_ZOOM_BOTTOM_RIGHT_X_PERCENTAGE, 100);
        int bottomY = intent.getIntExtra(SpreadRecyclingImageView.EXTRA_ZOOM_BOTTOM_RIGHT_Y_PERCENTAGE, 100);
        // The centre is the integer midpoint of the rectangle: left 20 and right 60 give x 40. The
        // scale defaults to 100.
        TrackingUtilities.getTracker().trackZoom(mCatalog, intent.getBooleanExtra(SpreadRecyclingImageView.EXTRA_ZOOM_ON_SPREAD, false),
                getCurrentPageNumber(), leftX, topY, rightX, bottomY, (leftX + rightX) / 2, (topY + bottomY) / 2,
                intent.getIntExtra(SpreadRecyclingImageView.EXTRA_ZOOM_SCALE, 100),
                (AbstractTracker.ZoomMethod) intent.getSerializableExtra(SpreadRecyclingImageView.EXTRA_ZOOM_METHOD));
    }

    /**
     * Shows or hides the reader controls; collapses the page bar, or else expands it when the
     * controls are shown.
     */
    public void setSpreadUiControlsVisibilityAndCollapse(boolean visible, boolean collapse) {
        // Collapse takes precedence: visible and collapse both true show the controls but hide the
        // page bar. Hiding without collapse leaves the page bar as it is.
        mControls.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (collapse) {
            mPageBarFragment.hide();
        } else if (visible) {
            mPageBarFragment.show();
        }
    }

    public SpreadCache getSpreadCache() {
        return mSpreadCache;
    }

    @Override
    public boolean goToPage(int pageNumber) {
        // A negative index means no spread holds the page.
        int index = mSpreadHelper.getSpreadForPage(pageNumber);
        if (index < 0) {
            return false;
        }
        mPager.setCurrentItem(index, false);
        return true;
    }

    @Override
    public int getCurrentPageNumber() {
        // Needs an adapter and a spread at the current item; saveBookmark checks for these first.
        return mAdapter.getSpreadForPosition(mPager.getCurrentItem()).pages.leftPage;
    }
}
