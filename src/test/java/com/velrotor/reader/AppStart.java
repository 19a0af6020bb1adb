/*
 * Drives the app under Robolectric against a local content server and prints what each screen
 * shows. The start test launches the splash activity, then loops: wait for the next started
 * intent, print the current screen, and build the activity that intent names. It stops when
 * nothing starts or after six screens. The helpers serve, pointAt, runTasksInLine, nextStarted and
 * start are public static so other tests can use them. Call serve before building activities so
 * the URL strings reach the server, and call runTasksInLine before any task is executed.
 */
package com.velrotor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import contentserver.ContentServer;

/**
 * The app's start as a user sees it (README: mvn -q -o test -Dtest=AppStart, optionally
 * -Dlink=velrotor://view?name=bookmarks): the content server replacement over stubs/content,
 * SplashScreenActivity as the launcher starts it, then each screen that the previous one starts,
 * printed with its title and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 8089 matches the URLs in the app's string resources, so they reach this server
        // without rewriting.
        ContentServer.start(8089, new File("stubs/content"));
        // The host has no mounted storage of its own: mount the app's external files directory.
        File storage = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(storage, android.os.Environment.MEDIA_MOUNTED);
        // Registers stat figures for that directory so the StatFs calls in the storage code get
        // values.
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        try {
            String link = System.getProperty("link");
            // If a link is given as a system property, the app opens by that link; otherwise it
            // starts as the launcher would.
            Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
            // The limit of six screens makes the run end even when activities keep starting each
            // other.
            for (int i = 0; activity != null && i < 6; i++) {
                Intent next = nextStarted(activity, 5000);
                print(activity);
                activity = next == null ? null : start(next);
            }
        } finally {
            // Stopped in finally so the port is freed even when a screen throws.
            ContentServer.stop();
        }
    }

    /**
     * Starts the content server on a free port for a test and points the URL strings at it, as a
     * server-side configuration would (until the splash screen fetches the real one).
     */
    public static void serve() throws Exception {
        // Port 0 lets the server take any free port, and the base it returns replaces localhost
        // 8089 in the strings.
        pointAt(ContentServer.start(0, new File("stubs/content")));
    }

    /** Points the URL strings at a test's content server (again after the splash's configuration drops them). */
    public static void pointAt(String base) throws Exception {
        // Every string resource is checked by reflection. Only the ones holding the fixed server
        // URL are overridden, through insertKeyValue on Application.getVR(), so the resources
        // themselves stay as built.
        for (Field field : R.string.class.getFields()) {
            String value = RuntimeEnvironment.getApplication().getString(field.getInt(null));
            if (value.contains("http://localhost:8089")) {
                Application.getVR().insertKeyValue(field.getName(), value.replace("http://localhost:8089", base));
            }
        }
    }

    /** Runs the app's background tasks in line. */
    public static void runTasksInLine() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Runs each task on the thread that calls execute, so its results are ready when
                // execute returns.
                command.run();
            }
        });
    }

    /**
     * Runs the main looper (and lets worker threads run) until the activity starts another one,
     * or for at most millis. Returns the started intent or null.
     */
    public static Intent nextStarted(Activity from, long millis) throws InterruptedException {
        // Polls every 50 ms, idling the main looper first so that posted work runs. With 5000 that
        // makes 101 checks.
        for (long waited = 0; waited <= millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Creates and shows the activity an intent names, or says why it cannot.
     */
    public static Activity start(Intent intent) throws Exception {
        // An intent without a component uses its text as the name, which Class.forName can't find,
        // so that case also ends the chain.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.toString();
        System.out.println("-> " + name);
        try {
            return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            System.out.println("   not in the build yet (README: Not yet in the build)");
            return null;
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // Only the latest dialog is printed, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   [dialog]");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            // For a WebView, prints the last loaded URL and the text of any data loaded with a
            // base URL, with the HTML tags stripped.
            System.out.println("   [web " + web.getLastLoadedUrl() + "] " + (web.getLastLoadDataWithBaseURL() == null
                    ? "" : Html.fromHtml(web.getLastLoadDataWithBaseURL().data).toString().trim()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
