/*
 * Nav drawer entry that opens a URL either in the app's WebActivity, with a fallback URL, page
 * title and link-handling flags, or in an external browser. The values come from layout
 * attributes, and subclasses overwrite them in their constructors before any click. Each launch
 * then reports a screen-opening event to the tracker.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.TrackingUtilities;

public class NavDrawerItemWeb extends NavDrawerItemLayout {

    protected String mUrl;
    protected String mFallbackUrl;
    protected String mWebTitle;
    protected boolean mUseInternalBrowser;
    protected boolean mWebViewHandlesLinks;
    protected boolean mForceUseWebView;
    protected String mTracking;



    public NavDrawerItemWeb(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray webAttrs =
                context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);

        mUrl = webAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_url);
        mFallbackUrl = webAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_fallback_url);
        mWebTitle = webAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_web_title);
        mUseInternalBrowser = webAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_use_internal_browser, false);
        mWebViewHandlesLinks = webAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_web_view_handles_links, false);
        mForceUseWebView = webAttrs.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_force_use_web_view, false);
        mTracking = webAttrs.getString(R.styleable.NavDrawerArguments_nav_drawer_item_tracking);

        webAttrs.recycle();

        // Subclass constructors run after this and may still replace the app-name default.
        if (mWebTitle == null){
            mWebTitle = Application.getVR().getString(R.string.app_name);
        }
    }

    protected void trackScreen() {
        // The tracking name comes first and the row title second; when both are empty, nothing is
        // tracked.
        if (!TextUtils.isEmpty(mTracking)){
            TrackingUtilities.getTracker().trackScreenOpening(mTracking);
        } else if (!TextUtils.isEmpty(mTitle)){
            TrackingUtilities.getTracker().trackScreenOpening(mTitle);
        }
    }

    @Override public void startActivity() {
        // Defaults to false, and in that case only mUrl is used, without the fallback or the
        // title.
        if (mUseInternalBrowser) {
            WebActivity.openWebActivity(mBaseActivity, mUrl, mFallbackUrl, mWebTitle, mWebViewHandlesLinks, mForceUseWebView);
        } else {
            WebActivity.startExternalBrowser(mBaseActivity, mUrl);
        }
        // Tracked after the launch request, whichever browser is used.
        trackScreen();
    }

}
