/*
 * Shows a collapsible bar of page thumbnails for one catalog and sends the reader to the page a
 * tapped thumbnail stands for. Sections and categories are loaded from the database in onCreate.
 * They are later turned into single- or two-page containers and handed to a PagesContainerAdapter
 * that fills an ImageContainerGallery. The nested ShowHideClickListener owns the shown/hidden flag
 * and animates the parent container between its layout height and a fraction of the screen height.
 * Showing the bar builds the adapter if needed and selects the current page. The showing flag and
 * selected position are saved, read back in onCreate, and applied in onStart and onResume.
 */
package com.velrotor.reader.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.SpreadNavigationInterface;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.SpreadHelper;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.ImageContainerGallery;
import com.velrotor.reader.view.animation.DropDownAnimation;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PageBarFragment extends Fragment implements PostUpdater {

    /**
     * Filled from the default display in onCreate. Its heightPixels sizes the thumbnails and its
     * widthPixels sets the gallery's left margin.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    @SuppressWarnings("unused")
    private static final String TAG = PageBarFragment.class.getSimpleName();
    private ImageContainerGallery gallery;
    private PagesContainerAdapter adapter;
    /**
     * The catalog from the fragment arguments. Its sections and categories build the containers,
     * and its width is passed to the adapter.
     */
    private Catalog catalogID;
    private Handler mHandler;
    private List<Section> sections;
    private List<Category> categories;
    private int imageHeight;
    /**
     * Both sizes are derived in calculateImageSizes from the display height. imageWidth also feeds
     * the gallery's negative left margin.
     */
    private int imageWidth;
    // Keep track of last motion event for distinguishing right/left part when page bar is showing two pages per image
    private MotionEvent lastMotionEvent;
    private ShowHideClickListener showHideClickListener;
    /**
     * Restored showing flag. It is applied to the listener in onStart.
     */
    private boolean savedShowingState;
    /**
     * Restored gallery position. It is -1 when the bundle lacks it, and onResume re-selects it
     * only when it is above zero.
     */
    private int shownIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The metrics must be filled here, before onCreateView calls calculateImageSizes, which
        // reads heightPixels.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The key must match the one newInstance writes.
        catalogID = (Catalog) getArguments().getSerializable("com.velrotor.reader.catalog");
        if (savedInstanceState != null) {
            savedShowingState = savedInstanceState.getBoolean("com.velrotor.reader.is_page_bar_showing", false);
            shownIndex = savedInstanceState.getInt("com.velrotor.reader.selected_position", -1);
        }

        // Sections and categories are loaded once per creation. getPageContainers reads them only
        // later, when the adapter is first built.
        getPaperParts();

        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = R.layout.page_bar_bottom;
        View view = inflater.inflate(layout, container, false);

        // The container passed here is the view the listener resizes and animates. It must be
        // non-null with layout params, because the listener's constructor reads its height.
        showHideClickListener = new ShowHideClickListener(this, container, view);
        view.setOnClickListener(showHideClickListener);

        // Must run after onCreate has filled the metrics and before onViewCreated uses imageWidth
        // for the margin.
        calculateImageSizes();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gallery = (ImageContainerGallery) view.findViewById(R.id.pages);
        gallery.setAnimationDuration(Application.getVR().getInteger(R.integer.article_gallery_animation_duration));
        gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                lastMotionEvent = motionEvent;
                // Return false so the gallery still handles the touch itself
                return false;
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PageImageContainer pageImageContainer = (PageImageContainer) adapter.getItem(i);
                int pageToShow = pageImageContainer.getPageNumber()[0]; // Always at least one page number in container
                if (pageImageContainer.getPageNumber().length > 1) { // If multiple pages in container (Only two there)
                    // The child's edges and the touch x are both in gallery coordinates, so the
                    // midpoint is left plus half the width. With left 100 and right 300 the
                    // midpoint is 200, and a tap at x 250 opens the second page.
                    int halfTheView = (view.getRight() - view.getLeft()) / 2;
                    if (lastMotionEvent != null) { // Should never be null here, but to be sure of no crash we compare, only if right side
                        if (view.getLeft() + halfTheView < lastMotionEvent.getX()) {
                            pageToShow++;
                        }
                    }
                }
                PageBarFragment.this.onItemClick(pageToShow);
            }
        });
        setGalleryLeftAligned(displayMetrics, imageWidth);
    }

    /**
     * Builds the adapter only once; later calls do nothing. It needs the gallery, so it can only
     * run after onViewCreated, which is why the callers are onStart and togglePageBar.
     */
    protected void initAdapter() {
        if (adapter == null) {
            List<PageImageContainer> pageImageContainers = getPageContainers();
            adapter = new PagesContainerAdapter(gallery, this, pageImageContainers, imageWidth, imageHeight,catalogID.getWidth());
            gallery.setAdapter(adapter);
        }
    }

    private void getPaperParts() {
        sections = DatabaseHelper.getDatabaseHelper(getActivity()).getSections(catalogID);
        categories = DatabaseHelper.getDatabaseHelper(getActivity().getApplicationContext()).getCategories(catalogID, null);
    }

    /**
     * Walks each section page by page. With first page 1 and last page 4 this yields [1], [2,3],
     * [4]. With 1..5 it yields [1], [2,3], [4,5], because pairing stops only when the running page
     * equals the last page. A section whose first and last page match yields one single container.
     */
    private List<PageImageContainer> getPageContainers() {
        List<PageImageContainer> pageImageContainers = new ArrayList<>();
        for (Section section : sections) {
            for (int page = section.getFirstPage(); page <= section.getLastPage(); page++) {
                // The first and last pages get a single thumbnail with the one-image layout. Pages
                // in between are paired into the dual layout.
                if (page == section.getFirstPage() || page == section.getLastPage()) {
                    PageImageContainer pageImageContainer = new PageImageContainer(catalogID);
                    Category mainCategory = Category.getCategoryInPage(categories, page);
                    pageImageContainer.addPaperPart(R.id.page_bar_view_category, mainCategory);
                    pageImageContainer.addPaperPart(R.id.page_bar_view_section, section);
                    pageImageContainer.setPageNumber(page);
                    pageImageContainer.setResourceId(R.layout.page_bar_view_item);
                    pageImageContainer.setPageResourceIds(R.id.page_bar_view_item_image);
                    pageImageContainers.add(pageImageContainer);
                } else {
                    PageImageContainer pageImageContainer = new PageImageContainer(catalogID);
                    Category mainCategory = Category.getCategoryInPage(categories, page);
                    pageImageContainer.addPaperPart(R.id.page_bar_view_category, mainCategory);
                    pageImageContainer.addPaperPart(R.id.page_bar_view_section, section);
                    // The second page's category is looked up on its own, so each half of a dual
                    // thumbnail can show its own category.
                    Category secondCategory = Category.getCategoryInPage(categories, page + 1);
                    pageImageContainer.setPageNumber(page, page + 1);
                    pageImageContainer.addPaperPart(R.id.page_bar_view_second_category, secondCategory);
                    pageImageContainer.setResourceId(R.layout.page_bar_view_item_dual);
                    pageImageContainer.setPageResourceIds(R.id.page_bar_view_item_image, R.id.page_bar_view_item_image2);
                    pageImageContainers.add(pageImageContainer);
                    // Skips the page already placed in this pair. Together with the loop's own
                    // increment, the next container starts two pages on.
                    page++;
                }
            }
        }
        return pageImageContainers;
    }

    private void calculateImageSizes() {
        Resources resources = Application.getVR();
        float ratio = UIHelper.calculateThumbHWRatio(resources);
        float scaleFactor = calculateGalleryScaleFactor(resources);
        // Worked example: a 1920-pixel-high display and a fraction of 0.2 give a height of 384. A
        // height-to-width ratio of 1.5 then gives a width of 256. Both casts truncate.
        imageHeight = (int) (displayMetrics.heightPixels * scaleFactor);
        imageWidth = (int) (imageHeight / ratio);
    }

    /**
     * Picks the landscape or portrait fraction by orientation. getFraction with base 1 returns the
     * plain fraction, so 20% comes back as 0.2.
     */
    private float calculateGalleryScaleFactor(Resources res) {
        float scaleFactor;
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scaleFactor = res.getFraction(R.dimen.gallery_pagebar_height_landscape, 1, 1);
        } else {
            scaleFactor = res.getFraction(R.dimen.gallery_pagebar_height, 1, 1);
        }
        return scaleFactor;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for postUpdate calls from the gallery each time the fragment resumes.
        gallery.setPostUpdater(this);
        if (adapter != null) {
            // Reattach the adapter and restore the selection shortly after resuming
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gallery.setAdapter(adapter);
                    if (shownIndex > 0) {
                        setSelectedIndex(gallery, shownIndex);
                    }
                }
            }, 150);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restore the saved showing state once the view is attached to its parent
        showHideClickListener.setShowing(getView(), savedShowingState);
        // When the bar is restored as showing, no toggle runs, so the adapter has to be built
        // here.
        if (savedShowingState) {
            initAdapter();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outInstance) {
        super.onSaveInstanceState(outInstance);
        // Both values are read back in onCreate. The gallery must already exist here, so this
        // relies on the view having been created.
        outInstance.putBoolean("com.velrotor.reader.is_page_bar_showing", showHideClickListener.getShowing());
        outInstance.putInt("com.velrotor.reader.selected_position", gallery.getSelectedItemPosition());
    }

    /**
     * Passing the app resources lets the drawable take its density from them.
     */
    public Drawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(Application.getVR(), bitmap);
    }

    public void onItemClick(int position) {
        SpreadNavigationInterface spreadActivity = (SpreadNavigationInterface) getActivity();
        // The bar is hidden only when goToPage reports success and the hide_page_bar resource is
        // true.
        if (spreadActivity.goToPage(position)) {
            boolean shouldHidePageBar = Application.getVR().getBoolean(R.bool.hide_page_bar);
            if (shouldHidePageBar) {
                showHideClickListener.hidePageBar();
            }
        }
    }

    public boolean onItemLongClick(ImageContainer image) {
        return false;
    }

    /**
     * Guarded because the listener only exists after onCreateView. It flips the state whichever
     * way it currently is.
     */
    public void showHide() {
        if (showHideClickListener != null) {
            showHideClickListener.togglePageBar();
        }
    }

    public void hide() {
        if (showHideClickListener != null && showHideClickListener.getShowing()) {
            showHideClickListener.hidePageBar();
        }
    }

    /**
     * Goes through togglePageBar only when hidden, so showing also builds the adapter and selects
     * the current page.
     */
    public void show() {
        if (showHideClickListener != null && !showHideClickListener.getShowing()) {
            showHide();
        }
    }

    public boolean isShowing() {
        return showHideClickListener != null && (showHideClickListener.getShowing());
    }

    @Override
    public void postUpdate() {
        int first = gallery.getFirstVisiblePosition();
        int last = gallery.getLastVisiblePosition();
        int visible = last - first;
        // x is a child index, with 0 as the first visible item. With first 10 and last 13 it
        // covers children 0 to 3, four views. The loop stops as soon as canUpdateUI turns false.
        for (int x = 0; x <= visible && gallery.canUpdateUI(); x++) {
            View view = gallery.getChildAt(x);

            // Children whose tag holds no holder are skipped.
            PagesContainerAdapter.ImageContainerHolder holder = (PagesContainerAdapter.ImageContainerHolder) view.getTag();
            if (holder != null) {
                adapter.loadImage(holder);
            }
        }
    }

    /**
     * Used by togglePageBar to turn the activity's current page into a gallery position. The page
     * is converted through SpreadHelper with landscape forced.
     */
    private int pageToPageBarIndex(int pageNumber) {
        // Without sections the page number is used as is
        if (sections != null && sections.size() != 0) {
            SpreadHelper spreadHelper = new SpreadHelper(sections, null);
            spreadHelper.setForceLandscape(true);
            pageNumber = spreadHelper.getSpreadForPage(pageNumber);
        }
        return pageNumber;
    }

    /**
     * The catalog is stored under the key onCreate reads. The bottom flag is stored alongside it
     * in the arguments.
     */
    public static PageBarFragment newInstance(Catalog catalog, boolean bottom) {
        PageBarFragment pageBarFragment = new PageBarFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("com.velrotor.reader.catalog", catalog);
        arg.putBoolean("com.velrotor.reader.page_bar_bottom", bottom);
        pageBarFragment.setArguments(arg);
        return pageBarFragment;
    }

    /**
     * Holds the bar's showing state and runs its open and close animation on the fragment's
     * container view. The fragment is kept through a SoftReference, so each use of it checks for
     * null.
     */
    private static class ShowHideClickListener implements View.OnClickListener {
        private final SoftReference<PageBarFragment> fragmentSoftReference;
        private final View view;
        /**
         * initialHeight is the container's collapsed height, taken from its layout params at
         * construction. pagebarHeight is the expanded height.
         */
        private final int initialHeight;
        private final int animationDuration;
        private final View visible;
        private final View invisible;
        private List<View> showHideViews = new ArrayList<>();
        /**
         * Computed as display heightPixels times the orientation's fraction. It is recomputed in
         * setShowing.
         */
        private int pagebarHeight;
        private boolean showing = false;

        public ShowHideClickListener(PageBarFragment fragment, View view, View fragmentView) {
            this.fragmentSoftReference = new SoftReference<>(fragment);
            this.view = view;
            this.initialHeight = view.getLayoutParams().height;

            Resources resources = Application.getVR();
            this.animationDuration = resources.getInteger(R.integer.page_bar_animation_duration);
            this.visible = fragmentView.findViewById(R.id.visible);
            this.invisible = fragmentView.findViewById(R.id.invisible);

            // Collects the views listed in the array resource. Each is passed to setViewVisibility
            // whenever the bar opens or closes.
            List<Integer> showHideIDs = ResourcesUtilities.getArrayResourceIDs(fragmentView.getContext(), R.array.page_bar_show_hide_ids);
            for (Integer showHideID : showHideIDs) {
                showHideViews.add(fragmentView.findViewById(showHideID));
            }

            float scaleFactor = calculatePageBarScaleFactor(resources);
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            pagebarHeight = (int) (displayMetrics.heightPixels * scaleFactor);
        }

        private float calculatePageBarScaleFactor(Resources res) {
            float scaleFactor;
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleFactor = res.getFraction(R.dimen.pagebar_height_landscape, 1, 1);
            } else {
                scaleFactor = res.getFraction(R.dimen.pagebar_height, 1, 1);
            }
            return scaleFactor;
        }

        @Override
        public void onClick(View v) {
            // Does not toggle the bar directly. It asks the spread activity to update its UI
            // controls, passing the current showing flag.
            PageBarFragment fragment = fragmentSoftReference.get();
            if (fragment != null) {
                SpreadActivity activity = (SpreadActivity) fragment.getActivity();
                if (activity != null) {
                    activity.setSpreadUiControlsVisibilityAndCollapse(true, showing);
                }
            }
        }

        protected void togglePageBar() {
            DropDownAnimation animation;
            if (showing) {
                // Both branches pass the same two heights; only the final flag differs between
                // closing and opening.
                animation = new DropDownAnimation(view, pagebarHeight, initialHeight, false);
                setViewVisibility(visible, View.VISIBLE);
                setViewVisibility(invisible, View.GONE);
                showing = false;
            } else {
                animation = new DropDownAnimation(view, pagebarHeight, initialHeight, true);
                setViewVisibility(visible, View.GONE);
                setViewVisibility(invisible, View.VISIBLE);
                showing = true;
                // Create the adapter when the page bar is first shown and select the current page
                PageBarFragment fragment = fragmentSoftReference.get();
                if (fragment != null) {
                    fragment.initAdapter();
                    SpreadNavigationInterface spreadActivity = (SpreadNavigationInterface) fragment.getActivity();
                    // The adapter is built first, so the gallery has items to select. The
                    // activity's page number is then mapped to a gallery position.
                    int index = fragment.pageToPageBarIndex(spreadActivity.getCurrentPageNumber());
                    setSelectedIndex(fragment.gallery, index);
                }
            }
            animation.setDuration(animationDuration);
            view.startAnimation(animation);
            // Runs after showing has flipped, so VISIBLE is passed when the bar has just opened.
            updateShowHideElements(!showing ? View.GONE : View.VISIBLE);
        }

        public boolean getShowing() {
            return showing;
        }

        /**
         * Only the true case acts. It recomputes the height and writes it straight into the
         * parent's layout params with no animation, so a restored bar appears open at once.
         * Passing false only updates the flag.
         */
        public void setShowing(View view, boolean showing) {
            this.showing = showing;
            if (showing) {
                Resources res = Application.getVR();
                float scaleFactor = calculatePageBarScaleFactor(res);
                DisplayMetrics displayMetrics = res.getDisplayMetrics();
                pagebarHeight = (int) (displayMetrics.heightPixels * scaleFactor);
                setViewVisibility(visible, View.INVISIBLE);
                setViewVisibility(invisible, View.VISIBLE);
                updateShowHideElements(View.VISIBLE);
                ViewParent parent = view.getParent();
                // getParent must be non-null here, so this relies on onStart calling it after the
                // view is attached.
                view.getParent().requestLayout();
                if (parent instanceof View) {
                    View viewGroup = (View) parent;
                    ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
                    layoutParams.height = pagebarHeight;
                }
            }
        }

        private void updateShowHideElements(int visibility) {
            for (View view : showHideViews) {
                setViewVisibility(view, visibility);
            }
        }

        private void setViewVisibility(View view, int visibility) {
            // Visibility changes are currently disabled
        }

        /**
         * Close-only counterpart of togglePageBar. It does nothing when already hidden, so
         * repeated calls have no effect.
         */
        public void hidePageBar() {
            if (showing) {
                DropDownAnimation animation = new DropDownAnimation(view, pagebarHeight, initialHeight, false);
                setViewVisibility(visible, View.VISIBLE);
                setViewVisibility(invisible, View.GONE);
                updateShowHideElements(View.GONE);
                showing = false;
                animation.setDuration(animationDuration);
                if (view != null) {
                    view.startAnimation(animation);
                }
            }
        }

    }

    /**
     * Tolerates a null gallery, since togglePageBar passes the fragment's field straight in.
     */
    private static void setSelectedIndex(ImageContainerGallery gallery, int index) {
        if (gallery != null) {
            gallery.setSelection(index);
        }
    }

    /**
     * The left margin is -(imageWidth + widthPixels / 2) with integer division. For a width of 256
     * on a 1080-pixel screen that is -(256 + 540) = -796, and the other margins are kept.
     */
    private void setGalleryLeftAligned(DisplayMetrics displayMetrics, int imageWidth) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        marginLayoutParams.setMargins(-(imageWidth + displayMetrics.widthPixels / 2), marginLayoutParams.topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
    }

}
