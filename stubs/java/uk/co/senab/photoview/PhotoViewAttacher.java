package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * Small replacement for the PhotoView fork's PhotoViewAttacher (not served; written from
 * SpreadRecyclingImageView's calls). The image matrix is a base matrix that fits the drawable
 * into the view, followed by the user's zoom and pan. A pinch zooms between 1 and 4, a double
 * tap zooms to 2 and back to 1 (animated), a drag pans; the image is kept over the view, centred
 * where it is smaller. The listeners hear every scale step (onScale, before the matrix change),
 * the end of a pinch or animated zoom (onScaled), the end of a drag (onPanned), every matrix
 * change and single taps.
 */
public class PhotoViewAttacher {
    /**
     * Fixed at 1, 2 and 4; the public PhotoViewAttacher defaults to 1, 1.75 and 3 and lets callers
     * change them.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 4f;
    private static final long ZOOM_DURATION_MILLIS = 200;

    OnMatrixChangedListener mMatrixChangedListener;
    OnScaleListener mScaleListener;
    OnScaledListener mScaledListener;
    OnPannedListener mPannedListener;
    OnViewTapListener mViewTapListener;

    private final ImageView mView;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private boolean mPinched;
    private boolean mDragged;
    private float mFocusX;
    private float mFocusY;

    public PhotoViewAttacher(ImageView view) {
        mView = view;
        mScaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mPinched = true;
                mFocusX = detector.getFocusX();
                mFocusY = detector.getFocusY();
                float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
                zoomTo(scale, mFocusX, mFocusY);
                return true;
            }
        });
        // A double tap zooms; a double tap and drag must not zoom as well.
        mScaleDetector.setQuickScaleEnabled(false);
        // There is no fling: movement stops when the finger lifts, whereas the public attacher
        // keeps panning with a fling.
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                mDragged = true;
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                // A sideways drag at the image's edge goes to the parent (the pager) instead.
                RectF rect = getDisplayRect();
                boolean atEdge = rect == null || Math.abs(distanceX) > Math.abs(distanceY)
                        && (distanceX < 0 ? rect.left >= -1 : rect.right <= mView.getWidth() + 1);
                ViewParent parent = mView.getParent();
                if (parent != null && atEdge) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mViewTapListener != null) {
                    mViewTapListener.onViewTap(mView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between 2 and 1; the public attacher steps through the medium and
                // maximum scales before returning to the minimum.
                setScale(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY(), true);
                return true;
            }
        });
    }

    /**
     * The user's zoom: 1 is the drawable fitted to the view.
     */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    public boolean isScaling() {
        return mScaleDetector.isInProgress();
    }

    public RectF getDisplayRect() {
        Drawable drawable = mView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    /**
     * Takes any scale without a range check; the public attacher ignores a scale outside its
     * minimum and maximum.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (animate) {
            Compat.postOnAnimation(mView, new AnimatedZoom(getScale(), scale, focalX, focalY));
        } else {
            zoomTo(scale, focalX, focalY);
        }
    }

    /**
     * Fits the drawable to the view again and drops the user's zoom and pan.
     */
    void reset() {
        Drawable drawable = mView.getDrawable();
        mSuppMatrix.reset();
        mBaseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, mView.getWidth(), mView.getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    boolean onTouch(MotionEvent event) {
        if (mView.getDrawable() == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mPinched = false;
            mDragged = false;
            ViewParent parent = mView.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mPinched) {
                if (mScaledListener != null) {
                    mScaledListener.onScaled(getScale(), mFocusX, mFocusY, false);
                }
            } else if (mDragged && mPannedListener != null) {
                mPannedListener.onPanned();
            }
        }
        return true;
    }

    private void zoomTo(float scale, float focalX, float focalY) {
        float factor = scale / getScale();
        mSuppMatrix.postScale(factor, factor, focalX, focalY);
        // The scale is told before the matrix change.
        if (mScaleListener != null) {
            mScaleListener.onScale(getScale(), focalX, focalY);
        }
        apply();
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private void apply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            mSuppMatrix.postTranslate(offset(rect.left, rect.right, mView.getWidth()),
                    offset(rect.top, rect.bottom, mView.getHeight()));
        }
        mView.setImageMatrix(getDrawMatrix());
        if (rect != null && mMatrixChangedListener != null) {
            mMatrixChangedListener.onMatrixChanged(getDisplayRect());
        }
    }

    /**
     * The shift that centres an image side smaller than the view, or else closes a gap at its
     * start or end.
     */
    private static float offset(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private class AnimatedZoom implements Runnable {
        private final long mStartTime = SystemClock.uptimeMillis();
        private final float mFromScale;
        private final float mToScale;
        private final float mFocalX;
        private final float mFocalY;

        AnimatedZoom(float fromScale, float toScale, float focalX, float focalY) {
            mFromScale = fromScale;
            mToScale = toScale;
            mFocalX = focalX;
            mFocalY = focalY;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) ZOOM_DURATION_MILLIS);
            zoomTo(mFromScale + mInterpolator.getInterpolation(t) * (mToScale - mFromScale), mFocalX, mFocalY);
            if (t < 1f) {
                Compat.postOnAnimation(mView, this);
            } else if (mScaledListener != null) {
                mScaledListener.onScaled(getScale(), mFocalX, mFocalY, true);
            }
        }
    }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    public interface OnScaleListener {
        void onScale(float scaleFactor, float focusX, float focusY);
    }

    public interface OnScaledListener {
        void onScaled(float scaleFactor, float focusX, float focusY, boolean animated);
    }

    public interface OnPannedListener {
        void onPanned();
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
