/*
 * Answers questions about the active network using the system's ConnectivityManager, which is
 * fetched fresh on every call so nothing is cached. The availability and type checks all go
 * through getActiveNetworkInfo and count a network only when it is connected, not when it is still
 * connecting. The waiting methods poll isWifiConnected on the calling thread, and the wake-lock
 * variant wraps that poll so the device stays awake for the whole wait.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;

import com.velrotor.reader.Application;

/**
 * The state of the device's network connection.
 */
public final class NetworksUtility {

    private static final String TAG = NetworksUtility.class.getSimpleName();
    private static final long WIFI_POLL_MS = 500;
    private static final long WIFI_WAKE_LOCK_TIMEOUT_MS = 30000;

    private NetworksUtility() {
    }

    /**
     * Returns null when the system gives no ConnectivityManager or there is no active network, and
     * callers treat both cases as offline.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean noNetworkAvailable() {
        return !isNetworkAvailable();
    }

    /**
     * @return the ConnectivityManager.TYPE_* of the active network, -1 when there is none
     */
    public static int getConnectionType() {
        NetworkInfo info = getActiveNetworkInfo();
        // Also gives -1 for a network that exists but is still connecting.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static boolean isWifiConnected() {
        return getConnectionType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Waits on the calling (worker) thread until Wi-Fi is connected or the timeout has passed.
     */
    public static boolean waitForWifi(long timeoutMs) {
        // Elapsed realtime keeps counting through deep sleep and ignores clock changes. A timeout
        // of 0 or less skips the loop and checks once. With 2000 ms the loop checks about four
        // times, 500 ms apart. This blocks, so it must not run on the main thread.
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        while (!isWifiConnected() && SystemClock.elapsedRealtime() < end) {
            SystemClock.sleep(WIFI_POLL_MS);
        }
        // Checks again so that Wi-Fi which arrived during the last sleep still counts.
        return isWifiConnected();
    }

    /**
     * Keeps the device awake with a full wake lock while it waits for Wi-Fi.
     */
    @SuppressWarnings("deprecation")
    public static boolean waitForWifiWithFullWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        // The timed acquire lets the lock lapse by itself after 30 s, even if the release below
        // never runs.
        wakeLock.acquire(WIFI_WAKE_LOCK_TIMEOUT_MS);
        try {
            return waitForWifi(WIFI_WAKE_LOCK_TIMEOUT_MS);
        } finally {
            // The timed lock may already have lapsed when the wait used the full timeout, and
            // releasing a lock that isn't held throws.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
