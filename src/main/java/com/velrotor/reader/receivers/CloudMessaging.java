/*
 * Registration contract: register needs the sender id, and unregister needs only the context.
 */
package com.velrotor.reader.receivers;

import android.content.Context;

/**
 * A push messaging service that the device registers with.
 */
public interface CloudMessaging {

    void register(Context context, String senderId);

    void unregister(Context context);
}
