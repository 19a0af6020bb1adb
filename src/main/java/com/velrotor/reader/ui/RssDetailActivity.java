/*
 * Shows a swipeable pager of RSS items taken from the launching intent or from saved state, with
 * pages supplied by RssPagerAdapter and cast to RssDetailFragment when the activity needs one.
 * Toolbar buttons close the screen, open the current fragment's share dialog, or step a text zoom
 * that is stored as a preference and pushed to every WebView that fragments have registered. Page
 * changes, screen on/off broadcasts, back and close each report opened or closed events to the
 * tracker for the item at a pager position, so pager positions must index mRssList directly. The
 * screen receiver registered at the end of onCreate is unregistered in onDestroy.
 */
package com.velrotor.reader.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.adapters.RssPagerAdapter;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.view.animation.DepthPageTransformer;
import com.velrotor.reader.view.animation.ZoomOutPageTransformer;

import java.util.ArrayList;

public class RssDetailActivity extends BaseActivity {
    private static final String TAG = RssDetailActivity.class.getSimpleName();

    public static final String EXTRA_RSS_LIST = "extra_rss_list";
    public static final String EXTRA_POSITION = "extra_position";
    private BroadcastReceiver mScreenOnOffReceiver;
    /**
     * Preference key under which setNewZoomValue stores the clamped text zoom percentage.
     */
    public static final String WEB_VIEW_TEXT_ZOOM_VALUE = "com.velrotor.areader.web.view.text.zoom_value";
    private ArrayList<FullRSS> mRssList;
    private RegisteringFragmentStatePagerAdapter mAdapter;
    private ViewPager mPager;
    /**
     * WebViews that fragments add through registerWebView; each one receives every new text zoom,
     * and the contains checks keep each view in the list once.
     */
    private ArrayList<WebView> mListOfActiveWebViews = new ArrayList<>();
    /**
     * Position whose item was last reported opened, so onPageSelected can report that item closed
     * before reporting the new one.
     */
    private int mPreviousArticlePosition;
    /**
     * Kept so setCurrentItemInPager prefers the position saved on recreation over the one in the
     * intent.
     */
    private Bundle mSavedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        L.d(TAG, "RssDetailActivity onCreate started");
        setContentView(R.layout.activity_detail_rss);

        Toolbar toolbar = getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (toolbar != null) {
            // Closing through the navigation icon reports the current item closed here, because
            // finish() does not go through onBackPressed and its tracking.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackRssClosed(mPager.getCurrentItem());
                    finish();
                }
            });

            // Floating-window themes get a close icon instead of the up arrow.
            if (isFloatingWindow()) {
                toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_close_white));
            }

            ImageView smallerText = (ImageView) toolbar.findViewById(R.id.rss_smaller_text);
            ImageView shareButton = (ImageView) toolbar.findViewById(R.id.rss_share);
            ImageView biggerText = (ImageView) toolbar.findViewById(R.id.rss_bigger_text);
            if (smallerText != null) {
                smallerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes a delta of 10 percentage points, not an absolute zoom;
                        // setNewZoomValue clamps the result.
                        setNewZoomValue(-10);
                    }
                });
            }
            if (biggerText != null) {
                biggerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNewZoomValue(10);
                    }
                });
            }
            if (shareButton != null) {
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createShareIntent();
                    }
                });
                // The share button keeps its listener but is hidden when the sharing resource flag
                // is off.
                if (!mResources.getBoolean(R.bool.enable_rss_sharing)) {
                    shareButton.setVisibility(View.GONE);
                }
            }

        }

        if (Application.isDebug()) {
        }

        // The filter is built here, but the receiver is registered only at the end of onCreate,
        // after mPager and mRssList exist, because onReceive reads both.
        mScreenOnOffReceiver = getScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");

        // The pager adapter is built from this same list, so pager positions and list indexes
        // agree for the tracking calls.
        mRssList = (ArrayList<FullRSS>) ActivityUtility.get(getIntent(), savedInstanceState, EXTRA_RSS_LIST);
        mPager = (ViewPager) findViewById(R.id.rss_pager);

        // Page transformers and page gaps apply only outside floating windows and above API 16;
        // otherwise the pager just gets a white background.
        if (!isFloatingWindow() && Build.VERSION.SDK_INT > 16) {
            if (mResources.getBoolean(R.bool.rss_zoom_out_animation)) {
                mPager.setPageTransformer(true, new ZoomOutPageTransformer());
            }
            // If both animation flags are true, this second call replaces the zoom-out
            // transformer, so the depth animation wins.
            if (mResources.getBoolean(R.bool.rss_depth_animation)) {
                mPager.setPageTransformer(true, new DepthPageTransformer());
            }
            // Gaps need both flags; turning off clipToPadding lets neighbouring pages show inside
            // the side padding.
            if (mResources.getBoolean(R.bool.rss_display_page_gap) && mResources.getBoolean(R.bool.large_layout)) {
                mPager.setPageMargin((int) mResources.getDimension(R.dimen.rss_horizontal_page_margin));
                mPager.setClipToPadding(false);
                int pagePadding = (int) mResources.getDimension(R.dimen.rss_horizontal_page_padding);
                mPager.setPadding(pagePadding, 0, pagePadding, 0);
            }
        } else {
            mPager.setBackgroundColor(mResources.getColor(R.color.white));
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupActionBar();

        mAdapter = new RssPagerAdapter(getSupportFragmentManager(), mRssList);
        mPager.setAdapter(mAdapter);
        // The position is restored before the page listener is attached, so the jump does not fire
        // onPageSelected; the starting item is tracked explicitly below instead.
        setCurrentItemInPager(mSavedInstanceState);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moving from page 2 to page 3 reports item 2 closed and item 3 opened;
                // reselecting the same position skips the close but still reports an open.
                if (mPreviousArticlePosition != position) {
                    trackRssClosed(mPreviousArticlePosition);
                }
                mPreviousArticlePosition = position;
                trackRssOpened(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPreviousArticlePosition = mPager.getCurrentItem();
        trackRssOpened(mPreviousArticlePosition);

        registerReceiver(mScreenOnOffReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mScreenOnOffReceiver);
    }

    public BroadcastReceiver getScreenOnOffReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen off counts as closing the item on screen and screen on as opening it
                // again.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    trackRssClosed(mPager.getCurrentItem());
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    trackRssOpened(mPager.getCurrentItem());
                }
            }
        };
    }

    /**
     * Throws if position is outside mRssList; callers pass pager positions, which come from an
     * adapter built on this list.
     */
    private void trackRssOpened(int position) {
        FullRSS rssItem = mRssList.get(position);
        TrackingUtilities.getTracker().trackRssClicked(rssItem);
    }

    private void trackRssClosed(int position) {
        FullRSS rssItem = mRssList.get(position);
        TrackingUtilities.getTracker().trackRssClosed(rssItem);
    }

    public void registerWebView(WebView webViewToAdd) {
        if (!mListOfActiveWebViews.contains(webViewToAdd)) {
            mListOfActiveWebViews.add(webViewToAdd);
        }
    }

    public void unregisterWebView(WebView webViewToRemove) {
        if (mListOfActiveWebViews.contains(webViewToRemove)) {
            mListOfActiveWebViews.remove(webViewToRemove);
        }
    }


    public void createShareIntent() {
        // getRegisteredFragment can return null when the current page has no registered fragment,
        // in which case sharing does nothing.
        RssDetailFragment rssDetailFragment = (RssDetailFragment) mAdapter.getRegisteredFragment(mPager.getCurrentItem());
        if (rssDetailFragment != null) {
            rssDetailFragment.displayShareDialog();
        }
    }

    /**
     * newZoomValue is a delta: current zoom plus delta below 50 gives 50, below 200 gives the sum,
     * otherwise 200. For example 195 + 10 = 205 becomes 200, 55 - 10 = 45 becomes 50, and 100 + 10
     * = 110 stays. The current fragment's WebView, the stored preference and every registered
     * WebView then all get the same value.
     */
    public void setNewZoomValue(int newZoomValue) {
        int positionInViewpager = mPager.getCurrentItem();
        RssDetailFragment rssDetailFragment = (RssDetailFragment) mAdapter.getRegisteredFragment(positionInViewpager);
        if (rssDetailFragment != null) {
            WebSettings settings = rssDetailFragment.getWebView().getSettings();
            int maxZoomValue = 200;
            int minZoomValue = 50;
            int updatedTextZoomValue;
            if (settings.getTextZoom() + newZoomValue < minZoomValue) {
                updatedTextZoomValue = minZoomValue;
            } else if (settings.getTextZoom() + newZoomValue < maxZoomValue) {
                updatedTextZoomValue = settings.getTextZoom() + newZoomValue;
            } else {
                updatedTextZoomValue = maxZoomValue;
            }
            settings.setTextZoom(updatedTextZoomValue);
            ReaderPreferenceUtilities.setPreferenceValue(WEB_VIEW_TEXT_ZOOM_VALUE, updatedTextZoomValue);
            for (WebView webViewInSisterPosition : mListOfActiveWebViews) {
                webViewInSisterPosition.getSettings().setTextZoom(updatedTextZoomValue);
            }
        }
    }

    private void setCurrentItemInPager(Bundle savedInstanceState) {
        int position;
        if (savedInstanceState != null) {
            // -1 means no position was supplied, and the pager stays on its first page.
            position = savedInstanceState.getInt(EXTRA_POSITION, -1);
        } else {
            position = getIntent().getIntExtra(EXTRA_POSITION, -1);
        }
        if (position > -1) {
            mPager.setCurrentItem(position);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets recreation reopen the same article through setCurrentItemInPager.
        outState.putInt(EXTRA_POSITION, mPager.getCurrentItem());
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackingUtilities.getTracker().trackScreenOpening("RSS");

        // The framework action bar, separate from the support toolbar, is hidden when present, and
        // the pager asks for fullscreen system UI.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            actionBar.hide();
        }

        if (getIntent() != null) {
            Intent intent = getIntent();
            // Only ACTION_VIEW intents are handed to handleDeepLinking.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }

        L.d(TAG, "onResume done");

    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean isFloatingWindow() {
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        boolean isFloatingWindow = false;
        // The attribute counts as true only when it resolves and its data is non-zero; a missing
        // theme or an unresolved attribute gives false.
        if (theme != null && theme.resolveAttribute(R.attr.isFloatingWindow, typedValue, true)) {

            if (typedValue.data != 0) {
                isFloatingWindow = true;
            }
        }
        return isFloatingWindow;
    }

    @Override
    public void onBackPressed() {
        // The current fragment handles back first; if it reports the press handled, the activity
        // stays open and nothing is tracked.
        RssDetailFragment rssFragment = (RssDetailFragment) mAdapter.getRegisteredFragment(mPager.getCurrentItem());
        if (rssFragment != null) {
            boolean handled = rssFragment.backPressed();
            if (handled) {
                return;
            }
        }
        trackRssClosed(mPager.getCurrentItem());
        super.onBackPressed();
    }

}
