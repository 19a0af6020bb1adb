/*
 * Gives every screen the same lifecycle plumbing. onCreate wraps the resources, reads which login
 * and buy tabs are on, and builds a credentials client. onPostCreate runs once the subclass has
 * set its layout, then finds the drawer, collects its items and marks the current one. Between
 * onResume and onPause a connectivity receiver re-enables or disables drawer items on each change.
 * Subclasses shape this through overridable hooks, and call the deep-link and open methods to
 * reach other screens, either directly or after an authentication round trip.
 */
package com.velrotor.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.LoginAction;
import com.velrotor.reader.layout.NavDrawerItemLayout;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.IntentHandler;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.VolatileResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Superclass of the app's screens: resources with server-side overrides, the toolbar and its
 * auto-hide, the navigation drawer, deep links, connectivity changes and the Smart Lock client.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Scroll distance in pixels under which the toolbar keeps its state.
     */
    private static final int TOOLBAR_AUTO_HIDE_SENSITIVITY = 6;

    /**
     * Set by the first getResources call and reused afterwards; onCreate calls getResources itself
     * so this is non-null before the tab flags are read from it.
     */
    protected Resources mResources;
    /**
     * Id of the drawer item shown as active. It comes from the launching intent's extra when
     * present, otherwise from getSelfNavDrawerItem, so a screen opened through the drawer keeps
     * the item that opened it highlighted.
     */
    protected int mNavDrawerItemId;
    protected boolean mSupportsLogin;
    protected boolean mSupportsSubscriptionNumber;
    protected boolean mSupportsBuy;
    protected boolean mSupportsVoucher;
    protected GoogleApiClient mCredentialsClient;

    private Toolbar mActionBarToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mNavigationDrawIconAnimation = true;
    /**
     * Stays false until initToolBarAutoHide, and the scroll listener returns at once while it is
     * false, so enableToolBarAutoHide alone hides nothing.
     */
    private boolean mToolBarAutoHide;
    private boolean mToolBarShown = true;
    /**
     * Drawer items in layout order, as the depth-first walk finds them; goToNavDrawerItem indexes
     * into this order.
     */
    private final List<NavDrawerItemLayout> mNavDrawerItems = new ArrayList<>();

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION replays the last sticky broadcast at once; that
            // replay is ignored, so networkChangedState runs only for changes after registration.
            if (!isInitialStickyBroadcast()) {
                networkChangedState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called for its side effect: it creates mResources, with the locale applied, before the
        // getBoolean calls below use the field.
        getResources();
        // Example: a screen whose getSelfNavDrawerItem is -1, started without the extra, gets -1
        // here, and setupNavDrawer then activates no item.
        mNavDrawerItemId = getIntent().getIntExtra(NavDrawerItemLayout.EXTRA_NAV_DRAWER_ITEM_ID, getSelfNavDrawerItem());
        mSupportsLogin = mResources.getBoolean(R.bool.loginbuy_show_login_tab);
        mSupportsSubscriptionNumber = mResources.getBoolean(R.bool.loginbuy_show_subscription_tab);
        mSupportsBuy = mResources.getBoolean(R.bool.loginbuy_show_buy_tab);
        mSupportsVoucher = mResources.getBoolean(R.bool.loginbuy_show_voucher_tab);
        mCredentialsClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate has returned, so the layout holding the drawer and
        // toolbar has been set when they are looked up.
        setupNavDrawer();
    }

    @Override
    public Resources getResources() {
        // The base resources get the locale from the languages resource before being wrapped;
        // every later call returns the same wrapper.
        if (mResources == null) {
            Resources resources = super.getResources();
            Application.setLocaleFromLanguagesResource(resources);
            mResources = new VolatileResources(this, resources);
        }
        return mResources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause; the two calls must stay paired,
        // since unregistering a receiver that is not registered throws.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ApplicationTrackerHelper.getInstance().applicationStarted(AbstractTracker.StartingMethods.Background);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityReceiver);
        ApplicationTrackerHelper.getInstance().applicationStopped();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The toolbar of the layout (R.id.toolbar_actionbar), set as the support action bar.
     */
    protected Toolbar getActionBarToolbar() {
        // Looked up once and cached; when the layout has no such view the field stays null and the
        // lookup is repeated on the next call.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    /**
     * The drawer item of this screen; -1 for screens that have none.
     */
    protected int getSelfNavDrawerItem() {
        return -1;
    }

    public int getNavDrawerItem() {
        return mNavDrawerItemId;
    }

    /**
     * Screens with a progress indicator show or hide it here.
     */
    public void setSpinnerState(boolean spinning) {
    }

    private void setupNavDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Screens without a drawer return here with mDrawerToggle null and the item list empty,
        // which the null checks in onConfigurationChanged and onBackPressed rely on.
        if (mDrawerLayout == null) {
            return;
        }
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getActionBarToolbar(), R.string.navdrawer_open, R.string.navdrawer_close);
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // While disabled, the icon keeps the shape a screen gave it (LibraryActivity's back arrow).
                if (mNavigationDrawIconAnimation) {
                    mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                }
            }
        });
        mDrawerToggle.syncState();
        addNavDrawerItems(mDrawerLayout);
        for (final NavDrawerItemLayout item : mNavDrawerItems) {
            // Only the item whose view id equals mNavDrawerItemId is activated; with -1 none is.
            item.setActivated(item.getId() == mNavDrawerItemId);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavDrawerItemClicked(item);
                }
            });
        }
        // Sets the items' initial enabled state from the current connectivity, since the receiver
        // ignores the state it replays on registration.
        refreshNavDrawerItems();
    }

    private void addNavDrawerItems(View view) {
        // A found item is added without searching its own children, so an item nested inside
        // another item is not collected.
        if (view instanceof NavDrawerItemLayout) {
            mNavDrawerItems.add((NavDrawerItemLayout) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addNavDrawerItems(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Opens the item's screen. After a root screen this one finishes, except the start kiosk,
     * which stays at the bottom of the stack.
     */
    private void onNavDrawerItemClicked(NavDrawerItemLayout item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Short-circuits in order: clicking the current screen's item only closes the drawer, and
        // handleNavDrawerClick runs just for other items. Example: on a root screen that is not
        // the start kiosk, choosing another root item that handles the click finishes this screen;
        // on the start kiosk the same click leaves it in place.
        if (item.getId() != mNavDrawerItemId && item.handleNavDrawerClick(this) && item.isRootActivity()
                && mNavDrawerItemId != R.id.nav_drawer_item_start) {
            finish();
        }
    }

    /**
     * Offline, only the items that work offline stay enabled.
     */
    private void refreshNavDrawerItems() {
        boolean online = NetworksUtility.isNetworkAvailable();
        for (NavDrawerItemLayout item : mNavDrawerItems) {
            item.setEnabled(online || item.isAvailableInOfflineMode());
        }
    }

    /**
     * Clicks the drawer item at this position (a kiosk web card's gototab link).
     */
    public void goToNavDrawerItem(int index) {
        // An index outside the list, say 5 with four items, is ignored.
        if (index >= 0 && index < mNavDrawerItems.size()) {
            onNavDrawerItemClicked(mNavDrawerItems.get(index));
        }
    }

    protected ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    protected void enableNavigationDrawIconAnimation() {
        mNavigationDrawIconAnimation = true;
    }

    protected void disableNavigationDrawIconAnimation() {
        mNavigationDrawIconAnimation = false;
    }

    /**
     * Called when the connectivity changes.
     */
    protected void networkChangedState() {
        // Overrides should call super, or the drawer items keep their old enabled state after a
        // connectivity change.
        refreshNavDrawerItems();
    }

    /**
     * Called after sign-in or sign-out.
     */
    protected void updateNavDrawerOnUpdatedCredentials() {
        refreshNavDrawerItems();
    }

    /**
     * Opens the screen a deep link names (R.array.deep_linking_name), with the link's extras, and
     * keeps its voucher. The intent is handled once.
     */
    protected void handleDeepLinking(Intent intent) {
        // Ordinary launches carry no data URI and leave here without the intent being changed.
        if (intent.getData() == null) {
            return;
        }
        IntentHandler intentHandler = new IntentHandler();
        intentHandler.handleIntent(this, intent);
        String className = intentHandler.getActivity(intent, this);
        intent.setAction(null);
        // A voucher in the link is stored even when no screen is opened for it.
        if (intentHandler.getVoucher() != null) {
            User.setVoucher(intentHandler.getVoucher());
        }
        // A link naming the current screen's own class opens nothing new, so the screen is not
        // stacked on itself.
        if (className != null && !className.equals(getClass().getName())) {
            Intent target = ActivityUtility.getIntentForClass(className);
            if (target != null) {
                startActivity(target.putExtras(intent));
            }
        }
    }

    /**
     * Signs in for the edition with the stored credentials. With access its download starts and
     * the reader opens; otherwise the login screen opens for result 9001 (see KioskActivity).
     */
    public void open(final Provisional provisional, final String refId, final int startingPage) {
        // Authenticates asynchronously with the stored username, password, subscription number and
        // voucher; everything else happens in the callback.
        new AuthenticateUser(provisional.getCustomer(), provisional.getCatalog(), User.getUsername(), User.getPassword(),
                User.getSubscriptionNumber(), User.getVoucher(), new AuthenticateUser.AuthenticateUserResponse() {
            @Override
            public void onResponse(AuthenticateResponse response) {
                // A missing response counts as no access, the same as a failed one.
                boolean access = response != null && response.isSuccessful();
                Intent intent = new Intent(BaseActivity.this, access ? SpreadActivity.class : LoginBuyActivity.class)
                        .putExtra(access ? Keys.PROVISIONAL : LoginAction.PROVISIONAL_KEY, provisional)
                        .putExtra("refid", refId);
                // A page of zero or below is not passed, leaving the target to open at its default
                // page.
                if (startingPage > 0) {
                    intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", startingPage);
                }
                if (access) {
                    new DownloadManager().startDownload(provisional, response, false);
                    startActivity(intent);
                } else {
                    startActivityForResult(intent, 9001);
                }
                // Both branches end by turning off any progress indicator the caller showed.
                setSpinnerState(false);
            }
        }).execute();
    }

    protected void initToolBarAutoHide() {
        mToolBarAutoHide = true;
    }

    /**
     * Hides the toolbar while the list scrolls down and shows it on the way up or near the top.
     */
    protected void enableToolBarAutoHide(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!mToolBarAutoHide) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                // Layout managers that are not linear count as showing the first item, so with the
                // default threshold of 1 the toolbar then always stays shown.
                int first = layoutManager instanceof LinearLayoutManager
                        ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : 0;
                // Example with threshold 1: while position 0 is visible the toolbar is shown
                // whatever the scroll direction; further down, dy of 10 hides it, dy of -10 shows
                // it, and dy of 4 changes nothing.
                if (first < getToolBarAutoHideItemThreshold()) {
                    autoShowOrHideToolBar(true);
                } else if (Math.abs(dy) > TOOLBAR_AUTO_HIDE_SENSITIVITY) {
                    autoShowOrHideToolBar(dy < 0);
                }
            }
        });
    }

    protected void autoShowOrHideToolBar(boolean show) {
        // Repeated requests for the state already held are dropped, so each scroll frame does not
        // restart the animation.
        if (show != mToolBarShown) {
            mToolBarShown = show;
            onToolBarAutoShowOrHide(show);
        }
    }

    protected void onToolBarAutoShowOrHide(boolean shown) {
        View headerBar = findViewById(R.id.headerbar);
        if (headerBar != null) {
            // Moves the header up by its bottom coordinate over 300 ms, which takes it fully above
            // the top of its parent when it sits at that top.
            headerBar.animate().translationY(shown ? 0 : -headerBar.getBottom()).setDuration(300);
        }
    }

    protected int getToolBarAutoHideItemThreshold() {
        return 1;
    }

    protected void disableOrientationChanges() {
        // Locks the current orientation family while still letting the sensor flip it by 180
        // degrees; any orientation other than landscape locks to portrait.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    protected void allowOrientationChanges() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onConnected(Bundle bundle) {
        L.d(TAG, "Credentials client connected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        L.d(TAG, "Credentials client suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        L.w(TAG, "Credentials client failed: " + connectionResult);
    }
}
