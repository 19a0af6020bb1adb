/*
 * Tests the push path from start to screen. At start the app registers with cloud messaging and
 * sends the id to the app's server. A delivered message goes through the receiver the manifest
 * names to GCMIntentService, which posts a notification whose tap leads through the splash to a
 * popup in the kiosk. The last test checks the filters that post nothing. The handle helper runs
 * the intent service on one intent and reads back what it posted under its notification id.
 */
package com.velrotor.reader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velrotor.reader.AppStart;
import com.velrotor.reader.R;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void stopServer() {
        // Runs after every test, including the ones that never start a server.
        ContentServer.stop();
    }

    /** The start registers with the stand-in, and the app's server gets the registration id. */
    @Test
    public void startRegistersAndTellsTheServer() throws Exception {
        String base = ContentServer.start(0, new File("stubs/content"));
        // Only the fixed local host and port at the start of the resource URL is swapped for the
        // started server's base, so the path of the register endpoint stays.
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_gcm_register);
        // only this URL: the app configuration stays unreachable, so the splash keeps it
        com.velrotor.reader.Application.getVR().insertKeyValue("url_gcm_register", url.replace("http://localhost:8089", base));
        AppStart.runTasksInLine();
        // Setting up the splash activity starts the registration.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        String regId = "";
        // Polls at most 400 times with 50 ms sleeps, about 20 seconds, and an empty string means
        // no id is stored yet.
        for (int i = 0; i < 400 && regId.isEmpty(); i++) {
            // the registration runs on a worker thread of its own
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            regId = CloudMessagingUtilities.getRegistrationId(RuntimeEnvironment.getApplication());
        }
        // The stored id has the local- prefix, and the server's list holds it, which shows that
        // the app sent its id after registering.
        assertTrue(regId.startsWith("local-"));
        assertTrue(ContentServer.getPushRegistrations().contains(regId));
    }

    /** A delivered message becomes a notification whose tap opens the splash, then the kiosk's popup. */
    @Test
    public void deliveredMessageShowsNotificationThatOpensTheSplashAndKioskPopup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric registers no manifest receivers here: register the one the manifest names for the GCM action.
        Intent gcm = new Intent(GoogleCloudMessaging.ACTION_RECEIVE).setPackage(app.getPackageName());
        // First checks that the manifest declares GCMReceiver for the receive action.
        ResolveInfo declared = app.getPackageManager().queryBroadcastReceivers(gcm, 0).get(0);
        assertEquals(GCMReceiver.class.getName(), declared.activityInfo.name);
        app.registerReceiver(new GCMReceiver(), new IntentFilter(GoogleCloudMessaging.ACTION_RECEIVE));
        Bundle data = new Bundle();
        data.putString("message", "Extra edition out");
        // Idling after the delivery lets the registered receiver handle the broadcast and start
        // the intent service.
        GoogleCloudMessaging.getInstance(app).deliver(data);
        ShadowLooper.idleMainLooper();
        Intent wakeful = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), wakeful.getComponent().getClassName());
        // The service is run by hand on the intent the receiver started, and the notification's
        // text must equal the delivered message.
        Notification notification = handle(wakeful);
        assertEquals("Extra edition out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a pending intent, and its saved intent shows which activity a tap
        // would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        AppStart.serve();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        // The splash passes the tap on to the kiosk, which shows the message in a dialog fragment
        // tagged PUSH_NOTIFICATION once the looper idles.
        Activity kiosk = AppStart.start(AppStart.nextStarted(splash, 10000));
        ShadowLooper.idleMainLooper();
        DialogFragment popup = (DialogFragment) kiosk.getFragmentManager().findFragmentByTag("PUSH_NOTIFICATION");
        assertEquals("Extra edition out", ((TextView) popup.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Nothing is shown for a message meant for older versions, or with the opt-in off. */
    @Test
    public void versionFilterAndOptOutShowNothing() {
        // A highest_version extra that leaves out this app version makes the service post nothing.
        Intent old = new Intent().putExtra("message", "Update").putExtra("highest_version", "14");
        assertEquals(null, handle(old));
        // With the cloud messaging preference off, even a message with no version limit posts
        // nothing.
        ReaderPreferenceUtilities.setPreferenceValue(ReaderPreferences.GOOGLE_CLOUD_MESSAGING_ENABLED, false);
        assertEquals(null, handle(new Intent().putExtra("message", "Hello")));
    }

    /**
     * Builds and creates the service, runs the intent on the calling thread and returns null when
     * nothing was posted under the id the service uses.
     */
    private static Notification handle(Intent intent) {
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1337);
    }
}
