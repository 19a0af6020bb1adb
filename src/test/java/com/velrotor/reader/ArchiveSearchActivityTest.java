package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.LoginBuyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchActivityTest {

    private ArchiveSearchActivity mActivity;

    @Before
    public void openSearch() throws Exception {
        String base = ContentServer.start(0, new File("stubs/content"));
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("url_")) {
                String url = Application.getVR().getString(field.getInt(null));
                Application.getVR().insertKeyValue(field.getName(), url.replace("http://localhost:8089", base));
            }
        }
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        mActivity = Robolectric.buildActivity(ArchiveSearchActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    private ListView search(String query) {
        EditText field = (EditText) mActivity.findViewById(R.id.archive_search_query);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        return (ListView) mActivity.findViewById(R.id.archive_search_results);
    }

    private String message() {
        return ((TextView) mActivity.findViewById(R.id.archive_search_message)).getText().toString();
    }

    /** A word of an older edition's article is found, listed with its date and snippet, and opens. */
    @Test
    public void wordOfOlderEditionIsFoundAndOpens() {
        ListView results = search("harbour");
        assertEquals(1, results.getAdapter().getCount());
        android.view.View row = results.getAdapter().getView(0, null, results);
        assertEquals("2026-12-12", ((TextView) row.findViewById(R.id.archive_search_published)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.archive_search_snippet)).getText().toString().contains("Harbour reopens"));

        results.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(LoginBuyActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1001, ((Provisional) login.getSerializableExtra("catalog_id_key")).getCatalog());
    }

    /** An empty query is refused without a request; a word found nowhere says so. */
    @Test
    public void emptyQueryIsRefusedAndNoHitSaysSo() {
        search("   ");
        assertEquals(mActivity.getString(R.string.empty_search_watermark_text), message());
        assertEquals(0, search("zeppelin").getAdapter().getCount());
        assertEquals(mActivity.getString(R.string.search_no_results), message());
    }

    /** The archive grid's bounds: the oldest and newest dates of the customer's structure, or "". */
    @Test
    public void oldestAndNewestDatesComeFromTheStructure() throws Exception {
        assertEquals("2026-12-12", new ArchiveSearchActivity.GetOldNewestDateFromCustomer("demo", "1",
                ArchiveSearchActivity.GetOldNewestDateFromCustomer.DateFormatFromStructure.OLDEST_DATE).execute().get());
        assertEquals("2026-12-14", new ArchiveSearchActivity.GetOldNewestDateFromCustomer("demo", "",
                ArchiveSearchActivity.GetOldNewestDateFromCustomer.DateFormatFromStructure.NEWEST_DATE).execute().get());
        assertEquals("", new ArchiveSearchActivity.GetOldNewestDateFromCustomer("demo", "9",
                ArchiveSearchActivity.GetOldNewestDateFromCustomer.DateFormatFromStructure.OLDEST_DATE).execute().get());
    }
}
