/*
 * Shows RSS items in a tabbed ViewPager with one tab per category. onCreate sets up the toolbar
 * and tab strip. loadData then fetches the items on a background thread and queues a separate task
 * to store them; when offline, it keeps only items whose local file exists. It derives category
 * titles in first-seen order and builds an RssFragmentAdapter, and onPostExecute on the main
 * thread hides the progress bar and either shows the empty state or attaches the adapter. On each
 * page change the toolbar auto-hide scroll listener moves to the current fragment's list.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Activity displaying RSS list fragments in tabs.
 */
public class RssActivity extends BaseActivity {

    private static final String TAG = RssActivity.class.getSimpleName();

    private ProgressBar mProgressBar;
    private RssFragmentAdapter mAdapter;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss);

        // Zero animation resources disable the window transition when opening; onBackPressed does
        // the same when leaving.
        overridePendingTransition(0, 0);
        Toolbar toolbar = getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow simply finishes the activity.
                finish();
            }
        });
        getSupportActionBar().setTitle(R.string.rss);

        initToolBarAutoHide();

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mViewPager = (ViewPager) findViewById(R.id.rss_view_pager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // Tab customisation runs only when the layout provides the tab strip.
        if (mSlidingTabLayout != null) {
            mSlidingTabLayout.setCustomTabView(R.layout.rss_tab_indicator, android.R.id.text1);
            Resources res = getResources();
            mSlidingTabLayout.setSelectedIndicatorColors(res.getColor(R.color.rss_tab_selected_strip));
            // Page changes arrive through the tab strip's listener, installed here before the
            // pager gets its adapter.
            mSlidingTabLayout.setOnPageChangeListener(getPageChangeListener());
        }
        // The progress bar stays visible until onPostExecute, whether loading succeeds or fails.
        mProgressBar.setVisibility(View.VISIBLE);
        loadData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    protected void onResume() {
        super.onResume();
        TrackingUtilities.getTracker().trackScreenOpening("RSSList");
        // A VIEW intent means the activity was opened from a link, which is passed to
        // handleDeepLinking on every resume.
        if (getIntent() != null) {
            Intent startIntent = getIntent();
            String action = startIntent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                handleDeepLinking(startIntent);
            }
        }
    }


    @Override
    protected void onToolBarAutoShowOrHide(boolean toolbarShown) {
        final View headerBarView = findViewById(R.id.headerbar);
        final View actionBarView = findViewById(R.id.toolbar_actionbar);
        // Hiding moves the header bar up by the toolbar's bottom edge in pixels so it leaves the
        // screen; showing returns it to 0, both over 300 ms with deceleration.
        if (toolbarShown) {
            // Animate the main view content to its vertical position
            headerBarView.animate()
                    .translationY(0.0f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        } else {
            // Animate the main view content vertically up above the visible
            // screen bounds.
            headerBarView.animate()
                    .translationY(-actionBarView.getBottom())
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    @Override
    protected int getToolBarAutoHideItemThreshold() {
        return 1;
    }

    private ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page selection moves the scroll listener to the new page, shows the toolbar
                // again, and announces the tab title for accessibility services.
                setupScrollListenerOnCurrentFragment();
                autoShowOrHideToolBar(true);
                mSlidingTabLayout.announceForAccessibility(mAdapter.getPageTitle(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    private void loadData() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                try {
                    // Runs off the main thread; an IOException here skips building the adapter.
                    FullRSSParser fullRSSItems = FullRSS.getFullRSSItems();
                    // Copied so the offline filtering below can remove items from this list, while
                    // saveItems receives the parser itself.
                    List<FullRSS> rss = new ArrayList<FullRSS>(fullRSSItems.getFullRSSItems());

                    // Storing runs as its own background task, so building the list does not wait
                    // for it.
                    saveItems(fullRSSItems);

                    // Offline, an item is kept only if its local file exists in storage.
                    if (!NetworksUtility.isNetworkAvailable()) {
                        ListIterator<FullRSS> iterator = rss.listIterator();
                        while(iterator.hasNext()) {
                            FullRSS item = iterator.next();
                            String localURL = item.getLocalName();
                            if (!Storage.getInstance().doesFileExists(localURL)) {
                                iterator.remove();
                            }
                        }
                    }

                    // One title per distinct category in first-seen order: categories A, B, A, C
                    // give A, B, C.
                    List<String> titles = new ArrayList<>();
                    if (rss.size() > 0) {
                        for (FullRSS item : rss) {
                            if (!titles.contains(item.getCategory())) {
                                titles.add(item.getCategory());
                            }
                        }
                    }

                    // Assigned on the background thread and read afterwards by onPostExecute on
                    // the main thread; if an IOException occurs first, mAdapter keeps its previous
                    // value, null on the first load.
                    mAdapter = new RssFragmentAdapter(getSupportFragmentManager(), rss, titles);

                } catch (IOException e) {
                    L.e(TAG,"IOException: " + e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mProgressBar.setVisibility(View.GONE);

                // A failed load or an adapter with no pages shows the empty-state view if the
                // layout has one.
                if (mAdapter == null || mAdapter.getCount() == 0) {
                    View emptyView = findViewById(R.id.rss_empty_state_layout);

                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                if (mAdapter != null) {
                    // The tab strip is made visible only when there is more than one page to
                    // switch between.
                    if (mAdapter.getCount() > 1) {
                        mSlidingTabLayout.setVisibility(View.VISIBLE);
                    }

                    mViewPager.setAdapter(mAdapter);
                    mSlidingTabLayout.setViewPager(mViewPager);
                }
            }
        };
        asyncTask.execute();
    }

    private void saveItems(final FullRSSParser parser) throws IOException {
        // Queued on AsyncTask's default serial executor, so it starts after the running loadData
        // task finishes; storage errors are logged here and never reach loadData.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FullRSS.saveRSSItemsToStorage(parser);
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    public void setupScrollListenerOnCurrentFragment() {
        if (mAdapter != null) {
            // Make sure we disable the scroll listener on all fragments even if
            // viewpager has loaded more fragments
            for (int i = 0; i < mAdapter.getCount(); i++) {
                Fragment fragment = mAdapter.getItem(i);
                if (fragment != null && fragment instanceof RssContentFragment){
                    RecyclerView recyclerView = ((RssContentFragment)fragment).getRecyclerView();
                    if (recyclerView != null) {
                        recyclerView.setOnScrollListener(null);
                    }
                }
            }
            // Enable scroll listener for the current fragment only
            int position = mViewPager.getCurrentItem();
            Fragment fragment = mAdapter.getItem(position);
            if (fragment != null && fragment instanceof RssContentFragment){
                RecyclerView recyclerView = ((RssContentFragment)fragment).getRecyclerView();
                if (recyclerView != null) {
                    L.v(TAG, "Enabling toolbar auto hide for position " + position);
                    enableToolBarAutoHide(recyclerView);
                } else {
                    L.w(TAG, "Null when enabling toolbar auto hide for position " + position);
                }
            }
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_rss;
    }
}
