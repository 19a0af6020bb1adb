/*
 * A Gallery that writes the name of whichever child sits exactly at its horizontal centre into a
 * title TextView, and runs a PostUpdater only after the finger lifts. onSizeChanged stores the
 * centre, and each child's draw-time transformation hook compares against it. Touch events track
 * whether the finger is up, which canUpdateUI reports. On a lift, one delayed message is queued
 * for the handler, replacing any pending one. Nothing happens on those paths until setTitleView
 * and setPostUpdater are called.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.PostUpdater;

public class ImageContainerGallery extends Gallery implements AdapterImageViewContainer {

    private static final String TAG = ImageContainerGallery.class.getSimpleName();

    /**
     * Starts true, so updates are allowed before any touch.
     */
    private boolean fingerUp = true;
    private PostUpdater postUpdater = null;
    protected final Handler handler = new TouchHandler();
    /**
     * Stays 0 until the first size change.
     */
    protected int mCoveflowCenter;

    private static final int MESSAGE_UPDATE_PAGES = 1;

    protected int imageViewID = 0;
    /**
     * Prevents reposting the same name each time the same centred child is drawn.
     */
    private View lastCenterChild = null;
    protected TextView title = null;

    public interface Holder {

        /**
         * The getName method must be executed in the UI Thread.
         */

        String getName();

    }

    public ImageContainerGallery(Context context) {
        super(context);
    }

    public ImageContainerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageContainerGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int childCenter = getCenterOfView(child);
        // This needs an exact pixel match: with a centre of 150, a 100-wide child at left 100
        // matches (100 + 50).
        if (childCenter == mCoveflowCenter) {
            Holder holder = null;
            if (child.getTag() instanceof Holder) {
                holder = (Holder) child.getTag();
            }
            if (holder != null && title != null && child != lastCenterChild) {
                lastCenterChild = child;

                final Holder finalHolder = holder;
                // The text is posted rather than set while drawing, and Holder.getName must run on
                // the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        title.setText(finalHolder.getName());
                    }
                });

            }
        } else {
            // Off-centre children are redrawn so they are checked again as they scroll.
            child.invalidate();
        }

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        mCoveflowCenter = getCenterOfCoverflow();

        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    public boolean canUpdateUI() {
        return fingerUp;
    }

    @Override
    public void setPostUpdater(PostUpdater postUpdater) {
        this.postUpdater = postUpdater;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Both up and cancel count as a lift; any other action marks the finger as down.
        fingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (fingerUp && postUpdater != null) {
            int delay = Application.getVR().getInteger(R.integer.coverflow_animation_duration);
            Message msg = handler.obtainMessage(MESSAGE_UPDATE_PAGES, postUpdater);
            // Clearing first keeps only the newest lift pending, so repeated taps restart the
            // delay.
            handler.removeMessages(MESSAGE_UPDATE_PAGES);
            handler.sendMessageDelayed(msg, delay);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public void setImageViewID(int id) {
        imageViewID = id;
    }

    @Override
    public void setTitleView(TextView textView) {
        title = textView;
    }

    private int getCenterOfCoverflow() {
        // For example, width 400 with padding 20 left and 40 right gives 340 / 2 + 20 = 190.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    protected static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    /**
     * Static, so it holds no gallery reference; the PostUpdater arrives in msg.obj.
     */
    private static class TouchHandler extends Handler {

        public TouchHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_PAGES:
                    PostUpdater postUpdater = (PostUpdater) msg.obj;
                    postUpdater.postUpdate();
                    break;
            }
        }
    }

}
