package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (not served here): register hands out a
 * registration id made on this machine, and deliver(Bundle) sends a message to the app as the GCM
 * broadcast does (action com.google.android.c2dm.intent.RECEIVE, the message data as extras).
 * No network is used.
 */
public class GoogleCloudMessaging {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static String sRegistrationId;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * A new instance on each call, so none keeps the context of an earlier (test) application;
     * the registration id is shared.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns the registration id of this machine, made on the first call. An empty sender id is
     * refused as GCM refuses it.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Unlike the real register, which throws IOException on the main thread, this runs on any
        // thread and returns one id whatever sender ids are given.
        synchronized (GoogleCloudMessaging.class) {
            if (sRegistrationId == null) {
                sRegistrationId = "local-" + UUID.randomUUID().toString();
            }
            return sRegistrationId;
        }
    }

    public void unregister() throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            sRegistrationId = null;
        }
    }

    /**
     * Delivers a message to this app as the GCM broadcast: each entry of data becomes an extra.
     */
    public void deliver(Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(mContext.getPackageName());
        intent.putExtras(data);
        mContext.sendOrderedBroadcast(intent, null);
    }
}
