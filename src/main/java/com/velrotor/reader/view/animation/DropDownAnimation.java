/*
 * Changes a view's layout height on each animation frame, in a straight line over the interpolated
 * time, and requests a new layout after each change.
 */
package com.velrotor.reader.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the height of a view between its collapsed and expanded height.
 */
public class DropDownAnimation extends Animation {
    private final View mView;
    private final int mExpandedHeight;
    private final int mCollapsedHeight;
    private final boolean mExpand;

    public DropDownAnimation(View view, int expandedHeight, int collapsedHeight, boolean expand) {
        mView = view;
        mExpandedHeight = expandedHeight;
        mCollapsedHeight = collapsedHeight;
        mExpand = expand;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int from = mExpand ? mCollapsedHeight : mExpandedHeight;
        int to = mExpand ? mExpandedHeight : mCollapsedHeight;
        // Example: with collapsed 0 and expanded 200, expanding at time 0.25 gives 50. The view
        // must already have layout params.
        mView.getLayoutParams().height = (int) (from + (to - from) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation system that the view's bounds change while the animation runs.
        return true;
    }
}
