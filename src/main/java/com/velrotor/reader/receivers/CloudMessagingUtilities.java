/*
 * Glue between the app's settings, the messaging registration and the server. register and
 * unregister start the device registration on a background thread, while sendRegisterNotification
 * and sendUnRegisterNotification report a registration id to the server. The id itself is kept in
 * the app preferences under one key.
 */
package com.velrotor.reader.receivers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;

/**
 * Registers the device for push messages and tells the app's server about its registration id.
 */
public final class CloudMessagingUtilities {

    private static final String TAG = CloudMessagingUtilities.class.getSimpleName();
    /**
     * Preference key under which the registration id is kept.
     */
    private static final String REGISTRATION_ID = "com.velrotor.reader.gcm_registration_id";

    private CloudMessagingUtilities() {
    }

    /**
     * Registers in the background when push messages are turned on and a sender id is set up.
     */
    public static void register(final Context context) {
        final String senderId = Application.getVR().getString(R.string.google_cloud_messaging_app_sender_id);
        // The stored preference wins; the resource value is only the default used when no
        // preference is stored.
        boolean enabled = ReaderPreferenceUtilities.getPreferenceBoolean(ReaderPreferences.GOOGLE_CLOUD_MESSAGING_ENABLED,
                Application.getVR().getBoolean(R.bool.google_cloud_messaging_default_value));
        if (enabled && !TextUtils.isEmpty(senderId)) {
            // AsyncTask.execute runs the Runnable on the shared serial executor, so it queues
            // behind the app's other AsyncTasks.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    new GCMCloudMessaging().register(context, senderId);
                }
            });
        }
    }

    public static void unregister(final Context context) {
        // Runs whatever the settings say, unlike register.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                new GCMCloudMessaging().unregister(context);
            }
        });
    }

    public static void sendRegisterNotification(String regId) {
        notifyServer(R.string.url_gcm_register, regId);
    }

    public static void sendUnRegisterNotification(String regId) {
        notifyServer(R.string.url_gcm_unregister, regId);
    }

    private static void notifyServer(int urlId, String regId) {
        // Formatted with the customer prefix, the registration id and the device id, in that
        // order, for both url resources.
        String url = Application.getVR().getString(urlId, StringHelper.getCustomerPrefix(), regId,
                ReaderPreferenceUtilities.getPreferencesString(ReaderPreferences.PREF_UNIQUE_ID));
        try {
            // Blocks until the answer arrives, so callers must be off the main thread. The body is
            // not read, and a failure is only logged, with no retry.
            Utils.closeResponse(URLHelper.getHttpResponse(url));
        } catch (IOException e) {
            L.e(TAG, "Unable to tell the server about the registration: " + e.getMessage(), e);
        }
    }

    /**
     * @param regId the registration id, "" when unregistered
     */
    public static void storeRegistrationId(Context context, String regId) {
        ReaderPreferenceUtilities.setPreferenceValue(REGISTRATION_ID, regId);
    }

    /**
     * @return the stored registration id, "" when there is none
     */
    public static String getRegistrationId(Context context) {
        return ReaderPreferenceUtilities.getPreferencesString(REGISTRATION_ID);
    }
}
