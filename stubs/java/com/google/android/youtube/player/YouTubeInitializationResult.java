package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served here).
 * The stand-in player always initializes, so these only name the failures.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING, INTERNAL_ERROR;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // Shows only the name; the real dialog offers to install the service.
        return new AlertDialog.Builder(activity).setMessage(name()).create();
    }
}
