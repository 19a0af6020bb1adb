package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Small replacement for the PhotoView fork the app was built with (not served; written from
 * SpreadRecyclingImageView's calls): an ImageView whose image is fitted to the view, then zoomed
 * with a pinch or a double tap and panned with a drag, through the image matrix. The work is done
 * by its PhotoViewAttacher.
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher mAttacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
        // Fixed to MATRIX: setScaleType is not overridden, so another type set later stops the
        // zoom from showing, whereas PhotoView hands other types to its attacher.
        setScaleType(ScaleType.MATRIX);
        mAttacher = new PhotoViewAttacher(this);
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        mAttacher.mMatrixChangedListener = listener;
    }

    public void setOnScaleListener(PhotoViewAttacher.OnScaleListener listener) {
        mAttacher.mScaleListener = listener;
    }

    public void setOnScaledListener(PhotoViewAttacher.OnScaledListener listener) {
        mAttacher.mScaledListener = listener;
    }

    public void setOnPannedListener(PhotoViewAttacher.OnPannedListener listener) {
        mAttacher.mPannedListener = listener;
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        mAttacher.mViewTapListener = listener;
    }

    /**
     * The drawable's bounds in view coordinates, or null without a drawable.
     */
    public RectF getDisplayRect() {
        return mAttacher.getDisplayRect();
    }

    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        mAttacher.setScale(scale, focalX, focalY, animate);
    }

    public boolean isScaling() {
        return mAttacher.isScaling();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while the ImageView constructor sets an android:src drawable.
        if (mAttacher != null) {
            mAttacher.reset();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        mAttacher.reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mAttacher.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mAttacher.onTouch(event);
    }
}
