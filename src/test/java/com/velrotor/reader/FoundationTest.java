/*
 * Checks the app's base services, each test on its own. They cover the Application object's
 * context, resource overrides and device id, the debug language setting, URLHelper's handling of
 * HTTP answers and placeholders, and storage selection. The HTTP test starts a JDK HttpServer that
 * picks its answer from the request path, so success, a client error and a server error are all
 * produced locally and the server is stopped in a finally block.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.storage.ExternalStorage;
import com.velrotor.reader.utilities.storage.InternalStorage;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;

import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void applicationStartSetsUpContextResourcesAndDeviceId() {
        assertTrue(Application.getAppContext() != null);
        assertEquals(Application.getAppContext().getString(R.string.app_name), Application.getVR().getString(R.string.app_name));
        // The unique id is stored in preferences when the application starts, so it is already
        // non-empty before any test code runs.
        assertFalse(ReaderPreferenceUtilities.getPreferencesString("preference_unique_id").isEmpty());
        // A server-side override stored under the entry name wins over the packaged value.
        Application.getVR().insertKeyValue("app_name", "Override");
        assertEquals("Override", Application.getVR().getString(R.string.app_name));
    }

    @Test
    public void debugLanguageSettingChangesTheLocale() {
        // The default locale is restored in finally, so a locale changed here cannot leak into
        // later tests in the same JVM.
        Locale before = Locale.getDefault();
        // commit() writes synchronously, so the language value is in place before the locale is
        // set from it.
        PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).edit().putString(DebugPrefsUtil.LANGUAGE, "sv").commit();
        try {
            Application.setLocaleFromLanguagesResource(Application.getVR());
            assertEquals("sv", Application.getVR().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void httpResponseIsReturnedFor2xxAndRaisesHttpExceptionOtherwise() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; the real
        // port is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // /ok answers 200, /broken answers 500 and every other path answers 404; the body
                // names the code, so the answers can be told apart.
                int code = path.equals("/ok") ? 200 : path.equals("/broken") ? 500 : 404;
                byte[] body = ("answer " + code).getBytes("UTF-8");
                // The length sent is the exact byte count of the body; closing the body stream
                // then ends the exchange.
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // A 2xx answer is returned as the response itself; its body is read, then the response
            // is closed to release its connection.
            Response response = URLHelper.getHttpResponse(base + "/ok");
            assertEquals("answer 200", StreamHandling.getContent(response.body().byteStream()));
            response.close();
            for (String path : new String[]{"/missing", "/broken"}) {
                try {
                    URLHelper.getHttpResponse(base + path);
                    fail(path);
                } catch (HttpException e) {
                    // Non-2xx answers are thrown as HttpException carrying the status code: 404
                    // for the missing path and 500 for the broken one.
                    assertEquals(path.equals("/missing") ? 404 : 500, e.getCode());
                }
            }
            // Only a plain IOException passes; an HttpException here fails the test, so a
            // malformed URL must not be reported as an HTTP answer.
            try {
                URLHelper.getHttpResponse("not a url");
                fail();
            } catch (HttpException e) {
                fail("a malformed URL is no HTTP answer");
            } catch (IOException expected) {
                // the IllegalArgumentException is handed on as an IOException
            }
        } finally {
            // stop(0) stops at once without waiting for open exchanges; the finally block frees
            // the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void enrichUrlFillsTheKnownPlaceholdersAndRefusesOthers() {
        // The four known placeholders are filled, and a doubled opening bracket is written out as
        // one literal bracket, so the trailing part keeps a single bracket before x.
        assertEquals("http://host/demo/1/android/2.2.0/[x",
                URLHelper.enrichUrl("http://host/[CUSTOMER]/[FOLDER]/[PLATFORM]/[VERSION]/[[x"));
        try {
            // Any other bracketed key throws IllegalArgumentException instead of being left in the
            // URL.
            URLHelper.enrichUrl("http://host/[UNKNOWN]");
            fail();
        } catch (IllegalArgumentException expected) {
            // a key the app doesn't fill is a configuration mistake
        }
    }

    @Test
    public void storagePreferenceChoosesTheRootAndFilesAreWrittenBelowIt() throws IOException {
        // The host mounts no external storage by itself
        ShadowEnvironment.setExternalStorageState(Application.getAppContext().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // INTERNAL selects InternalStorage, whose root is the app's files folder.
        Storage internal = Storage.getStorage("INTERNAL");
        assertTrue(internal instanceof InternalStorage);
        assertEquals(Application.getAppContext().getFilesDir(), internal.getFile(null));
        // writeFile returns the number of bytes written, 3 for abc, and the nested relative path
        // can be written and found again under the root.
        assertEquals(3, internal.writeFile(new ByteArrayInputStream("abc".getBytes("UTF-8")), "paper/1/page.txt"));
        assertTrue(internal.doesFileExists("paper/1/page.txt"));
        // Unknown values fall back to the primary external storage; an SD card that isn't there has no root.
        Storage fallback = Storage.getStorage("NOWHERE");
        assertTrue(fallback instanceof ExternalStorage);
        assertEquals(Application.getAppContext().getExternalFilesDir(null), fallback.getFile(null));
        assertNull(Storage.getStorage("SD_CARD").getFile(null));
        // The default preference is EXTERNAL, and it can be written when mounted (the instance is
        // kept across tests, so the fresh one is checked).
        assertTrue(Storage.getInstance() instanceof ExternalStorage);
        assertTrue(fallback.isStorageWritable());
        // The writable external root also holds a .nomedia file, which keeps Android's media
        // scanner from indexing the app's files.
        assertTrue(new File(fallback.getFile(null), ".nomedia").exists());
    }
}
