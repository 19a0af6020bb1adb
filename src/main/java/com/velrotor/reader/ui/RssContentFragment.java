/*
 * Shows a list of RSS items as cards in a vertical staggered grid. newInstance stores a copy of
 * the list in the fragment arguments, and onCreate reads it back. onCreateView builds the grid,
 * computes the top clearance and attaches a RssContentAdapter. The clearance is the action bar
 * height plus the tab strip height when that strip is visible. It is saved with the instance state
 * and restored on recreation instead of being computed again.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that contains a recycler view of RSS items in cards.
 */
public class RssContentFragment extends Fragment {

    private static final String TAG = RssContentFragment.class.getSimpleName();

    private static final String EXTRA_RSS_ITEMS = "extra_rss_items";

    private RecyclerView mRecyclerView;
    /**
     * Pixels added to the recycler view's top padding so that the first cards start below the
     * action bar and the tab strip.
     */
    private int mTopClearance;

    public static final String TOP_CLEARANCE = "top_clearance";

    private List<FullRSS> mRssItems;

    public static RssContentFragment newInstance(List<FullRSS> rssItems) {
        RssContentFragment fragment = new RssContentFragment();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList so that it can be stored as a Serializable
        // argument.
        args.putSerializable(EXTRA_RSS_ITEMS, new ArrayList<FullRSS>(rssItems));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRssItems = (List<FullRSS>) getArguments().getSerializable(EXTRA_RSS_ITEMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mRoot = inflater.inflate(R.layout.fragment_rss_content, container, false);

        // Setting the layout manager
        mRecyclerView = (RecyclerView) mRoot.findViewById(R.id.rss_content_recycler_view);
        // The number of grid columns comes from an integer resource, so it can differ by device
        // configuration.
        int spanCount = Application.getAppContext().getResources().getInteger(R.integer.rss_content_span_count);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // Finish
        RssActivity activity = (RssActivity) getActivity();
        // Without an attached activity no view is returned and no adapter is set.
        if (activity == null) {
            mRoot = null;
        } else {
            // This must come after the recycler view is looked up, because it changes that view's
            // padding.
            setContentTopClearance(savedInstanceState);
            mRecyclerView.setAdapter(new RssContentAdapter(activity, mRssItems));

            // Called only after the adapter is attached, so the activity sees a recycler view that
            // already has its content.
            activity.setupScrollListenerOnCurrentFragment();

        }

        return mRoot;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the clearance lets setContentTopClearance reuse it without measuring the action
		// bar or the tabs again.
		outState.putInt(TOP_CLEARANCE, mTopClearance);
	}

	public void setContentTopClearance(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restore the old top clearance
			mTopClearance = savedInstanceState.getInt(TOP_CLEARANCE, 0);
		} else {
			// Calculate the new top clearance
			int actionBarHeight = UIHelper.calculateActionBarSize(getActivity());

		    View indicator = getActivity().findViewById(R.id.sliding_tabs);
			// A missing or hidden tab strip counts as zero height. For example, an action bar of
			// 56 px with no tabs gives a clearance of 56.
			int tabStripHeight = (indicator == null || indicator.getVisibility() != View.VISIBLE)
				    ? 0
				    : Application.getVR().getDimensionPixelSize(R.dimen.tab_strip_height);
			
			mTopClearance = actionBarHeight + tabStripHeight;
		}

        // The clearance is added to the current top padding rather than replacing it, so each call
        // raises the top padding again.
        mRecyclerView.setPadding(
            mRecyclerView.getPaddingLeft(),
            mRecyclerView.getPaddingTop() + mTopClearance,
            mRecyclerView.getPaddingRight(),
            mRecyclerView.getPaddingBottom()
        );
	}

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

}
