/*
 * Tests the settings screen and what it drives: the auto download alarm and its download, auto
 * delete at start, sign-out, the licences dialog, the debug screen and the mobile network choices.
 * setUp serves a temporary copy of the sample content in which the date in the kiosk list is
 * replaced by today's, so the newest edition counts as current. It also mounts external storage
 * and gives it and the internal files directory free blocks. open builds SettingsActivity from an
 * intent and returns the preference fragment in its container. click calls a preference's click
 * listener directly.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;

import com.velrotor.reader.AppStart;
import com.velrotor.reader.InternalDebugActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Sample content whose newest edition is today's; url_* point at it; background work runs in line. */
    @Before
    public void setUp() throws Exception {
        // Clears the credentials so every test starts signed out and signs in only when it needs
        // to.
        User.clearCredentials();
        File content = mFolder.newFolder("content");
        FileUtils.copyDirectory(new File("stubs/content"), content);
        File kiosk = new File(content, "demo/kiosk.xml");
        // The date is formatted as yyyy-MM-dd and replaces the fixed date in the kiosk list, which
        // makes the newest edition today's edition.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        FileUtils.writeStringToFile(kiosk, FileUtils.readFileToString(kiosk, "UTF-8").replace("2026-12-14", today), "UTF-8");
        String base = ContentServer.start(0, content);
        AppStart.pointAt(base);
        AppStart.runTasksInLine();
        File storage = Storage.getInstance().getFile(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // Free blocks are registered for the external storage root, so downloads find room.
        ShadowStatFs.registerStats(storage, 1000, 1000, 1000);
        // The settings screen may choose the internal storage: it has room too.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000, 1000, 1000);
    }

    @After
    public void stopServer() {
        ContentServer.stop();
    }

    private static PreferenceFragment open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The fragment transaction is run now, so findFragmentById finds the fragment right away.
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the listener directly, so it runs without any preference view being laid out or
        // clicked.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * With more full editions than the server's configured count, the kiosk suggests auto delete and
     * its "Show me" opens the settings at the auto-delete choice; the drawer opens them too. The debug
     * screen, unlocked by its swipes, mails its page.
     */
    @Test
    public void settingsOpenFromKioskSuggestionAndDrawerWithLicencesAndDebugScreen() throws Exception {
        // The server's app configuration sets the suggestion count to 0, so one downloaded edition
        // is already more than that count.
        FileUtils.writeStringToFile(new File(mFolder.getRoot(), "content/config/app.json"),
                "{\"integer\":{\"auto_delete_suggestion_message_catalog_count\":0}}", "UTF-8");
        User.setCredentials("reader@example.com", "secret");
        Provisional provisional = Provisional.getProvisional("demo", 1001);
        assertTrue(new DownloadManager().startDownload(provisional, Authenticate.authenticate(provisional)));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Activity kiosk = AppStart.start(AppStart.nextStarted(splash, 10000));
        ShadowLooper.idleMainLooper();
        // The positive button of the suggestion dialog, its "Show me", starts the settings at the
        // auto-delete choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The suggested intent is taken off the queue first, because the drawer click then starts
        // a second settings activity.
        Intent suggested = shadowOf(kiosk).getNextStartedActivity();
        kiosk.findViewById(R.id.nav_drawer_item_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
        // Opened with the suggested intent, the settings show the auto-delete list at once, and
        // its second item reads after 1 day.
        PreferenceFragment fragment = open(suggested);
        AlertDialog autoDelete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("After 1 day", shadowOf(autoDelete).getItems()[1].toString());

        click(fragment, "open_source_licenses");
        fragment.getFragmentManager().executePendingTransactions();
        // The licences open as a dialog fragment tagged dialog_licenses once the pending
        // transactions run.
        assertNotNull(fragment.getFragmentManager().findFragmentByTag("dialog_licenses"));

        // Clicking the app summary opens the internal debug screen.
        click(fragment, "app_summary");
        Intent debug = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(InternalDebugActivity.class.getName(), debug.getComponent().getClassName());
        InternalDebugActivity screen = Robolectric.buildActivity(InternalDebugActivity.class, debug).setup().get();
        assertTrue(((android.widget.TextView) screen.findViewById(R.id.version)).getText().toString().startsWith("Version 2.2.0 (15)"));
        // the unlock: flings up, up, down, down, left, right, left, right on the overlay
        View overlay = screen.findViewById(R.id.internal_overlay);
        // Each swipe is a touch down at 100,300, a move halfway and a lift 200 px along its axis;
        // for example U gives dx 0 and dy -200 and ends at 100,100.
        for (char swipe : "UUDDLRLR".toCharArray()) {
            float dx = swipe == 'L' ? -200 : swipe == 'R' ? 200 : 0;
            float dy = swipe == 'U' ? -200 : swipe == 'D' ? 200 : 0;
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx / 2, 300 + dy / 2, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 300 + dy, 0));
        }
        View mail = screen.findViewById(R.id.button);
        // The mail button is only shown once the swipe sequence is complete.
        assertTrue(mail.isShown());
        mail.performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); // in the chooser
        // The mail text of the debug page includes the generic version tag line.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Generic version tag:"));
    }

    /** Sign out shows who is signed in (a subscription number too), then clears the credentials. */
    @Test
    public void signOutClearsCredentialsAndSummary() {
        // The subscription number set here must appear as the summary of the sign-out entry.
        User.setSubscription("A-123");
        PreferenceFragment fragment = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        assertEquals("A-123", fragment.findPreference("sign_out").getSummary());
        // The fragment manager is kept before the click because sign-out replaces the fragment in
        // the container.
        android.app.FragmentManager fragments = fragment.getFragmentManager();
        click(fragment, "sign_out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog clears the credentials, and the new fragment then has no sign-out
        // entry.
        assertFalse(User.hasCredentials());
        fragments.executePendingTransactions();
        PreferenceFragment shown = (PreferenceFragment) fragments.findFragmentById(R.id.settings_container);
        assertNull(shown.findPreference("sign_out"));
    }

    /** Turning auto download on sets the alarm at the next allowed hour; firing it downloads today's edition. */
    @Test
    public void autoDownloadAlarmDownloadsTheNewestEdition() throws Exception {
        User.setCredentials("reader@example.com", "secret");
        PreferenceFragment fragment = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        ((CheckBoxPreference) fragment.findPreference("com.velrotor.reader.use_auto_download")).setChecked(true);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Calendar expected = Calendar.getInstance();
        int hour = expected.get(Calendar.HOUR_OF_DAY);
        // Before 6 o'clock the alarm is set for the start of the next hour today, and from 6 on it
        // is set for midnight plus a day. For example, at 3:40 the trigger is 4:00, and at 14:10
        // it is 0:00 the next day.
        expected.set(Calendar.HOUR_OF_DAY, hour < 6 ? hour + 1 : 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        if (hour >= 6) {
            expected.add(Calendar.SECOND, AutoDownloadReceiver.SECONDS_IN_A_DAY);
        }
        // Compared in whole seconds, because the expected time and the alarm can differ in
        // milliseconds.
        assertEquals(expected.getTimeInMillis() / 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime / 1000);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set as the active network before the receiver fires.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Fires the receiver with the alarm's action as the alarm manager would.
        new AutoDownloadReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(AutoDownloadReceiver.AUTO_DOWNLOAD));
        ShadowLooper.idleMainLooper();
        Intent download;
        // Drains every started service, and each DownloadService intent is handled by hand.
        // Reflection is needed because onHandleIntent is protected and this test is in another
        // package.
        while ((download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(download.getComponent().getClassName())) {
                Method handle = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(DownloadService.class).create().get(), download);
            }
        }
        ShadowLooper.idleMainLooper();
        // Edition 1003, the one dated today in the kiosk list, is fully downloaded.
        assertTrue(DatabaseHelper.getDatabaseHelper().getCatalog("demo", 1003).checkPagesExists());
    }

    /** An alarm firing while the kiosk lists no editions downloads nothing and still sets the next alarm. */
    @Test
    public void autoDownloadAlarmWithEmptyKioskSchedulesNextAlarm() throws Exception {
        // The server's kiosk list for the issue is replaced by one with no items.
        FileUtils.writeStringToFile(new File(mFolder.getRoot(), "content/demo/kiosk.xml"), "<items></items>", "UTF-8");
        User.setCredentials("reader@example.com", "secret");
        PreferenceFragment fragment = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        ((CheckBoxPreference) fragment.findPreference("com.velrotor.reader.use_auto_download")).setChecked(true);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm scheduled by checking the box is cancelled, so the alarm checked below must
        // come from the receiver.
        AutoDownloadReceiver.cancelAlarms(RuntimeEnvironment.getApplication());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new AutoDownloadReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(AutoDownloadReceiver.AUTO_DOWNLOAD));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** Auto delete after 1 day, run by the start, removes an older edition and keeps a locked one. */
    @Test
    public void autoDeleteRemovesOldUnlockedEditionsOnly() throws Exception {
        User.setCredentials("reader@example.com", "secret");
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper();
        // Both editions are downloaded, so auto delete has an older one to remove.
        for (int number : new int[]{1001, 1002}) {
            Provisional provisional = Provisional.getProvisional("demo", number);
            assertTrue(new DownloadManager().startDownload(provisional, Authenticate.authenticate(provisional)));
        }
        Catalog locked = db.getCatalog("demo", 1002);
        // The lock is set on the object and then saved, because auto delete reads the stored
        // state.
        locked.setAutoDeletePrevention(true);
        db.updateCatalogPreventAutoDeleteState(locked);
        // The value 1 selects auto delete after 1 day.
        ReaderPreferenceUtilities.setPreferenceValue("auto_delete", "1");
        // The splash start runs auto delete, which removes edition 1001 and keeps the locked
        // edition 1002.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(db.getCatalog("demo", 1001));
        assertNotNull(db.getCatalog("demo", 1002));
    }

    /** With "ask first" on, turning mobile downloads on and off again checks it again and keeps its stored choice. */
    @Test
    public void askFirstKeepsItsStoredChoiceThroughMobileDownloadsOnAndOff() {
        PreferenceFragment fragment = open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        CheckBoxPreference mobile = (CheckBoxPreference) fragment.findPreference("download_on_mobile_network");
        CheckBoxPreference askFirst = (CheckBoxPreference) fragment.findPreference("see_mobile_network_dialog");
        assertTrue(askFirst.isChecked());
        // Turning mobile downloads on disables the ask-first box, and turning them off enables it
        // again with its check kept.
        mobile.getOnPreferenceChangeListener().onPreferenceChange(mobile, true);
        assertFalse(askFirst.isEnabled());
        mobile.getOnPreferenceChangeListener().onPreferenceChange(mobile, false);
        assertTrue(askFirst.isChecked());
        // Reading with a default of false proves that true is the value actually stored.
        assertTrue(fragment.getActivity().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE)
                .getBoolean("see_mobile_network_dialog", false));
    }
}
