/*
 * Web nav drawer entry whose URL and title are given by callers through setters, with the browser
 * flags read from the same resources as the single web link item.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

public class NavDrawerItemLiveContent extends NavDrawerItemWeb {

    public NavDrawerItemLiveContent(Context context, AttributeSet attrs){
        super(context, attrs);
        Resources resources = Application.getVR();

        mUseInternalBrowser = resources.getBoolean(R.bool.navdrawer_link_item_name_internal_browser);
        mWebViewHandlesLinks = resources.getBoolean(R.bool.navdrawer_link_item_web_view_handles_links);
        mForceUseWebView = resources.getBoolean(R.bool.navdrawer_link_item_force_use_web_view);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Keeps the page title equal to the row text. When the base constructor calls this,
     * NavDrawerItemWeb's constructor then overwrites mWebTitle.
     */
    public void setTitle(String title) {
        mWebTitle = title;
        super.setTitle(title);
    }
}
