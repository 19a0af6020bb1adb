/*
 * Nav drawer entry that opens the archive search screen and is shown only when the debug
 * preference for archive search is on.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.utilities.DebugPrefsUtil;

public class NavDrawerItemArchiveSearch extends NavDrawerItemLayout {


    public NavDrawerItemArchiveSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The preference is read only here, at construction.
        setVisibility(DebugPrefsUtil.isArchiveSearchEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void startActivity(){
        Intent intent = new Intent(getContext(), ArchiveSearchActivity.class);
        getContext().startActivity(intent);
    }
}
