/*
 * Starts SplashScreenActivity with a given intent and checks that it finishes and hands over to
 * the kiosk activity, with the content server either running or down. The start helper is the
 * shared path, and each test then inspects the kiosk intent it returns.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static final String KIOSK = "com.velrotor.reader.ui.KioskActivity";
    private static final String MESSAGE = "com.velrotor.reader.push_notification_message";

    @After
    public void stopServer() {
        // Stops the server that the push test starts, so no test sees a server left running by
        // another.
        ContentServer.stop();
    }

    /**
     * Builds and sets up the splash with the intent and takes the next activity it starts. It
     * asserts that the splash is finishing and that the next screen is the kiosk, then returns
     * that intent for the caller's own checks.
     */
    private static Intent start(Intent intent) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        Intent next = AppStart.nextStarted(splash, 10000);
        assertTrue(splash.isFinishing());
        assertEquals(KIOSK, next.getComponent().getClassName());
        return next;
    }

    /** The start fetches the app configuration and tells analytics; a push tap's message (no link) reaches the kiosk. */
    @Test
    public void pushStartLoadsConfigurationAndHandsMessageToKiosk() throws Exception {
        AppStart.serve();
        Intent push = new Intent(Intent.ACTION_VIEW).putExtra(MESSAGE, "Extra edition out")
                .putExtra("com.velrotor.reader.is_started_from_notification", true);
        Intent kiosk = start(push);
        assertEquals("Extra edition out", kiosk.getStringExtra(MESSAGE));
        // The push intent's ACTION_VIEW is not passed on, unlike the deep link's in the other
        // test.
        assertNull(kiosk.getAction());
        assertEquals(60000, Application.getVR().getInteger(R.integer.kiosk_xml_redownload_period));
        DataLayer analytics = TagManager.getInstance(null).getDataLayer();
        // Analytics pushes may arrive after the kiosk has started, so this polls up to 40 times at
        // 50 ms, about 2 seconds, before the final assertion.
        for (int i = 0; i < 40 && !analytics.getPushes().toString().contains("screenName=Splash"); i++) {
            Thread.sleep(50);
        }
        assertTrue(analytics.getPushes().toString().contains("screenName=Splash"));
    }

    /** A deep link goes on to the kiosk as a link; with the server down the start still goes on. */
    @Test
    public void deepLinkReachesKioskWithoutServer() throws Exception {
        // AppStart.serve is not called here, so the whole start runs with the content server down.
        Uri link = Uri.parse("velrotor://view?name=bookmarks");
        Intent kiosk = start(new Intent(Intent.ACTION_VIEW, link));
        assertEquals(Intent.ACTION_VIEW, kiosk.getAction());
        assertEquals(link, kiosk.getData());
    }
}
