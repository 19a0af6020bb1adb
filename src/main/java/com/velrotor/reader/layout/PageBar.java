/*
 * Horizontal row that draws a bar under its children to mark the current spread.
 * onViewPagerPageChanged stores the pager position and scroll fraction and redraws. onDraw then
 * slides the bar from the current child toward the next one.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.velrotor.reader.R;

/**
 * The row of page items of a {@link PageBarHorizontalScrollView}, with an indicator under the
 * item of the current spread that follows the pager while it scrolls.
 */
public class PageBar extends LinearLayout {
    private static final int INDICATOR_HEIGHT_DP = 3;

    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private int mSelectedPosition;
    private float mSelectionOffset;

    public PageBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this line the indicator would never be
        // drawn.
        setWillNotDraw(false);
        mIndicatorPaint.setColor(context.getResources().getColor(R.color.theme_accent_1));
        // 3 dp converted to pixels and truncated, e.g. 6 px at density 2.0.
        mIndicatorHeight = (int) (INDICATOR_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A position with no matching child draws nothing instead of failing.
        if (mSelectedPosition >= getChildCount()) {
            return;
        }
        View selected = getChildAt(mSelectedPosition);
        int left = selected.getLeft();
        int right = selected.getRight();
        if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
            View next = getChildAt(mSelectedPosition + 1);
            // Linear blend toward the next child: if the current child spans 100 to 200 and the
            // next spans 200 to 300, an offset of 0.25 gives 125 to 225.
            left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
            right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
        }
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
