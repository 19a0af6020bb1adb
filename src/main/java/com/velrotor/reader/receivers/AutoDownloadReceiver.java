package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Used for scheduling repeated alarms which will download provisional (if any)
 * automatically.
 */
public class AutoDownloadReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = AutoDownloadReceiver.class.getSimpleName();

    public static final String AUTO_DOWNLOAD = "com.velrotor.reader.AUTO_DOWNLOAD";

    public static final int SECONDS_IN_A_DAY = 86400;

    // Hours to do auto download
    public static final int[] HOURS = { 0, 1, 2, 3, 4, 5, 6 };

    // Set by startDownload to tell whether the last auto download was actually started.
    private boolean autoDownloadStarted;

    public AutoDownloadReceiver() {
        // No-argument constructor used when the system instantiates the receiver from a broadcast.
        super();
    }

    /**
     * Constructing with a context schedules the first alarm when auto download is enabled; the
     * download flag is false so the next hour in HOURS today may be chosen.
     */
    public AutoDownloadReceiver(Context context) {
        // Start the alarm if it's enabled
        final boolean useAutoDownload = ReaderPreferenceUtilities.getPreferenceBoolean(
                "com.velrotor.reader.use_auto_download",
                Application.getVR().getBoolean(R.bool.auto_download_default_value));
        if (useAutoDownload) {
            startAlarm(context, false);
        }
    }

    @Override
    public void onReceive(final Context c, Intent intent) {
        // The application context is captured because the async task outlives this receiver call
        // and uses it after onReceive returns.
        final Context context = c.getApplicationContext();
        L.d(TAG, "onReceive with intent " + intent.toString());
        final PowerManager.WakeLock wakeLock = createPartialWakeLock(c);
        // The wake lock times out after one hour, so it is dropped even if onPostExecute never
        // runs.
        wakeLock.acquire(TimeUnit.HOURS.toMillis(1));

        final WifiManager.WifiLock wifiLock = createWifiLock(c);
        // The WiFi lock keeps the radio up while waiting for and using WiFi; both locks are
        // released only in onPostExecute.
        wifiLock.acquire();

        if (Application.getVR().getBoolean(R.bool.auto_delete_enable)) {
            AsyncTask.execute(new AutoDelete());
        }

        AsyncTask<Void, Void, Boolean> startDownloadTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean issueDownloading = false;

                // wait for WiFi.
                boolean isNetworkAvailable = NetworksUtility.isNetworkAvailable();
                int connectionType = NetworksUtility.getConnectionType();
                // WiFi is waited for only when the current connection is neither WiFi nor Ethernet
                // and WiFi is not already connected.
                if (!isNetworkAvailable
                        || (connectionType != ConnectivityManager.TYPE_WIFI && connectionType != ConnectivityManager.TYPE_ETHERNET)) {
                    if (!NetworksUtility.isWifiConnected()) {
                        L.d(TAG, "Waiting for WiFi.");
                        // First wait up to 5000 ms under the partial wake lock; on timeout, fall
                        // back to a full wake lock wait.
                        boolean connected = NetworksUtility.waitForWifi(5000);
                        if (!connected) {
                            L.d(TAG, "No WiFi connection, trying with full wake lock!");
                            // We did not connect to WiFi with a "partial" wake lock, so
                            // let's try to grap a full wake lock instead of giving up.
                            NetworksUtility.waitForWifiWithFullWakeLock(context);
                        }
                    }
                }

                // Connection type is read again because waiting may have changed the active
                // network.
                connectionType = NetworksUtility.getConnectionType();
                // Mobile data is used only if the user enabled "download_on_mobile_network"; with
                // no network nothing is downloaded but the next alarm is still scheduled.
                if (!NetworksUtility.isNetworkAvailable()
                        || (connectionType == ConnectivityManager.TYPE_MOBILE && !ReaderPreferenceUtilities.getPreferenceBoolean("download_on_mobile_network"))) {
                    L.d(TAG, "Not network for auto download, connection type = " + connectionType);
                } else {
                    try {
                        List<Provisional> provisionals = Provisional.getProvisionals();
                        // Only the first provisional in the list is considered; an empty list
                        // means there is nothing to download.
                        Provisional provisional = provisionals.isEmpty() ? null : provisionals.get(0);
                        // Is provisional from today?
                        if (provisional != null && isProvisionalFromToday(provisional)) {
                            final Catalog catalog = DatabaseHelper.getDatabaseHelper()
                                    .getCatalog(provisional.getCustomer(), provisional.getCatalog());
                            // Is already downloaded?
                            if (catalog == null || !catalog.checkPagesExists()) {
                                L.d(TAG, "Starting auto download of provisional " + provisional);
                                startDownload(provisional);
                                issueDownloading = autoDownloadStarted;
                            }
                        }
                    } catch (IOException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }

                // True makes the next alarm skip to tomorrow; false allows a later hour today.
                return issueDownloading;
            }

            @Override
            protected void onPostExecute(Boolean issueDownloading) {
                // Launch download service
                Intent downloadServiceIntent = new Intent(Application.getAppContext(), DownloadService.class);
                // The download service is started whether or not a download was issued.
                WakefulBroadcastReceiver.startWakefulService(context, downloadServiceIntent);

                // Schedule the next alarm
                startAlarm(context, issueDownloading);

                // Release the wakelocks
                if (wakeLock != null) {
                    // The one-hour timeout may already have released the wake lock, so isHeld
                    // guards against releasing twice.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

            }

        };
        startDownloadTask.execute();


    }

    /**
     * Create a partial wake lock that ensures the device will remain on and tasks
     * executed until the {@link android.os.PowerManager.WakeLock#release()} method
     * is called on it.
     */
    public static PowerManager.WakeLock createPartialWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        return wakeLock;
    }

    public static WifiManager.WifiLock createWifiLock(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock;
        // Before HONEYCOMB_MR1 the high-performance WiFi mode does not exist, so the full mode is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }
        else {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        }
        return wifiLock;
    }

    private void startDownload(Provisional provisional) {
        autoDownloadStarted = false;
        try {
            // Authenticate
            AuthenticateResponse authenticateResponse = Authenticate.authenticate(provisional);
            // Do some null/error check
            if (authenticateResponse == null || authenticateResponse.getError() != null) {
                L.e(TAG, "Could not start auto download: "
                        + ((authenticateResponse != null) ? authenticateResponse.getError() : "null"));
            } else {
                // Start download
                boolean downloadStarted = new DownloadManager().startDownload(provisional, authenticateResponse, true);
                autoDownloadStarted = downloadStarted;
                if (!downloadStarted) {
                    L.e(TAG, "Could not start auto download of provisional " + provisional.toString());
                }
            }
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Check whether the current time is before 23:01 on the provisional's publishing date.
     *
     * @param provisional the provisional to check
     * @return true if provisional is from today.
     */
    private boolean isProvisionalFromToday(Provisional provisional) {
        Calendar calendar = DateHelper.convertYYYYMMDD2Date(provisional.getPublished());
        // Calendar.HOUR is the 12-hour field, so whether this lands on 11:01 AM or PM depends on
        // the AM_PM value left by the date conversion.
        calendar.set(Calendar.HOUR, 23);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(System.currentTimeMillis());

        // True while now is before that cutoff, so an issue dated in the future also counts.
        return other.before(calendar);
    }

    /**
     * Start an alarm to auto download todays provisional at the next hour in {@link #HOURS} if not already downloaded.
     * @param context Context to use to start the alarm
     * @param issuedDownloading if true, the next alarm will start tomorrow, if false the next alarm may start today
     */
    private void startAlarm(Context context, boolean issuedDownloading) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long triggerAt = calculateNextTimeToStartAlarm(context, issuedDownloading);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, createPendingIntent(context));
    }

    private long calculateNextTimeToStartAlarm(Context context, boolean issueStartedDownloading) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        if (!DebugPrefsUtil.isAutoDownloadFrenzyEnabled()) {
            // HOURS must be ascending; the first entry both starts the loop default and marks the
            // tomorrow case.
            int alarmHour = HOURS[0];
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            for (int hour : HOURS) {
                // Picks the first listed hour strictly after the current hour. Example: at 03:40
                // the alarm is set to 04:00; at 06:10 or later no hour matches and HOURS[0] is
                // kept.
                if (currentHour < hour) {
                    alarmHour = hour;
                    break;
                }
            }
            calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
            // Start at 00 minutes and 00 seconds
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // Rolls to tomorrow when no later hour is left today or a download was just issued.
            // Example: at 06:10 the alarm becomes 00:00 tomorrow.
            if (alarmHour == HOURS[0] || issueStartedDownloading) {
                // 'HOURS[0]' hour tomorrow
                calendar.set(Calendar.HOUR_OF_DAY, HOURS[0]);
                // Adding 86400 seconds rather than one day makes a daylight-saving change shift
                // the result by an hour.
                calendar.add(Calendar.SECOND, SECONDS_IN_A_DAY);
            }
        } else {
            // If we have frenzy set alarm 2 minutes from now.
            calendar.add(Calendar.MINUTE, 2);
        }

        SimpleDateFormat sdf = new SimpleDateFormat(Application.getVR().getString(R.string.datetime));
        L.d(TAG, context.getString(R.string.log_debug_auto_download_alarm_time, sdf.format(calendar.getTime())));
        return calendar.getTimeInMillis();
    }

    private static PendingIntent createPendingIntent(Context context) {
        // Intent to be sent to this receiver when the alarm fires
        Intent alarmIntent = new Intent(context, AutoDownloadReceiver.class);
        alarmIntent.setAction(AUTO_DOWNLOAD);

        // Request code 0 and a fixed action make every call yield the same PendingIntent, so a new
        // alarm replaces the old and cancelAlarms matches it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // It is important to cancel using a PendingIntent that wraps an
        // equivalent Intent as defined by Intent.filterEquals(Intent), though
        // the extras can be different.
        alarmManager.cancel(createPendingIntent(context));
    }
}
