/*
 * Shows one kiosk tab: it reads its provisional, RSS, video and demo data from fragment arguments
 * and loads teasers on a background task. It then sets a KioskContentAdapter on a staggered-grid
 * RecyclerView once the teasers arrive. The host activity must implement OnScrolledListener, which
 * onAttach enforces; scroll offsets are reported to it through the scroll listener installed in
 * onCreateView. The pager adapter calls notifyNewKioskContentSelected when this tab is chosen,
 * which reinstalls that listener and scrolls back to the top.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.squareup.leakcanary.RefWatcher;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;
import java.util.List;

public class KioskContentFragment extends Fragment implements KioskFragmentPagerAdapter.NotifyKioskContent {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    protected static final String PROVISIONAL = "provisional_id_content";

    protected static final String DEMO_PROVISIONAL = "demo_provisional_id_content";

    protected static final String RSS_ITEMS = "rss_items";

    protected static final String YOUTUBE_ITEMS = "youtube_items";

    protected static final String IS_FIRST_KIOSK_TAB = "is_first_kiosk_tab";

    protected static final String OFF_SET_TO_FIRST_ITEM = "off_set_to_first_item";

    private static final String TAG = KioskContentFragment.class.getSimpleName();

    protected Provisional mProvisional;

    protected ArrayList<YoutubeContentItem> mYouTubeItems;

    protected ArrayList<FullRSS> mRssItems;

    protected RecyclerView mRecyclerView;

    protected OnScrolledListener mOnScrolledListener;

    protected String mTitle;

    protected boolean mIsFirstKioskTab = false;

    protected ProgressBar mProgressbar;

    protected Provisional mDemoProvisional;

    /**
     * Registers the fragment with the leak watcher and detaches the adapter, so the RecyclerView
     * no longer holds the adapter and the activity it references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        L.v(TAG, "Called onDestroy with provisional " + mProvisional);
        RefWatcher refWatcher = Application.getRefWatcher(getActivity());
        refWatcher.watch(this);
        mRecyclerView.setAdapter(null);
    }

    /**
     * Arguments go through a Bundle rather than fields so they survive when the system recreates
     * the fragment; lists and provisionals are stored as Serializable.
     */
    public static KioskContentFragment newInstance(Provisional provisional, ArrayList<FullRSS> rssItems, ArrayList<YoutubeContentItem> youTubeItems, int offSetToFirstItem, boolean isFirstKioskTab, Provisional demoProvisional) {
        KioskContentFragment fragment = new KioskContentFragment();
        Bundle args = new Bundle();
        args.putSerializable(PROVISIONAL, provisional);
        args.putSerializable(DEMO_PROVISIONAL, demoProvisional);
        args.putSerializable(RSS_ITEMS, rssItems);
        args.putSerializable(YOUTUBE_ITEMS, youTubeItems);
        args.putInt(OFF_SET_TO_FIRST_ITEM, offSetToFirstItem);
        args.putBoolean(IS_FIRST_KIOSK_TAB, isFirstKioskTab);
        L.v(TAG, "Called newInstance with provisional " + provisional);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is read only when arguments exist; without them the data fields are null and
        // the tab flag is false.
        mProvisional = getArguments() != null ? (Provisional) getArguments().getSerializable(PROVISIONAL) : null;
        mDemoProvisional = getArguments() != null ? (Provisional) getArguments().getSerializable(DEMO_PROVISIONAL) : null;
        mRssItems = getArguments() != null ? (ArrayList) getArguments().getSerializable(RSS_ITEMS) : null;
        mYouTubeItems = getArguments() != null ? (ArrayList) getArguments().getSerializable(YOUTUBE_ITEMS) : null;
        mIsFirstKioskTab = (getArguments() != null) && getArguments().getBoolean(IS_FIRST_KIOSK_TAB);

        //Restore the title if recreated
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            mTitle = savedInstanceState.getString("title");
        }
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public void setSpinnerState(boolean enable) {
        // INVISIBLE rather than GONE keeps the progress bar's space in the layout; this may only
        // be called after onCreateView has set mProgressbar.
        mProgressbar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        L.v(TAG, "Called onCreateView with provisional " + mProvisional);

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.kiosk_content_fragment, container, false);
        mProgressbar = (ProgressBar) root.findViewById(R.id.kiosk_content_progress_bar);
        // The spinner stays visible until the teaser task finishes in loadData.
        setSpinnerState(true);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.kiosk_content_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        int mTopClearance = Application.getVR().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        // Only the top padding is replaced, with the resource clearance; the other three sides
        // keep their layout values.
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mTopClearance, mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
        int spanCount = Application.getVR().getInteger(R.integer.kiosk_content_span_count);
        // The column count comes from a resource; this manager type is needed by
        // KioskContentAdapter.setFullSpan.
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Must follow the RecyclerView lookup above, since both the listener setup and loadData's
        // callback use mRecyclerView.
        setupOnScrollListener();
        loadData();
        return root;
    }

    protected void loadData() {
        // Requires mProvisional to be set, which only happens when arguments with a provisional
        // were supplied.
        GetTeaserContent loadTeaserDataTask = new GetTeaserContent(mProvisional.getCustomer(), mProvisional.getCatalog()) {
            @Override
            protected void onPostExecute(List<Teaser> teasers) {
                super.onPostExecute(teasers);
                RecyclerView.Adapter adapter = getKioskContentAdapter(teasers);
                if (adapter != null) {
                    mRecyclerView.setAdapter(adapter);
                }
                setSpinnerState(false);
            }
        };
        // Uses the thread-pool executor, so loads from several tabs can run in parallel instead of
        // one after another.
        loadTeaserDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected RecyclerView.Adapter getKioskContentAdapter(List<Teaser> teasers) {
        // Returns null when the fragment is no longer attached, so loadData skips setting an
        // adapter.
        BaseActivity activity = (BaseActivity) getActivity();
        final RecyclerView.Adapter adapter;
        if (activity != null) {
            adapter = new KioskContentAdapter(activity, mProvisional, teasers, mYouTubeItems, mRssItems,
                    mIsFirstKioskTab, mDemoProvisional);
        } else {
            adapter = null;
        }
        return adapter;
    }

    private void setupOnScrollListener() {
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Nothing is reported while the list has no child views.
                View firstChild = mRecyclerView.getChildAt(0);
                if (firstChild != null) {
                    // Get the vertical scroll offset in pixels. Just as computeVerticalScrollRange,
                    // this too won't provide an accurate value, but very close.
                    int currentOffset = mRecyclerView.computeVerticalScrollOffset();
                    mOnScrolledListener.scrollContent(currentOffset, dy);
                }
            }
        };
        if (mRecyclerView != null) {
            // setOnScrollListener keeps a single listener, so calling this again replaces the
            // previous one instead of adding another.
            mRecyclerView.setOnScrollListener(onScrollListener);
        }
    }

    @Override
    public void setScrollY() {
        // Scrolling is skipped while the view is not yet created or the fragment is not attached.
        if (mRecyclerView != null && isAdded()) {
            // Scroll back to the top from the message queue
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.scrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void notifyNewKioskContentSelected() {
        // Reinstalls the scroll listener so the newly selected tab reports offsets, then scrolls
        // it back to the top.
        setupOnScrollListener();
        setScrollY();
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public Provisional getProvisional() {
        return mProvisional;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitle);
    }

    /**
     * Interface which an Activity should implement in order to receive the vertical scroll offset
     * when the kiosk content is scrolled.
     */
    public interface OnScrolledListener {
        void scrollContent(int scrollY, int dy);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Makes sure that container activity implement the callback interface. If not, it throws exception
        try {
            // The cast fails fast here if the activity lacks the interface, rather than failing
            // later during a scroll callback.
            mOnScrolledListener = (OnScrolledListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnScrolledListener");
        }
    }

}
