package uk.co.senab.photoview;

import android.view.View;

/**
 * Stand-in for PhotoView's Compat (the app's PhotoView fork is not served): runs a Runnable on
 * the view's next animation frame.
 */
public final class Compat {

    private Compat() {
    }

    public static void postOnAnimation(View view, Runnable runnable) {
        // Skips PhotoView's pre-API-16 fallback.
        view.postOnAnimation(runnable);
    }
}
