/*
 * Shows a kiosk screen: a header with a slowly panning top photo, a toolbar and tab strip, and
 * below them either a ViewPager of issue pages or a single grid fragment. onCreate restores the
 * header geometry and works out the customer prefix, folder and start page from preferences, the
 * intent and saved state, in that order. It then builds a list of Callable data tasks and calls
 * executeLoadKioskData, whose background task loads the region structure and the provisionals,
 * runs the data tasks on a fixed thread pool and ORs their results into a bit mask. On the UI
 * thread that mask decides whether the pager adapter is rebuilt at once or a refresh Snackbar is
 * offered. Scroll reports from the content fragments arrive through scrollContent and move the
 * photo container and the header, while Smart Lock retrieval fills in credentials when none are
 * stored.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.device.yearclass.YearClass;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.kioskcontent.KioskContentFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.view.HackyViewPager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Through its two interfaces the region picker reports a chosen or re-chosen region, and the
 * content fragments report their scroll position through scrollContent.
 */
public class KioskActivity extends BaseActivity implements RegionPickerFragment.RegionPickerCallBack, KioskContentFragment.OnScrolledListener {
    private static final String TAG = KioskActivity.class.getSimpleName();
    /**
     * Intent extra keys; handleIntent applies each one only when the launching intent contains it,
     * and CUSTOMER_PREFIX and CONFIG_USE_GRID_LAYOUT are also reused as keys in the saved-state
     * bundle.
     */
    public static final String CUSTOMER_PREFIX = "com.velrotor.areader.kiosk.ui.customer_prefix";
    public static final String FOLDER_ID = "com.velrotor.areader.kiosk.ui.folder_id";
    public static final String STRUCTURE_PREFIX = "com.velrotor.areader.kiosk.ui.structure_prefix";
    public static final String SUPPLEMENT_CUSTOMER_PREFIX = "com.velrotor.areader.kiosk.ui.supliment_customer_prefix";
    public static final String SUPPLEMENT_TAB_STRIP_TITLE = "com.velrotor.areader.kiosk.ui.supliment_strip_title";
    public static final String CONFIG_REGION_PICKER = "com.velrotor.areader.kiosk.ui.config_region_picker";
    public static final String CONFIG_USE_GRID_LAYOUT = "com.velrotor.areader.kiosk.ui.config_use_grid_layout";
    public static final String KIOSK_TOOLBAR_TITLE = "com.velrotor.areader.kiosk.ui.toolbar_title";
    public static final String SUPPORTS_LOGIN = "com.velrotor.areader.kiosk.supports_login";
    public static final String SUPPORTS_SUBSCRIPTION_NUMBER = "com.velrotor.areader.kiosk.supports_subscription_number";
    public static final String SUPPORTS_BUY = "com.velrotor.areader.kiosk.supports_buy";
    public static final String SUPPORTS_VOUCHER = "com.velrotor.areader.kiosk.supports_voucher";
    /**
     * Saved-state keys: onSaveInstanceState writes them, onCreate restores the page, header height
     * and adapter flag, and onPostCreate restores the translations.
     */
    public static final String KIOSK_VIEW_PAGER_POSITION = "kiosk_view_pager_position";
    private static final String KIOSK_FIRST_ITEM_OFFSET = "kiosk_first_item_offset";
    private static final String KIOSK_TOP_PHOTO_TRANSLATION = "kiosk_top_photo_translation";
    public static final String KIOSK_KEEP_ADAPTER_STATE = "kiosk_keep_adapter_state";
    /**
     * Written only when the region picker page (index 0) is showing at save time; onCreate then
     * fades in the solid toolbar instead of restoring the scroll-dependent header height.
     */
    public static final String KIOSK_SAVE_SOLID_TOOLBAR_STATE = "com.velrotor.areader.show.solid.toolbar";
    public static final String KIOSK_SAVE_STATE_TIME = "kiosk_save_state_time";
    private static final String KIOSK_HEADER_CONTAINER_TRANSPARENT = "kiosk_header_container_transparent";
    private static final String KIOSK_HEADER_CONTAINER_TRANSLATION = "kiosk_header_container_translation";
    private static final String KIOSK_HEADER_CONTAINER_HEIGHT = "kiosk_header_container_height";
    /**
     * Preference flag that defaults to true and is set to false the first time the start kiosk
     * opens on the region picker, so later starts open on the content page.
     */
    public static final String KIOSK_FIRST_START_SHOW_REGION_PICKER = "com.velrotor.areader.show.region.picker.first.start";
    private static final String KIOSK_FRAGMENT_TAG = "com.velrotor.areader.KIOSK_FRAGMENT_TAG";

    private Toolbar mToolBar;
    private HackyViewPager mViewPager;
    private SlidingTabLayout mSlidingTabs;
    private ProgressBar mProgressbar;


    protected Snackbar mRefreshSnackbar;

    /**
     * Bit flags ORed into the data mask of the load task: 1 marks a changed provisional list and 2
     * marks other new kiosk content, so a mask of 3 means both.
     */
    protected final int NEW_PROVISIONAL = 1;
    protected final int NEW_KIOSK_CONTENT = 2;

    private ImageView mTopPhotoView;
    private String mTopPhotoUrl;
    private ValueAnimator mImageMovingAnimation;
    private Matrix mMatrix;
    /**
     * Static, and set in initVariables from an integer resource; used as the duration of each pass
     * of the looping top-photo animation.
     */
    protected static int mAnimationDuration;
    /**
     * Overwritten in initVariables by getTopPhotoScale; 2.0 only holds until then.
     */
    private float mScaleFactor = 2.0f;

    // Value to determine if the animation runs right to left or left to right
    private int mAnimationDirection = RightToLeft;
    private static final int RightToLeft = 1;
    private static final int LeftToRight = 2;
    /**
     * Page index the ViewPager is set to when an adapter is created; with a region picker, page 0
     * is the picker and page 1 the first content page. The page change listener, the region
     * callbacks and saved state all update it.
     */
    protected int mStartPositionOfKioskView = 0;
    /**
     * Reused rectangle holding the drawable bounds after mapping through mMatrix;
     * updateDisplayRect fills it and startMovingAnimationOfTopImage reads its left and right
     * edges.
     */
    private RectF mDisplayRect = new RectF();

    protected String mCustomerPrefix="";
    protected String mFolderId = "";
    protected String mSupplementCustomerPrefix="";
    protected String mSupplementTabStripTitle="";
    /**
     * Filled by createDataTasks and run together with invokeAll in the load task; each Callable
     * returns 0 or one of the flag values above.
     */
    protected List<Callable<Integer>> mDataTasks;
    protected KioskFragmentPagerAdapter mPagerAdapter;

    protected boolean mKioskHaveRegionPicker;
    protected List<Provisional> mListOfProvisionals = Collections.emptyList();
    /**
     * A null value means the teaser question has not been answered yet;
     * executeUpdateCatalogAndTeasersTask does nothing while it is null, and newRegionSelected sets
     * it back to null.
     */
    protected Boolean mHasTeasers; // Object to be able to be null
    protected Provisional mDemoProvisional = null;
    /**
     * Start as empty immutable lists and are only ever replaced, never modified, by the loading
     * tasks on pool threads; recreateAdapter then hands the current references to the adapter.
     */
    protected List<FullRSS> mRssItems = Collections.emptyList();
    protected List<YoutubeContentItem> mYouTubeItems = Collections.emptyList();
    /**
     * Region structure loaded in the load task; getRegionEditions and the adapter read it, so it
     * stays null when the kiosk has no region picker or no structure load has succeeded.
     */
    protected Edition mStructureEditionElement = null;
    /**
     * Version of the teasers last seen; a first provisional with a higher version triggers the
     * teaser update task, which then raises this value to that version.
     */
    protected int mTeaserVersion = 0;

    protected AsyncTask<Void, Void, Integer> mLoadDataTask;
    protected ExecutorService mTaskExecutor;
    /**
     * Set when the load task accepts a new provisional list and cleared by cancelLoadTask at the
     * start of every load, so the teaser task re-queries only after the list changed.
     */
    protected boolean mHasNewProvisionals;
    protected YoutubeContentLoader mYouTubeContentLoader;
    private AsyncTask<Void, Void, Integer> mUpdateTeasersTask;

    protected boolean mKioskUseGridLayout;
    /**
     * True only when saved state is less than ten seconds old; createAdapter consumes it once and
     * lets that single adapter restore its fragments.
     */
    private boolean mKeepAdapterState;
    /**
     * Set in onSaveInstanceState so that onDestroy keeps the shared article cache when the
     * activity is only being recreated.
     */
    private boolean mKeepCache;

    private ValueAnimator mToolbarColorAnimator;
    private RelativeLayout mHeaderContainer;
    private boolean mHeaderContainerIsTransparent = true;
    private boolean mStatusBarIsTransparent = true;
    /**
     * Vertical offset of the header container, kept between minus its height and 0 by
     * scrollHeaderContent.
     */
    private int mHeaderContainerTranslation = 0;
    private FrameLayout mTopPhotoViewContainer;
    private BroadcastReceiver mPowerSaveModeReceiver;
    /**
     * System animator duration scale; 0 means animations are switched off, and then the top-photo
     * animator is created but never started.
     */
    private float mAnimationDurationScale;

    /**
     * True from retrieveSmartLockCredentials until a credential result arrives, so onConnected
     * only issues a credential request when one was asked for.
     */
    private boolean mResolvingCredentials;
    /**
     * Request code passed to startResolutionForResult; onActivityResult uses it to recognise the
     * credential chooser result.
     */
    private static final int RC_READ_CREDENTIALS = 1001;

    /**
     * Created with the activity on the main thread, so runnables posted from background tasks,
     * such as the title update, run on the UI thread.
     */
    protected final Handler mHandler = new Handler();
    private static int mScreenHeight;
    private static int mScreenWidth;
    /**
     * Height of the top photo container, computed in setTopPhotoHeight from the screen height; the
     * scroll and header animations use it as the distance at which the photo is fully hidden.
     */
    private int mPhotoHeightPixels;
    /**
     * Distance in pixels from the top of the screen to the first kiosk item;
     * setHeaderContainerHeight never lets the header grow beyond it, and the grid layout replaces
     * it with the toolbar height.
     */
    private int mOffSetToFirstKioskItem;
    private float mTopPhotoTranslation;
    /**
     * Vertical offset of the photo container, 0 when fully shown and negative when scrolled up;
     * scrolling never makes it positive.
     */
    private int mTopPhotoViewContainerTranslation = 0;

    /**
     * Order matters here: initVariables must run after setContentView and before any header code,
     * because it finds the views and sets mOffSetToFirstKioskItem. Values from preferences are
     * overridden by handleIntent, and those in turn by saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a network the library screen is opened instead and this activity is finished.
        if (NetworksUtility.noNetworkAvailable()) {
            L.d(TAG, getString(R.string.no_network));
            Intent libraryIntent = new Intent(this, LibraryActivity.class);
            startActivity(libraryIntent);
            finish();
        }

        // 1280 = SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        getWindow().getDecorView().setSystemUiVisibility(1280);
        setContentView(R.layout.activity_kiosk);
        overridePendingTransition(0, 0);
        initVariables();
        setTitle(getString(R.string.kiosk));
        setSpinnerState(true);
        setActionbarTitleVisibility(false);
        // On recreation the header height is restored from the saved bundle; on a fresh start it
        // simply fills the space above the first item.
        if (savedInstanceState != null) {
            mKioskUseGridLayout = savedInstanceState.getBoolean(CONFIG_USE_GRID_LAYOUT, false);
            boolean saveSolidToolbarState = savedInstanceState.getBoolean(KIOSK_SAVE_SOLID_TOOLBAR_STATE, false);
            if (saveSolidToolbarState) {
                animateShowToolbarAlpha();
                animateHeaderViewsOnKioskSelection(false);
            } else {
                int previousOffsetToFirstItem = savedInstanceState.getInt(KIOSK_FIRST_ITEM_OFFSET);
                int savedHeaderHeight = savedInstanceState.getInt(KIOSK_HEADER_CONTAINER_HEIGHT);
                // The saved height is shifted by any change in the first-item offset. Example:
                // saved height 300, old offset 400, new offset 350 gives 250; with a standard
                // toolbar-plus-tab height of 280 the header is set to 280 and moved up by 30, so
                // the content does not jump.
                int offsetDiff = mOffSetToFirstKioskItem - previousOffsetToFirstItem;
                savedHeaderHeight += offsetDiff;
                int standardToolbarAndTabHeight = getToolbarAndTabHeight();
                if (savedHeaderHeight < standardToolbarAndTabHeight) {
                    setHeaderContainerHeight(standardToolbarAndTabHeight);
                    int extraTranslation = standardToolbarAndTabHeight - savedHeaderHeight;
                    mHeaderContainerTranslation -= extraTranslation;
                    mHeaderContainer.setTranslationY(mHeaderContainerTranslation);
                } else {
                    setHeaderContainerHeight(savedHeaderHeight);
                }
            }
        } else {
            setHeaderContainerHeight(mOffSetToFirstKioskItem);
        }

        setTopPhotoHeight();

        // Get primary color to set color of top photo
        int primaryColor = UIHelper.scaleTopPhotoColorToDefaultBG(mResources.getColor(R.color.theme_primary));

        mTopPhotoView.setColorFilter(UIHelper.makeTopPhotoScrimColorFilter(primaryColor));

        // Per-nav-drawer-item values saved in preferences; intent extras and saved state below may
        // replace them.
        mCustomerPrefix = Provisional.getCustomerPrefix(mNavDrawerItemId);
        mFolderId = Provisional.getCustomerFolder(mNavDrawerItemId);

        mKioskHaveRegionPicker = mResources.getBoolean(R.bool.region_picker);
        mSupplementCustomerPrefix = mResources.getString(R.string.supplement_prefix);
        mSupplementTabStripTitle = mResources.getString(R.string.supplement_tab_strip_title);

        handleIntent();
        if (savedInstanceState != null) {
            // Saved state older than ten seconds, for example after a long time in the background,
            // is not treated as a rotation, so the adapter is rebuilt without restoring old
            // fragments.
            mStartPositionOfKioskView = savedInstanceState.getInt(KIOSK_VIEW_PAGER_POSITION, mStartPositionOfKioskView);
            long timeOfSaveState = savedInstanceState.getLong(KIOSK_SAVE_STATE_TIME, 0L);
            if (timeOfSaveState > System.currentTimeMillis() - 10000) {
                mKeepAdapterState = savedInstanceState.getBoolean(KIOSK_KEEP_ADAPTER_STATE, mKeepAdapterState);
            }
            mCustomerPrefix = savedInstanceState.getString(CUSTOMER_PREFIX, mCustomerPrefix);
        } else if (mKioskHaveRegionPicker) {
            // Page 1 is the first content page because page 0 holds the region picker; the check
            // below may still open the picker instead.
            mStartPositionOfKioskView = 1;

            // Show the region picker on first start of the start kiosk, or when no customer prefix is saved
            if (isStartKiosk() && ReaderPreferenceUtilities.getPreferenceBoolean(KIOSK_FIRST_START_SHOW_REGION_PICKER, true)
                    || TextUtils.isEmpty(Provisional.getCustomerPrefix(mNavDrawerItemId))) {
                mStartPositionOfKioskView = 0;
                animateShowToolbar();
                ReaderPreferenceUtilities.setPreferenceValue(KIOSK_FIRST_START_SHOW_REGION_PICKER, false);
            }
        }

        // Must run before the executor is created, because the pool size is taken from the number
        // of tasks.
        createDataTasks();

        // One thread per task lets invokeAll run every task at once; the minimum of one avoids
        // newFixedThreadPool rejecting a size of 0.
        mTaskExecutor = Executors.newFixedThreadPool(mDataTasks.size() > 0 ? mDataTasks.size() : 1);

        if (mKioskUseGridLayout) {
            createGridSupplementKioskFragment();
        } else {
            // Empty prefix or folder fall back to the global defaults before the first load; the
            // grid branch keeps them as they are.
            if (mCustomerPrefix.length() == 0) {
                mCustomerPrefix = StringHelper.getCustomerPrefix();
            }
            if (mFolderId.length() == 0) {
                mFolderId = StringHelper.getFolderId();
            }

            // First load: animate to the start page, rebuild the adapter as soon as data arrives,
            // and load the region structure as well.
            executeLoadKioskData(true, true, true);
        }

        registerReceivers();

        // Read once; when the setting is missing, normal speed (1.0) is assumed so the photo
        // animation still runs.
        try {
            mAnimationDurationScale = Settings.System.getFloat(getContentResolver(), Settings.System.ANIMATOR_DURATION_SCALE);
        } catch (Settings.SettingNotFoundException e) {
            mAnimationDurationScale = 1.0f;
        }

        // Smart Lock is only consulted when no credentials are stored yet.
        if (!User.hasCredentials()) {
            retrieveSmartLockCredentials();
        }
    }

    /**
     * Builds a fresh task list on each call. The YouTube, RSS and demo tasks exist only on the
     * start kiosk, while the teaser task is added for any kiosk when teaser cards are enabled. The
     * demo task is added only when the demo issue is enabled, has not been downloaded and is not
     * already loaded; when the demo is disabled or downloaded, the demo provisional is cleared.
     */
    protected void createDataTasks() {
        mDataTasks = new ArrayList<>();
        if (isStartKiosk()) {
            mDataTasks.add(getYouTubeLoadingTask());
            boolean rssEnabled = mResources.getBoolean(R.bool.rss_enabled);
            boolean showRss = mResources.getBoolean(R.bool.show_rss_cards_in_kiosk);
            if (rssEnabled && showRss) {
                mDataTasks.add(getRssLoadingTask());
            }

            if (mResources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false)) {
                if (mDemoProvisional == null) {
                    mDataTasks.add(getDemoLoadingTask());
                }
            } else {
                mDemoProvisional = null;
            }
        }

        if (mResources.getBoolean(R.bool.use_teaser_cards_in_kiosk)) {
            mDataTasks.add(getHasTeasersLoadingTask());
        }
    }

    /**
     * Returns 0 on every path that does not throw, so it never flags new content by itself; it
     * only sets mHasTeasers and mTeaserVersion, which recreateAdapter and the teaser update task
     * read. It queries only when provisionals exist and the answer is unknown or the list has
     * changed, and it blocks its pool thread up to 30 seconds for each GetTeaserContent run.
     */
    @NonNull
    protected Callable<Integer> getHasTeasersLoadingTask() {
        return new Callable<Integer>() {
            public Integer call() throws Exception {
                if (mListOfProvisionals.size() > 0 && (mHasTeasers == null || mHasNewProvisionals)) {
                    // Find out if we should show teaser cards
                    Provisional provisionalToGetTeasers = mListOfProvisionals.get(0);
                    GetTeaserContent loadTeaserDataTask = new GetTeaserContent(provisionalToGetTeasers.getCustomer(), provisionalToGetTeasers.getCatalog());
                    loadTeaserDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    try {
                        List<Teaser> teaserList = loadTeaserDataTask.get(30, TimeUnit.SECONDS);
                        // An empty or null teaser list gives false; a timeout or failure is caught
                        // below and leaves the previous value.
                        mHasTeasers = teaserList != null && teaserList.size() > 0;
                        if (teaserList != null && teaserList.size() > 0) {
                            // The teaser version is only taken from the first provisional; a hit
                            // on the second provisional below sets mHasTeasers but not the
                            // version.
                            mTeaserVersion = teaserList.get(0).getVersion();
                            L.d(TAG, "Setting teaser version " + mTeaserVersion);
                        }
                    } catch (Exception e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                    // A null value here also covers a timeout or failure of the first query.
                    if ((mHasTeasers == null || !mHasTeasers) && mListOfProvisionals.size() > 1) {
                        // If first provisional does not have teasers, check if second provisional has teasers
                        provisionalToGetTeasers = mListOfProvisionals.get(1);
                        loadTeaserDataTask = new GetTeaserContent(provisionalToGetTeasers.getCustomer(), provisionalToGetTeasers.getCatalog());
                        loadTeaserDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        try {
                            List<Teaser> teaserList = loadTeaserDataTask.get(30, TimeUnit.SECONDS);
                            mHasTeasers = teaserList != null && teaserList.size() > 0;
                        } catch (Exception e) {
                            L.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                return 0;
            }
        };
    }

    /**
     * Reports new content only when the previous list was empty or the first video id differs.
     * Example: old [a,b] and new [c,a,b] gives flag 2; new [a,b,c] gives 0 because the first id is
     * unchanged. An empty result keeps the old items.
     */
    @NonNull
    protected Callable<Integer> getYouTubeLoadingTask() {
        return new Callable<Integer>() {
            public Integer call() throws Exception {
                ArrayList<YoutubeContentItem> itemList = mYouTubeContentLoader.getYouTubeItems(null);
                int taskResult = 0;
                if (itemList.size() > 0) {
                    if (mYouTubeItems.size() == 0 || !itemList.get(0).getVideoId().equals(mYouTubeItems.get(0).getVideoId())) {
                        L.d(TAG, "Found new YouTube items, was: " + mYouTubeItems.size() + ", now: " + itemList.size());
                        mYouTubeItems = itemList;
                        taskResult = NEW_KIOSK_CONTENT;
                    }
                }

                return taskResult;
            }
        };
    }

    /**
     * Flags new content when the list grew or its first GUID changed. Example: 5 old items and 5
     * new ones with the same first GUID give 0; 6 new items give 2. An IOException returns 0 and
     * keeps the old items.
     */
    @NonNull
    protected Callable<Integer> getRssLoadingTask() {
        return new Callable<Integer>() {
            public Integer call() throws Exception {
                try {
                    FullRSSParser parser = FullRSS.getFullRSSItems();
                    List<FullRSS> fullRSSList = parser.getFullRSSItems();
                    if (mRssItems.size() < fullRSSList.size() || (fullRSSList.size() > 0 && mRssItems.size() > 0 && !fullRSSList.get(0).getGUID().equals(mRssItems.get(0).getGUID()))) {
                        // Check whether size or first item of rss changed
                        L.d(TAG, "Found new RSS items, was: " + mRssItems.size() + ", now: " + fullRSSList.size());
                        if (fullRSSList.size() > 0 && mRssItems.size() > 0) {
                            L.d(TAG, "Found new RSS items, first item was: " + mRssItems.get(0).getGUID() + ", now: " + fullRSSList.get(0).getGUID());
                        }
                        mRssItems = fullRSSList;
                        // Persisting runs on its own AsyncTask, so this task returns its flag
                        // without waiting for the write.
                        saveItems(parser);
                        return NEW_KIOSK_CONTENT;
                    }
                } catch (IOException e) {
                    L.d(TAG, "IOException: " + e.getMessage(), e);
                }

                return 0;
            }
        };
    }

    /**
     * The receiver starts or stops the photo animation when power save mode changes; it is only
     * registered from API 21, which matches the unregister guard in onDestroy.
     */
    private void registerReceivers() {
        mPowerSaveModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                L.d(TAG, "Power save mode changed");
                if (Build.VERSION.SDK_INT >= 21) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    boolean startAnimation = !pm.isPowerSaveMode();
                    if (startAnimation) {
                        startTopPhotoAnimation();
                    } else {
                        stopTopPhotoAnimation();
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 21) {
            registerReceiver(mPowerSaveModeReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        }
    }

    /**
     * Does nothing before the first photo has been loaded. From API 19 the animator is paused so
     * that resume continues from the same position; older versions cancel it, and a later start
     * begins from the beginning.
     */
    private void stopTopPhotoAnimation() {
        if (mImageMovingAnimation != null) {
            mImageMovingAnimation.removeAllListeners();
            if (Build.VERSION.SDK_INT < 19) {
                mImageMovingAnimation.cancel();
            } else {
                mImageMovingAnimation.pause();
            }
        }
    }

    /**
     * Does nothing until setupHeaderItem has created the animator, or when system animations are
     * off. An animator that is not running is started; otherwise, from API 19, resume continues
     * one that stopTopPhotoAnimation paused.
     */
    private void startTopPhotoAnimation() {
        if ((mImageMovingAnimation != null) && (mAnimationDurationScale > 0.0f)) {
            if (!mImageMovingAnimation.isRunning()) {
                mImageMovingAnimation.start();
            } else if (Build.VERSION.SDK_INT >= 19) {
                mImageMovingAnimation.resume();
            }
        }
    }

    /**
     * Runs after onCreate has set the header height, so the saved header translation is added to
     * any extra offset onCreate already applied. Example: onCreate moved the header by -30 and the
     * saved translation is -100, giving -130.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mTopPhotoViewContainerTranslation = savedInstanceState.getInt(KIOSK_TOP_PHOTO_TRANSLATION);
            mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);

            mHeaderContainerIsTransparent = savedInstanceState.getBoolean(KIOSK_HEADER_CONTAINER_TRANSPARENT);
            mHeaderContainerTranslation += savedInstanceState.getInt(KIOSK_HEADER_CONTAINER_TRANSLATION);
            mHeaderContainer.setTranslationY(mHeaderContainerTranslation);
            // An opaque header at save time is restored opaque at once, with its title visible,
            // instead of being animated.
            if (!mHeaderContainerIsTransparent) {
                mHeaderContainer.setBackgroundColor(mResources.getColor(R.color.theme_primary));
                setActionbarTitleVisibility(true);
            }
        }
    }

    /**
     * Each extra overrides the current value only when present; the four login and buy flags fall
     * back to their resource defaults when the intent lacks them.
     */
    private void handleIntent() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey(CUSTOMER_PREFIX)) {
                    mCustomerPrefix = intent.getExtras().getString(CUSTOMER_PREFIX, mCustomerPrefix);
                }
                if (intent.getExtras().containsKey(FOLDER_ID)) {
                    mFolderId = intent.getExtras().getString(FOLDER_ID, mFolderId);
                }
                if (intent.getExtras().containsKey(SUPPLEMENT_CUSTOMER_PREFIX)) {
                    mSupplementCustomerPrefix = intent.getExtras().getString(SUPPLEMENT_CUSTOMER_PREFIX, "");
                }
                if (intent.getExtras().containsKey(SUPPLEMENT_TAB_STRIP_TITLE)) {
                    mSupplementTabStripTitle = intent.getExtras().getString(SUPPLEMENT_TAB_STRIP_TITLE, "");
                }
                if (intent.getExtras().containsKey(CONFIG_REGION_PICKER)) {
                    mKioskHaveRegionPicker = intent.getExtras().getBoolean(CONFIG_REGION_PICKER, mKioskHaveRegionPicker);
                }
                if (intent.getExtras().containsKey(CONFIG_USE_GRID_LAYOUT)) {
                    mKioskUseGridLayout = intent.getExtras().getBoolean(CONFIG_USE_GRID_LAYOUT, false);
                }
                if (intent.getExtras().containsKey(KIOSK_TOOLBAR_TITLE)) {
                    setTitle(intent.getExtras().getString(KIOSK_TOOLBAR_TITLE));
                }
            }
            mSupportsLogin = getIntent().getBooleanExtra(SUPPORTS_LOGIN, mResources.getBoolean(R.bool.loginbuy_show_login_tab));
            mSupportsSubscriptionNumber = getIntent().getBooleanExtra(SUPPORTS_SUBSCRIPTION_NUMBER, mResources.getBoolean(R.bool.loginbuy_show_subscription_tab));
            mSupportsBuy = getIntent().getBooleanExtra(SUPPORTS_BUY, mResources.getBoolean(R.bool.loginbuy_show_buy_tab));
            mSupportsVoucher = getIntent().getBooleanExtra(SUPPORTS_VOUCHER, mResources.getBoolean(R.bool.loginbuy_show_voucher_tab));
        }
    }

    /**
     * Applies the resource locale, handles deep links and notifications, resumes image loading and
     * the photo animation, and then decides whether to reload kiosk data.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Apply the locale from the languages resource
        Application.setLocaleFromLanguagesResource(getResources());

        TrackingUtilities.getTracker().trackScreenOpening("Coverflow");

        // Handle deep links
        if (getIntent() != null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                handleDeepLinking(intent);
            }
        }

        // Show push notifications if present
        showPushNotification();

        // Show pull notification if present
        showPullNotification();

        Glide.with(this).resumeRequests();

        startTopPhotoAnimation();

        // With no load task yet the status counts as finished, so the reload condition below can
        // start one.
        AsyncTask.Status statusOfLoadDataTask = AsyncTask.Status.FINISHED; // Initialize to indicate no task running
        if (mLoadDataTask != null) {
            statusOfLoadDataTask = mLoadDataTask.getStatus();
        }
        L.d(TAG, "Load data task status: " + statusOfLoadDataTask);

        L.d(TAG, "mPagerAdapter exists " + (mPagerAdapter != null));

        // Reloads when no load is running and prefix and folder exist, or when no adapter exists
        // and no load is running. The task started in onCreate is normally still running at the
        // first resume, so no second load starts then; later resumes load with autoRefresh off, so
        // extra content only raises the refresh Snackbar.
        if ((mCustomerPrefix != null && mFolderId != null && (statusOfLoadDataTask == AsyncTask.Status.FINISHED))
                || (statusOfLoadDataTask != AsyncTask.Status.RUNNING && mPagerAdapter == null)) {
            executeLoadKioskData(false, false, false);
        }
    }

    /**
     * The photo animation and Glide requests stop while the activity is not in the foreground and
     * resume in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopTopPhotoAnimation();
        Glide.with(this).pauseRequests();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Glide.with(this).onStart();
    }

    /**
     * Cancelling the load task means its onPostExecute is not called, so no adapter is built while
     * the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Glide.with(this).onStop();
        cancelLoadTask();
        setSpinnerState(false);
    }

    @Override
    public void onBackPressed() {
        // No exit transition, matching the disabled enter transition in onCreate.
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Grid variant: the background step loads the provisionals and, when required, the demo issue,
     * and the UI step puts the first front page in the header and swaps the pager and tabs for a
     * single KioskGridFragment. A failed provisional load (null) or an empty list only stops the
     * spinner.
     */
    private void createGridSupplementKioskFragment() {
        AsyncTask<Void, Void, List<Provisional>> createKioskTask = new AsyncTask<Void, Void, List<Provisional>>() {
            @Override
            protected List<Provisional> doInBackground(Void... v) {
                boolean kioskShouldContainDemo = false;
                List<Provisional> tempListOfProvisionals = null;
                // An empty folder id requests provisionals from every folder when the debug option
                // is on.
                String folderId = DebugPrefsUtil.isArchiveShowsProvisionalsFromAllFoldersEnabled() ? "" : mFolderId;
                try {
                    tempListOfProvisionals = Provisional.getProvisionals(mCustomerPrefix, folderId, "", Bias.EMPTY);
                } catch (IOException e) {
                    L.d(TAG, "IOException: " + e.getMessage(), e);
                }
                if (mResources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false)) {
                    kioskShouldContainDemo = true;
                }
                if (kioskShouldContainDemo) {
                    // Called directly on this background thread rather than through the executor;
                    // it only sets mDemoProvisional, which the fragment receives below.
                    Callable<Integer> demoLoadingTask = getDemoLoadingTask();
                    try {
                        demoLoadingTask.call();
                    } catch (Exception e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }
                return tempListOfProvisionals;
            }

            @Override
            protected void onPostExecute(List<Provisional> tempListOfProvisionals) {
                if (tempListOfProvisionals != null && tempListOfProvisionals.size() > 0) {
                    Provisional provisional = tempListOfProvisionals.get(0);
                    final KioskActivity activity = KioskActivity.this;

                    // Do not load with Glide into a destroyed activity
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                        return;
                    }

                    try {
                        Glide.with(activity).load(provisional.getOnlineFrontPage()).into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                setupHeaderItem(resource);
                            }
                        });
                        // Setup the frame for displaying the grid layout fragment
                        findViewById(R.id.kiosk_fragment_placeholder).setVisibility(View.VISIBLE);
                        mViewPager.setVisibility(View.GONE);
                        mSlidingTabs.setVisibility(View.GONE);
                        // The tabs were just set to GONE, so getToolbarAndTabHeight leaves out the
                        // tab height here.
                        mOffSetToFirstKioskItem = getToolbarAndTabHeight();
                        // Make sure we do not add the fragment if it already exists
                        if (getSupportFragmentManager().findFragmentByTag(KIOSK_FRAGMENT_TAG) == null) {
                            Fragment fragmentToInsert = KioskGridFragment.newInstance(mCustomerPrefix, mFolderId, tempListOfProvisionals, DateHelper.max(), false, mDemoProvisional);
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.kiosk_fragment_placeholder, fragmentToInsert, KIOSK_FRAGMENT_TAG).commit();
                        }
                    } catch (IllegalStateException e) {
                        // A fragment commit after state has been saved throws
                        // IllegalStateException; that case is logged and the spinner still stops.
                        L.w(TAG, e.getMessage(), e);
                    }


                }
                setSpinnerState(false);
            }
        };
        createKioskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Used to know if the list of provisionals has new content.
    public boolean isEqual(List<Provisional> listOne, List<Provisional> listOther) {
        // The same reference, including two nulls, counts as equal, exactly one null or different
        // sizes as unequal. Items are compared pairwise on customer, folder, catalog and version;
        // customer and folder are skipped when the first list's value is null. Example: equal
        // sizes whose second items have versions 3 and 4 give false.
        boolean result = true;
        if (listOne != listOther) {
            if (listOne == null || listOther == null) {
                result = false;
            } else {
                if (listOne.size() == listOther.size()) {
                    for (int i = 0; i < listOne.size(); i++) {
                        Provisional provisionalOne = listOne.get(i);
                        Provisional provisionalOther = listOther.get(i);

                        if (provisionalOne.getCustomer() != null && !provisionalOne.getCustomer().equals(provisionalOther.getCustomer())) {
                            return false;
                        }
                        if (provisionalOne.getFolderId() != null && !provisionalOne.getFolderId().equals(provisionalOther.getFolderId())) {
                            return false;
                        }
                        if (provisionalOne.getCatalog() != provisionalOther.getCatalog()) {
                            return false;
                        }
                        if (provisionalOne.getVersion() != provisionalOther.getVersion()) {
                            return false;
                        }
                    }
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Any earlier load is cancelled first. smoothScrollToCurrentItem is forwarded to
     * recreateAdapter, autoRefresh lets new data rebuild the pages without asking, and
     * refreshRegionContent reloads the region structure. The background task has three stages,
     * each skipped once the task has been cancelled.
     */
    protected void executeLoadKioskData(final boolean smoothScrollToCurrentItem, final boolean autoRefresh, final boolean refreshRegionContent) {
        cancelLoadTask();

        String message = "executeLoadKioskData, smoothScrollToCurrentItem=" + smoothScrollToCurrentItem +
                ", autoRefresh=" + autoRefresh +
                ", refreshRegionContent=" + refreshRegionContent;
        L.d(TAG, message);

        mLoadDataTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int dataMask = 0;
                // The structure prefix comes only from the launching intent; an empty prefix is
                // passed when the intent lacks it.
                if (!isCancelled() && mKioskHaveRegionPicker && refreshRegionContent) {
                    String structurePrefix = "";
                    Intent intent = getIntent();
                    if (intent != null && intent.getExtras() != null) {
                        structurePrefix = intent.getExtras().getString(STRUCTURE_PREFIX, "");
                    }
                    try {
                        mStructureEditionElement = StructureParser.getStructure(structurePrefix);
                        List<Edition> structureChildEditions = mStructureEditionElement.getEditions();
                        if (structureChildEditions != null && structureChildEditions.size() > 0) {
                            if (!doesStructureOutputContainSelectedCustomer()) {
                                // Selected customer is not in the structure output, so fall back to the first edition
                                mStartPositionOfKioskView = 0;
                                Edition newRegionEdition;
                                // Same nesting rule as getRegionEditions: the first region is the
                                // first child of the first edition when it has children, otherwise
                                // that edition itself; the choice is saved for this nav drawer
                                // item.
                                if (structureChildEditions.get(0).getEditions().size() > 0) {
                                    newRegionEdition = structureChildEditions.get(0).getEditions().get(0);
                                } else {
                                    newRegionEdition = structureChildEditions.get(0);
                                }
                                mCustomerPrefix = newRegionEdition.getCustomer();
                                mFolderId = newRegionEdition.getFolderId();
                                Provisional.saveCustomerPrefix(mNavDrawerItemId, newRegionEdition.getCustomer());
                                Provisional.saveCustomerFolder(mNavDrawerItemId, newRegionEdition.getFolderId());
                            }

                            // setTitle touches the action bar, so the title is posted to the UI
                            // thread through mHandler.
                            for (Edition edition : getRegionEditions()) {
                                if (edition != null && edition.getCustomer().equals(mCustomerPrefix) && edition.getFolderId().equals(mFolderId)) {
                                    final String title = edition.getName();
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            setTitle(title);
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    } catch (IOException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }

                if (!isCancelled()) {
                    try {
                        // Check if we have obtained new provisionals
                        List<Provisional> loadedProvisionals = Provisional.getProvisionals(mCustomerPrefix, mFolderId, "", Bias.EMPTY);
                        // A non-empty loaded list is accepted on the first load, when it differs
                        // from the kept list, when the adapter still holds a different list, or
                        // when the adapter's day fragment shows another catalog. Example:
                        // identical lists but a day fragment still showing yesterday's catalog set
                        // NEW_PROVISIONAL. An empty result never replaces the kept list.
                        if (loadedProvisionals.size() > 0 && (mListOfProvisionals.size() == 0 || !isEqual(loadedProvisionals, mListOfProvisionals)
                                || (mPagerAdapter != null && !isEqual(mPagerAdapter.getProvisionals(), mListOfProvisionals))
                                // Combining list check with first fragment check to compare real provisional used by the fragments
                                || (mPagerAdapter != null && !isFirstFragmentFirstProvisional(loadedProvisionals)))) {
                            mListOfProvisionals = loadedProvisionals;
                            mHasNewProvisionals = true;
                            dataMask |= NEW_PROVISIONAL;
                        }

                        // Show new badge on first provisional if set in resources
                        if (mResources.getBoolean(R.bool.use_new_badge_on_first_provisional) && mListOfProvisionals.size() > 0) {
                            final Provisional provisional = mListOfProvisionals.get(0);
                            Catalog catalog = DatabaseHelper.getDatabaseHelper().getCatalog(provisional.getCustomer(), provisional.getCatalog());
                            if (catalog != null) {
                                int catalogFilesVersion = catalog.getCatalogFilesVersion();
                                // The badge needs a downloaded catalog with files (version above
                                // 0) older than the provisional. Example: files version 3 and
                                // provisional version 5 give a badge; version 0 gives none.
                                if (catalogFilesVersion > 0 && catalogFilesVersion < provisional.getVersion()) {
                                    provisional.setShowNewBadge(true);
                                }
                            }
                        }
                    } catch (IOException e) {
                        L.d(TAG, "IOException: " + e.getMessage(), e);
                    }
                }

                if (!isCancelled()) {
                    try {
                        // invokeAll waits at most 30 seconds in total and cancels unfinished
                        // tasks; future.get on a cancelled task throws CancellationException,
                        // which ends the loop, so flags from the futures before it are kept and
                        // later ones are not added.
                        List<Future<Integer>> futureList = mTaskExecutor.invokeAll(mDataTasks, 30, TimeUnit.SECONDS);
                        for (Future<Integer> future : futureList) {
                            // Flags combine by OR. Example: NEW_PROVISIONAL (1) plus a YouTube
                            // result of 2 gives 3.
                            dataMask |= future.get();
                        }
                    } catch (InterruptedException | CancellationException | ExecutionException | RejectedExecutionException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }

                return dataMask;
            }

            @Override
            protected void onPostExecute(Integer dataMask) {
                if (!isCancelled()) {
                    if (mListOfProvisionals != null && mListOfProvisionals.size() > 0) {
                        if (dataMask > 0 || mPagerAdapter == null) {
                            // Only recreate adapter if we have new data or no adapter exists
                            boolean firstCatalogIsNew = (dataMask & NEW_PROVISIONAL) > 0;

                            // autoRefresh (the first load and region changes), a changed first
                            // catalog, or a missing adapter rebuild the pages at once. Example:
                            // mask 2 with autoRefresh off and an adapter present only shows the
                            // Snackbar.
                            if (autoRefresh || firstCatalogIsNew || mPagerAdapter == null) {
                                recreateAdapter(smoothScrollToCurrentItem);
                                setSpinnerState(false);
                            } else {
                                // Not an automatic refresh and no new provisional
                                L.d(TAG, "Has new data mask is " + dataMask);
                                showRefreshDataSnackbar(smoothScrollToCurrentItem);
                            }
                        } else {
                            L.d(TAG, "No new data");
                        }

                        // The day fragment is page 1 when page 0 holds the region picker.
                        int indexOfDayFragment = !mKioskHaveRegionPicker ? 0 : 1;
                        KioskFragmentPagerAdapter.NotifyKioskContent contentFragment = mPagerAdapter != null ? (KioskFragmentPagerAdapter.NotifyKioskContent) mPagerAdapter.getRegisteredFragment(indexOfDayFragment) : null;
                        // The title is compared with the localized tomorrow string, and the
                        // adapter is rebuilt when the first issue is published today.
                        if (contentFragment != null && mResources.getString(R.string.tomorrow).equals(contentFragment.getTitle())) {
                            // Special check to see if we should have tomorrow tab - if published is today we should not.
                            String today = DateHelper.getTodaysDate();
                            Provisional firstIssue = mListOfProvisionals.get(0);
                            if (today.equals(firstIssue.getPublished())) {
                                L.d(TAG, "Recreating adapter due to wrong Tomorrow title in tab");
                                recreateAdapter(smoothScrollToCurrentItem);
                            }
                        }
                    } else {
                        L.w(TAG, "Unable to load provisionals");
                        setSpinnerState(false);
                    }
                    L.d(TAG, "Done loading kiosk data");
                }

                if (!isCancelled()) {
                    // Runs after every load that was not cancelled, even when no provisionals were
                    // found.
                    executeLoadTemplatePackage();
                    executeUpdateCatalogAndTeasersTask();
                    showAutoDeleteSuggestionMessage();
                }
            }
        };
        mLoadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One-shot dialog: the flag is removed before showing, so it appears once per time the flag is
     * set, and both buttons record that it was shown. The positive button opens the settings
     * screen at the auto-delete option.
     */
    protected void showAutoDeleteSuggestionMessage() {
        // Show auto archiving message
        boolean show = ReaderPreferenceUtilities.getPreferenceBoolean("auto_delete_suggestion_display_message", false);
        if (show) {
            ReaderPreferenceUtilities.removePreferenceKey("auto_delete_suggestion_display_message");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog dialog = builder.create();
            String title = mResources.getString(R.string.warning_on_number_of_downloads_title, mResources.getString(R.string.defaultPublicationsTerm));
            title = StringHelper.upperCaseFirstLetter(title);
            dialog.setTitle(title);
            dialog.setCanceledOnTouchOutside(false);
            String text = mResources.getString(R.string.defaultPublicationsTerm);
            int count = mResources.getInteger(R.integer.auto_delete_suggestion_message_catalog_count);
            // The publications term fills two placeholders and the configured catalog count a
            // third.
            dialog.setMessage(mResources.getString(R.string.warning_on_number_of_downloads, count, text, text));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, mResources.getString(R.string.show_me).trim(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ReaderPreferenceUtilities.applyPreferenceValue("auto_delete_suggestion_message_shown", true);
                    Intent intent = new Intent(KioskActivity.this, SettingsActivity.class);
                    intent.putExtra("extra_open_auto_delete", true);
                    startActivity(intent);
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ReaderPreferenceUtilities.applyPreferenceValue("auto_delete_suggestion_message_shown", true);
                }
            });
            dialog.show();
        }
    }

    /**
     * Runs only when the teaser question is answered and the stored teaser version is behind the
     * first provisional. Example: teaser version 4 and provisional version 5 start the task; after
     * a successful update the version becomes 5, so the next load skips it. A still-running
     * earlier task is cancelled without interruption.
     */
    protected void executeUpdateCatalogAndTeasersTask() {
        // Execute update of latest catalog task after load
        if (mListOfProvisionals.size() > 0) {
            Provisional provisionalToGetTeasers = mListOfProvisionals.get(0);
            if (mHasTeasers != null && mTeaserVersion < provisionalToGetTeasers.getVersion()) {
                if (mUpdateTeasersTask != null) {
                    mUpdateTeasersTask.cancel(false);
                }
                mUpdateTeasersTask = new AsyncTask<Void, Void, Integer>() {
                    // Shadows the outer field with the same value, 2.
                    final int NEW_KIOSK_CONTENT = 2;

                    @Override
                    protected Integer doInBackground(Void... params) {
                        int dataMask = 0;
                        if (!isCancelled() && mListOfProvisionals.size() > 0) {
                            Provisional provisionalToGetTeasers = mListOfProvisionals.get(0);
                            L.d(TAG, "UpdateTeasersTask, catalog=" + provisionalToGetTeasers.getCatalog());
                            // Starts with a short delay before updating the teasers
                            GetTeaserContent getTeaserContentTask = new GetTeaserContent(provisionalToGetTeasers.getCustomer(), provisionalToGetTeasers.getCatalog());
                            try {
                                // Waits two seconds before updating; a cancel during the wait is
                                // caught by the check that follows.
                                Thread.sleep(2000);
                                if (!isCancelled()) {
                                    boolean updatedTeasers = getTeaserContentTask.updateTeasers(mTeaserVersion);
                                    if (updatedTeasers) {
                                        // Some teaser data has been updated - check if we have a full download catalog that needs to be updated
                                        Catalog catalog = DatabaseHelper.getDatabaseHelper().getCatalog(provisionalToGetTeasers.getCustomer(), provisionalToGetTeasers.getCatalog());
                                        // Only fully downloaded catalogs have their stored content
                                        // deleted and their xml fetched again, and the in-memory
                                        // article cache is cleared. Blank pages are removed first
                                        // only when the provisional is newer than the catalog and
                                        // its pages exist.
                                        if (catalog != null && catalog.getPartialContent() == AbstractCatalogData.PartialContent.Full) {
                                            // Full download catalog: delete its content and reload the catalog xml for the new provisional version
                                            if (provisionalToGetTeasers.getVersion() > catalog.getVersion()) {
                                                // Delete potential blank pages
                                                if (catalog.checkPagesExists()) {
                                                    boolean atLeastOneFileDeleted = catalog.deletePotentialBlankPages();
                                                    if (atLeastOneFileDeleted) {
                                                        L.d(TAG, "Some blank pages removed");
                                                    }
                                                }
                                            }
                                            DatabaseHelper.getDatabaseHelper().deleteCatalogContent(catalog);
                                            DownloadManager.downloadXml(catalog);
                                            ArticleDataHolder.getInstance().clear();
                                        }
                                        L.d(TAG, "Teaser data updated from " + mTeaserVersion + " to " + provisionalToGetTeasers.getVersion());
                                        mTeaserVersion = provisionalToGetTeasers.getVersion();
                                        dataMask |= NEW_KIOSK_CONTENT;
                                    }
                                }
                            } catch (JSONException | InterruptedException e) {
                                L.e(TAG, e.getMessage(), e);
                            }
                        }
                        return dataMask;
                    }

                    @Override
                    protected void onPostExecute(Integer dataMask) {
                        if (!isCancelled()) {
                            if (dataMask > 0) {
                                // Updated teasers never rebuild the pages directly; the user
                                // confirms through the refresh Snackbar, which keeps the current
                                // scroll position for smoothScrollToCurrentItem false.
                                showRefreshDataSnackbar(false);
                            } else {
                                L.d(TAG, "No new teasers");
                            }
                        }
                    }
                };
                mUpdateTeasersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Returns true unless the registered day fragment is a KioskContentFragment showing another
     * catalog than the first loaded provisional; a day fragment that does not exist yet also gives
     * true. Callers must ensure mPagerAdapter is not null.
     */
    protected boolean isFirstFragmentFirstProvisional(List<Provisional> loadedProvisionals) {
        boolean result = true;
        int indexOfDayFragment = !mKioskHaveRegionPicker ? 0 : 1;
        Fragment firstKioskFragment = mPagerAdapter.getRegisteredFragment(indexOfDayFragment);
        if (firstKioskFragment != null && (firstKioskFragment instanceof KioskContentFragment)) {
            Provisional provisionalToShow = ((KioskContentFragment) firstKioskFragment).getProvisional();
            if (loadedProvisionals != null && loadedProvisionals.size() > 0 && loadedProvisionals.get(0).getCatalog() != provisionalToShow.getCatalog()) {
                L.d(TAG, "First fragment did not have first provisional");
                result = false;
            }
        }
        return result;
    }

    /**
     * Fetches the demo list from the resource URL formatted with the demo customer and keeps only
     * its first item as mDemoProvisional. It returns 0 on every path that does not throw, so the
     * demo alone never triggers a refresh; failures are logged and the response is closed in every
     * case.
     */
    @NonNull
    protected Callable<Integer> getDemoLoadingTask() {
        return new Callable<Integer>() {
            public Integer call() throws Exception {
                if (!ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false)) {
                    String url = mResources.getString(R.string.url_demo, mResources.getString(R.string.demo_customer));
                    Response response = null;
                    try {
                        response = URLHelper.getHttpResponse(url);

                        InputStream inputStream = response.body().byteStream();
                        String data = StreamHandling.getContent(inputStream);
                        JSONObject jsonObject = new JSONObject(data);
                        JSONArray itemsJsonArray = jsonObject.getJSONArray("items");
                        if (itemsJsonArray != null && itemsJsonArray.length() > 0) {
                            // We should only handle one demo catalog
                            jsonObject = itemsJsonArray.getJSONObject(0);
                            mDemoProvisional = new Provisional(jsonObject);
                        }
                    } catch (IOException | JSONException e) {
                        L.d(TAG, e.getMessage(), e);
                    } finally {
                        Utils.closeResponse(response);
                    }
                }

                return 0;
            }
        };
    }

    /**
     * Looks in the regions the picker lists (see {@link #getRegionEditions()}).
     */
    protected boolean doesStructureOutputContainSelectedCustomer() {
        boolean selectedCustomerExist = false;
        for (Edition edition : getRegionEditions()) {
            // Customer and folder must both match; the same customer in another folder does not
            // count, and an empty region list gives false.
            if (edition.getCustomer().equals(mCustomerPrefix) && edition.getFolderId().equals(mFolderId)) {
                // We found selected customer in structure output
                selectedCustomerExist = true;
                break;
            }
        }
        return selectedCustomerExist;
    }

    /**
     * The regions of a non-empty structure, as RegionAdapter lists them: the first edition's
     * children when it has any, otherwise the top level.
     */
    private List<Edition> getRegionEditions() {
        List<Edition> editions = mStructureEditionElement.getEditions();
        // Requires a non-empty top-level list, since get(0) throws otherwise; the load task checks
        // the size before calling this.
        return editions.get(0).getEditions().size() > 0 ? editions.get(0).getEditions() : editions;
    }

    /**
     * The indefinite Snackbar stays until its action, a scroll of the kiosk content or the next
     * adapter rebuild dismisses it; its action rebuilds the pages with the flag given here.
     */
    protected void showRefreshDataSnackbar(final boolean smoothScrollToCurrentItem) {
        mRefreshSnackbar = Snackbar.make(findViewById(R.id.main_content), mResources.getString(R.string.new_content_available), Snackbar.LENGTH_INDEFINITE);
        mRefreshSnackbar.setAction(R.string.refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRefreshSnackbar.dismiss();
                recreateAdapter(smoothScrollToCurrentItem);
            }
        });
        mRefreshSnackbar.show();
    }

    protected void hideRefreshDataSnackbar() {
        if (mRefreshSnackbar != null && mRefreshSnackbar.isShownOrQueued()) {
            mRefreshSnackbar.dismiss();
        }
    }

    /**
     * Callers must ensure the provisional list is not empty. A non-empty static top photo resource
     * wins over the first issue's front page. From API 17 nothing happens after the activity is
     * destroyed, and an IllegalStateException during the rebuild is logged.
     */
    protected void recreateAdapter(boolean smoothScrollToCurrentItem) {
        Provisional provisionalToCheckTopPhoto = mListOfProvisionals.get(0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
            try {
                String topPhotoUrl = mResources.getString(R.string.top_photo_static_image);
                if (topPhotoUrl.length() == 0) {
                    topPhotoUrl = provisionalToCheckTopPhoto.getOnlineFrontPage();
                }

                loadTopPhoto(topPhotoUrl);
                hideRefreshDataSnackbar();
                // A null teaser answer counts as no teasers. The scroll flag is passed negated, so
                // a load started with smoothScrollToCurrentItem true sets the page without
                // animation.
                createAdapter(mListOfProvisionals,
                        mHasTeasers != null ? mHasTeasers : false,
                        mRssItems,
                        mYouTubeItems,
                        !smoothScrollToCurrentItem,
                        mDemoProvisional);
            } catch (IllegalStateException e) {
                L.w(TAG, e.getMessage(), e);
            }
        }
    }


    /**
     * Loads only when the URL differs from the one already shown and the scrim alpha is above 0.
     * The request uses the application context, so it is not tied to this activity's lifecycle,
     * and the result goes to setupHeaderItem.
     */
    public void loadTopPhoto(String topPhotoUrl) {
        if (((mTopPhotoUrl == null || !mTopPhotoUrl.equals(topPhotoUrl)) && (ResourcesUtilities.getFloatValue(R.dimen.top_photo_scrim_alpha) > 0))) {
            mTopPhotoUrl = topPhotoUrl;

            L.d(TAG, "Loading top photo: " + mTopPhotoUrl);
            Glide.with(Application.getAppContext())
                    .load(mTopPhotoUrl)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            setupHeaderItem(resource);
                        }
                    });
        }
    }

    /**
     * Also clears mHasNewProvisionals, so the teaser task only re-queries when this new load finds
     * new provisionals. cancel(false) does not interrupt a running network call; the load task
     * checks isCancelled between its stages.
     */
    protected void cancelLoadTask() {
        mHasNewProvisionals = false;
        if (mLoadDataTask != null && mLoadDataTask.getStatus() != AsyncTask.Status.FINISHED && !mLoadDataTask.isCancelled()) {
            mLoadDataTask.cancel(false);
        }
    }

    /**
     * Reloads the template manifest only when none is cached or the cached one belongs to another
     * customer or folder. A missing manifest file is only logged and leaves the previous manifest
     * in place.
     */
    protected void executeLoadTemplatePackage() {
        AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ArticleDataHolder adh = ArticleDataHolder.getInstance();
                if (adh.getTemplateManifest() == null || !mCustomerPrefix.equals(adh.getTemplateManifest().getCustomer()) || !mFolderId.equals(adh.getTemplateManifest().getFolderId())) {
                    try {
                        TemplateManifest tem = TemplateManifest.initTemplateManifest(mCustomerPrefix, mFolderId);
                        adh.setTemplateManifest(tem);
                        L.d(TAG, "Loaded template manifest to ArticleDataHolder");
                    } catch (FileNotFoundException e) {
                        L.d(TAG, "Template manifest file not found");
                    } catch (IOException e) {
                        L.e(TAG, "IOException: " + e.getMessage(), e);
                    }
                }
                return null;
            }

        };

        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void executeLoadAdsTask() {
        AsyncTask<Void, Void, Void> loadAdsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    // Locking on the class makes overlapping ad loads, for example after quick
                    // region changes, fetch one after another.
                    synchronized (AdUtility.class) {
                        String adsUrl = AdUtility.getAdsUrl();
                        AdUtility.fetchAds(adsUrl);
                    }
                } catch (IOException e) {
                    L.e(TAG, "Error downloading: " + e.getMessage(), e);
                }
                return null;
            }
        };
        loadAdsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must run after setContentView, since it looks up the views. Apart from the views it computes
     * the photo scale and translation, the first-item offset, the animation duration and the
     * screen size.
     */
    protected void initVariables() {
        mScaleFactor = getTopPhotoScale();
        mTopPhotoTranslation = getTopPhotoTranslation();

        mToolBar = getActionBarToolbar();
        mToolBar.setBackgroundColor(mResources.getColor(R.color.invincible));
        mHeaderContainer = (RelativeLayout) findViewById(R.id.kiosk_header_container);
        mSlidingTabs = (SlidingTabLayout) findViewById(R.id.kiosk_sliding_tabs);
        //To retain frontpage looking when creating dynamic views with xml, "text1" is needed as id
        mSlidingTabs.setCustomTabView(R.layout.kiosk_tab_indicator, android.R.id.text1);
        mOffSetToFirstKioskItem = mResources.getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        mSlidingTabs.setSelectedIndicatorColors(mResources.getColor(R.color.kiosk_tab_selected_strip));
        mSlidingTabs.setKioskActivity(this);
        mTopPhotoView = (ImageView) findViewById(R.id.header_image);
        mTopPhotoViewContainer = (FrameLayout) findViewById(R.id.header_image_container);
        mAnimationDuration = Application.getVR().getInteger(R.integer.top_photo_animation_duration);
        int offscreenPageLimit = 1;
        // Keeps two pages off screen only when the maximum heap is at least 128 MB. Example: a 256
        // MB heap gives 2; a 96 MB heap gives 1.
        if ((Runtime.getRuntime().maxMemory() / 1024 / 1024) >= 128) {
            offscreenPageLimit = 2;
        }
        mViewPager = (HackyViewPager) findViewById(R.id.kiosk_view_pager);
        mViewPager.setOffscreenPageLimit(offscreenPageLimit);
        mProgressbar = (ProgressBar) findViewById(R.id.kiosk_download_progress_bar);

        // Find screen sizes
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        mScreenHeight = screenSize.y;
        mScreenWidth = screenSize.x;

        mYouTubeContentLoader = new YoutubeContentLoader();
    }

    /**
     * The matrix is built once; later photos only replace the drawable and keep the running
     * animation. Only devices rated above year class 2010 animate, and from API 21 not while power
     * save mode is on.
     */
    protected void setupHeaderItem(GlideDrawable resource) {
        mTopPhotoView.setImageDrawable(resource);
        if (mMatrix == null) {
            mMatrix = new Matrix();
            mMatrix.postScale(mScaleFactor, mScaleFactor);
            mMatrix.postTranslate(0, mTopPhotoTranslation);
            mTopPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
            mTopPhotoView.setImageMatrix(mMatrix);

            if (YearClass.get(Application.getAppContext()) > YearClass.CLASS_2010) {
                boolean startAnimation = true;
                if (Build.VERSION.SDK_INT >= 21) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    startAnimation = !pm.isPowerSaveMode();
                }
                if (startAnimation) {
                    // Make sure we do not start/stop concurrently - avoid jumping animation updates
                    stopTopPhotoAnimation();

                    startMovingAnimationOfTopImage();
                }
            }
        }
    }

    protected float getTopPhotoTranslation() {
        // Vertical offset of the photo within its view, the sum of two dimension resources in
        // pixels.
        return mResources.getDimension(R.dimen.top_photo_translation_y) + mResources.getDimension(R.dimen.top_photo_extra_translation);
    }

    /**
     * Product of two float resources. Example: a scale of 1.5 and an adjustment of 1.2 give 1.8.
     */
    protected float getTopPhotoScale() {
        TypedValue scaleAdjustmentFactorValue = new TypedValue();
        mResources.getValue(R.dimen.top_photo_scale_adjustment, scaleAdjustmentFactorValue, true);
        TypedValue scaleValue = new TypedValue();
        mResources.getValue(R.dimen.top_photo_scale, scaleValue, true);
        float topPhotoScale = scaleValue.getFloat() * scaleAdjustmentFactorValue.getFloat();
        L.d(TAG, "Top photo scaled by " + scaleValue);
        return topPhotoScale;
    }

    @Override
    public String getCustomerPrefix() {
        return mCustomerPrefix;
    }

    @Override
    public String getFolderId() {
        return mFolderId;
    }

    @Override
    public int getKioskId() {
        return getNavDrawerItem();
    }

    /**
     * Without saved adapter state the adapter is told not to restore old fragments; the flag from
     * a recent rotation is consumed after one use. The pager is then moved to
     * mStartPositionOfKioskView, and the tabs are wired only when there is more than one page.
     */
    public void createAdapter(List<Provisional> listOfProvisionalList,
                              boolean hasTeasers, List<FullRSS> rssItems,
                              List<YoutubeContentItem> youTubeItems,
                              boolean smoothScrollToCurrentItem, Provisional demoProvisional) {
        double offSetToFirstItem = mOffSetToFirstKioskItem;
        L.d(TAG, "Creating new adapter");

        mPagerAdapter = getKioskFragmentPagerAdapter(mCustomerPrefix, mFolderId, listOfProvisionalList, hasTeasers, rssItems, youTubeItems, (int) offSetToFirstItem, this, demoProvisional);
        if (!mKeepAdapterState) {
            L.d(TAG, "No adapter restore");
            mPagerAdapter.avoidRestore();
        } else {
            L.d(TAG, "Use adapter restore, due to orientation change");
            mKeepAdapterState = false;
        }
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mStartPositionOfKioskView, smoothScrollToCurrentItem);

        // Only show the tabs when there is more than one page
        if (mPagerAdapter.getCount() > 1) {
            mSlidingTabs.setViewPager(mViewPager);
            mSlidingTabs.registerPagerToUpdatePosition(mPagerAdapter);
            mSlidingTabs.setOnPageChangeListener(getPageChangeListener());
        } else {
            mSlidingTabs.setVisibility(View.GONE);
        }

        setSpinnerState(false);
    }

    /**
     * Factory that subclasses can override to supply another adapter; the supplement, region and
     * start-page values come from the activity's fields.
     */
    @NonNull
    protected KioskFragmentPagerAdapter getKioskFragmentPagerAdapter(String customerPrefix,
                                                                     String folderId,
                                                                     List<Provisional> listOfProvisionalList,
                                                                     boolean hasTeasers,
                                                                     List<FullRSS> rssItems,
                                                                     List<YoutubeContentItem> youTubeItems,
                                                                     int offSetToFirstItem,
                                                                     final KioskActivity kioskActivity,
                                                                     Provisional demoProvisional) {
        return new KioskFragmentPagerAdapter(getSupportFragmentManager(),
                customerPrefix,
                folderId,
                listOfProvisionalList,
                hasTeasers,
                rssItems,
                youTubeItems,
                mSupplementCustomerPrefix,
                mSupplementTabStripTitle,
                mKioskHaveRegionPicker,
                mStructureEditionElement,
                offSetToFirstItem,
                this,
                mStartPositionOfKioskView,
                demoProvisional);
    }

    @NonNull
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Not in use
            }

            @Override
            public void onPageSelected(int position) {
                // Remembering the selected page lets adapter rebuilds and rotation return to it.
                mStartPositionOfKioskView = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Not in use
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KIOSK_VIEW_PAGER_POSITION, mStartPositionOfKioskView);
        // Marks the next creation as a restore; onCreate only honours it when the timestamp below
        // is under ten seconds old.
        outState.putBoolean(KIOSK_KEEP_ADAPTER_STATE, true);
        outState.putLong(KIOSK_SAVE_STATE_TIME, System.currentTimeMillis());
        outState.putBoolean(KIOSK_HEADER_CONTAINER_TRANSPARENT, mHeaderContainerIsTransparent);
        outState.putInt(KIOSK_HEADER_CONTAINER_TRANSLATION, mHeaderContainerTranslation);
        outState.putInt(KIOSK_HEADER_CONTAINER_HEIGHT, mHeaderContainer.getHeight());
        outState.putInt(KIOSK_TOP_PHOTO_TRANSLATION, mTopPhotoViewContainerTranslation);
        outState.putInt(KIOSK_FIRST_ITEM_OFFSET, mOffSetToFirstKioskItem);
        outState.putBoolean(CONFIG_USE_GRID_LAYOUT, mKioskUseGridLayout);
        if (mKioskHaveRegionPicker && mViewPager.getCurrentItem() == 0) {
            outState.putBoolean(KIOSK_SAVE_SOLID_TOOLBAR_STATE, true);
        }
        outState.putString(CUSTOMER_PREFIX, mCustomerPrefix);
        mKeepCache = true;
    }

    @Override
    protected void networkChangedState() {
        if (NetworksUtility.noNetworkAvailable()) {
            Intent libraryIntent = new Intent(this, LibraryActivity.class);
            libraryIntent.putExtra("com.velrotor.areader.info.message.to.display.in.kiosk", mResources.getString(R.string.no_network));
            startActivity(libraryIntent);
            finish();
        }
    }

    /**
     * Results from the login activity and from the credential resolution
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result opens the provisional from the extras at the page given there,
        // defaulting to page 1; in every other case only the spinner is turned off.
        if (requestCode == 9001) {
            setSpinnerState(true);
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                updateNavDrawerOnUpdatedCredentials();
                Provisional provisional = (Provisional) data.getSerializableExtra("catalog_id_key");
                String refId = data.getStringExtra("refid");
                int startingPage = data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
                if (provisional != null) {
                    open(provisional, refId, startingPage);
                } else {
                    setSpinnerState(false);
                }
            } else {
                setSpinnerState(false);
            }
        }
        // Result of the Smart Lock credential chooser started in resolveResult.
        if (requestCode == RC_READ_CREDENTIALS && resultCode == RESULT_OK) {
            Credential credential = (Credential) data.getParcelableExtra("com.google.android.gms.credentials.Credential");
            onCredentialRetrieved(credential);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setSpinnerState(boolean spinning) {
        // The null check lets the spinner be toggled before initVariables has found the progress
        // bar.
        if (mProgressbar != null) {
            mProgressbar.setVisibility(spinning ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pans from the current left edge so that the right edges of the photo and the view line up.
     * Example: a 1000 px drawable scaled by 2 maps to 0..2000; with a 1080 px view it moves from 0
     * to 0 - (2000 - 1080) = -920.
     */
    protected void startMovingAnimationOfTopImage() {
        updateDisplayRect();
        if (mAnimationDirection == RightToLeft) {
            animate(mDisplayRect.left, mDisplayRect.left - (mDisplayRect.right - mTopPhotoView.getWidth()));
        } else {
            animate(mDisplayRect.left, 0f);
        }
    }

    /**
     * Repeats forever in reverse mode, so the photo pans back and forth; it is only started when
     * system animations are on.
     */
    private void animate(float start, float end) {
        mImageMovingAnimation = ValueAnimator.ofFloat(start, end);
        mImageMovingAnimation.setInterpolator(new LinearInterpolator());
        mImageMovingAnimation.addUpdateListener(new TopPhotoAnimatorUpdateListener(mMatrix, mTopPhotoView, mScaleFactor, mTopPhotoTranslation));
        mImageMovingAnimation.setDuration(mAnimationDuration);
        mImageMovingAnimation.setRepeatCount(Animation.INFINITE);
        mImageMovingAnimation.setRepeatMode(Animation.REVERSE);
        if (mAnimationDurationScale > 0.0f) {
            mImageMovingAnimation.start();
        }
    }

    /**
     * Static, so the listener holds the matrix and view but no implicit reference to the activity.
     * Each frame resets the matrix to scale then translate, with the animated x value and a fixed
     * y offset.
     */
    private static class TopPhotoAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final Matrix mMatrix;
        private final ImageView mTopPhotoImageView;
        private final float mScaleFactor;
        private float mTopPhotoTranslation;

        public TopPhotoAnimatorUpdateListener(Matrix matrix, ImageView topPhotoImageView, float scaleFactor, float translation) {
            mMatrix = matrix;
            mTopPhotoImageView = topPhotoImageView;
            mScaleFactor = scaleFactor;
            mTopPhotoTranslation = translation;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mMatrix.reset();
            mMatrix.postScale(mScaleFactor, mScaleFactor);
            mMatrix.postTranslate((Float) animation.getAnimatedValue(), mTopPhotoTranslation);
            mTopPhotoImageView.setImageMatrix(mMatrix);
        }
    }

    private void updateDisplayRect() {
        // Needs a drawable on the view; setupHeaderItem sets one before any animation starts.
        mDisplayRect.set(0, 0, mTopPhotoView.getDrawable().getIntrinsicWidth(), mTopPhotoView.getDrawable().getIntrinsicHeight());
        mMatrix.mapRect(mDisplayRect);
    }

    private void setTopPhotoHeight() {
        int heightDivider = mResources.getInteger(R.integer.top_photo_height_divider);
        // Only the screen height is used, regardless of orientation
        mPhotoHeightPixels = mScreenHeight / heightDivider;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTopPhotoViewContainer.getLayoutParams();
        if (lp.height != mPhotoHeightPixels) {
            lp.height = mPhotoHeightPixels;
            mTopPhotoViewContainer.setLayoutParams(lp);
        }
    }

    public void scrollKioskContent(final int scrollY, int dy) {
        // Scrolling is ignored on the region picker page and for events without position or delta;
        // any scroll dismisses the refresh Snackbar.
        if ((mKioskHaveRegionPicker && mViewPager.getCurrentItem() == 0) || (scrollY == 0 && dy == 0)) {
            return;
        }
        if (mRefreshSnackbar != null) {
            mRefreshSnackbar.dismiss();
        }
        scrollPhotoViewContainer(scrollY, dy);
        scrollHeaderContent(scrollY, dy);
    }

    protected void scrollPhotoViewContainer(final int scrollY, int dy) {
        int yPositionOfFirstItem = mOffSetToFirstKioskItem - scrollY;
        // Move photo less to avoid moving photo at all if photo view will be covered by items
        if (yPositionOfFirstItem < mPhotoHeightPixels) {
            // Example: dy of 10 moves the photo up by 8.
            mTopPhotoViewContainerTranslation -= dy * 0.8f;
        }
        // At the top of the list the photo snaps back to 0, and it never moves below its resting
        // position.
        if (scrollY == 0) {
            mTopPhotoViewContainerTranslation = 0;
        }
        if (mTopPhotoViewContainerTranslation > 0) {
            mTopPhotoViewContainerTranslation = 0;
        }
        mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
    }

    /**
     * With the first item below the toolbar and tabs the header is transparent, follows the item
     * and is not translated. Example: offset 600, scrollY 200 and a standard height of 250 give a
     * 400 px header. Above that line the header is set to the standard height and slides up with
     * the content.
     */
    public void scrollHeaderContent(final int scrollY, int dy) {
        int yPositionOfFirstVisibleItem = mOffSetToFirstKioskItem - scrollY;
        int standardToolbarAndTabHeight = getToolbarAndTabHeight();
        if (yPositionOfFirstVisibleItem >= standardToolbarAndTabHeight) {
            // Animate transparent toolbar - and hide top photo
            if (!mHeaderContainerIsTransparent) {
                animateTransparentToolbar();
                fadeoutActionbarTitle();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mStatusBarIsTransparent) {
                    UIHelper.animateStatusBarColor(getWindow(), R.color.theme_primary_dark, R.color.invincible);
                    mStatusBarIsTransparent = true;
                }
            }
            setHeaderContainerHeight(yPositionOfFirstVisibleItem < standardToolbarAndTabHeight ? standardToolbarAndTabHeight : yPositionOfFirstVisibleItem);
            mHeaderContainerTranslation = 0;
        } else {
            // Only once the first item has left the top of the screen do the header and status bar
            // turn opaque.
            if (yPositionOfFirstVisibleItem < 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mStatusBarIsTransparent) {
                    UIHelper.animateStatusBarColor(getWindow(), R.color.invincible, R.color.theme_primary_dark);
                    mStatusBarIsTransparent = false;
                }
                if (mHeaderContainerIsTransparent) {
                    // Animate color from transparent to primary when main content has scrolled up and header is at top.
                    if (mToolbarColorAnimator != null && mToolbarColorAnimator.isRunning()) {
                        mToolbarColorAnimator.cancel();
                    }
                    mHeaderContainer.setBackgroundColor(mResources.getColor(R.color.theme_primary));
                    setActionbarTitleVisibility(true);
                    mHeaderContainerIsTransparent = false;
                }
            }

            int headerContainerHeight = mHeaderContainer.getHeight();
            // If we will change height we need to a new translation in order to make sure that we will not get the main view content jumping down
            if (headerContainerHeight != (standardToolbarAndTabHeight)) {
                setHeaderContainerHeight(standardToolbarAndTabHeight);
                // When the header shrinks while the first item is still visible, the lost height
                // is taken from the translation so the content below does not jump.
                if (yPositionOfFirstVisibleItem > 0) {
                    L.v(TAG, "Diff between header height and standard is " + (standardToolbarAndTabHeight - headerContainerHeight));
                    mHeaderContainerTranslation -= (standardToolbarAndTabHeight - headerContainerHeight);
                }
            }

            // Translation follows the scroll and is kept between 0 and minus the header height.
            // Example: -50 with dy 30 gives -80; with a 250 px header, -300 is limited to -250.
            mHeaderContainerTranslation -= dy;
            if (mHeaderContainerTranslation > 0) {
                mHeaderContainerTranslation = 0;
            }
            if (-mHeaderContainerTranslation > mHeaderContainer.getHeight()) {
                mHeaderContainerTranslation = -mHeaderContainer.getHeight();
            }
        }
        mHeaderContainer.setTranslationY(mHeaderContainerTranslation);
    }

    protected void setHeaderContainerHeight(int newHeight) {

        // In grid layout the header is always action bar plus status bar height; otherwise it is
        // capped at the first-item offset. Example: offset 600 and a request of 700 give 600.
        if (mKioskUseGridLayout) {
            newHeight = ResourcesUtilities.getActionBarHeight() + ResourcesUtilities.getStatusBarHeight();
        } else if (newHeight > mOffSetToFirstKioskItem) {
            newHeight = mOffSetToFirstKioskItem; // Make sure height will not be higher than the first item.
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mHeaderContainer.getLayoutParams();
        layoutParams.height = newHeight;
        mHeaderContainer.setLayoutParams(layoutParams);
        L.v(TAG, "Header height set to " + newHeight);
    }

    /**
     * Only moves with a region picker. Example: width 1080 and offset 0.25 give 810, or 267.3 on a
     * big screen; shifts under 2 px snap to 0.
     */
    public void moveTopImage(float positionOffset) {
        if (mKioskHaveRegionPicker) {
            float scrollX;
            if (Screen.isBigScreen()) {
                scrollX = (mScreenWidth - (mScreenWidth * positionOffset)) * .33f;
            } else {
                scrollX = (mScreenWidth  - (mScreenWidth * positionOffset));
            }
            mTopPhotoViewContainer.setTranslationX(scrollX < 2.0f? 0 : scrollX);
        }
    }

    public int getToolbarAndTabHeight() {
        int tabsHeight = 0;
        // Tab height counts only while the tabs are visible, so a grid layout or single page gives
        // action bar plus status bar.
        if (mSlidingTabs.getVisibility() == View.VISIBLE) {
            tabsHeight = mResources.getDimensionPixelSize(R.dimen.tab_strip_height);
        }
        return ResourcesUtilities.getActionBarHeight() + tabsHeight + ResourcesUtilities.getStatusBarHeight();
    }

    public void setActionbarTitleVisibility(boolean show) {
        for (int i = 0; i < mToolBar.getChildCount(); i++) {
            if (mToolBar.getChildAt(i) instanceof TextView) {
                // INVISIBLE keeps the title's space in the toolbar, so the layout does not shift
                // when it reappears.
                mToolBar.getChildAt(i).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public void animateShowToolbarIfNotShowingTopPhoto() {
        // Only when the photo has been scrolled fully out of view.
        if (mTopPhotoViewContainerTranslation <= -mPhotoHeightPixels) {
            animateShowToolbar();
        }
    }

    public void animateShowToolbar() {
        animateShowToolbarAlpha();
        animateShowToolbarTranslation();
    }

    /**
     * Fades the background alpha from 255 to 0 over 250 ms. A running color animation is cancelled
     * first so two do not fight over the alpha.
     */
    private void animateTransparentToolbar() {
        if (mToolbarColorAnimator != null && mToolbarColorAnimator.isRunning()) {
            mToolbarColorAnimator.cancel();
        }
        mToolbarColorAnimator = ValueAnimator.ofInt(255, 0);
        mToolbarColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mHeaderContainer.getBackground().setAlpha((Integer) animator.getAnimatedValue());
            }
        });
        mToolbarColorAnimator.setDuration(250);
        mToolbarColorAnimator.start();
        mHeaderContainerIsTransparent = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mStatusBarIsTransparent) {
            UIHelper.animateStatusBarColor(getWindow(), R.color.theme_primary_dark, R.color.invincible);
            mStatusBarIsTransparent = true;
        }
    }

    /**
     * Does nothing when the header is already opaque; otherwise the primary color is set at alpha
     * 0 and faded to 255.
     */
    public void animateShowToolbarAlpha() {
        if (mHeaderContainerIsTransparent) {
            if (mToolbarColorAnimator != null && mToolbarColorAnimator.isRunning()) {
                mToolbarColorAnimator.cancel();
            }
            // Animate color from transparency to primary color
            mHeaderContainer.setBackgroundColor(mResources.getColor(R.color.theme_primary));
            mHeaderContainer.getBackground().setAlpha(0);
            mToolbarColorAnimator = ValueAnimator.ofInt(0, 255);
            mToolbarColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mHeaderContainer.getBackground().setAlpha((Integer) animator.getAnimatedValue());
                }
            });
            mToolbarColorAnimator.setDuration(250);
            mToolbarColorAnimator.start();
            mHeaderContainerIsTransparent = false;
            setActionbarTitleVisibility(true);
        }
    }

    /**
     * Slides the header from its current offset back to 0 over 250 ms, updating the field on every
     * frame so scroll handling sees the live value.
     */
    public void animateShowToolbarTranslation() {
        // If header is not in visible position - animate translation
        if (mHeaderContainerTranslation != 0) {
            ValueAnimator headerContainerAnimator = ValueAnimator.ofInt(mHeaderContainerTranslation, 0);
            headerContainerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mHeaderContainerTranslation = (Integer) animation.getAnimatedValue();
                    mHeaderContainer.setTranslationY(mHeaderContainerTranslation);
                }
            });
            headerContainerAnimator.setDuration(250);
            headerContainerAnimator.setInterpolator(new DecelerateInterpolator());
            headerContainerAnimator.start();
        }
    }

    /**
     * Brings the header back to full height and position and the photo back to 0. The photo's
     * starting offset is limited first. Example: photo height 640 with a 250 px opaque header
     * starts at -390; a transparent header starts no higher than -640.
     */
    public void animateHeaderViewsOnKioskSelection(boolean makeToolbarTransparent) {
        int originalHeaderContainerHeight = mHeaderContainer.getHeight();
        if (originalHeaderContainerHeight != mOffSetToFirstKioskItem) {
            ValueAnimator headerContainerHeightAnimator = ValueAnimator.ofInt(originalHeaderContainerHeight, mOffSetToFirstKioskItem);
            headerContainerHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    setHeaderContainerHeight(value);
                }
            });
            headerContainerHeightAnimator.setDuration(250);
            headerContainerHeightAnimator.setInterpolator(new DecelerateInterpolator());
            headerContainerHeightAnimator.start();
        }

        animateShowToolbarTranslation();

        // If top photo is currently in hidden position - animate translation
        if (mTopPhotoViewContainerTranslation != 0) {
            if (!mHeaderContainerIsTransparent) {
                // Make sure we do not start animation off-screen, the toolbar is completely hiding the photo in this case
                mTopPhotoViewContainerTranslation = -(mPhotoHeightPixels - mHeaderContainer.getHeight());
                mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
            } else if (mTopPhotoViewContainerTranslation < -mPhotoHeightPixels) {
                // Do not start the animation further up than the photo height
                mTopPhotoViewContainerTranslation = -mPhotoHeightPixels;
                mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
            }
            ValueAnimator translationAnimator = ValueAnimator.ofInt(mTopPhotoViewContainerTranslation, 0);
            translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mTopPhotoViewContainerTranslation = (Integer) animation.getAnimatedValue();
                    mTopPhotoViewContainer.setTranslationY(mTopPhotoViewContainerTranslation);
                }
            });
            translationAnimator.setDuration(250);
            translationAnimator.setInterpolator(new DecelerateInterpolator());
            translationAnimator.start();
        }

        if (!mHeaderContainerIsTransparent && makeToolbarTransparent) {
            animateTransparentToolbar();
            fadeoutActionbarTitle();
        }
    }

    private void fadeoutActionbarTitle() {
        // One AlphaAnimation is shared by every title TextView. A view animation does not change
        // visibility, so the end callback hides the titles.
        Animation textFade = new AlphaAnimation(1.0f, 0.0f);
        textFade.setDuration(400);
        textFade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Not in use
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setActionbarTitleVisibility(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not in use
            }
        });
        for (int i = 0; i < mToolBar.getChildCount(); i++) {
            if (mToolBar.getChildAt(i) instanceof TextView) {
                mToolBar.getChildAt(i).startAnimation(textFade);
            }
        }
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.nav_drawer_item_start;
    }

    @Override
    public void newRegionSelected(Edition edition) {
        // Saves the new region for this nav drawer item and resets the teaser answer. It loads ads
        // after three seconds, returns to the first content page and reloads with autoRefresh on
        // and without reloading the structure.
        setSpinnerState(true);

        Provisional.saveCustomerPrefix(mNavDrawerItemId, edition.getCustomer());
        Provisional.saveCustomerFolder(mNavDrawerItemId, edition.getFolderId());
        mCustomerPrefix = edition.getCustomer();
        mFolderId = edition.getFolderId();
        mHasTeasers = null;
        setTitle(edition.getName());

        // Load the ads after a short delay
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trigger the ad-update in async when user change their position
                executeLoadAdsTask();
            }
        }, 3000);

        mStartPositionOfKioskView = 1;

        // Make sure we reset RSS if customerId is included
        String rssUrl = mResources.getString(R.string.rss_url);
        // The RSS last-downloaded preference is removed only when the RSS URL contains a customer
        // marker or a format placeholder.
        if (rssUrl.contains("customer") || rssUrl.contains("%s") || rssUrl.contains("%1$s")) { // "%s", "%1$s" is for Java.lang.String.format()
            ReaderPreferenceUtilities.removePreferenceKey("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.xmlFileNameSuffix());
        }
        executeLoadKioskData(false, true, false);
    }

    @Override
    public void sameRegionSelected() {
        // Returns from the picker page to the first content page with animation, without
        // reloading.
        mStartPositionOfKioskView = 1;
        mViewPager.setCurrentItem(mStartPositionOfKioskView, true);
    }

    public boolean hasRegionPicker() {
        return mKioskHaveRegionPicker;
    }

    private void showPushNotification() {
        // Check if activity was opened through a push notification
        String popupText = "";
        Intent intent = getIntent();
        String key = "com.velrotor.reader.push_notification_message";
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString(key) != null) {
            popupText = intent.getExtras().getString(key, "");
            // The extra is removed so a later onResume with the same intent does not show the
            // message again.
            intent.removeExtra(key); // Remove message from the intent
        }

        if (popupText.length() > 0) {
            String title = mResources.getString(R.string.google_push_messaging).toLowerCase();
            title = StringHelper.upperCaseFirstLetter(title);
            AlertDialogFragment popup = AlertDialogFragment.newInstance("PUSH_NOTIFICATION", title, popupText, true, -1, -1, R.string.ok);
            popup.show(getFragmentManager(), "PUSH_NOTIFICATION");

            // Cancel pending notification
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The pending system notification with the app's push id is cancelled along with
            // showing the popup.
            notificationManager.cancel(Keys.GOOGLE_CLOUD_NOTIFICATION_ID);
        }
    }

    protected void showPullNotification() {
        final String customer = StringHelper.getPrimaryCustomerPrefix();
        if (customer.length() == 0) {
            return; // Cannot continue without a customer prefix
        }
        int lastPullNotificationId = ReaderPreferenceUtilities.getPreferencesInt("PULL_NOTIFICATION_ID", 0);
        // The URL carries the last stored id, or an empty string when none is stored (0). A
        // response with an id other than "null" stores that id and returns its message; a missing
        // or "null" id, empty data or a failure returns an empty string and shows nothing.
        final String url = mResources.getString(R.string.url_pull_notification, customer, lastPullNotificationId > 0 ? lastPullNotificationId : "");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Response response = null;
                try {
                    response = URLHelper.getHttpResponse(url);

                    InputStream inputStream = response.body().byteStream();
                    String data = StreamHandling.getContent(inputStream);
                    if (data != null && data.length() > 0) {
                        JSONObject jsonObject = new JSONObject(data);
                        String idString = jsonObject.optString("id", "null");
                        if (!"null".equalsIgnoreCase(idString)) {
                            int pullNotificationId = Integer.parseInt(idString);
                            ReaderPreferenceUtilities.setPreferenceValue("PULL_NOTIFICATION_ID", pullNotificationId);
                            return jsonObject.getString("message");
                        }
                    }
                } catch (IOException | JSONException e) {
                    L.d(TAG, e.getMessage() + ", url=" + url, e);
                } finally {
                    Utils.closeResponse(response);
                }
                return "";
            }

            @Override
            protected void onPostExecute(String pullNotificationText) {
                if (pullNotificationText.length() > 0) {
                    AlertDialogFragment popup = AlertDialogFragment.newInstance("PULL_NOTIFICATION", R.string.notification_headline, pullNotificationText, R.string.ok);
                    popup.show(getFragmentManager(), "PULL_NOTIFICATION");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to the support action bar and is dropped when there is none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public boolean isStartKiosk() {
        return getNavDrawerItem() == R.id.nav_drawer_item_start;
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter releases the pages before the activity goes away.
        mViewPager.setAdapter(null);
        // The article cache is cleared only when no state was saved and the activity is not
        // finishing.
        if (!mKeepCache) {
            if (!isFinishing()) {
                ArticleDataHolder.getInstance().clear();
            }
            mKeepCache = false;
        }
        // Same API 21 guard as registerReceivers, so only a registered receiver is unregistered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unregisterReceiver(mPowerSaveModeReceiver);
        }

        if (mCredentialsClient != null && mCredentialsClient.isConnected()) {
            mCredentialsClient.disconnect();
        }

        if (mTaskExecutor != null) {
            // shutdown lets running data tasks finish but accepts no new ones.
            mTaskExecutor.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        L.d(TAG, "onTrimMemory: " + level);

        Glide.with(this).onTrimMemory(level);

        // At TRIM_MEMORY_MODERATE or higher the in-memory article cache is dropped.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            ArticleDataHolder.getInstance().clear();
        }
    }

    @Override
    public void scrollContent(int currentScrollPosition, int dy) {
        scrollKioskContent(currentScrollPosition, dy);
    }

    /**
     * When not yet connected, the request is issued from the onConnected callback; when already
     * connected, onConnected is called directly.
     */
    private void retrieveSmartLockCredentials() {
        mResolvingCredentials = true;
        if (!mCredentialsClient.isConnected()) {
            mCredentialsClient.connect();
        } else {
            onConnected(null);
        }
    }

    private void onCredentialRetrieved(Credential credential) {
        // An id with a password becomes login credentials; an id alone becomes a subscription
        // number when the subscription tab is enabled. The nav drawer is refreshed in every case,
        // even when nothing was stored.
        if (credential.getId() != null && credential.getId().length() > 0 && credential.getPassword() != null && credential.getPassword().length() > 0) {
            User.setCredentials(credential.getId(), credential.getPassword());
            User.setCredentialsFromSmartLock(true);
        } else if (credential.getId() != null && credential.getId().length() > 0 &&
                mResources.getBoolean(R.bool.loginbuy_show_subscription_tab)) {
            // Only an id was found, use it as subscription number
            User.setSubscription(credential.getId());
            User.setCredentialsFromSmartLock(true);
        }
        // Update the nav drawer to reflect found credentials
        updateNavDrawerOnUpdatedCredentials();
    }

    private void resolveResult(com.google.android.gms.common.api.Status status) {
        // RESOLUTION_REQUIRED shows the account chooser, whose result returns through
        // onActivityResult with RC_READ_CREDENTIALS; any other failure is only logged.
        if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            try {
                status.startResolutionForResult(this, RC_READ_CREDENTIALS);
            } catch (IntentSender.SendIntentException e) {
                L.e(TAG, "STATUS: Failed to send resolution.", e);
            }
        } else {
            L.e(TAG, "STATUS: Unsuccessful credential request.");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        // Connections made for other reasons skip the request; the flag is cleared once a result,
        // success or failure, arrives.
        if (mResolvingCredentials) {
            CredentialRequest mCredentialRequest = new CredentialRequest.Builder().setSupportsPasswordLogin(true).setAccountTypes("http://www.newsreader.example").build();
            Auth.CredentialsApi.request(mCredentialsClient, mCredentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {
                @Override
                public void onResult(CredentialRequestResult credentialRequestResult) {
                    if (credentialRequestResult.getStatus().isSuccess()) {
                        // Successfully read the credential without any user interaction, this
                        // means there was only a single credential and the user has auto-sign-in
                        // enabled.
                        onCredentialRetrieved(credentialRequestResult.getCredential());
                    } else {
                        // Resolve the intent
                        resolveResult(credentialRequestResult.getStatus());
                    }
                    mResolvingCredentials = false;
                }
            });
        }
    }

    /**
     * Writes the parsed RSS items on a separate AsyncTask so the RSS data task does not wait for
     * storage; write errors are only logged.
     */
    private void saveItems(final FullRSSParser parser) throws IOException {
        AsyncTask<Void,Void,Void> saveItemsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FullRSS.saveRSSItemsToStorage(parser);
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                }
                return null;
            }
        };
        saveItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
