/*
 * Nav drawer web item whose help URL, offline fallback, titles and tracking name come from app
 * resources, replacing the values read from layout attributes.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class NavDrawerItemHelp extends NavDrawerItemWeb {


    public NavDrawerItemHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getVR();
        mUrl = resources.getString(R.string.help_url);
        mFallbackUrl = resources.getString(R.string.help_fallback_url);
        // Offline use stays on only if it was already allowed and the fallback exists as a bundled
        // asset.
        mAvailableInOfflineMode = mAvailableInOfflineMode && ResourcesUtilities.existsAssetFile(mFallbackUrl);
        mWebTitle = resources.getString(R.string.help);
        setTitle(resources.getString(R.string.navdrawer_item_help));
        mTracking = "Help";
    }




}
