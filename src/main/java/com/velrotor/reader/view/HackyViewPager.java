/*
 * Wraps ViewPager's touch handling so that an IllegalArgumentException becomes a logged warning
 * instead of a crash.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velrotor.reader.utilities.L;

/**
 * A ViewPager that ignores the "pointerIndex out of range" errors that zoomable children cause.
 */
public class HackyViewPager extends ViewPager {
    private static final String TAG = HackyViewPager.class.getSimpleName();

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            L.w(TAG, "onInterceptTouchEvent - " + e.getMessage());
            // Returning false means the pager does not take over this event, so it carries on to
            // the child.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            L.w(TAG, "onTouchEvent - " + e.getMessage());
            // Returning false marks this event as not handled by the pager.
            return false;
        }
    }
}
