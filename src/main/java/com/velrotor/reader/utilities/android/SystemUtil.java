/*
 * Answers device capability questions: whether the heap limit is small for the screen, whether
 * Google Play Services is usable, whether clip paths are supported, and what the device's Android
 * ID is. enableStrictMode turns on StrictMode policies for the calling thread and the whole
 * process.
 */
package com.velrotor.reader.utilities.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;

public class SystemUtil {
    private static final String TAG = SystemUtil.class.getSimpleName();

    public static boolean hasLowMemory(final Context context) {
        boolean lowMemory;
        final long heapSize = Runtime.getRuntime().maxMemory();

        final boolean isBigScreen = Screen.isBigScreen();

        // Low memory means either a big screen with a heap limit at or below small_heap, or any
        // screen with a limit strictly below very_small_heap. Both thresholds are integer
        // resources compared in bytes against Runtime.maxMemory().
        lowMemory = (isBigScreen && heapSize <= Application.getVR().getInteger(R.integer.small_heap))
                || heapSize < Application.getVR().getInteger(R.integer.very_small_heap);


        return lowMemory;
    }

    /**
     * Is heap size below large heap?
     * @return True if below
     */
    public static boolean isBelowLargeHeap() {
        boolean isBelow;
        final long heapSize = Runtime.getRuntime().maxMemory();

        // Inclusive: a heap limit exactly equal to large_heap counts as below.
        isBelow = heapSize <= Application.getVR().getInteger(R.integer.large_heap);

        return isBelow;
    }

    /**
     * Request code for the Play Services error dialog; the activity receives it in
     * onActivityResult when the user comes back from resolving the error.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Check the device to make sure it has the Google Play Services APK. Show a dialog in case the
     * user can fix the problem.
     */
    public static boolean checkPlayServices(final Activity activity) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false; a dialog is shown only when the error is
        // user-recoverable, and otherwise the failure is only logged.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                L.i(TAG, "Play Services not available.");
            }
            return false;
        }
        return true;
    }

    /**
     * Get the ANDROID ID of the device
     *
     * @return Android ID
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(Application.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns if device supports clip and clip path
     * @return True if supports the operation
     */
    public static boolean hasClipPathSupport() {
        // Clip path support requires API 18 (Jelly Bean MR2) or newer.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    /**
     * Enables strict mode
     */
    public static void enableStrictMode() {

        // The thread policy covers only the calling thread and logs disk reads, disk writes and
        // network access made there.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());

        // The VM policy applies to the whole process and, after logging, kills the process when a
        // SQLite object or closeable is leaked.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build());

    }

}
