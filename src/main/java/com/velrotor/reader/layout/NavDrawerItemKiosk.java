/*
 * Nav drawer item that opens the kiosk screen. The constructor reads customer, supplement, title,
 * folder and feature flags from the item's layout attributes, with several booleans defaulting to
 * resource values. getKioskIntent packs them into extras on an intent for either the class named
 * in the layout or the main activity. Launching starts that intent without a request code, and
 * when validation reports no access a dialog that cannot be cancelled leads to the login/buy
 * screen.
 */
package com.velrotor.reader.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.ActivityUtility;

public class NavDrawerItemKiosk extends NavDrawerItemLayout {
    /**
     * Sent under the structure-prefix key or the customer-prefix key, depending on
     * mKioskHaveRegionPicker.
     */
    private final String mCustomer;
    private final String mSupplementCustomer;
    private final String mKioskToolbarTitle;
    private final String mSupplementTabStripTitle;
    /**
     * Added to the intent only when non-empty.
     */
    private final String mFolderId;
    /**
     * Falls back to the app's region_picker resource when the attribute is absent.
     */
    private final boolean mKioskHaveRegionPicker;
    private final boolean mKioskUseGridLayout;
    /**
     * Each of the four support flags defaults to the matching login/buy tab resource and is
     * forwarded as an extra.
     */
    private final boolean mSupportsLogin;
    private final boolean mSupportsSubscriptionNumber;
    private final boolean mSupportsBuy;
    private final boolean mSupportsVoucher;



    public NavDrawerItemKiosk(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getVR();
        // Reads the same NavDrawerArguments styleable as the base constructor, which has already
        // recycled its own TypedArray.
        TypedArray kioskAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);

        mCustomer = kioskAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_customer);
        mKioskToolbarTitle = kioskAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_toolbar_title);
        mSupplementCustomer = kioskAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_supplement_customer);
        mSupplementTabStripTitle = kioskAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_supplement_tab_strip_title);
        mFolderId = kioskAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_folder_id);
        mKioskHaveRegionPicker = kioskAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_region_picker, resources.getBoolean(R.bool.region_picker));
        mKioskUseGridLayout = kioskAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_use_grid_layout, false);
        mSupportsLogin = kioskAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_supports_login, resources.getBoolean(R.bool.loginbuy_show_login_tab));
        mSupportsSubscriptionNumber = kioskAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_supports_subscription_number, resources.getBoolean(R.bool.loginbuy_show_subscription_tab));
        mSupportsBuy = kioskAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_supports_buy, resources.getBoolean(R.bool.loginbuy_show_buy_tab));
        mSupportsVoucher = kioskAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_supports_voucher, resources.getBoolean(R.bool.loginbuy_show_voucher_tab));

        // Released only after every value above has been read.
        kioskAttrs.recycle();
    }

    @Override public void startActivity() {
        Intent kioskIntent = getKioskIntent();
        // mBaseActivity is set by handleNavDrawerClick before this runs; because no request code
        // is used, mRequestCode has no effect here.
        mBaseActivity.startActivity(kioskIntent);
    }

    @Override protected void handleValidationNoAccess() {
        AlertDialog.Builder noAccessBuilder = new AlertDialog.Builder(mBaseActivity);
        // Because the dialog cannot be cancelled, the user has to press OK, which opens
        // LoginBuyActivity.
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

    public Intent getKioskIntent(){
        Intent kioskIntent;
        // A missing or empty class attribute falls back to the main activity.
        if (mActivityClass != null && mActivityClass.length()>0){
            kioskIntent = ActivityUtility.getIntentForClass(mActivityClass);
        } else {
            kioskIntent = ActivityUtility.getMainActivityIntent();
        }
        // For example, with a region picker, mCustomer goes under structure_prefix; otherwise it
        // goes under customer_prefix.
        if (mKioskHaveRegionPicker){
            kioskIntent.putExtra("com.velrotor.areader.kiosk.ui.structure_prefix", mCustomer);
        } else {
            kioskIntent.putExtra("com.velrotor.areader.kiosk.ui.customer_prefix", mCustomer);
        }
        if (mFolderId != null && mFolderId.length()>0){
            kioskIntent.putExtra("com.velrotor.areader.kiosk.ui.folder_id", mFolderId);
        }

        // The supplement extras are added unconditionally, so an absent attribute arrives as a
        // null extra.
        kioskIntent.putExtra("com.velrotor.areader.kiosk.ui.supliment_customer_prefix", mSupplementCustomer);
        kioskIntent.putExtra("com.velrotor.areader.kiosk.ui.supliment_strip_title", mSupplementTabStripTitle);
        kioskIntent.putExtra("com.velrotor.areader.kiosk.ui.config_region_picker", mKioskHaveRegionPicker);
        kioskIntent.putExtra("com.velrotor.areader.kiosk.ui.config_use_grid_layout", mKioskUseGridLayout);
        kioskIntent.putExtra("com.velrotor.areader.kiosk.ui.toolbar_title", mKioskToolbarTitle);

        kioskIntent.putExtra("com.velrotor.areader.kiosk.supports_login", mSupportsLogin);
        kioskIntent.putExtra("com.velrotor.areader.kiosk.supports_subscription_number", mSupportsSubscriptionNumber);
        kioskIntent.putExtra("com.velrotor.areader.kiosk.supports_buy", mSupportsBuy);
        kioskIntent.putExtra("com.velrotor.areader.kiosk.supports_voucher", mSupportsVoucher);

        // Store the ID of the navdrawer item clicked on.
        kioskIntent.putExtra(EXTRA_NAV_DRAWER_ITEM_ID, getId());
        return kioskIntent;
    }
}
