/*
 * Runs the library screen. It loads catalogs whose content is fully downloaded from the database,
 * newest first, and gives them to a LibraryFragment. It then switches between the normal,
 * searching and deleting states. Typing three or more characters starts a background search over
 * those catalogs, and the results go to a search fragment pushed on the back stack. Deleting shows
 * a spinner and locks rotation, then runs a background task that shrinks the shared catalog list
 * and rechecks whether any articles remain. The state, the query, the results and the has-articles
 * flag are saved so that setupViews can rebuild the search or deleting toolbar after recreation.
 */
package com.velrotor.reader.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.fragment.LibraryFragment;
import com.velrotor.reader.ui.fragment.LibrarySearchFragment;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.NotificationHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the LibraryItemAdapter callback target, so the library list can reach the spinner, the
 * deleting toolbar, deletion and the opening of a catalog through this activity.
 */
public class LibraryActivity extends BaseActivity implements LibraryItemAdapter.LibraryCallBackInterface {

    /**
     * Only SEARCHING and DELETING get special handling here. SEARCHING changes how back and saving
     * behave, and DELETING brings the deleting toolbar back after recreation.
     */
    public enum StateOfLibrary {
        NORMAL,
        SEARCHING,
        DELETING,
        LOCKED_DELETING
    }

    /**
     * When this extra is in the launching intent, onCreate shows its value in an info dialog and
     * then removes it from the intent.
     */
    public static final String INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY = "com.velrotor.areader.info.message.to.display.in.kiosk";

    /**
     * Bundle keys written by onSaveInstanceState and read by setupViews. SEARCH_RESULTS and
     * SEARCH_QUERY_TO_RESTORE are written only in the SEARCHING state, so finding SEARCH_RESULTS
     * is what tells setupViews to restore a search.
     */
    public static final String STATE_OF_LIBRARY = "state_of_library";
    public final String SEARCH_RESULTS = "search_results";
    public final String HAS_ARTICLES = "has_articles";
    public final String SEARCH_QUERY_TO_RESTORE = "search_query_to_restore";

    /**
     * Tags used to find the fragments the fragment manager recreated, instead of building new ones
     * after rotation.
     */
    private final String SEARCH_FRAGMENT_TAG = "com.velrotor.areader.SEARCH_FRAGMENT_TAG";
    private final String LIBRARY_FRAGMENT_TAG = "com.velrotor.areader.LIBRARY_FRAGMENT_TAG";

    private LibrarySearchFragment mSearchFragment;
    /**
     * Results of the last finished search, or the results restored from the bundle. The tracking
     * call reports their size.
     */
    private ArrayList<Article> mArticles;
    private SearchView mSearchView;

    private LibraryFragment mLibraryFragment;
    /**
     * One list object shared by the library fragment, the search task and the deletion task. It is
     * trimmed after deletions and refilled in place when the reader returns.
     */
    private ArrayList<Catalog> mListOfCatalogs = new ArrayList<Catalog>();

    private StateOfLibrary mStateOfLibrary = StateOfLibrary.NORMAL;

    private Toolbar mNormalToolbar;
    private Toolbar mToolbarOfDeletingState;

    private ProgressBar mProgressbar;

    private DrawerLayout mDrawerLayout;

    private AsyncTask mSearchTask;

    private String mLastQuery;

    private static final String ORDER_BY_PUBLISHED_DESC = "published DESC";
    /**
     * Where clause that keeps only rows whose partialcontent column equals the Full enum name. It
     * is paired with the newest-first published ordering above.
     */
    private static final String SELECT_FULL_CONTENT = "partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() + "'";

    private static final String TAG = LibraryActivity.class.getSimpleName();

    // Whether any of the catalogs has articles; the search view is only shown if so
    private boolean mHasArticles;

    /**
     * The auto_delete preference as it was last seen. onResume compares it with the current value
     * to decide whether the list must refresh.
     */
    private String mPreviousAutoDeleteValue;

    /**
     * Runs before onCreate, so the default value is read through Application.getVR() rather than
     * through the activity's own resources.
     */
    public LibraryActivity() {
        mPreviousAutoDeleteValue = ReaderPreferenceUtilities.getPreferencesString("auto_delete", Application.getVR().getString(R.string.auto_delete_default_value));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        // Zero enter and exit animations. onBackPressed repeats this so the library switches
        // without a transition both ways.
        overridePendingTransition(0, 0);
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
        // Only add full ones
        mListOfCatalogs.addAll(databaseHelper.getCatalogs(null, ORDER_BY_PUBLISHED_DESC, SELECT_FULL_CONTENT));
        mProgressbar = (ProgressBar) findViewById(R.id.library_deleting_progress_bar);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) findViewById(R.id.search_button_library);
        // Links the SearchView to the searchable configuration registered for this activity's
        // component.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        mNormalToolbar = getActionBarToolbar();

        mToolbarOfDeletingState = (Toolbar) findViewById(R.id.toolbar_library_delete);

        ImageButton mDoneEditButton = (ImageButton) findViewById(R.id.library_done_with_edit);
        ImageButton mDeleteButton = (ImageButton) findViewById(R.id.library_delete_icon);

        TextView mSelectedAllButton = (TextView) findViewById(R.id.library_select_all);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mSelectedAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLibraryFragment.selectedAllItems();
            }
        });
        mDoneEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLibraryFragment.resetToNormalState();
            }
        });
        // The spinner is shown and rotation is locked before the fragment deletes anything.
        // deleteListOfSelectedCatalogs hides the spinner and unlocks rotation when its task
        // finishes.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpinnerState(true);
                disableOrientationChanges();
                mLibraryFragment.deleteSelectedCatalogs();
            }
        });

        // Must come after the views above are found, because restoring a search or the deleting
        // mode uses the search view and both toolbars. setupSearchListener comes after it on
        // purpose, so restoring the query does not fire a new search.
        setupViews(savedInstanceState);
        setupSearchListener();

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY)) {
            showInfoMessage(getIntent().getStringExtra(INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY));
            getIntent().removeExtra(INFO_MESSAGE_TO_DISPLAY_IN_LIBRARY);
        }

        // Starts the download service each time the activity is created.
        new DownloadManager().startService();
    }

    /**
     * Resets the flag, then asks the database about one catalog at a time and stops at the first
     * that has articles. With catalogs [A without articles, B with articles], it checks A, then B,
     * and leaves true. With an empty list the flag stays false, so the search view is hidden.
     */
    private void updateHasArticles() {
        mHasArticles = false;
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(getApplicationContext());
        for(Catalog catalogToSearchIn : mListOfCatalogs) {
            if(databaseHelper.hasArticles(catalogToSearchIn, null)) {
                mHasArticles = true;
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtilities.getTracker().trackScreenOpening("Library");
        // Refreshes the list only when the preference changed since it was last seen and the
        // fragment exists. It then stores the new value so later resumes do not refresh again.
        if (!mPreviousAutoDeleteValue.equals(ReaderPreferenceUtilities.getPreferencesString("auto_delete", mResources.getString(R.string.auto_delete_default_value))) && mLibraryFragment != null) {
            mLibraryFragment.notifyDataSetChanged();
            mPreviousAutoDeleteValue = ReaderPreferenceUtilities.getPreferencesString("auto_delete", mResources.getString(R.string.auto_delete_default_value));
        }
        // Deep links are handled on every resume while the activity's intent carries ACTION_VIEW.
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                handleDeepLinking(intent);
            }
        }
    }

    @Override
    public void setSpinnerState(boolean enable) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so other views do not
        // jump when it toggles.
        mProgressbar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupViews(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Finding the results key means the activity was saved while searching. The search
            // fragment is looked up by tag, and the view is expanded with the saved text. The
            // query listener is not set yet, so setQuery does not run a new search.
            if (savedInstanceState.containsKey(SEARCH_RESULTS)) {
                mArticles = (ArrayList<Article>) savedInstanceState.getSerializable(SEARCH_RESULTS);
                mSearchFragment = (LibrarySearchFragment) getFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
                mSearchView.onActionViewExpanded();
                mSearchView.setQuery(savedInstanceState.getString(SEARCH_QUERY_TO_RESTORE), false);
                animateNavigationIcon(true);
                setStateOfLibrary(StateOfLibrary.SEARCHING);
                if (Screen.isBigScreen()) {
                    setToolbarTitle(ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.search_in_library));
                } else {
                    setToolbarTitle("");
                }
            }
            // The state is assigned directly here, so only the DELETING case has visible work.
            // That work is replaying the deleting toolbar, which has not been laid out yet and so
            // has zero height.
            StateOfLibrary stateOfLibrary = (StateOfLibrary) savedInstanceState.getSerializable(STATE_OF_LIBRARY);
            if (stateOfLibrary != null) {
                mStateOfLibrary = stateOfLibrary;
                if (mStateOfLibrary.equals(StateOfLibrary.DELETING)) {
                    toggleDeletingMode(true);
                }
            }
            // Reattaches the fragment the fragment manager restored, rather than creating a second
            // one.
            mLibraryFragment = (LibraryFragment) getFragmentManager().findFragmentByTag(LIBRARY_FRAGMENT_TAG);

        } else {
            // On a fresh start, a new fragment gets the shared catalog list and replaces whatever
            // is in the placeholder.
            mLibraryFragment = LibraryFragment.newInstance(mListOfCatalogs);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.library_fragment_placeholder, mLibraryFragment, LIBRARY_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }

        // Restore whether articles exist, otherwise look them up
        if (savedInstanceState != null) {
            // A saved true skips the database scan. A saved false, or a fresh start, goes through
            // updateHasArticles.
            mHasArticles = savedInstanceState.getBoolean(HAS_ARTICLES);
        }

        if (!mHasArticles) {
            updateHasArticles();
        }

        // GONE removes the search field entirely when no catalog has articles.
        mSearchView.setVisibility(mHasArticles ? View.VISIBLE : View.GONE);
    }

    public void showInfoMessage(String message) {
        new AlertDialog.Builder(this).setTitle(mResources.getString(R.string.info)).setMessage(message).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void setupSearchListener() {
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wide screens show a search title in the toolbar, and narrow screens clear it.
                if (Screen.isBigScreen()) {
                    setToolbarTitle(ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.search_in_library));
                } else {
                    setToolbarTitle("");
                }
                // Reuses a fragment restored by tag or left from an earlier search. Adding it to
                // the back stack lets goBackToNormalLibraryState remove it with popBackStack.
                if (mSearchFragment == null) {
                    mSearchFragment = LibrarySearchFragment.newInstance(null);
                }

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.library_fragment_placeholder, mSearchFragment, SEARCH_FRAGMENT_TAG).addToBackStack(SEARCH_FRAGMENT_TAG).commit();
                setStateOfLibrary(StateOfLibrary.SEARCHING);
                animateNavigationIcon(true);
            }
        });

        // Returning true consumes the close event, so the SearchView does not clear and collapse
        // itself. Leaving search goes through goBackToNormalLibraryState instead.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Results already follow typing, so submit only drops focus, which fires the focus
                // listener's tracking. Returning true stops the SearchView from launching a search
                // intent.
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // The threshold is three characters. "ab" takes the else branch and "abc" starts a
                // search. The return value tells the SearchView whether a search was started.
                boolean shouldSearchStartSearching = false;
                if (query.length() >= 3) {
                    shouldSearchStartSearching = true;
                    setSpinnerState(true);

                    // A cancelled AsyncTask never reaches onPostExecute, so an older, slower
                    // search cannot overwrite newer results.
                    if (mSearchTask != null && (mSearchTask.getStatus() == AsyncTask.Status.RUNNING || mSearchTask.getStatus() == AsyncTask.Status.PENDING)) {
                        mSearchTask.cancel(true);
                    }

                    mSearchTask = new AsyncTask<Void, Void, ArrayList<Article>>() {
                        @Override
                        protected ArrayList<Article> doInBackground(Void... params) {
                            // The running task passes itself to the search so the search can check
                            // for cancellation.
                            return SearchHelper.searchLocal(mListOfCatalogs, query, this);
                        }

                        @Override
                        protected void onPostExecute(ArrayList<Article> catalogArrayListHashMap) {
                            // Runs on the UI thread. mLastQuery is set only once results exist, so
                            // the focus listener reports a query only when it actually produced
                            // results.
                            mArticles = catalogArrayListHashMap;
                            mSearchFragment.updateSearchResults(mArticles);
                            mLastQuery = query;
                            setSpinnerState(false);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Query is too short to search, so stop any search in flight and clear the results
                    if (mSearchTask != null && (mSearchTask.getStatus() == AsyncTask.Status.RUNNING || mSearchTask.getStatus() == AsyncTask.Status.PENDING)) {
                        // The spinner is hidden only when a running or pending task was actually
                        // stopped.
                        mSearchTask.cancel(true);
                        setSpinnerState(false);
                    }
                    // goBackToNormalLibraryState sets NORMAL before it clears the query. That
                    // clear then skips this branch, so it does not touch the search fragment as it
                    // is being popped.
                    if (getStateOfLibrary() == StateOfLibrary.SEARCHING) {
                        mSearchFragment.removeSearchResultsFromView();
                    }
                }
                return shouldSearchStartSearching;
            }
        });

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reports each finished search once, with its result count, then clears the query
                // so another focus loss does not report it again.
                if (!hasFocus && mLastQuery != null && mArticles != null) {
                    TrackingUtilities.getTracker().trackSearch(null, mLastQuery, AbstractTracker.Action.Local, mArticles.size());
                    mLastQuery = null;
                }
            }
        });
    }

    /* Animates navigation icon when search is entered or left.
     * When entering it will be a back arrow with a click listener on it.
     * When leaving it will be the drawer toggle icon.
     */
    private void animateNavigationIcon(final boolean showBackArrow) {
        ValueAnimator anim;
        if (showBackArrow) {
            // The animated value is fed to the drawer toggle as a slide offset, from 0 to 1 going
            // into search and from 1 to 0 coming out. When leaving, the icon animation is
            // re-enabled before this starts. When entering, it is disabled only in onAnimationEnd.
            anim = ValueAnimator.ofFloat(0, 1);
        } else {
            anim = ValueAnimator.ofFloat(1, 0);
            enableNavigationDrawIconAnimation();
        }
        // Update the icon when the animation updates
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                getDrawerToggle().onDrawerSlide(mDrawerLayout, slideOffset);
            }
        });

        // Set the back action once the back arrow is shown
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                if(showBackArrow) {
                    disableNavigationDrawIconAnimation();
                    // The navigation button now leaves search. goBackToNormalLibraryState puts
                    // back the listener that opens the drawer.
                    mNormalToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goBackToNormalLibraryState(true);
                            animateNavigationIcon(false);
                        }
                    });
                }
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        // The icon morph takes 500 ms and slows toward its end.
        anim.setDuration(500);
        anim.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The query text and results are stored only while searching. Their presence is the signal
        // setupViews checks.
        if (getStateOfLibrary() == StateOfLibrary.SEARCHING) {
            outState.putString(SEARCH_QUERY_TO_RESTORE, mSearchView.getQuery().toString());
            outState.putSerializable(SEARCH_RESULTS, mArticles);
        }
        outState.putSerializable(STATE_OF_LIBRARY, getStateOfLibrary());

        // Save whether the activity has downloaded articles so it can be re-created immediately after rotation
        outState.putBoolean(HAS_ARTICLES, mHasArticles);
    }

    public StateOfLibrary getStateOfLibrary() {
        return mStateOfLibrary;
    }

    /**
     * Rebuilds the options menu so its items match the new state.
     */
    public void setStateOfLibrary(StateOfLibrary stateOfLibrary) {
        mStateOfLibrary = stateOfLibrary;
        invalidateOptionsMenu();
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_library;
    }

    /**
     * Starts the library with a new explicit intent that carries no extras.
     */
    public static void start(Activity activity, Intent intent) {
        Intent kioskIntent = new Intent(activity, LibraryActivity.class);
        activity.startActivity(kioskIntent);
    }

    @Override
    public void onBackPressed() {
        // Back while searching only leaves search. In other states the fragment decides whether
        // back may finish the activity.
        if (getStateOfLibrary() == StateOfLibrary.SEARCHING) {
            goBackToNormalLibraryState(true);
            animateNavigationIcon(false);
        } else if (mLibraryFragment.isReadyToGoBack(getStateOfLibrary())) {
            super.onBackPressed();
        }
        overridePendingTransition(0, 0);
    }

    // If closeSearchView is true, the search view will collapse and show the magnifier.
    private void goBackToNormalLibraryState(final boolean closeSearchView) {
        if (closeSearchView) {
            mSearchView.onActionViewCollapsed();
        }
        // The state becomes NORMAL before the query is cleared, so the resulting
        // onQueryTextChange("") skips removing search results. popBackStack then takes off the
        // search fragment that was added to the back stack.
        setToolbarTitle(mResources.getString(R.string.library));
        setStateOfLibrary(StateOfLibrary.NORMAL);
        mSearchView.setQuery("", false);
        mNormalToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
        getFragmentManager().popBackStack();
    }

    private void setToolbarTitle(String title) {
        // The title TextView lives inside the normal toolbar, so a title set here is hidden while
        // that toolbar is GONE in deleting mode.
        TextView toolbarTitle = ((TextView) mNormalToolbar.findViewById(R.id.library_toolbar_title));
        toolbarTitle.setText(title);
    }

    @Override
    public void toggleDeletingMode(boolean goingIntoDeletingMode) {
        if (goingIntoDeletingMode) {
            // The value runs from the toolbar height to 0 and is applied negated. With a 56 px
            // toolbar, translationY moves from -56 to 0 over 100 ms, sliding the toolbar down from
            // above. The normal toolbar is hidden once the slide ends.
            ValueAnimator normalToolbarSlidingInAnimator = ValueAnimator.ofFloat(mToolbarOfDeletingState.getHeight(), 0);
            normalToolbarSlidingInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mToolbarOfDeletingState.setTranslationY(-(float) animation.getAnimatedValue());
                }
            });
            normalToolbarSlidingInAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mToolbarOfDeletingState.setTranslationY(mToolbarOfDeletingState.getHeight());
                    mToolbarOfDeletingState.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mNormalToolbar.setVisibility(View.GONE);
                }
            });
            normalToolbarSlidingInAnimator.setDuration(100);
            normalToolbarSlidingInAnimator.start();
        } else {
            // The reverse slide moves translationY from 0 to minus the height. The normal toolbar
            // is shown as the slide starts, and the deleting toolbar becomes INVISIBLE at the end.
            ValueAnimator normalToolbarSlidingInAnimator = ValueAnimator.ofFloat(0, mToolbarOfDeletingState.getHeight());
            normalToolbarSlidingInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mToolbarOfDeletingState.setTranslationY(-(float) animation.getAnimatedValue());
                }
            });
            normalToolbarSlidingInAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mToolbarOfDeletingState.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mNormalToolbar.setVisibility(View.VISIBLE);
                }
            });
            normalToolbarSlidingInAnimator.setDuration(100);
            normalToolbarSlidingInAnimator.start();
        }
    }

    @Override
    public void deleteListOfSelectedCatalogs(ArrayList<Catalog> listOfCatalogsToDelete) {
        // Catalogs whose download fails to delete are only logged and stay in the list. With [A,
        // B] where B fails, A is removed and tracked, and B remains. Notifications are removed for
        // the whole requested list, and the has-articles flag is recomputed before the UI step
        // runs.
        AsyncTask<List<Catalog>, Void, Void> task = new AsyncTask<List<Catalog>, Void, Void>() {
            @Override
            protected Void doInBackground(List<Catalog>... params) {
                DownloadManager dlManager = new DownloadManager();
                for (Catalog catalog : params[0]) {
                    // If succeeded, remove the catalog
                    if (!dlManager.deleteDownload(catalog)) {
                        L.d(TAG, getApplicationContext().getString(R.string.error_deleting_catalog, catalog.getTitle()));
                    } else {
                        mListOfCatalogs.remove(catalog);
                        TrackingUtilities.getTracker().trackDeletePublication(catalog, false);
                    }
                }
                NotificationHelper.removeNotification(params[0]);
                updateHasArticles();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                setSpinnerState(false);
                // Show the watermark overlay when the last catalog is deleted
                if (mListOfCatalogs.size() == 0) {
                    mLibraryFragment.toggleWaterMarkOverlay(true);
                    invalidateOptionsMenu();
                }
                // If no articles, no need for search view
                mSearchView.setVisibility(mHasArticles ? View.VISIBLE : View.GONE);
                // Unlocks the rotation that the delete button locked.
                allowOrientationChanges();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listOfCatalogsToDelete);
    }

    @SuppressLint("NewApi")
    @Override
    public void openSpreadWithTransition(final Catalog catalog, final ImageView imageView) {
        AsyncTask<Void, Void, Catalog> loadCatalogTask = new AsyncTask<Void, Void, Catalog>() {
            @Override
            protected Catalog doInBackground(Void... params) {
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
                // Reloads the catalog from the database by customer and catalog, so the reader
                // receives a current copy rather than the list item.
                Catalog newCatalog = databaseHelper.getCatalog(catalog.getCustomer(), catalog.getCatalog());
                return newCatalog;
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                // The reader is started for a result with request code 0, so onActivityResult
                // reloads the library when it returns.
                Intent intent = new Intent(LibraryActivity.this, SpreadActivity.class);
                intent.putExtra("com.velrotor.reader.catalog", catalog);
                intent.putExtra("com.velrotor.reader.class_name", LibraryActivity.class.toString());
                boolean disabled = true;
                if (disabled || Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
                    startActivityForResult(intent, 0);
                } else {
                    ViewGroup viewGroup = (ViewGroup) imageView.getParent();
                    viewGroup.setTransitionGroup(false);
                    ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(LibraryActivity.this, imageView, "front_page_in_spread");
                    startActivityForResult(intent, 0, activityOptions.toBundle());
                }
            }
        };
        loadCatalogTask.execute();
    }

    /**
     * Back from the reader: the editions are listed again with the read progress it kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refills the shared list in place and rebuilds the adapter. This happens for any request
        // or result code.
        mListOfCatalogs.clear();
        mListOfCatalogs.addAll(DatabaseHelper.getDatabaseHelper(this).getCatalogs(null, ORDER_BY_PUBLISHED_DESC, SELECT_FULL_CONTENT));
        mLibraryFragment.createAdapter(mListOfCatalogs);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the field had focus, clearing it fires the focus listener, which reports a search
        // still pending before the activity leaves the foreground.
        clearSearchViewFocus();
    }

    public void clearSearchViewFocus() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }

    }
}
