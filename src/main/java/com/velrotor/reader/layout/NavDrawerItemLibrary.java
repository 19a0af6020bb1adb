/*
 * Nav drawer entry whose title, set after the base constructor, is the
 * navdrawer_item_my_publications string built by ResourcesUtilities, replacing the title
 * attribute.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class NavDrawerItemLibrary extends NavDrawerItemLayout {

    public NavDrawerItemLibrary(Context context, AttributeSet attrs) {
        super(context, attrs);
        String myPublicationsTerm = ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.navdrawer_item_my_publications);
        setTitle(myPublicationsTerm);
    }
}
