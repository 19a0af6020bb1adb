/*
 * Recomputes the image matrix each time the view's bounds are set, before the base class applies
 * the new bounds.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that, with scale type MATRIX, scales its image to fill the view and anchors it at
 * the top, so only the bottom is cropped.
 */
public class TopCropImageView extends AppCompatImageView {

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable drawable = getDrawable();
        // Other scale types, a missing drawable, or a drawable without an intrinsic size are left
        // to ImageView.
        if (getScaleType() == ScaleType.MATRIX && drawable != null && drawable.getIntrinsicWidth() > 0
                && drawable.getIntrinsicHeight() > 0) {
            // The larger ratio makes the image cover the whole view. Example: a 1000 by 1000 image
            // in a 1080 by 1920 view scales by 1.92. With no translation the top left stays in
            // place and the rest spills past the right and bottom edges.
            float scale = Math.max((float) (r - l) / drawable.getIntrinsicWidth(),
                    (float) (b - t) / drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
