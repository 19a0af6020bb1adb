/*
 * A horizontally scrolling strip of page thumbnails kept in step with a ViewPager of spreads.
 * Filling the strip loads the catalog's sections on a background thread, then on the UI thread
 * inflates one item per adapter position, with page numbers, Glide-loaded thumbnails and margins
 * that separate sections. An internal pager listener moves the PageBar indicator, scrolls the
 * strip to follow the current item, updates selection and relays each event to an optional outside
 * listener. Tapping an item moves the pager to that item's index. The catalog and any content
 * descriptions must be set before setViewPager, because items read them while being built.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.adapters.SpreadAdapter;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.util.ArrayList;
import java.util.List;

public class PageBarHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Content descriptions keyed by adapter position, read only while items are built.
	 */
	private SparseArray<String> mContentDescriptions = new SparseArray<String>();
	private final PageBar mPageBar;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	/**
	 * When true, each item gets width 0 and weight 1 so all items share the strip's width equally.
	 */
	private boolean mDistributeEvenly;
	private Catalog mCatalog;
	/**
	 * Used only for centring in scrollToTab; it stays 0 until setScreenSizeWidth is called.
	 */
	private int mScreenWidth;

	public PageBarHorizontalScrollView(Context context) {
		this(context, null);
	}

	public PageBarHorizontalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PageBarHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		// Stretches the PageBar to at least the scroll view's width, so evenly distributed items
		// can fill it.
		setFillViewport(true);
		mPageBar = new PageBar(context);
		addView(mPageBar, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

    public void setCatalog(Catalog catalog){
        mCatalog = catalog;
    }

	public void setDistributeEvenly(boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		// Old items are removed at once, but new ones arrive only after the background query, so
		// the strip is briefly empty; a null pager leaves it empty.
		mPageBar.removeAllViews();
		
		mViewPager = viewPager;
		
		if (viewPager != null) {
			// This replaces any listener already on the pager, so outside code must register
			// through setOnPageChangeListener to still get the events.
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
			fillLayoutWithItems();
		}
	}

    /**
     * The adapter, density and a single shared click listener are taken on the UI thread and
     * captured by the task below.
     */
    private void fillLayoutWithItems() {
        SpreadAdapter adapter = (SpreadAdapter) mViewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        TabClickListener tabClickListener = new TabClickListener();
       new AsyncTask<Void, Void, List<Section>>(){
            @Override
            protected List<Section> doInBackground(Void... params) {
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
                return databaseHelper.getSections(mCatalog);
            }

            @Override
            protected void onPostExecute(List<Section> result) {
                boolean inLandscape = Screen.isInLandscape();
                boolean lastPageWasSectionStartOrSectionEndCheck = false;
                ArrayList<Integer> mListOfFirstSectionPages = new ArrayList<>();
                ArrayList<Integer> mListOfLastSectionPages = new ArrayList<>();
                for(Section section : result){
                    mListOfFirstSectionPages.add(section.getFirstPage());
                    mListOfLastSectionPages.add(section.getLastPage());
                }
                // At least one section is needed here. The last section's last page counts as the
                // catalog's end, which gets no 36dp trailing gap below.
                int lastPageInInCatalog = (mListOfLastSectionPages.get(mListOfLastSectionPages.size()-1));
                for (int i = 0; i < adapter.getCount(); i++) {
                    Spread spread = adapter.getSpreadForPosition(i);
                    int pageNumber = spread.pages.leftPage;
                    // A spread is keyed by its left page. If that page starts or ends a section,
                    // the spread shows as a single page even in landscape, e.g. in landscape a
                    // spread 4/5 gets the dual item unless 4 begins or ends a section.
                    boolean currentPageInSectionEndCheck = mListOfFirstSectionPages.contains(pageNumber) || mListOfLastSectionPages.contains(pageNumber);

                    TextView pageNumberTextView = null;
                    ImageView fetchedImage = null;
                    TextView rightPageNumberTextView = null;
                    ImageView rightFetchedImage = null;
                    View itemView;
                    if (inLandscape && !currentPageInSectionEndCheck) {
                        itemView = LayoutInflater.from(getContext()).inflate(R.layout.spread_pagebar_item_dual, mPageBar, false);
                        pageNumberTextView = (TextView) itemView.findViewById(R.id.left_page_bar_view_page_number);
                        fetchedImage = (ImageView) itemView.findViewById(R.id.left_page_bar_view_item_image);
                        rightPageNumberTextView = (TextView) itemView.findViewById(R.id.right_page_bar_view_page_number);
                        rightFetchedImage = (ImageView) itemView.findViewById(R.id.right_page_bar_view_item_image);
                    } else {
                        itemView = LayoutInflater.from(getContext()).inflate(R.layout.spread_pagebar_item, mPageBar, false);
                        pageNumberTextView = (TextView) itemView.findViewById(R.id.page_bar_view_page_number);
                        fetchedImage = (ImageView) itemView.findViewById(R.id.page_bar_view_item_image);
                    }

                    if (mDistributeEvenly) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                        lp.width = 0;
                        lp.weight = 1;
                    }
                    pageNumberTextView.setText(pageNumber+"");

                    Glide.with(getContext())
                            .load(getLocalPathToFile(pageNumber))
                            .placeholder(R.drawable.card_cover_placeholder)
                            .into(fetchedImage);

                    if (inLandscape && !currentPageInSectionEndCheck) {
                        rightPageNumberTextView.setText(spread.pages.rightPage+"");

                        Glide.with(getContext())
                                .load(getLocalPathToFile(spread.pages.rightPage))
                                .placeholder(R.drawable.card_cover_placeholder)
                                .into(rightFetchedImage);

                    }

                    if (!inLandscape) {
                        if (lastPageWasSectionStartOrSectionEndCheck) {
                            ((LinearLayout.LayoutParams) itemView.getLayoutParams()).leftMargin = Math.round(12 * density);
                            if(mListOfLastSectionPages.contains(pageNumber) || mListOfFirstSectionPages.contains(pageNumber)){
                                lastPageWasSectionStartOrSectionEndCheck = true;
                            }else {
                                lastPageWasSectionStartOrSectionEndCheck = false;
                            }
                            if(mListOfLastSectionPages.contains(pageNumber) && pageNumber != lastPageInInCatalog){
                                ((LinearLayout.LayoutParams) itemView.getLayoutParams()).rightMargin = Math.round(36 * density);
                            }
                        } else if (mListOfLastSectionPages.contains(pageNumber)) {
                            ((LinearLayout.LayoutParams) itemView.getLayoutParams()).rightMargin = Math.round(36 * density);
                            lastPageWasSectionStartOrSectionEndCheck = true;
                        } else {
                            lastPageWasSectionStartOrSectionEndCheck = true;
                        }
                    } else {
                        // In landscape every item but page 1 gets a 12dp left gap, e.g. 24px at
                        // density 2.0. A non-final section's last page gets a 36dp right gap;
                        // otherwise a section's first page after page 1 has its left gap widened
                        // to 36dp.
                        if (pageNumber > 1) {
                            ((LinearLayout.LayoutParams) itemView.getLayoutParams()).leftMargin = Math.round(12 * density);
                        }
                        if(mListOfLastSectionPages.contains(pageNumber)&& pageNumber != lastPageInInCatalog){
                            ((LinearLayout.LayoutParams) itemView.getLayoutParams()).rightMargin = Math.round(36 * density);
                        }else if(mListOfFirstSectionPages.contains(pageNumber)&& pageNumber != 1){
                            ((LinearLayout.LayoutParams) itemView.getLayoutParams()).leftMargin = Math.round(36 * density);
                        }
                    }

                    itemView.setOnClickListener(tabClickListener);
                    // Child index matches adapter position here, because items are added in
                    // adapter order after removeAllViews; the click listener relies on this.
                    String desc = mContentDescriptions.get(i, null);
                    if (desc != null) {
                        itemView.setContentDescription(desc);
                    }
                    mPageBar.addView(itemView);


                    // Only the pager's position at build time is marked here; later changes are
                    // handled in onPageSelected.
                    if (i == mViewPager.getCurrentItem()) {
                        itemView.setSelected(true);
                    }

                }
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    public String getLocalPathToFile(int pageNumber) {
        // The path points to the thumbnail size chosen for this screen, resolved through Storage
        // and formatted by the file_absolute_path string resource.
        String url = mCatalog.getLocalFileLocation(Screen.getThumbnailIdForScreen(), pageNumber);
        String path = getContext().getString(R.string.file_absolute_path, Storage.getInstance().getFile(url).getAbsolutePath());
        return path;
    }

    public void setContentDescription(int i, String desc) {
		// Takes effect only for items built after this call.
		mContentDescriptions.put(i, desc);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (mViewPager != null) {
			// If the background fill has not finished, the strip has no children and scrollToTab
			// returns without scrolling.
			scrollToTab(mViewPager.getCurrentItem(), 0);
		}
	}

    public void setScreenSizeWidth (int screenWidth) {
        mScreenWidth = screenWidth;
    }

	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = mPageBar.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = mPageBar.getChildAt(tabIndex);

		if (selectedChild != null) {
			// Example: child left 600, width 100, screen width 1080 gives 600 - (540 - 50) = 110.
			// For index 0 with no offset the strip stops at the child's left edge.
			int targetScrollX = selectedChild.getLeft() + positionOffset;
			if (tabIndex > 0 || positionOffset > 0) {
				// Unless resting on the first child, center the selected child on screen
				targetScrollX -= mScreenWidth/2 - selectedChild.getWidth()/2;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	public View getPageBar() {
		return mPageBar;
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		/**
		 * The pager's last reported scroll state, used by onPageSelected to decide whether to move
		 * the strip itself.
		 */
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = mPageBar.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}

			// Positions outside the built items are ignored above, so events before the fill
			// completes change nothing.
			mPageBar.onViewPagerPageChanged(position, positionOffset);

			View selectedTitle = mPageBar.getChildAt(position);
			// The swipe fraction is turned into pixels of the current item's width, e.g. 0.5 of
			// 200px gives 100px, so the strip glides between items.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// While the pager is dragging or settling, onPageScrolled already moves the indicator
			// and strip. Only when idle are they set here directly.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mPageBar.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}

			// Selection is updated in every scroll state, leaving just the item at this position
			// selected, or none if it is out of range.
			for (int i = 0; i < mPageBar.getChildCount(); i++) {
				mPageBar.getChildAt(i).setSelected(position == i);
			}
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < mPageBar.getChildCount(); i++) {
				// The tapped item is found by identity; its child index is used as the pager
				// position.
				if (v == mPageBar.getChildAt(i)) {
					mViewPager.setCurrentItem(i);
					break;
				}
			}
		}
	}

}
