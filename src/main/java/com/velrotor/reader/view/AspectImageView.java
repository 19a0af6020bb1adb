/*
 * Lets normal ImageView measuring settle the width, then replaces the height with one derived from
 * the ratio set through setAspectRatio.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that keeps the width it is given and takes its height from an aspect ratio.
 * A width or height of 0 (size unknown) leaves the default measuring.
 */
public class AspectImageView extends AppCompatImageView {

    private int mAspectWidth;
    private int mAspectHeight;

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        mAspectWidth = width;
        mAspectHeight = height;
        // A new ratio changes the measured height, so layout has to run again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mAspectWidth > 0 && mAspectHeight > 0) {
            int width = getMeasuredWidth();
            // Uses integer math: a width of 300 at a 4:3 ratio gives 225. The height spec is not
            // consulted.
            setMeasuredDimension(width, width * mAspectHeight / mAspectWidth);
        }
    }
}
