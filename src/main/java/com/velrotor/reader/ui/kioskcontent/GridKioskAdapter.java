/*
 * Feeds a RecyclerView grid of kiosk cover cards, with an optional demo card and a loading row as
 * the last position. getItemCount and getItemViewType lay out the positions: the covers, one demo
 * slot near the start when a demo provisional is set, and the loading row last. onBindViewHolder
 * maps cover positions back to list indexes by subtracting mSpanCount and, after the demo slot,
 * one more. Covers are bound by CoverCardHelper and the demo by DemoCardHelper, and the adapter is
 * also the demo card's removal callback.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.KioskActivity;

import java.util.ArrayList;

public class GridKioskAdapter extends RecyclerView.Adapter<GridKioskAdapter.GridKioskViewHolder> implements DemoCardHelper.RemoveDemoCallback {

    public static final int CARD_VIEW_WITH_CONTENT = 1;
    public static final int LOADING_CONTENT = 2;
    public static final int DEMO_CARD_VIEW = 3;

    /**
     * Each holder looks up both the placeholder and the loading layout; only the one matching its
     * view type is read, and the other may be null.
     */
    public static class GridKioskViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout mPlaceHolder;
        private LinearLayout mLoadingContentLayout;

        public GridKioskViewHolder(View itemView) {
            super(itemView);
            mPlaceHolder = (FrameLayout) itemView.findViewById(R.id.kiosk_placeholder_view_left);
            mLoadingContentLayout = (LinearLayout) itemView.findViewById(R.id.loading_more_content);
        }
    }

    private ArrayList<Provisional> mListOfProvisionals = new ArrayList<>();
    /**
     * Offset subtracted from each position when mapping to the list; with its value 0, cover
     * positions map to list indexes directly.
     */
    private int mSpanCount = 0;
    private boolean mIsLoading = false;
    private Activity mActivity;
    /**
     * Non-null while the demo card is shown; it adds one to getItemCount and takes one position.
     */
    private Provisional mDemoProvisional;

    /**
     * Keeps the given list itself, not a copy, so later changes to it show up once the adapter is
     * notified.
     */
    public GridKioskAdapter(Activity kioskActivity, ArrayList<Provisional> listOfNewProvisionalsToAdd, Provisional demoProvisional) {
        mActivity = kioskActivity;
        mListOfProvisionals = listOfNewProvisionalsToAdd;
        mDemoProvisional = demoProvisional;
    }

    /**
     * Returns the live list; callers that change it must notify the adapter.
     */
    public ArrayList<Provisional> getListOfProvisionals() {
        return mListOfProvisionals;
    }

    @Override
    public GridKioskViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater viewInflater = LayoutInflater.from(viewGroup.getContext());
        View viewToInflate = null;
        // Any type other than cover and demo, meaning LOADING_CONTENT, gets the loading layout.
        switch (viewType) {
            case CARD_VIEW_WITH_CONTENT:
                viewToInflate = viewInflater.inflate(R.layout.supplement_kiosk_item, viewGroup, false);
                break;
            case DEMO_CARD_VIEW:
                viewToInflate = viewInflater.inflate(R.layout.demo_issue_card, viewGroup, false);
                break;
            default:
                viewToInflate = viewInflater.inflate(R.layout.archive_fragment_loading_more, viewGroup, false);
        }
        return new GridKioskViewHolder(viewToInflate);
    }

    @Override
    public void onBindViewHolder(GridKioskViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case CARD_VIEW_WITH_CONTENT:
                int listPosition = position;
                // The demo card takes up one position, so items after it are shifted by one
                if (mDemoProvisional != null && position > mSpanCount + 1) {
                    listPosition--;
                }
                // Example with mSpanCount 0, five items and a demo: position 0 gives index 0,
                // position 1 is the demo, position 2 gives index 1, and position 5 gives index 4.
                Provisional provisional = mListOfProvisionals.get(listPosition - mSpanCount);
                CoverCardHelper coverCardHelper = new CoverCardHelper(mActivity, provisional);
                coverCardHelper.setupCoverCardView(holder.mPlaceHolder);
                break;
            case LOADING_CONTENT:
                // mIsLoading is read only here, so a setLoading call takes effect when this row is
                // bound again.
                holder.mLoadingContentLayout.setVisibility(mIsLoading ? View.VISIBLE : View.GONE);
                break;
            case DEMO_CARD_VIEW:
                // mActivity is cast to KioskActivity, so the adapter must be built with one
                // whenever a demo provisional is given.
                DemoCardHelper demoCardHelper = new DemoCardHelper((KioskActivity) mActivity);
                CardView cardView = (CardView) holder.mPlaceHolder.findViewById(R.id.demo_issue_card_view);
                // The adapter passes itself as callback, so both the hide button and the delayed
                // removal end in removeDemoFromAdapter.
                demoCardHelper.setupDemoCard(cardView, this, mDemoProvisional);
                break;
        }
    }

    public void setLoading(boolean loading) {
        mIsLoading = loading;
    }

    @Override
    public int getItemViewType (int position) {
        int itemViewType;
        // The demo slot is mSpanCount + 1 but is clamped to size + mSpanCount, so with an empty
        // list and offset 0 it sits at 0, ahead of the loading row at 1. This case is checked
        // first, so it wins over the others.
        if (mDemoProvisional != null && position == Math.min(mSpanCount + 1, mListOfProvisionals.size() + mSpanCount)) {
            itemViewType = DEMO_CARD_VIEW;
        } else if (position < getItemCount() - 1) {
            itemViewType = CARD_VIEW_WITH_CONTENT;
        } else {
            itemViewType = LOADING_CONTENT;
        }
        return itemViewType;
    }

    @Override
    public int getItemCount() {
        // Covers, plus the offset, plus one loading row, plus one demo slot when present; five
        // items with offset 0 and a demo give 7.
        return mListOfProvisionals.size() + mSpanCount + 1 + (mDemoProvisional != null ? 1 : 0);
    }

    @Override
    public void removeDemoFromAdapter() {
        notifyDataSetChanged();
        mDemoProvisional = null;
        ReaderPreferenceUtilities.applyPreferenceValue("has_demo_catalog_been_downloaded", true);
    }
}
