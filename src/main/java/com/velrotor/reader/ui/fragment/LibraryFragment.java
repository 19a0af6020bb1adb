/*
 * Shows the catalogs passed in through the fragment arguments as a grid, with the column count
 * chosen from screen size, panel layout and orientation. The adapter is built in
 * onActivityCreated, after the view exists, because createAdapter needs both the RecyclerView and
 * a TextView in the hosting activity, which is cast to LibraryActivity throughout. A local
 * broadcast receiver is registered in onCreateView and unregistered in onDestroy. It updates the
 * progress bars and download controls of visible catalog cells, matching each cell by customer and
 * catalog id. The positions of items marked in delete mode are saved to the bundle and handed back
 * to the adapter on recreation, along with the host's library state.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores the adapter's delete-mode positions, read
     * back in onActivityCreated.
     */
    public static final String DELETE_POSITIONS = "delete_positions";
    private static final String TAG = LibraryFragment.class.getSimpleName();
    private static final String EXTRA_CATALOGS = "extra_catalogs";
    private LibraryItemAdapter mAdapter;
    private List<Catalog> mListOfCatalogs;
    private RecyclerView mRecyclerView;
    private View mWaterMarkOverlay;
    /**
     * Set by createAdapter; while true the options menu is not inflated and the empty-state
     * overlay is shown.
     */
    private boolean mLibraryIsEmpty = false;
    private BroadcastReceiver mDownloadInfoReceiver;

    public LibraryFragment() {
    }

    /**
     * The list is cast to ArrayList so it can go into the bundle as a Serializable, so callers
     * must pass an ArrayList or the cast throws ClassCastException.
     */
    public static LibraryFragment newInstance(List<Catalog> listOfCatalogs) {
        LibraryFragment libraryFragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CATALOGS, (ArrayList<Catalog>) listOfCatalogs);
        libraryFragment.setArguments(args);
        return libraryFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework keeps the arguments across recreation, so the list is available on every
        // onCreate, provided the fragment was built through newInstance and getArguments is
        // non-null.
        listOfCatalogsFromArgs();
    }

    private void listOfCatalogsFromArgs() {
        mListOfCatalogs = (List<Catalog>) getArguments().getSerializable(EXTRA_CATALOGS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.library_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.library_recycler_view);

        // Examples traced: a big two-panel screen gets 4 columns in landscape and 3 in portrait; a
        // big single-panel screen or a small screen gets 3 in landscape and 2 in portrait.
        int spanCount;
        if (Screen.isBigScreen()) {
            if (Screen.hasTwoPanels()) {
                if (Screen.isInLandscape()) {
                    spanCount = 4;
                } else {
                    spanCount = 3;
                }
            } else if (Screen.isInLandscape()) {
                spanCount = 3;
            } else {
                spanCount = 2;
            }
        } else if (Screen.isInLandscape()) {
            spanCount = 3;
        } else {
            spanCount = 2;
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);

        gridLayoutManager.generateDefaultLayoutParams();
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mWaterMarkOverlay = view.findViewById(R.id.library_empty_state_layout);

        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

        // Registered on the application context's local broadcast manager, so only broadcasts sent
        // inside this process arrive; the matching unregister is in onDestroy.
        mDownloadInfoReceiver = getDownloadProgressReceiver();
        IntentFilter downloadFilter = new IntentFilter("com.velrotor.reader.action.PAGE_DOWNLOADED");
        downloadFilter.addAction("com.velrotor.reader.action.DOWNLOAD_STATUS");
        LocalBroadcastManager.getInstance(Application.getAppContext()).registerReceiver(mDownloadInfoReceiver, downloadFilter);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because createAdapter looks up a view in the
        // activity and needs getActivity to be non-null.
        createAdapter(mListOfCatalogs);
        LibraryActivity hostingActivity = ((LibraryActivity) getActivity());

        // On recreation the positions saved by onSaveInstanceState are replayed into the adapter
        // together with the host's current library state.
        if (savedInstanceState != null && hostingActivity != null) {
            ArrayList<Integer> listOfPositionsToRestoreDeletingState = (ArrayList<Integer>) savedInstanceState.getSerializable(DELETE_POSITIONS);
            mAdapter.restoreDeleteStatePositions(listOfPositionsToRestoreDeletingState, hostingActivity.getStateOfLibrary());
        }
    }

    /**
     * Replaces any previous adapter, so it can be called again with a new list.
     * invalidateOptionsMenu makes onCreateOptionsMenu run again so the menu follows the empty
     * flag. The overlay is only ever shown here, never hidden, so loading a non-empty list leaves
     * its visibility unchanged.
     */
    public void createAdapter(List<Catalog> listOfCatalogs) {
        mLibraryIsEmpty = listOfCatalogs.size() == 0;
        mAdapter = new LibraryItemAdapter(listOfCatalogs, (LibraryActivity) getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setCallbackListener((LibraryActivity) getActivity());
        getActivity().invalidateOptionsMenu();

        // The empty-state text is looked up in the activity's view hierarchy, not in this
        // fragment's inflated view.
        String noLibraryItemsDownloaded = ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.no_library_items_downloaded);
        ((TextView) getActivity().findViewById(R.id.no_library_items_download_text)).setText(noLibraryItemsDownloaded);

        if (mLibraryIsEmpty) {
            toggleWaterMarkOverlay(true);
        }
    }

    public void toggleWaterMarkOverlay(boolean visible) {
        if (mWaterMarkOverlay != null) {
            mWaterMarkOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false and leaves delete mode when the state is DELETING or LOCKED_DELETING, so the
     * back press is used up by exiting delete mode; any other state, null included, returns true.
     */
    public boolean isReadyToGoBack(LibraryActivity.StateOfLibrary stateOfLibrary) {
        boolean isInNormal = true;

        if (stateOfLibrary == LibraryActivity.StateOfLibrary.DELETING || stateOfLibrary == LibraryActivity.StateOfLibrary.LOCKED_DELETING) {
            resetToNormalState();
            isInNormal = false;
        }

        return isInNormal;
    }

    /**
     * Both the host's mode and the adapter's item views are reset so that the activity UI and the
     * grid agree.
     */
    public void resetToNormalState() {
        ((LibraryActivity) getActivity()).toggleDeletingMode(false);
        mAdapter.resetAllViewItemsToNormalState();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LibraryActivity parentActivity = (LibraryActivity) getActivity();
        // The menu is skipped when the library is empty or the host is searching; the activity can
        // be null while the fragment is detached.
        if (parentActivity != null && !mLibraryIsEmpty && parentActivity.getStateOfLibrary() != LibraryActivity.StateOfLibrary.SEARCHING) {
            inflater.inflate(R.menu.library_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Picking the selection item switches the adapter into delete mode, but the result still
        // comes from super, so the item is not reported as handled here.
        if (id == R.id.library_selected_items) {
            mAdapter.toggleDeletingModeActive(true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Requires mAdapter to exist; the list is read back under DELETE_POSITIONS in
        // onActivityCreated.
        ArrayList<Integer> listOfPositionsToRestoreDeletingState = mAdapter.getListOfPositionsToRestoreDeletingState();
        outState.putSerializable(DELETE_POSITIONS, listOfPositionsToRestoreDeletingState);
    }

    /**
     * Receiver for download broadcasts.
     * Used to update progress bar in catalog before it completes
     *
     * @return the downloadProgressReceiver
     */
    protected BroadcastReceiver getDownloadProgressReceiver() {

        // Each broadcast names its target by the customer and catalog extras (catalog defaults to
        // -1). Only view holders currently laid out at an adapter position are found, so items
        // that are off screen are not updated.
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {


                String customer = intent.getStringExtra("customer");
                int catalogId = intent.getIntExtra("catalog", -1);

                // Velrotor PageDownloaded keys
                if (intent.getAction().equals("com.velrotor.reader.action.PAGE_DOWNLOADED")) {

                    intent.getIntExtra("page", -1);
                    intent.getIntExtra("pages_total", 0);
                    long bytesDownloaded = intent.getLongExtra("bytes_downloaded", 0L);
                    long totalBytes = intent.getLongExtra("bytes_total", 0L);
                    boolean success = intent.getBooleanExtra("success", false);

                    // Only page events flagged as successful touch the progress bars; both byte
                    // counts are cast from long to int before being applied.
                    if (success && mAdapter != null && mRecyclerView != null) {
                        int count = mAdapter.getItemCount();
                        for (int i = 0; i < count; i++) {
                            LibraryItemAdapter.LibraryItemViewHolder holder = (LibraryItemAdapter.LibraryItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);

                            if (holder != null && holder.getCustomer() != null && holder.getCustomer().equals(customer) && holder.getCatalog() == catalogId) {
                                ProgressBar progressBar = holder.getDownloadProgressBar();
                                if (progressBar != null) {
                                    L.v(TAG, "Setting progress " + bytesDownloaded + " with total " + totalBytes + " for catalog " + catalogId);
                                    progressBar.setProgress((int) bytesDownloaded);
                                    progressBar.setMax((int) totalBytes);

                                    // When file is done, just hide the progress bar
                                    if (bytesDownloaded == totalBytes) {
                                        L.v(TAG, "Hiding download progress bar");
                                        mAdapter.setupDownloadVisibile(holder, false);
                                    }
                                }
                            }

                        }
                    }

                }

                // Velrotor DownloadStatus keys
                if (intent.getAction().equals("com.velrotor.reader.action.DOWNLOAD_STATUS")) {
                    // Missing extras default to false, which marks the holder as not downloading
                    // and, since !false is true, keeps the download area visible.
                    boolean isDownloadRunning = intent.getBooleanExtra("download_running", false);
                    boolean isDownloadComplete = intent.getBooleanExtra("download_complete", false);

                    if (mAdapter != null && mRecyclerView != null) {
                        int count = mAdapter.getItemCount();
                        for (int i = 0; i < count; i++) {
                            LibraryItemAdapter.LibraryItemViewHolder holder = (LibraryItemAdapter.LibraryItemViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);

                            if (holder != null && holder.getCustomer() != null && holder.getCustomer().equals(customer) && holder.getCatalog() == catalogId) {
                                L.d(TAG, "Download is running=" + isDownloadRunning + " and complete=" + isDownloadComplete);

                                // The holder's downloading flag is updated first, then its button
                                // and the visibility of its download area are refreshed for that
                                // one cell.
                                holder.setIsDownloading(isDownloadRunning);
                                mAdapter.setupDownloadButton(holder);
                                mAdapter.setupDownloadVisibile(holder, !isDownloadComplete);
                            }

                        }
                    }

                }
            }
        };
    }

    /**
     * Null-guarded so it is safe to call before onActivityCreated has built the adapter.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Like the next two delegates, this one is not guarded and needs createAdapter to have run.
     */
    public void selectedAllItems() {
        mAdapter.selectAllItems();
    }

    public void deleteSelectedCatalogs() {
        mAdapter.deleteSelectedCatalogs();
    }

    public ArrayList<Integer> getListOfPositionsToRestoreDeletingState() {
        return mAdapter.getListOfPositionsToRestoreDeletingState();
    }

    public LibraryItemAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onDestroy() {
        // The adapter is detached and the receiver unregistered, so broadcasts that arrive later
        // no longer reach this fragment's views.
        mRecyclerView.setAdapter(null);

        LocalBroadcastManager.getInstance(Application.getAppContext()).unregisterReceiver(mDownloadInfoReceiver);

        super.onDestroy();
    }
}
