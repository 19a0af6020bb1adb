/*
 * Turns an incoming push message into a system notification when push messages are enabled in the
 * preferences. The handler reads the "message", "url" and "highest_version" extras and drops the
 * message when the installed version code is above highest_version. It then picks what a tap
 * opens: a view intent for a plain URL, a deep-link intent built by parseIntentUrl for an
 * "intent:" URL, or otherwise the splash screen carrying the message. The handler ends by handing
 * the intent to GCMReceiver.completeWakefulIntent, whether or not a notification was shown.
 */
package com.velrotor.reader.receivers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.NotificationHelper;

public class GCMIntentService extends IntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.d(TAG, "GCM did receive message");
        final Resources resources = Application.getVR();
        final boolean defaultValue = resources.getBoolean(R.bool.google_cloud_messaging_default_value);
        final boolean isGcmEnabled = ReaderPreferenceUtilities
                .getPreferenceBoolean("com.velrotor.reader.google_cloud_messaging_enabled", defaultValue);

        String message = null;
        if (intent != null && intent.getExtras() != null) {
            String extMessage = intent.getExtras().getString("message");
            if (extMessage != null) {
                message = extMessage;
            }
        }
        String url = null;
        if (intent != null && intent.getExtras() != null) {
            String extUrl = intent.getExtras().getString("url");
            if (extUrl != null) {
                url = extUrl;
            }
        }
        String highestVersionString = null;
        if (intent != null && intent.getExtras() != null) {
            String extHighestVersion = intent.getExtras().getString("highest_version");
            if (extHighestVersion != null) {
                highestVersionString = extHighestVersion;
            }
        }
        // -1 means no version filter, and it stays -1 when the extra is missing or not a number;
        // for example "abc" is logged and the message is still shown.
        int highestVersion = -1;
        if (highestVersionString != null) {
            try {
                highestVersion = Integer.parseInt(highestVersionString);
            } catch (NumberFormatException nfe) {
                L.e(TAG, nfe.getMessage(), nfe);
            }
        }
        // Both a message and the enabled preference are required; for example highest_version "12"
        // with version code 13 shows nothing.
        if (message != null && isGcmEnabled) {
            // If the filtering is set and the app version is higher than
            // the filter then we do not display the notification.
            if (highestVersion == -1 || Application.getVersionCode() <= highestVersion) {
                // We notify the user in the notification area
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notifyIntent;
                // An empty url counts as absent, so it falls through to the splash screen.
                if (url != null && url.length() > 0) {
                    notifyIntent = new Intent(Intent.ACTION_VIEW);
                    if (url.startsWith("intent:")) {
                        parseIntentUrl(notifyIntent, url);
                    } else {
                        notifyIntent.setData(Uri.parse(url));
                    }
                } else {
                    notifyIntent = new Intent(this, SplashScreenActivity.class);
                    notifyIntent.setAction(Intent.ACTION_VIEW);
                    notifyIntent.putExtra("com.velrotor.reader.push_notification_message", message);
                    notifyIntent.putExtra("com.velrotor.reader.is_started_from_notification", true);
                    int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
                    notifyIntent.addFlags(flag);
                }
                // The current time, cast to int, is the request code, so each message gets its own
                // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the extras of an
                // earlier one.
                int id = (int) System.currentTimeMillis();
                PendingIntent pendingIntent = PendingIntent.getActivity(this, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = NotificationHelper.createNotification(this, R.drawable.ic_stat_logo,
                        resources.getString(R.string.notification_headline), message, message, System.currentTimeMillis(), pendingIntent).build();
                // Because the notification id is fixed, a new message replaces the notification
                // already shown rather than adding another.
                notificationManager.notify(Keys.GOOGLE_CLOUD_NOTIFICATION_ID, notification);
            }
        }

        // Runs on every path, including ignored messages, so the wake lock held for this wakeful
        // intent is released.
        GCMReceiver.completeWakefulIntent(intent);
    }

    private void parseIntentUrl(Intent notifyIntent, String url) {
        String[] uris = url.split(";");
        L.d(TAG, "Deep link url: " + url);
        for (String uri : uris) {
            if (uri.startsWith("scheme=")) {
                // Only the text between the first and second '=' is used, so "scheme=a=b" yields
                // the scheme "a".
                String[] splittedUri = uri.split("=");
                if (splittedUri.length > 1) {
                    String scheme = splittedUri[1] + "://reader";
                    notifyIntent.setData(Uri.parse(scheme));
                } else {
                    L.e(TAG, "Scheme is missing in deep link");
                }
            } else if (uri.startsWith("package=")) {
                String[] splittedUri = uri.split("=");
                if (splittedUri.length > 1) {
                    String packageName = splittedUri[1];
                    notifyIntent.setPackage(packageName);
                } else {
                    L.e(TAG, "Package is missing in deep link");
                }
            } else if (uri.startsWith("S.")) {
                String[] splittedUri = uri.split("=");
                if (splittedUri.length > 1) {
                    String extraKey = splittedUri[0];
                    // Drops the "S." prefix, so the segment "S.page=4" becomes the extra key
                    // "page".
                    extraKey = extraKey.substring("S.".length(), extraKey.length());
                    String extraValue = splittedUri[1];
                    notifyIntent.putExtra(extraKey, extraValue);
                } else {
                    L.e(TAG, "Extra value is missing in deep link");
                }
            }
        }
    }
}
