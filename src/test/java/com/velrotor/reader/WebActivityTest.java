/*
 * Checks the drawer of a BaseActivity screen, using WebActivity as the host. The Help item opens a
 * web screen whose WebView is loaded either with the server's page as data or with a bundled asset
 * URL. A connectivity broadcast with no active network switches the online-only items off.
 * clickHelp is the shared path that opens Help and waits until the WebView has been given
 * something to load.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;


import com.velrotor.reader.ui.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import contentserver.ContentServer;

/**
 * The drawer of a BaseActivity screen (here a web page) and the web pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    private static ShadowWebView clickHelp(Activity screen) throws Exception {
        screen.findViewById(R.id.nav_drawer_item_help).performClick();
        // The drawer click starts the Help screen, and AppStart.start builds it from the intent
        // the host started.
        Activity help = AppStart.start(AppStart.nextStarted(screen, 3000));
        assertEquals("Help", help.getTitle());
        ShadowWebView page = shadowOf((WebView) help.findViewById(R.id.webview));
        // The page arrives asynchronously, so this polls up to 100 × 50 ms until either
        // loadDataWithBaseURL or loadUrl has been recorded; the caller checks which of the two it
        // was.
        for (int i = 0; i < 100 && page.getLastLoadDataWithBaseURL() == null && page.getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    /** The Help item shows the server's page, or its offline copy when the server is down. */
    @Test
    public void helpItemOpensPageOrOfflineCopy() throws Exception {
        AppStart.serve();
        Activity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertTrue(clickHelp(screen).getLastLoadDataWithBaseURL().data.contains("Tap a cover"));
        // The same host screen is reused with the server stopped, so the second Help load takes
        // the offline path.
        ContentServer.stop();
        assertEquals("file:///android_asset/help.html", clickHelp(screen).getLastLoadedUrl());
    }

    /** When the network goes, only the items that work offline stay enabled. */
    @Test
    public void networkLossDisablesOnlineOnlyItems() {
        Activity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        // Clearing the active network and then broadcasting CONNECTIVITY_ACTION tells the screen
        // that the connection is gone, and idling delivers the broadcast.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(R.id.nav_drawer_item_help).isEnabled());
        assertFalse(screen.findViewById(R.id.nav_drawer_item_info).isEnabled());
    }
}
