/*
 * Drives the archive search screen against a content server that each test starts from the
 * stubs/content folder and that is stopped after each test. The search helper types a query, fires
 * the keyboard's search action and drains the main looper, so the result list and the message line
 * are read only after the posted work has run. The first test checks a hit's row and what clicking
 * it starts. The second checks the empty-query and no-hit messages. The third edits a copy of the
 * content so that it can reach the search from the kiosk's drawer and test the archive date
 * picker's lower bound and its handling of a day with no edition.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchActivityTest {

    /**
     * JUnit deletes this folder after each test, so the third test's edited copy of the content
     * never reaches another test.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private ArchiveSearchActivity mActivity;
    /**
     * Base address returned by the running content server; the third test replaces it with the
     * base of a server over its edited copy.
     */
    private String mBase;

    @Before
    public void openSearch() throws Exception {
        mBase = ContentServer.start(0, new File("stubs/content"));
        AppStart.pointAt(mBase);
        // Called before the activity is built, so it already applies to the work that starts
        // during the activity's setup.
        AppStart.runTasksInLine();
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers look them up by id.
        mActivity = Robolectric.buildActivity(ArchiveSearchActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Runs after every test, so each test begins with the server that openSearch starts.
        ContentServer.stop();
    }

    /**
     * Sets the query and triggers the search action as the keyboard's search key would. It returns
     * the result list only after the looper has run. For a refused query the list is not checked,
     * and the message is read instead.
     */
    private ListView search(String query) {
        EditText field = (EditText) mActivity.findViewById(R.id.archive_search_query);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Without this idle, the work posted to the main thread would not have run yet, and the
        // adapter could still hold the previous results.
        ShadowLooper.idleMainLooper();
        return (ListView) mActivity.findViewById(R.id.archive_search_results);
    }

    /**
     * Text of the status line under the query; the tests compare it with string resources, not
     * with literal text.
     */
    private String message() {
        return ((TextView) mActivity.findViewById(R.id.archive_search_message)).getText().toString();
    }

    /** A word of an older edition's article is found, listed with its date and snippet, and opens. */
    @Test
    public void wordOfOlderEditionIsFoundAndOpens() {
        ListView results = search("harbour");
        // Exactly one row, because only one article in the stub content contains the word.
        assertEquals(1, results.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, so the date and snippet fields can
        // be read without laying out the list.
        android.view.View row = results.getAdapter().getView(0, null, results);
        assertEquals("2026-12-12", ((TextView) row.findViewById(R.id.archive_search_published)).getText().toString());
        // The lowercase query still finds the capitalised phrase, so matching ignores case.
        assertTrue(((TextView) row.findViewById(R.id.archive_search_snippet)).getText().toString().contains("Harbour reopens"));

        // No credentials are set in this test, and the click starts the login screen for a result
        // instead of the reader.
        results.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();
        Intent login = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(LoginBuyActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries the matched edition as a Provisional under catalog_id_key; 1001
        // is the edition that contains the article.
        assertEquals(1001, ((Provisional) login.getSerializableExtra("catalog_id_key")).getCatalog());
    }

    /** An empty query is refused without a request; a word found nowhere says so. */
    @Test
    public void emptyQueryIsRefusedAndNoHitSaysSo() {
        // A query of blanks counts as empty, so it is trimmed before the emptiness check.
        search("   ");
        assertEquals(mActivity.getString(R.string.empty_search_watermark_text), message());
        // A second search in the same activity replaces the message: the adapter is empty and the
        // no-results text is shown.
        assertEquals(0, search("zeppelin").getAdapter().getCount());
        assertEquals(mActivity.getString(R.string.search_no_results), message());
    }

    /**
     * The kiosk's drawer opens the search; the archive grid's date picker stops at the oldest edition's date,
     * and a day without an edition shows the next one (an edition 1000 two days before 1001 makes the gap).
     */
    @Test
    public void drawerOpensSearchAndArchivePickerStopsAtOldestDateAndShowsTheNextEdition() throws Exception {
        // Works on a copy so that the shared stub folder stays unchanged for the other tests.
        File content = mTmp.newFolder();
        FileUtils.copyDirectory(new File("stubs/content"), content);
        File kioskXml = new File(content, "demo/kiosk.xml");
        String xml = FileUtils.readFileToString(kioskXml, "UTF-8");
        // Takes the last item block of the kiosk list, from its two-space indent up to the closing
        // items tag, as the model for an extra edition.
        String item = xml.substring(xml.lastIndexOf("  <item>"), xml.indexOf("</items>"));
        // Appends a clone with catalog 1000, dated two days before 1001, which leaves a day with
        // no edition between them.
        FileUtils.writeStringToFile(kioskXml, xml.replace("</items>", item.replace("1001", "1000").replace("2026-12-12", "2026-12-10") + "</items>"), "UTF-8");
        File structure = new File(content, "structure.xml");
        // Moves the structure file's date back to the cloned edition's date, so both files name
        // the new oldest edition.
        FileUtils.writeStringToFile(structure, FileUtils.readFileToString(structure, "UTF-8").replace("2026-12-12", "2026-12-10"), "UTF-8");
        // A second server over the edited copy; mBase is replaced so that the following pointAt
        // calls use it.
        mBase = ContentServer.start(0, content);
        AppStart.pointAt(mBase);
        // The splash screen runs as it does at launch, and the kiosk is started from the intent it
        // hands on.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = AppStart.nextStarted(splash, 10000);
        AppStart.pointAt(mBase); // the splash's app configuration drops the test's URL values
        Activity kiosk = AppStart.start(next);
        ShadowLooper.idleMainLooper();
        // Only the intent started by the drawer item is checked; the search screen itself is not
        // built here.
        kiosk.findViewById(R.id.nav_drawer_item_archive_search).performClick();
        assertEquals(ArchiveSearchActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
        ViewPager pager = (ViewPager) kiosk.findViewById(R.id.kiosk_view_pager);
        // The archive grid is the pager's last page; the looper is idled so that its fragment
        // exists before it is taken from the adapter's registered fragments.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        ((KioskFragmentPagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getAdapter().getCount() - 1)
                .getView().findViewById(R.id.archive_fab).performClick();
        // The archive button opens a DatePickerDialog, taken here as the latest dialog the shadow
        // has seen.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The minimum must be the cloned edition's date. The fixed Locale.US pattern keeps the
        // check independent of the default locale.
        assertEquals("2026-12-10", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(picker.getDatePicker().getMinDate())));
        // Picks the day between the two editions; Calendar months count from zero, hence the named
        // constant.
        picker.updateDate(2026, Calendar.DECEMBER, 11);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The picked day has no edition, so a message naming the picked day and the next edition's
        // day must appear somewhere in the kiosk's view tree.
        assertNotNull(KioskActivityTest.find(kiosk.getWindow().getDecorView(), kiosk.getString(R.string.selected_provisional_not_found, "11 Dec 2026", "12 Dec 2026")));
        // a customer folder without editions gives "" (never null)
        assertEquals("", new ArchiveSearchActivity.GetOldNewestDateFromCustomer("demo", "9",
                ArchiveSearchActivity.GetOldNewestDateFromCustomer.DateFormatFromStructure.OLDEST_DATE).execute().get());
    }
}
