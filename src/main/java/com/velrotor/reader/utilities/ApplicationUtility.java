/*
 * Opens an installed app by its launch intent; otherwise it opens the app's store page, first
 * through the market scheme and then through the web page.
 */
package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens another installed app, or its store page when it is not installed.
 */
public final class ApplicationUtility {

    private ApplicationUtility() {
    }

    public static void openExternalApplication(Activity activity, String packageName) {
        // Null when the package is not installed or has no launchable activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // Used when no app handles market links; if no browser exists either, this
            // ActivityNotFoundException is not caught and reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
