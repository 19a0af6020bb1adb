package com.velrotor.reader.receivers;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velrotor.reader.utilities.L;

import java.io.IOException;

/**
 * The implementation of {@link CloudMessaging} for Android GCM
 *
 * This class takes the Sender id and perform the GCM register process.
 * When the device has been registered the registration id is sent to
 * the service and the registration id is stored in persistent memory.
 */
public class GCMCloudMessaging implements CloudMessaging {
    private static final String TAG = GCMCloudMessaging.class.getSimpleName();

    public GCMCloudMessaging() {
        super();
    }

    @Override
    public void register(Context context, String senderId) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        try {
            String regid = gcm.register(senderId);
            CloudMessagingUtilities.sendRegisterNotification(regid);
            CloudMessagingUtilities.storeRegistrationId(context, regid);
        } catch (Exception e) {
            L.e(TAG, "GCM registration failed: " + e.getMessage());
        }
    }

    @Override
    public void unregister(Context context) {
        String regid = CloudMessagingUtilities.getRegistrationId(context);
        // An empty stored id means not registered, so nothing is done.
        if (!regid.isEmpty()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            try {
                // Unregister from GCM
                gcm.unregister();
                // Unregister from the GPS
                CloudMessagingUtilities.sendUnRegisterNotification(regid);
                // Unregister on this device
                CloudMessagingUtilities.storeRegistrationId(context, "");
            } catch (IOException e) {
                L.e(TAG, "GCM unregistration failed: " + e.getMessage());
            }
        }
    }

}
