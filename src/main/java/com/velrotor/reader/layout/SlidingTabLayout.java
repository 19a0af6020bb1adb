/*
 * Builds one tab per page of a ViewPager and installs its own page-change listener on that pager.
 * Every scroll, state change and selection flows through that listener. The strip's indicator and
 * this view's scroll position follow the pager, kiosk hooks run when a kiosk activity or adapter
 * has been set, and the caller's listener is called last. The tab look must be set with
 * setCustomTabView before setViewPager, since tabs are only made there. The kiosk activity and
 * adapter are optional and stay null outside the kiosk.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;

/**
 * A row of tabs, one per page of a ViewPager, with a strip under the selected tab that follows the
 * pager's scrolling. In the kiosk it also moves the top photo while the region picker page is
 * scrolled, and tells the kiosk pager adapter which page is selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The sole child of this scroll view; it holds the tab views and draws the indicator.
     */
    private final TabStrip mTabStrip;
    /**
     * 0 means no custom layout, and tabs are then plain TextViews.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private KioskActivity mKioskActivity;
    private KioskFragmentPagerAdapter mKioskPagerAdapter;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets the strip stretch to full width when the tabs are narrower than the
        // view.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Tabs are inflated from layoutResId, and their title is set on the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, so at least one must be given; the strip is redrawn at
        // once.
        mTabStrip.mPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    /**
     * The listener is told of the pager's changes after the tabs have followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Kept here rather than set on the pager, because setViewPager gives the pager the
        // internal listener, which forwards to this one.
        mViewPagerPageChangeListener = listener;
    }

    public void setKioskActivity(KioskActivity kioskActivity) {
        mKioskActivity = kioskActivity;
    }

    public void registerPagerToUpdatePosition(KioskFragmentPagerAdapter adapter) {
        mKioskPagerAdapter = adapter;
    }

    /**
     * Makes one tab per page of the pager's adapter, titled by getPageTitle.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so calling this again, or with null, never leaves stale
        // tabs.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        // This takes the pager's single listener slot and replaces any listener set on the pager
        // directly.
        viewPager.setOnPageChangeListener(new InternalViewPagerListener());
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                // The custom layout must contain a TextView with the given id, or setText below
                // fails.
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                tabTitleView = new TextView(getContext());
                tabView = tabTitleView;
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            // Copied into a final local so each click handler jumps to its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
        // Places the indicator and the selection on the pager's current page without waiting for a
        // scroll.
        mTabStrip.setSelected(viewPager.getCurrentItem(), 0f);
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // Exactly one tab is marked selected, so selector-based tab styles show the current
            // page; an out-of-range position clears them all.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge, moved on by the offset's share of its width, sits at
            // the left of the view. For example, an offset of 0.5 on a 200 px tab at x 400 scrolls
            // to 500.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * The last scroll state seen; onPageSelected uses it to decide whether the indicator still
         * needs snapping.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.setSelected(position, positionOffset);
            scrollToTab(position, positionOffset);
            // The top image moves only while scrolling between the first and second page, and only
            // when the kiosk has a region picker; positionOffset runs from 0 to 1 there.
            if (mKioskActivity != null && mKioskActivity.hasRegionPicker() && position == 0) {
                mKioskActivity.moveTopImage(positionOffset);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            // The kiosk hooks run when a drag starts, before the page changes.
            if (state == ViewPager.SCROLL_STATE_DRAGGING && mKioskPagerAdapter != null) {
                mKioskPagerAdapter.updateSisterListPosition();
                mKioskPagerAdapter.animateToolbarToShow();
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The indicator is snapped here only when the pager is idle. During a drag or settle,
            // onPageScrolled already moves the indicator and the scroll position.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.setSelected(position, 0f);
                scrollToTab(position, 0f);
            }
            selectTab(position);
            if (mKioskPagerAdapter != null) {
                // The adapter learns the new index before it is told to show that feed's content.
                mKioskPagerAdapter.setIndexOfCurrentKioskFeed(position);
                mKioskPagerAdapter.notifyNewKioskContentSelected();
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The tabs' row; it draws the strip under the selected tab, part way to the next one while
     * the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * The colour is set through setSelectedIndicatorColors, which reaches this private field
         * directly from the outer class.
         */
        private final Paint mPaint = new Paint();
        private final int mThickness;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // 3 dp converted to pixels and truncated.
            mThickness = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        void setSelected(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            if (mSelectionOffset > 0f && next != null) {
                // Moves each edge part way toward the next tab's edge, e.g. a left of 0 and a next
                // left of 120 with offset 0.5 give 60. On the last tab there is no next one, so
                // the indicator stays put.
                left += mSelectionOffset * (next.getLeft() - left);
                right += mSelectionOffset * (next.getRight() - right);
            }
            canvas.drawRect(left, getHeight() - mThickness, right, getHeight(), mPaint);
        }
    }
}
