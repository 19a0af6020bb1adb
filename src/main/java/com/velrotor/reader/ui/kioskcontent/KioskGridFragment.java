/*
 * Shows a customer's publications (Provisional objects) in a one- or two-column RecyclerView grid,
 * newest first, and in archive mode lets the user page through older and newer issues or jump to a
 * picked date. The list in mProvisionals is the shared store: onCreate builds it from saved state
 * or arguments, and onCreateView fetches it in the background when it is still empty. Every later
 * fetch goes through sortAndFilterProvisionals, which merges, drops duplicates and entries on or
 * after the cutoff date, and re-sorts before the adapter is notified. Pull-to-refresh, endless
 * scroll and date-picker jumps each do their network call off the main thread and change the list
 * only in onPostExecute. Without archive mode, pull-to-refresh is disabled and scrolling is only
 * reported to the hosting KioskActivity.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.EndlessScrollListenerWithMaxDate;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements the pager adapter's NotifyKioskContent callbacks, so the pager can ask for the title,
 * reset the scroll position and reinstall the scroll listener when this page is selected.
 */
public class KioskGridFragment extends Fragment implements KioskFragmentPagerAdapter.NotifyKioskContent {
    private static final String TAG = KioskGridFragment.class.getSimpleName();
    protected static final String KIOSK_DEMO_PROVISONAL = "com.velrotor.areader.kiosk_demo_provisional";
    protected static final String ENABLE_ARCHIVE = "com.velrotor.areader.enable_archive";
    /**
     * Argument keys written by newInstance; CUSTOMER_PREFIX, FOLDER and MAX_PROVISIONAL_DATE are
     * also reused as keys in the saved instance state.
     */
    private static final String PROVISIONAL_LIST_KEY = "com.velrotor.reader.archive_kiosk_fragment_provisional_list";
    private static final String MAX_PROVISIONAL_DATE = "com.velrotor.reader.archive_kiosk_fragment_max_provisional_date";
    protected static final String CUSTOMER_PREFIX = "com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment";
    private static final String FOLDER = "com.velrotor.areader.folder_in_grid_kiosk_fragment";
    /**
     * Keys used only for the saved instance state, separate from the argument keys above.
     */
    private final String RESTORE_PROVISIONAL_LIST_KEY = "com.velrotor.reader.list_of_provisionals_in_archive_kiosk_fragment";
    private final String RESTORE_DEMO_STATE = "com.velrotor.reader.demo_state_in_grid";
    private final String RESTORE_ARCHIVE_ENABLE = "com.velrotor.reader.archive_state_in_grid";
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private FloatingActionButton mArchiveFab;
    private GridLayoutManager mLayoutManager;
    protected KioskActivity mKioskActivity;
    /**
     * Publications shown in the grid; after sortAndFilterProvisionals runs they are sorted by
     * published string with the newest at index 0.
     */
    protected ArrayList<Provisional> mProvisionals = new ArrayList<>();
    private GridKioskAdapter mAdapter;
    /**
     * Two columns on a big screen or in landscape, otherwise one; items of view type 2 span all of
     * them.
     */
    final int amountOfGridSpans = Screen.isBigScreen() || Screen.isInLandscape() ? 2 : 1;
    private EndlessScrollListenerWithMaxDate mEndlessScrollListenerWithItemCount;
    private Provisional mDemoProvisional;
    /**
     * Set when the date search had to move past the picked day, so retrieveProvisionals shows a
     * snackbar once and then clears it.
     */
    private boolean mShowErrorMessage;
    /**
     * Counts the days checkForProvisionalOnSelectedDate has moved forward during one search;
     * retrieveProvisionals resets it to zero before each search.
     */
    private int maxAmountOfDaysToSearchInfuture = 0;
    /**
     * Upper limit for entries: only publications whose date string sorts strictly before this are
     * kept.
     */
    private String mCutoffDate = DateHelper.max(); // String YYYY-MM-DD
    private Resources mResources;
    /**
     * Bounds for the date picker; both start at the current time and are replaced when the
     * oldest-date task in onCreate finishes.
     */
    private Date mMaxDate;
    private Date mMinDate;
    private String mTitle = Application.getVR().getString(R.string.archive);
    /**
     * Holds the last picked day and seeds the picker's initial day; it starts at the current time.
     */
    private Calendar mCalender = Calendar.getInstance();
    private String mCustomer = "";
    private String mFolder = "";
    private boolean mArchiveEnable;

    /**
     * Copies the list into an ArrayList so it can be stored with putSerializable; onCreate later
     * keeps only entries published before cutOffDate.
     */
    public static KioskGridFragment newInstance(String customer, String folder, List<Provisional> listOfProvisionals, String cutOffDate, boolean isArchiveEnable, Provisional demoProvisional) {
        ArrayList<Provisional> arrayListOfProvisionals = new ArrayList<>(listOfProvisionals);
        KioskGridFragment fragment = new KioskGridFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CUSTOMER_PREFIX, customer);
        bundle.putString(FOLDER, folder);
        bundle.putSerializable(PROVISIONAL_LIST_KEY, arrayListOfProvisionals);
        bundle.putString(MAX_PROVISIONAL_DATE, cutOffDate);
        bundle.putSerializable(KIOSK_DEMO_PROVISONAL, demoProvisional);
        bundle.putBoolean(ENABLE_ARCHIVE, isArchiveEnable);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Passes no list, folder or cutoff, so onCreate leaves mFolder empty and mCutoffDate at its
     * default, and onCreateView fetches the list itself when customer is not empty.
     */
    public static KioskGridFragment newInstance(String customer, boolean isArchiveEnable, Provisional demoProvisional) {
        KioskGridFragment fragment = new KioskGridFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CUSTOMER_PREFIX, customer);
        bundle.putSerializable(KIOSK_DEMO_PROVISONAL, demoProvisional);
        bundle.putBoolean(ENABLE_ARCHIVE, isArchiveEnable);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for later callbacks; the cast throws ClassCastException if the host is not a
        // KioskActivity.
        mKioskActivity = (KioskActivity) getActivity();
        mResources = Application.getVR();
        // Saved state takes precedence over arguments, so after recreation the list already
        // fetched is reused instead of being filtered from the arguments again.
        if (savedInstanceState != null) {
            mProvisionals = (ArrayList<Provisional>) savedInstanceState.getSerializable(RESTORE_PROVISIONAL_LIST_KEY);
            // The demo entry is restored only while the demo-catalog preference is still false.
            if (!ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded")) {
                mDemoProvisional = (Provisional) savedInstanceState.getSerializable(RESTORE_DEMO_STATE);
            }
            mArchiveEnable = savedInstanceState.getBoolean(RESTORE_ARCHIVE_ENABLE, false);
            mCustomer = savedInstanceState.getString(CUSTOMER_PREFIX, mCustomer);
            mFolder = savedInstanceState.getString(FOLDER, mFolder);
            mCutoffDate = savedInstanceState.getString(MAX_PROVISIONAL_DATE, mCutoffDate);
        } else if (getArguments() != null) {
            // When the key is absent, the debug preference decides whether archive mode is on.
            mArchiveEnable = getArguments().getBoolean(ENABLE_ARCHIVE, DebugPrefsUtil.isArchiveEnabled());
            mDemoProvisional = (Provisional) getArguments().getSerializable(KIOSK_DEMO_PROVISONAL);
            if (getArguments().containsKey(PROVISIONAL_LIST_KEY)) {
                ArrayList<Provisional> provisionals = (ArrayList<Provisional>) getArguments().getSerializable(PROVISIONAL_LIST_KEY);
                mCutoffDate = getArguments().getString(MAX_PROVISIONAL_DATE, mCutoffDate);
                if (provisionals != null) {
                    for (Provisional provisional : provisionals) {
                        // Dates are YYYY-MM-DD strings, so string order is date order; an entry
                        // dated exactly on the cutoff is dropped because the test is strict.
                        if (provisional.getPublished().compareTo(mCutoffDate) < 0) {
                            mProvisionals.add(provisional);
                        }
                    }
                }
            }
            if (getArguments().containsKey(CUSTOMER_PREFIX)) {
                mCustomer = getArguments().getString(CUSTOMER_PREFIX);
            }
            if (getArguments().containsKey(FOLDER)) {
                mFolder = getArguments().getString(FOLDER);
            }
        }

        // In archive mode the picker range is the single current instant until the background
        // lookup returns the customer's oldest date.
        if (mArchiveEnable) {
            mMinDate = mCalender.getTime();
            mMaxDate = mCalender.getTime();
            // The lookup runs on the thread pool, while onPostExecute runs on the main thread, so
            // the date fields are written only there.
            new ArchiveSearchActivity.GetOldNewestDateFromCustomer(mCustomer, getFolderId(), ArchiveSearchActivity.GetOldNewestDateFromCustomer.DateFormatFromStructure.OLDEST_DATE) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // If a parse fails, the exception is logged and any date not yet assigned
                        // keeps its earlier value.
                        mMinDate = dateFormat.parse(result);
                        // Index 0 is used as the newest publication when mProvisionals is
                        // already filled and sorted before the task finishes.
                        if (!mProvisionals.isEmpty()) {
                            mMaxDate = dateFormat.parse(mProvisionals.get(0).getPublished());
                            // Moving to hour 23 keeps the whole newest day inside the picker's
                            // maximum and inside the range check in onDateSet.
                            mMaxDate.setHours(23);
                        }
                    } catch (ParseException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is saved so onCreate can restore it without refetching; the archive flag
        // is read back there with getBoolean.
        outState.putSerializable(RESTORE_PROVISIONAL_LIST_KEY, mProvisionals);
        outState.putSerializable(RESTORE_ARCHIVE_ENABLE, mArchiveEnable);
        outState.putSerializable(RESTORE_DEMO_STATE, mDemoProvisional);
        outState.putString(CUSTOMER_PREFIX, mCustomer);
        outState.putString(FOLDER, mFolder);
        outState.putString(MAX_PROVISIONAL_DATE, mCutoffDate);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.archive_kiosk_fragment, container, false);

        initiateVariables(rootView);

        // Fetches only when nothing came from arguments or saved state and a customer is known;
        // otherwise the adapter is built at once.
        if (mProvisionals.size() == 0 && !TextUtils.isEmpty(mCustomer)) {
            new AsyncTask<Void, Void, List<Provisional>>() {
                @Override
                protected List<Provisional> doInBackground(Void... voids) {
                    List<Provisional> provisionals;
                    try {
                        // Queries mFolder as given, with an empty date string and Bias.EMPTY; an
                        // IOException yields an empty list, so setupAdapter still runs.
                        provisionals = Provisional.getProvisionals(mCustomer, mFolder, "", Bias.EMPTY);
                    } catch (IOException e) {
                        L.e(TAG, "IOException: " + e.getMessage(), e);
                        provisionals = new ArrayList<>();
                    }

                    return provisionals;
                }

                @Override
                protected void onPostExecute(List<Provisional> provisionals) {
                    // Entries are added straight to mProvisionals, so the cutoff and duplicate
                    // checks in sortAndFilterProvisionals do not apply to them; see setupAdapter.
                    mProvisionals.addAll(provisionals);
                    setupAdapter();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setupAdapter();
        }

        return rootView;
    }

    private void setupAdapter() {
        // Passing mProvisionals as its own source adds nothing, since every entry matches itself
        // on customer and catalog; the call only sorts the list newest first.
        sortAndFilterProvisionals(mProvisionals);
        mAdapter = new GridKioskAdapter(mKioskActivity, mProvisionals, mDemoProvisional);
        mRecyclerView.setAdapter(mAdapter);
        // The lookup reads mAdapter on each call, so it follows the view types the current adapter
        // reports.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A view of type 2 fills the whole row, all amountOfGridSpans columns; any other
                // type takes one column.
                switch (mAdapter.getItemViewType(position)) {
                    case 2:
                        return amountOfGridSpans;
                    default:
                        return 1;
                }
            }
        });

        // Archive mode wires pull-to-refresh, endless loading and the date FAB; otherwise refresh
        // is turned off and scrolling is only reported to the activity.
        if (mArchiveEnable) {
            setupPullToRefresh();
            setupEndlessScroll();
            setupFab();
        } else {
            mRefreshLayout.setEnabled(false);
            setupOnScrollListener();
        }
    }

    /**
     * Reports the list's total vertical offset and the latest delta to
     * KioskActivity.scrollKioskContent on each scroll.
     */
    private void setupOnScrollListener() {
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                View firstChild = mRecyclerView.getChildAt(0);
                // Skipped while no child is laid out, so nothing is reported for an empty list.
                if (firstChild != null) {
                    int scrollY = mRecyclerView.computeVerticalScrollOffset();
                    mKioskActivity.scrollKioskContent(scrollY, dy);
                }
            }
        };

        if (mRecyclerView != null) {
            // setOnScrollListener replaces the single listener set before, so this and
            // setupEndlessScroll displace each other.
            mRecyclerView.setOnScrollListener(onScrollListener);
        }
    }

    private void setupFab() {
        mArchiveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The picker opens on mCalender's current day and is limited to the range from
                // mMinDate to mMaxDate.
                DatePickerDialog datePickerDialog = new DatePickerDialog(mKioskActivity, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                        // The time is set to midnight so the check below compares the start of the
                        // picked day against the bounds.
                        mCalender.set(year, month, day, 0, 0, 0);

                        // Only a day whose midnight lies within mMinDate and mMaxDate, inclusive,
                        // starts a load; any other shows a toast.
                        if (mMaxDate.getTime() >= mCalender.getTime().getTime() && mMinDate.getTime() <= mCalender.getTime().getTime()) {
                            retrieveProvisionals();
                        } else {
                            Toast.makeText(Application.getAppContext(), R.string.unable_to_pick_date, Toast.LENGTH_LONG).show();
                        }

                    }
                }, mCalender.get(Calendar.YEAR), mCalender.get(Calendar.MONTH), mCalender.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(mMinDate.getTime());
                datePickerDialog.getDatePicker().setMaxDate(mMaxDate.getTime());
                datePickerDialog.show();
            }
        });

        // Applies the current visibility hint here as well, since setUserVisibleHint skips the FAB
        // while it does not exist yet.
        if (getUserVisibleHint()) {
            mArchiveFab.show();
        } else {
            mArchiveFab.hide();
        }
    }

    /**
     * Loads the publications for the day held in mCalender, replaces the list when the result is
     * not empty, and scrolls to the first entry on or after that day, showing the activity spinner
     * meanwhile.
     */
    private void retrieveProvisionals() {
        // This is the same Calendar object as mCalender, not a copy; the search below clones it so
        // advancing days leaves the picked day unchanged.
        final Calendar calenderWithTheSelectedDate = mCalender;
        mKioskActivity.setSpinnerState(true);
        new AsyncTask<Void, Void, ArrayList<Provisional>>() {
            @Override
            protected ArrayList<Provisional> doInBackground(Void... voids) {
                ArrayList<Provisional> list;
                try {
                    list = new ArrayList<>();
                    // The picked day is sent as a YYYY-MM-DD string with Bias.EMPTY; an
                    // IOException yields null, which onPostExecute treats as failure.
                    List<Provisional> provisionals = Provisional.getProvisionals(mCustomer, getFolderId(), createDateString(calenderWithTheSelectedDate), Bias.EMPTY);
                    list.addAll(provisionals);
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Provisional> provisionals) {

                if (provisionals != null) {
                    // An empty result keeps the current list, so the search below then runs over
                    // the entries already shown.
                    if (provisionals.size() > 0) {
                        mProvisionals.clear();
                    }
                    // After clear(), only entries repeated within the result or dated on or after
                    // the cutoff are dropped before sorting.
                    sortAndFilterProvisionals(provisionals);
                    mAdapter.notifyDataSetChanged();
                    // Reset maxAmountOfDaysToSearchInfuture back to zero
                    maxAmountOfDaysToSearchInfuture = 0;
                    // The clone is advanced day by day; for example, if the picked day has no
                    // issue but the third day after it does, the counter ends at 3,
                    // mShowErrorMessage is set and that issue's position comes back.
                    int positionInProvisionalList = checkForProvisionalOnSelectedDate((Calendar) calenderWithTheSelectedDate.clone());
                    if (positionInProvisionalList > -1) {
                        mRecyclerView.smoothScrollToPosition(positionInProvisionalList);
                    }

                    // The endless-scroll listener is handed the updated list after each change.
                    mEndlessScrollListenerWithItemCount.updateProvisionalLst(mProvisionals);
                    mKioskActivity.setSpinnerState(false);
                    if (mShowErrorMessage) {
                        String dateForErrorMessage = DateHelper.convertYYYYMMDD2Format(createDateString(calenderWithTheSelectedDate), mResources.getString(R.string.archive_kiosk_date));
                        String errorMessage;

                        // A negative position means no issue was found in the days searched;
                        // otherwise the message names both the picked day and the day actually
                        // shown.
                        if (positionInProvisionalList < 0 || positionInProvisionalList >= mProvisionals.size()) {
                            // No publication was found up to a year after the selected date
                            errorMessage = mResources.getString(R.string.publication_not_found, dateForErrorMessage);
                        } else {
                            errorMessage = mResources.getString(R.string.selected_provisional_not_found, dateForErrorMessage, DateHelper.convertYYYYMMDD2Format(mProvisionals.get(positionInProvisionalList).getPublished(), mResources.getString(R.string.archive_kiosk_date)));
                        }
                        Snackbar.make(mKioskActivity.findViewById(R.id.main_content), errorMessage, Snackbar.LENGTH_LONG).show();
                        mShowErrorMessage = false;
                    }
                } else {
                    // A null result comes from an IOException; the spinner is stopped and the same
                    // toast as for an out-of-range pick is shown.
                    mKioskActivity.setSpinnerState(false);
                    Toast.makeText(Application.getAppContext(), R.string.unable_to_pick_date, Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns an empty folder id while the debug preference for all folders is on, otherwise
     * mFolder.
     */
    private String getFolderId() {
        return DebugPrefsUtil.isArchiveShowsProvisionalsFromAllFoldersEnabled() ? "" : mFolder;
    }

    /**
     * Finds the provisional published on the given date. If none is found, the date is moved one day
     * forward and the search is repeated, up to a year ahead.
     *
     * @param dateForNewProvisional the date to search for; it is advanced by one day for each miss
     * @return the position of the provisional in the list, or -1 if none was found
     */
    private int checkForProvisionalOnSelectedDate(Calendar dateForNewProvisional) {
        int i = 0;
        int position = -1; // Just an invalid position, so error can be displayed if not found
        // Matches the formatted day exactly against each entry's published string.
        for (i = 0; i < mProvisionals.size(); i++) {
            if (mProvisionals.get(i).getPublished().equals(createDateString(dateForNewProvisional))) {
                position = i;
                break;
            }
        }
        // Recursion stops on a hit, on an empty list, or once the counter is past 365; because the
        // counter is checked before it is increased, at most 366 days after the picked one are
        // tried.
        if (position == -1 && maxAmountOfDaysToSearchInfuture <= 365 && mProvisionals.size() > 0) {
            maxAmountOfDaysToSearchInfuture++;
            // Any miss, even one later resolved, marks the result for the snackbar in
            // retrieveProvisionals.
            mShowErrorMessage = true;
            dateForNewProvisional.add(Calendar.DAY_OF_MONTH, 1);
            position = checkForProvisionalOnSelectedDate(dateForNewProvisional);
        }
        return position;
    }

    @NonNull
    private String createDateString(Calendar calendar) {
        // Calendar.MONTH is zero-based, so 1 is added and single digits are zero-padded: month
        // index 2 and day 5 give "-03-05" after the year, and any index past 11 is written as 01.
        int dayOfTheMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int indexOfMonth = calendar.get(Calendar.MONTH);
        // The unary plus leaves the year an int, and adding "-" turns the whole expression into a
        // string.
        return +calendar.get(Calendar.YEAR) + "-" + (indexOfMonth + 1 <= 12 ? (indexOfMonth + 1 < 10 ? "0" + (indexOfMonth + 1) : (indexOfMonth + 1)) : "01") + "-" + (dayOfTheMonth < 10 ? "0" + dayOfTheMonth : dayOfTheMonth);
    }

    private void initiateVariables(View rootView) {
        // Must run before setupAdapter, which uses the layout manager, recycler view and refresh
        // layout created here.
        mLayoutManager = new GridLayoutManager(Application.getAppContext(), amountOfGridSpans);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.archive_recycler_view);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.archive_swipe_refresh_layout);
        mArchiveFab = (FloatingActionButton) rootView.findViewById(R.id.archive_fab);
        // The FAB is visible only in archive mode; setupFab and setUserVisibleHint then show or
        // hide it.
        if (mArchiveEnable) {
            mArchiveFab.setVisibility(View.VISIBLE);
        } else {
            mArchiveFab.setVisibility(View.GONE);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        // Only the top padding changes, set to the kiosk content margin; the other sides keep the
        // layout's values.
        mRecyclerView.setPadding(
                mRecyclerView.getPaddingLeft(), Application.getVR().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content), mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
    }

    private void setupPullToRefresh() {
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                @Override
                                                public void onRefresh() {
                                                    new AsyncTask<Void, Void, ArrayList<Provisional>>() {
                                                        @Override
                                                        protected ArrayList<Provisional> doInBackground(Void... voids) {
                                                            // Index 0 of the adapter's list supplies the date
                                                            // sent with Bias.FUTURE; an empty list or an
                                                            // IOException returns null and nothing is merged.
                                                            ArrayList<Provisional> listOfProvisionals = mAdapter.getListOfProvisionals();
                                                            if (listOfProvisionals.size() > 0) {
                                                                Provisional lastProvisionalInList = listOfProvisionals.get(0);
                                                                try {
                                                                    ArrayList<Provisional> list = new ArrayList<>();
                                                                    List<Provisional> provisionals = Provisional.getProvisionals(mCustomer, getFolderId(), lastProvisionalInList.getPublished(), Bias.FUTURE);
                                                                    list.addAll(provisionals);
                                                                    return list;
                                                                } catch (IOException e) {
                                                                    L.e(TAG, e.getMessage(), e);
                                                                }
                                                            }
                                                            return null;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(ArrayList<Provisional> provisionals) {
                                                            ArrayList<Provisional> newProvisionalsToAdd = provisionals;

                                                            if (newProvisionalsToAdd != null) {
                                                                sortAndFilterProvisionals(newProvisionalsToAdd);

                                                                mAdapter.notifyDataSetChanged();
                                                                mEndlessScrollListenerWithItemCount.updateProvisionalLst(mProvisionals);
                                                            }
                                                            // The refresh indicator is stopped whether or not
                                                            // anything was fetched.
                                                            mRefreshLayout.setRefreshing(false);
                                                        }
                                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            }

        );
    }

    private void setupEndlessScroll() {
        // The listener gets mLayoutManager and mProvisionals and calls onLoadMore; each call here
        // fetches from the date of the last entry in the adapter's list with Bias.EMPTY.
        mEndlessScrollListenerWithItemCount = new EndlessScrollListenerWithMaxDate(mLayoutManager, mProvisionals) {
            @Override
            public void onLoadMore(String date) {
                new AsyncTask<Void, Void, ArrayList<Provisional>>() {
                    @Override
                    protected void onPreExecute() {
                        // The loading flag is set and the adapter refreshed on the main thread
                        // before the fetch starts.
                        mAdapter.setLoading(true);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    protected ArrayList<Provisional> doInBackground(Void... voids) {
                        ArrayList<Provisional> listOfProvisionals = mAdapter.getListOfProvisionals();
                        if (listOfProvisionals.size() > 0) {
                            Provisional lastProvisionalInList = listOfProvisionals.get(listOfProvisionals.size() - 1);
                            try {
                                ArrayList<Provisional> list = new ArrayList<>();
                                List<Provisional> provisionals = Provisional.getProvisionals(mCustomer, getFolderId(), lastProvisionalInList.getPublished(), Bias.EMPTY);
                                list.addAll(provisionals);
                                return list;
                            } catch (IOException e) {
                                L.e(TAG, e.getMessage(), e);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Provisional> provisionals) {
                        ArrayList<Provisional> newProvisionalsToAdd = provisionals;

                        if (newProvisionalsToAdd != null) {
                            // Fetched entries are merged through sortAndFilterProvisionals, so
                            // repeats of shown issues and entries on or after the cutoff are
                            // dropped.
                            sortAndFilterProvisionals(newProvisionalsToAdd);

                            mAdapter.setLoading(false);
                            mAdapter.notifyDataSetChanged();
                            mEndlessScrollListenerWithItemCount.updateProvisionalLst(mProvisionals);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void allItemIsInTheList() {

            }
        };
        // Replaces any scroll listener set earlier, including the one from setupOnScrollListener.
        mRecyclerView.setOnScrollListener(mEndlessScrollListenerWithItemCount);
        mEndlessScrollListenerWithItemCount.setKioskActivity(mKioskActivity);
    }

    /**
     * Adds each incoming entry that is not already present, matched by customer and catalog, and
     * is published strictly before mCutoffDate, then sorts mProvisionals by published string in
     * descending order.
     */
    public void sortAndFilterProvisionals(ArrayList<Provisional> listOfNewProvisionalsToAdd) {

        // The flag is reset after every entry so one match does not suppress the entries that
        // follow.
        boolean provisionalIsAlreadyInList = false;

        for (Provisional provisionalToBeInserted : listOfNewProvisionalsToAdd) {

            // mProvisionals grows inside the outer loop, so a repeat within the incoming list is
            // caught against the copy added just before.
            for (Provisional provisionalInList : mProvisionals) {
                if (provisionalInList.getCustomer().equals(provisionalToBeInserted.getCustomer()) && provisionalInList.getCatalog() == provisionalToBeInserted.getCatalog()) {
                    provisionalIsAlreadyInList = true;
                    break;
                }
            }
            // Only strictly earlier strings pass: with a cutoff ending in -06-01, an entry ending
            // in -05-31 is kept and one ending in -06-01 is not.
            int compare = provisionalToBeInserted.getPublished().compareTo(mCutoffDate);
            if (!provisionalIsAlreadyInList && compare < 0) {
                mProvisionals.add(provisionalToBeInserted);
            }
            provisionalIsAlreadyInList = false;
        }

        Collections.sort(mProvisionals, new Comparator<Provisional>() {
            @Override
            public int compare(Provisional provisional1, Provisional provisional2) {
                // Negating the comparison puts later dates first; entries with equal dates keep
                // their relative order because Collections.sort is stable.
                return provisional1.getPublished().compareTo(provisional2.getPublished()) * (-1);
            }
        });
    }

    @Override
    public void setScrollY() {
        // Skipped before the view exists or once the fragment is detached; the scroll is posted so
        // it runs after pending layout.
        if (mRecyclerView != null && isAdded()) {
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
        // Reinstalls the current mode's scroll listener, replacing any earlier one, then returns
        // the list to the top.
        if (mArchiveEnable) {
            setupEndlessScroll();
        } else {
            setupOnScrollListener();
        }
        setScrollY();
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The pager may call this before the FAB exists, and outside archive mode the FAB is left
        // alone; its translation is reset before it is shown or hidden.
        if (mArchiveFab != null && mArchiveEnable) {
            mArchiveFab.setTranslationY(0);
            if (getUserVisibleHint()) {
                mArchiveFab.show();
            } else {
                mArchiveFab.hide();
            }
        }
    }
}
