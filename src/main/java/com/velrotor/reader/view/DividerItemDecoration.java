/*
 * Passes the context and orientation straight to the support library divider and adds nothing of
 * its own.
 */
package com.velrotor.reader.view;

import android.content.Context;

/**
 * The divider between list rows: recyclerview-v7's DividerItemDecoration under the app's name.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
