package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.velrotor.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String FALLBACK = "file:///android_asset/help.html";

    private static ShadowWebView open(String url) throws InterruptedException {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.openWebActivity(caller, url, FALLBACK, "Help", true, false);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("Help", web.getSupportActionBar().getTitle());
        ShadowWebView shadow = shadowOf((WebView) web.findViewById(R.id.webview));
        for (int i = 0; i < 100 && shadow.getLastLoadDataWithBaseURL() == null && shadow.getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadow;
    }

    @Test
    public void showsServerPageOrFallbackWhenServerIsDown() throws Exception {
        String url = ContentServer.start(0, new File("stubs/content")) + "/help.html";
        assertTrue(open(url).getLastLoadDataWithBaseURL().data.contains("Tap a cover"));
        ContentServer.stop();
        assertEquals(FALLBACK, open(url).getLastLoadedUrl());
    }
}
