/*
 * Shows the user's bookmarks in a RecyclerView backed by BookmarksContentAdapter, with an
 * auto-hiding header and a footer bar that reports deletions and offers undo. Deletions stay
 * pending in the adapter until they are committed: a scroll or leaving the screen commits them and
 * hides the footer, while undo asks the adapter to restore them and scrolls to the returned
 * position. The list reloads on every resume, with the spinner shown first. The top padding that
 * keeps rows clear of the toolbar is kept across recreation through saved state.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;

public class BookmarksActivity extends BaseActivity {

    /**
     * Bundle key for the list's top padding.
     */
    public static final String TOP_CLEARANCE = "top_clearance";

    private static final String TAG = BookmarksActivity.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private LinearLayoutManager mLayoutManager;
    private LinearLayout mFooterToolbar;
    private TextView mBookmarksDeletedTextView;
    private int mTopClearance;
    private BookmarksContentAdapter mAdapter;
    /**
     * Last footer state applied, so the slide animation runs only when that state changes.
     */
    private boolean mFooterToolbarShown;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        getActionBarToolbar();
        getSupportActionBar().setTitle(R.string.bookmark);

        initToolBarAutoHide();

        mRecyclerView = (RecyclerView) findViewById(R.id.bookmarks_recycler_view);
        mProgressBar = (ProgressBar) findViewById(R.id.bookmarks_progress_bar);
        mFooterToolbar = (LinearLayout) findViewById(R.id.footerbar);

        mBookmarksDeletedTextView = (TextView) findViewById(R.id.bookmark_footer_deleted_text);

        Button undoButton = (Button) findViewById(R.id.undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoDeletion();
            }
        });

        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Zero animation resources turn off the opening transition.
        overridePendingTransition(0, 0);

        enableToolBarAutoHide(mRecyclerView);

        // Needs mRecyclerView to be assigned, because it pads the list.
        setContentTopClearance(savedInstanceState);

        mAdapter = new BookmarksContentAdapter(this);

        mRecyclerView.setAdapter(mAdapter);

        // Commit pending deletions and hide the footer as soon as the list starts scrolling
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any non-idle state, dragging or settling, commits pending deletions, so undo is
                // only possible before the list moves.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    mAdapter.executeDeletion();
                    // A count of 0 hides the footer and leaves its text as it was.
                    bookmarksDeleted(0);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtilities.getTracker().trackScreenOpening("BookmarkList");

        setSpinnerState(true);
        mAdapter.reloadData();

        // The intent is not cleared here, so a VIEW intent is handled again on each resume.
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Committing on pause keeps pending deletions from being lost when the user leaves the
        // screen.
        mAdapter.executeDeletion();
        bookmarksDeleted(0); // hide footer toolbar
    }

    @Override
    protected void onToolBarAutoShowOrHide(boolean shown) {
        View headerbar = findViewById(R.id.headerbar);
        View toolbar = findViewById(R.id.toolbar_actionbar);

        if (shown) {
            headerbar.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        } else {
            // Moves the header up by the toolbar's bottom edge, which puts the whole toolbar off
            // screen.
            headerbar.animate().translationY(-toolbar.getBottom()).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

    protected void autoShowOrHideFooter(boolean shown) {
        if (shown != mFooterToolbarShown) {
            mFooterToolbarShown = shown;
            onFooterAutoShowOrHide(shown);
        }
    }

    protected void onFooterAutoShowOrHide(boolean shown) {
        if (shown) {
            // Places the footer one height below its spot first, so it slides up and fades in from
            // off screen.
            mFooterToolbar.setTranslationY(mFooterToolbar.getHeight());
            mFooterToolbar.animate().translationY(0).alpha(1).setDuration(300).setInterpolator(new DecelerateInterpolator());
        } else {
            mFooterToolbar.animate().translationY(mFooterToolbar.getHeight()).alpha(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

    @Override
    protected int getToolBarAutoHideItemThreshold() {
        return 1;
    }

    protected void setContentTopClearance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key falls back to 0 padding.
            mTopClearance = savedInstanceState.getInt(TOP_CLEARANCE, 0);
        } else {
            mTopClearance = UIHelper.calculateActionBarSize(this);
        }
        // Only the top padding changes; the other sides are kept.
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mTopClearance, mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_bookmarks;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TOP_CLEARANCE, mTopClearance);
    }

    public void undoDeletion() {
        int position = mAdapter.undoDeletion();
        // Only a non-negative position from the adapter makes the list scroll.
        if (position > -1) {
            mRecyclerView.scrollToPosition(position);
        }
    }

    public void bookmarksDeleted(int bookmarksDeleted) {
        autoShowOrHideFooter(bookmarksDeleted > 0);
        if (bookmarksDeleted > 0) {
            // The plural resource picks its form by count and formats the count in; 3 gives the
            // "other" form with 3.
            String bookmarksDeletedString = Application.getVR().getQuantityString(R.plurals.count_bookmarks_deleted, bookmarksDeleted, bookmarksDeleted);
            mBookmarksDeletedTextView.setText(bookmarksDeletedString);
        }
    }

    @Override
    public void setSpinnerState(boolean active) {
        mProgressBar.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero animation resources turn off the closing transition.
        overridePendingTransition(0, 0);
    }
}
