package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

/**
 * A deep link as a screen's onResume hands it to BaseActivity (the kiosk does so for the link the
 * splash screen passes on).
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    private static Intent follow(BaseActivity screen, String link) throws Exception {
        screen.handleDeepLinking(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return AppStart.nextStarted(screen, 3000);
    }

    /** An edition link opens the login screen for it, or the reader once signed in; an unknown edition opens nothing. */
    @Test
    public void editionLinkOpensLoginOrReader() throws Exception {
        AppStart.serve();
        BaseActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertNull(follow(screen, "velrotor://open?catalog=9999"));
        Intent login = follow(screen, "velrotor://open?catalog=1002&page=2");
        assertEquals(LoginBuyActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1002, ((Provisional) login.getSerializableExtra("catalog_id_key")).getCatalog());
        assertEquals(2, login.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 0));
        // The target in the link's extras: an article ref with one slash names no page
        screen.handleDeepLinking(new Intent(Intent.ACTION_VIEW, Uri.parse("velrotor://open"))
                .putExtra("argument", "open").putExtra("catalog", "1002").putExtra("article", "1002/a2"));
        assertEquals(1002, ((Provisional) AppStart.nextStarted(screen, 3000).getSerializableExtra("catalog_id_key")).getCatalog());
        User.setCredentials("reader@example.com", "secret");
        assertEquals(SpreadActivity.class.getName(), follow(screen, "velrotor://open?catalog=1002").getComponent().getClassName());
    }

    /** A view link opens the screen it names and shows its toast; an unknown name opens nothing. */
    @Test
    public void viewLinkOpensNamedScreen() throws Exception {
        BaseActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertNull(follow(screen, "velrotor://view?name=nowhere"));
        assertEquals(SettingsActivity.class.getName(), follow(screen, "velrotor://view?name=settings&toast=Welcome").getComponent().getClassName());
        assertEquals("Welcome", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** An empty pair in a view link's query is passed over: the named screen opens and shows its toast. */
    @Test
    public void viewLinkWithEmptyQueryPairOpensNamedScreen() throws Exception {
        BaseActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals(SettingsActivity.class.getName(), follow(screen, "velrotor://view?name=settings&&toast=Welcome").getComponent().getClassName());
        assertEquals("Welcome", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
