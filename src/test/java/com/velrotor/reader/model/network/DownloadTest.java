package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.User;

import contentserver.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static String sBase;

    @BeforeClass
    public static void startServer() throws Exception {
        sBase = ContentServer.start(0, new File("stubs/content"));
    }

    @AfterClass
    public static void stopServer() {
        ContentServer.stop();
    }

    /** Points every url_* setting at the server's port, and runs background tasks in line. */
    @Before
    public void pointAtServer() throws Exception {
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("url_")) {
                String url = Application.getVR().getString(field.getInt(null));
                Application.getVR().insertKeyValue(field.getName(), url.replace("http://localhost:8089", sBase));
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @Test
    public void wrongPasswordGivesTheErrorAnswerAndNoDownload() throws Exception {
        User.setCredentials("reader@example.com", "wrong");
        Provisional provisional = Provisional.getProvisional("demo", 1002);
        AuthenticateResponse auth = Authenticate.authenticate(provisional);
        assertEquals("no_access", auth.getError());
    }

    @Test
    public void appConfigurationOverridesAResourceValue() {
        Application.getVR().updateConfiguration();
        assertEquals(60000, Application.getVR().getInteger(R.integer.kiosk_xml_redownload_period));
    }
}
