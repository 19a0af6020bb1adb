/*
 * Hosts the region picker as a fragment in the kiosk pager: newInstance stores the structure
 * element in the arguments, onCreate reads it back, and onCreateView builds a RecyclerView with a
 * RegionAdapter over it. The host must implement RegionPickerCallBack. onAttach stores it before
 * onCreateView hands it to the adapter, and onDetach clears it. The list scrolls to the current
 * region once after its first layout, and again whenever the page becomes visible to the user.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.view.DividerItemDecoration;

public class RegionPickerFragment extends Fragment implements KioskFragmentPagerAdapter.NotifyKioskContent {

    private final static String TAG = RegionPickerFragment.class.getSimpleName();
    /**
     * Argument key under which the serialized structure element is stored.
     */
    private static final String STRUCTURE_ELEMENT = "com.velrotor.areader.structure_element";

    private Edition mStructureElement;
    private Resources mResources;
    private RecyclerView mRecyclerView;
    private RegionAdapter mAdapter;
    private RegionPickerCallBack mCallBack;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResources = Application.getVR();
        // Without arguments the structure element is null and the adapter shows no regions.
        mStructureElement = getArguments() != null ? (Edition) getArguments().getSerializable(STRUCTURE_ELEMENT) : null;
    }

    /**
     * Scrolls to the currently selected region when the fragment becomes visible.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView has run there is no list or adapter, so visibility changes are
        // ignored then; the pre-draw listener covers the first display.
        if (isVisibleToUser && mRecyclerView != null && mAdapter != null) {
            mRecyclerView.smoothScrollToPosition(mAdapter.getScrollPositionOfSelectedCustomer());
        }
    }

    public static RegionPickerFragment newInstance(Edition structureElement) {
        RegionPickerFragment regionPickerFragment = new RegionPickerFragment();
        Bundle bundle = new Bundle();
        // The edition must be serializable to travel in the arguments bundle, which the framework
        // keeps when it re-creates the fragment.
        bundle.putSerializable(STRUCTURE_ELEMENT, structureElement);
        regionPickerFragment.setArguments(bundle);
        return regionPickerFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.regionpicker_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.regionpicker_recyclerview);
        // Declares that adapter changes do not alter the list's own size.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
        // Must follow the findViewById above, because it pads mRecyclerView.
        setContentTopClearance();
        mRecyclerView.addItemDecoration(new DividerItemDecoration(container.getContext(), LinearLayoutManager.VERTICAL));
        mAdapter = new RegionAdapter(mStructureElement, mCallBack);
        mRecyclerView.setAdapter(mAdapter);

        final ViewTreeObserver observer = mRecyclerView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // Removed first so the scroll runs only once, on the first frame after items have
                // been laid out.
                mRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                int position = mAdapter.getScrollPositionOfSelectedCustomer();
                mRecyclerView.smoothScrollToPosition(position);
                return true;
            }
        });

        return view;
    }

    /**
     * This will take the size defined in the dimen file, and add it to the upper padding of the recycler view
     */
    public void setContentTopClearance() {
        // Adds to the current top padding instead of replacing it, so padding set in the layout is
        // kept.
        int topClearance = mResources.getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop() + topClearance, mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
    }

    @Override
    public String getTitle() {
        return Application.getVR().getString(R.string.toregion);
    }


    @Override
    public void notifyNewKioskContentSelected() {

    }

    @Override
    public void setScrollY() {

    }

    /**
     * Contract the host activity implements; the adapter reads the kiosk, customer and folder from
     * it once at construction and reports row clicks through it.
     */
    public interface RegionPickerCallBack {
        /**
         * Called when a region other than the active one is clicked.
         *
         * @param customer the selected edition
         */
        void newRegionSelected(Edition customer);

        /**
         * Called when the already active region is clicked.
         */
        void sameRegionSelected();

        /**
         * Returns the active customer.
         *
         * @return the active customer
         */
        String getCustomerPrefix();

        /**
         * This will tell which kiosk is loaded
         *
         * @return resource id
         */
        int getKioskId();

        /**
         * Get folder.
         * @return active folder id
         */
        String getFolderId();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback fails fast with a RuntimeException.
        if (context instanceof RegionPickerCallBack) {
            mCallBack = (RegionPickerCallBack) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RegionPickerCallBack");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Repeats the same contract check for the Activity form of the attach callback.
        if (activity instanceof RegionPickerCallBack) {
            mCallBack = (RegionPickerCallBack) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement RegionPickerCallBack");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached host; the adapter keeps the
        // reference it received at construction.
        mCallBack = null;
    }
}
