/*
 * Passes each incoming GCM broadcast to GCMIntentService as a wakeful start, so the device stays
 * awake until that service releases the wake lock, and marks the broadcast as handled.
 */
package com.velrotor.reader.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM broadcast and hands the message on to {@link GCMIntentService}, keeping the
 * device awake until the service is done.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The component is set on the received intent itself, so the service gets the message's
        // extras unchanged; startWakefulService holds a wake lock that the service must release
        // through completeWakefulIntent.
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName())));
        // Reports success to the sender of the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
