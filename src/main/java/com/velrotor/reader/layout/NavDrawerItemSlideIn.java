/*
 * Nav drawer entry that launches its configured activity with a left slide animation, loading the
 * class by name instead of through ActivityUtility.
 */
package com.velrotor.reader.layout;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

public class NavDrawerItemSlideIn extends NavDrawerItemLayout {
    private static final String TAG = NavDrawerItemSlideIn.class.getSimpleName();

    public NavDrawerItemSlideIn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Like the base launch, this adds the item ID, but it also passes the animation options.
     */
    protected void startActivity() {
        if (mActivityClass != null && mActivityClass.length() > 0) {
            Class<?> cls = null;
            try {
                // Needs a fully qualified class name; an unknown name is logged and nothing
                // starts.
                cls = Class.forName(mActivityClass);
                Intent intent = new Intent(getContext(), cls);
                // Store the ID of the navdrawer item clicked on.
                intent.putExtra(EXTRA_NAV_DRAWER_ITEM_ID, getId());
                // slide_in_left animates the new screen coming in and slide_out_left animates the
                // current one leaving.
                Bundle animationBundle = ActivityOptions.makeCustomAnimation(mBaseActivity,
                        R.anim.slide_in_left,
                        R.anim.slide_out_left)
                        .toBundle();
                // With the default request code of -1, no result is returned.
                mBaseActivity.startActivityForResult(intent, mRequestCode, animationBundle);
            } catch (ClassNotFoundException e) {
                L.e(TAG, e.getMessage(), e);
            }
        }
    }
}
