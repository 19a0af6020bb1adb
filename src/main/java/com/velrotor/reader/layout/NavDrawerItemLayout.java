/*
 * Base nav drawer entry: a horizontal row inflated from navdrawer_item, with the icon, title,
 * target activity class, request code and validation and offline flags taken from layout
 * attributes. A click goes through handleNavDrawerClick, which stores the calling activity and
 * then either launches at once or, for validated items with a network, runs a background user
 * check. That check's callback launches the activity, shows a no-access dialog or shows a toast
 * with the message. Subclasses override startActivity and handleValidationNoAccess, both of which
 * need mBaseActivity set by a click first.
 */
package com.velrotor.reader.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.User;

public class NavDrawerItemLayout extends LinearLayout {
    private static final String TAG = NavDrawerItemLayout.class.getSimpleName();
    public static final String EXTRA_NAV_DRAWER_ITEM_ID = "extra_nav_drawer_item_id";

    /**
     * With the default of -1, startActivityForResult delivers no result, since only codes of 0 or
     * more are returned.
     */
    protected int mRequestCode = -1;
    /**
     * Null until the first click, then replaced on every click.
     */
    protected BaseActivity mBaseActivity;
    /**
     * A class name resolved by ActivityUtility; when it is null or empty, the base startActivity
     * does nothing.
     */
    protected final String mActivityClass;
    /**
     * Defaults to true; after a successful validation, a root item finishes the current activity
     * unless that activity is the start item.
     */
    protected boolean mRootActivity;
    protected boolean mValidate;
    protected boolean mAvailableInOfflineMode;
    protected String mTitle;


    public NavDrawerItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Attaching to this view adds the row's children directly, so the findViewById calls below
        // and in setTitle find them.
        LayoutInflater.from(context).inflate(R.layout.navdrawer_item, this, true);


        TypedArray menuAttributes =
                context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);

        mActivityClass = menuAttributes.getString(R.styleable.NavDrawerArguments_nav_drawer_item_class);
        mRootActivity = menuAttributes.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_root_activity, true);
        mRequestCode = menuAttributes.getInt(R.styleable.NavDrawerArguments_nav_drawer_item_request_code, -1);
        mValidate = menuAttributes.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_validate, false);
        // Defaults to the opposite of mValidate, so with validate=true and no offline attribute
        // the item is unavailable offline.
        mAvailableInOfflineMode = menuAttributes.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_available_offline, !mValidate);
        int mIconResourceId = menuAttributes.getResourceId(R.styleable.NavDrawerArguments_nav_drawer_item_icon, 0);
        mTitle = (String) menuAttributes.getText(R.styleable.NavDrawerArguments_nav_drawer_item_title);


        ImageView icon = (ImageView) findViewById(R.id.icon);
        // A resource ID of 0 means no icon attribute was given, so the icon is hidden.
        icon.setVisibility(mIconResourceId>0 ? VISIBLE : GONE);
        if (mIconResourceId > 0){
            icon.setImageResource(mIconResourceId);
        }

        setTitle(mTitle);
        menuAttributes.recycle();
    }

    public boolean isRootActivity() {
        return mRootActivity;
    }

    public boolean isAvailableInOfflineMode() {
        return mAvailableInOfflineMode;
    }

    /**
     * Returns whether the activity was started. Validated items need a network, else a toast is
     * shown; their check runs in the background and starts the activity itself, so they return
     * false.
     */
    public boolean handleNavDrawerClick(BaseActivity baseActivity){
        boolean activityStarted = true;
        // Stored before branching, because startActivity and the validation callback both use it.
        mBaseActivity = baseActivity;
        if (mValidate){
            if (NetworksUtility.isNetworkAvailable()){
                activityStarted = executeValidateUser();
            } else {
                Toast.makeText(mBaseActivity, R.string.no_network, Toast.LENGTH_LONG).show();
                activityStarted = false;
            }
        } else {
            // Items without validation ignore the network state.
            startActivity();
        }
        return activityStarted;
    }

    protected void startActivity() {
        if (mActivityClass != null && mActivityClass.length() > 0) {
            Intent intent = ActivityUtility.getIntentForClass(mActivityClass);
            // When no intent is obtained, the click does nothing.
            if (intent != null){
                // Store the ID of the navdrawer item clicked on.
                intent.putExtra(EXTRA_NAV_DRAWER_ITEM_ID, getId());
                mBaseActivity.startActivityForResult(intent, mRequestCode);
            }
        }
    }

    /**
     * Starts validation on the thread pool without waiting for it; the activity is not started yet.
     */
    protected boolean executeValidateUser(){
        // The current stored credentials are sent along with a callback that receives the outcome.
        ValidateUser mValidateUser = new ValidateUser(
                User.getUsername(),
                User.getPassword(),
                User.getSubscriptionNumber(),
                User.getVoucher(),
                new ValidateUser.ValidateUserResponse() {
                    @Override public void onResponse(ValidationResponse response) {
                        // The callback starts the activity on success.
                        handleValidateUserResponse(response);
                    }
                }
        );

        // THREAD_POOL_EXECUTOR lets the check run in parallel rather than queue behind other
        // AsyncTasks.
        mValidateUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    protected void handleValidateUserResponse(ValidationResponse response){
        if (response.isValidationSucceeded()){
            startActivity();
            // The click returned before the check, so a root item closes the screen here, as
            // BaseActivity does
            if (mRootActivity && mBaseActivity.getNavDrawerItem() != R.id.nav_drawer_item_start) {
                mBaseActivity.finish();
            }
        } else if (response.getStatus() == ValidationResponse.ValidationStatus.NONE) {
            handleValidationNoAccess();
        } else {
            Toast.makeText(mBaseActivity, response.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected void handleValidationNoAccess(){
        AlertDialog.Builder noAccessBuilder = new AlertDialog.Builder(mBaseActivity);
        noAccessBuilder.setIcon(R.drawable.ic_error_24dp)
                .setTitle(R.string.login_message_title)
                .setMessage(R.string.you_are_not_logged_in)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Intent goToLoginBuy = new Intent(mBaseActivity, LoginBuyActivity.class);
                        mBaseActivity.startActivity(goToLoginBuy);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Changes only the visible text; mTitle, which is used as the tracking fallback, is left as it
     * was.
     */
    public void setTitle(String title) {
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(title);
    }

    public boolean shouldValidate() {
        return mValidate;
    }
}
