/*
 * A ListPreference whose selection dialog can be opened from code as well as by a tap.
 */
package com.velrotor.reader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AutoDeleteListPreference extends ListPreference {

    /**
     * The four-argument ListPreference constructor exists only from API 21, so this one must not
     * be called below Lollipop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoDeleteListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoDeleteListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoDeleteListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoDeleteListPreference(Context context) {
        super(context);
    }

    /**
     * Opens the dialog with no saved state to restore.
     */
    public void show() {
        showDialog(null);
    }

}
