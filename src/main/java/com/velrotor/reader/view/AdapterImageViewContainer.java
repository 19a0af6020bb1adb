/*
 * Adds to ImageContainerView the setters for an adapter, the id of the image view in each item,
 * and a title view.
 */
package com.velrotor.reader.view;

import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrotor.reader.fragments.helper.ImageContainerView;

/**
 * An adapter view of image containers, with an optional title view.
 */
public interface AdapterImageViewContainer extends ImageContainerView {

    void setAdapter(BaseAdapter adapter);

    void setImageViewID(int id);

    void setTitleView(TextView textView);
}
