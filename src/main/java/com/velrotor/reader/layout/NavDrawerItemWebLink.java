package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

/**
 * NavDrawerItemWebLink is used when there is a single link that should be added to the
 * navdrawer. The constructor reads its values from the resources rather than from the layout.
 */
public class NavDrawerItemWebLink extends NavDrawerItemWeb {



    /**
     * Runs after the base constructors, so these resource values replace any layout attributes for
     * the same fields.
     */
    public NavDrawerItemWebLink(Context context, AttributeSet attrs){
        super(context, attrs);

        Resources resources = Application.getVR();

        mUrl = resources.getString(R.string.link_to_navdrawer_item);
        mWebTitle = resources.getString(R.string.navdrawer_link_item_name);
        mTitle = resources.getString(R.string.navdrawer_link_item_name);
        mUseInternalBrowser = resources.getBoolean(R.bool.navdrawer_link_item_name_internal_browser);
        mWebViewHandlesLinks = resources.getBoolean(R.bool.navdrawer_link_item_web_view_handles_links);
        mForceUseWebView = resources.getBoolean(R.bool.navdrawer_link_item_force_use_web_view);
        // Validation is set here after the base constructor has already derived
        // mAvailableInOfflineMode from the layout's validate value, so it does not change offline
        // availability.
        mValidate = resources.getBoolean(R.bool.validate_navdrawer_item_link);
        setTitle(mTitle);
    }
}
