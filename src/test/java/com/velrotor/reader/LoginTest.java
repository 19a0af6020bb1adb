package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;

import contentserver.ContentServer;

/**
 * Signing in as a user meets it: the login screen that opening an edition shows, and the drawer
 * item that needs a signed-in user. The content server's users.txt lists reader@example.com/secret.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void stopServer() {
        ContentServer.stop();
        OpenIabHelper.setTestPurchases();
    }

    /** Types the user and a password, taps sign in, and waits while the spinner shows. */
    static void signIn(LoginBuyActivity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_username)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        for (int i = 0; i < 100 && login.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String string(int id) {
        return Application.getVR().getString(id);
    }

    /** Opening an edition without access: the login screen for it; mistakes keep it locked (the right password: KioskActivityTest). */
    @Test
    public void loginForEditionMistakes() throws Exception {
        AppStart.serve();
        BaseActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        screen.open(Provisional.getProvisional("demo", 1003), null, 0);
        LoginBuyActivity login = (LoginBuyActivity) AppStart.start(AppStart.nextStarted(screen, 5000));
        assertEquals(9001, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        View reset = login.findViewById(R.id.reset_password_button);
        signIn(login, " ");
        assertEquals(string(R.string.login_password_empty), ((EditText) login.findViewById(R.id.login_password)).getError().toString());
        assertEquals(View.GONE, reset.getVisibility());
        // The server's "No access!" is shown as the app's own text.
        signIn(login, "wrong");
        assertEquals(string(R.string.error_logging_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        ShadowToast.reset();
        reset.performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("A new password has been sent to your e-mail address.", ShadowToast.getTextOfLatestToast().trim());
    }

    /** The store's purchases (set by this test; the stand-in has none) are refused by the server: one login screen, no download. */
    @Test
    public void unpaidEditionStaysLocked() throws Exception {
        AppStart.serve();
        OpenIabHelper.setTestPurchases(new Purchase("inapp", "{\"orderId\":\"1\",\"productId\":\"demo_1003\",\"developerPayload\":\"demo/1003\"}"),
                new Purchase("subs", "{\"orderId\":\"2\",\"productId\":\"demo_subscription\"}"));
        BaseActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        screen.open(Provisional.getProvisional("demo", 1003), null, 0);
        assertEquals(LoginBuyActivity.class.getName(), AppStart.nextStarted(screen, 5000).getComponent().getClassName());
        assertNull(AppStart.nextStarted(screen, 1000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** A drawer item that validates: the not-signed-in dialog leads to the login screen, then the item opens. */
    @Test
    public void validatedDrawerItemNeedsSignIn() throws Exception {
        AppStart.serve();
        User.clearCredentials();
        BaseActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        View link = screen.findViewById(R.id.nav_drawer_item_link);
        // The click does not wait for the check: with no answer yet it returns at once
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
        long clicked = System.currentTimeMillis();
        link.performClick();
        assertTrue(System.currentTimeMillis() - clicked < 5000);
        AppStart.runTasksInLine();
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.you_are_not_logged_in), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LoginBuyActivity login = (LoginBuyActivity) AppStart.start(AppStart.nextStarted(screen, 3000));
        signIn(login, "secret");
        assertTrue(login.isFinishing());
        link.performClick();
        Intent page = AppStart.nextStarted(screen, 3000);
        assertEquals(string(R.string.link_to_navdrawer_item), page.getDataString());
        assertTrue(screen.isFinishing());
    }
}
