/*
 * Builds the reader's settings screen from an XML preference resource and keeps it in step with
 * the "reader_preferences" shared preference file. Categories that the device or the resource
 * flags do not support are removed. onCreate runs each setup step once. After that,
 * onSharedPreferenceChanged reacts to stored changes by refreshing list summaries and by starting
 * or stopping cloud messaging, auto download alarms or auto delete flags. Picking a new storage
 * location moves the files on a background task with a progress dialog and a wake lock, and the
 * new value is stored only after the move succeeds; a media mount receiver rebuilds the storage
 * list, and onDestroy undoes both registrations made in onCreate.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.WindowManager;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.InternalDebugActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.OpenSourceLicensesDialog;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.RenameAndMoveFiles;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AutoDeleteListPreference;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens to its own preference file as well as to the widgets, so every registration made in
 * onCreate has a matching removal in onDestroy.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used both as the log tag and as the wake lock tag during storage moves.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Argument key; a true value makes onCreate open the auto delete list dialog as soon as the
     * screen is built.
     */
    public static final String OPEN_AUTO_DELETE = "extra_open_auto_delete";

    /**
     * The same "reader_preferences" file the preference manager is bound to, so values written
     * here and values written by the widgets land in one place.
     */
    private SharedPreferences mSharedPreferences;
    private Resources mResources;
    /**
     * Held so onDestroy can unregister the exact receiver instance that was registered on the
     * application context.
     */
    private ExternalStorageBroadcastReceiver mExternalStorageListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResources = Application.getVR();

        // Must run before addPreferencesFromResource, otherwise the widgets would bind to the
        // default preference file instead of "reader_preferences".
        getPreferenceManager().setSharedPreferencesName("reader_preferences");

        mSharedPreferences = getActivity().getSharedPreferences("reader_preferences",
                Activity.MODE_PRIVATE);

        // Listen for preference changes
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        //Preference addition
        addPreferencesFromResource(R.xml.preferences);

        //Mobile Network settings
        setupMobileNetworkSettings();

        // Each setup step looks preferences up by key, so all of them rely on the XML loaded
        // above; several remove whole categories depending on resource flags or device state.
        setupAutoDownloadPreferences();
        setupStorageLocationPreference();

        setupAutoDelete();
        setupGoogleAnalyticsPreferences();
        setupGoogleCloudMessagingPreferences();
        setupSignOut();

        setupOpenSourceLicenses();
        setupAppVersionInfo();

        // Register intent filter with external storage state.
        IntentFilter externalStorageIntentFilter = new IntentFilter();
        externalStorageIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        externalStorageIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry file-scheme data, so without this scheme the filter would
        // match none of them.
        externalStorageIntentFilter.addDataScheme("file");
        mExternalStorageListener = new ExternalStorageBroadcastReceiver();
        // Registered on the application context rather than the activity, so onDestroy must
        // unregister it from that same context.
        Application.getAppContext().registerReceiver(mExternalStorageListener, externalStorageIntentFilter);

        // Auto open AutoDelete settings
        boolean openAutoDelete = getArguments().getBoolean(OPEN_AUTO_DELETE, false);
        // Runs after every setup step, so the dialog opens over a fully configured list.
        if (openAutoDelete) {
            AutoDeleteListPreference preference = (AutoDeleteListPreference) findPreference("auto_delete");
            preference.show();
        }

    }

    @Override
    public void onDestroy() {
        // Both removals mirror the registrations in onCreate; skipping either would keep calling
        // into a destroyed fragment.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        Application.getAppContext().unregisterReceiver(mExternalStorageListener);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Any changed key that belongs to a ListPreference gets its summary reset to the chosen
        // entry label; keys with no widget give null and are skipped.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            setSummary(preference);
        }

        if (key.equals("com.velrotor.reader.google_cloud_messaging_enabled")) {
            // Falls back to the resource default when the key is absent, so registering or
            // unregistering follows the same default the checkbox shows.
            boolean enabled = sharedPreferences.getBoolean(key, Application.getVR().getBoolean(R.bool.google_cloud_messaging_default_value));
            if (enabled) {
                CloudMessagingUtilities.register(getActivity());                
            } else {
                CloudMessagingUtilities.unregister(getActivity());                
            }
        } else if (key.equals("com.velrotor.reader.use_auto_download")) {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            if (enabled) {
                // Enabling builds an AutoDownloadReceiver for the activity; disabling calls the
                // static cancelAlarms.
                AutoDownloadReceiver autoDownloadReceiver = new AutoDownloadReceiver(getActivity());                
            } else {
                AutoDownloadReceiver.cancelAlarms(getActivity());
            }
        } else if(key.equals("auto_delete")) {
            // Default comes from resources, so an absent key is read with the same value the list
            // shows.
            String autoDelete = sharedPreferences.getString("auto_delete", Application.getVR().getString(R.string.auto_delete_default_value));
            // When auto-delete is turned off, remove all previous preventAutoDelete-flags
            if(autoDelete.equals("0")) {
                // Runs on the thread pool, off the main thread, because it reads and updates the
                // catalog database.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
                        String SELECT_FULL_CONTENT = "partialcontent = '"
                                + AbstractCatalogData.PartialContent.Full.name() + "'";
                        // Only catalogs whose partialcontent column equals the Full name are
                        // loaded; of those, only flagged ones are written back, with one update
                        // per catalog.
                        ArrayList<Catalog> mListOfCatalogs = new ArrayList<Catalog>(databaseHelper.getCatalogs(null, null, SELECT_FULL_CONTENT));
                        for (Catalog catalog : mListOfCatalogs) {
                            if(catalog.getAutoDeletePrevention()) {
                                catalog.setAutoDeletePrevention(false);
                                databaseHelper.updateCatalogPreventAutoDeleteState(catalog);
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Casts to ListPreference, so callers must pass only list preferences; null is ignored.
     */
    public void setSummary(Preference preference) {
        if (preference != null) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }

    /**
     * Setup the mobile network settings preference.
     */
    private void setupMobileNetworkSettings() {
        // Remove the network category if the device lacks mobile network capability.
        ConnectivityManager cm = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network info, or an UNKNOWN state, is taken as a device without mobile data.
        // The whole network category is then removed, so its checkboxes are never set up.
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (activeNetwork == null || activeNetwork.getState() == NetworkInfo.State.UNKNOWN) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
            PreferenceCategory networkCategory = (PreferenceCategory) findPreference("network_category");
            preferenceScreen.removePreference(networkCategory);

        } else {
            //Download over mobile network
            CheckBoxPreference downloadOnMobilePreference = (CheckBoxPreference) findPreference(
                    "download_on_mobile_network");
            // The checkbox is set from the stored value, false by default, before its listener is
            // attached.
            boolean isDownloadOnMobileNetwork = mSharedPreferences.getBoolean("download_on_mobile_network", false);
            downloadOnMobilePreference.setChecked(isDownloadOnMobileNetwork);
            downloadOnMobilePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Writes the value and updates the checkbox itself, then returns false so the
                    // framework does not persist it a second time; the dependent dialog checkbox
                    // is refreshed from the new value.
                    boolean isChecked = (boolean) newValue;
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("download_on_mobile_network", isChecked);
                    editor.apply();
                    ((CheckBoxPreference) preference).setChecked(isChecked);
                    setupSeeMobileNetworkDialogPreference(isChecked);
                    return false;
                }
            });

            //Show dialog when downloading over mobile settings
            CheckBoxPreference showDialogPreferenceMobileSettings = (CheckBoxPreference) findPreference(
                    "see_mobile_network_dialog");
            // Applies the initial enabled and checked state of the dialog checkbox before its
            // listener is attached.
            setupSeeMobileNetworkDialogPreference(isDownloadOnMobileNetwork);
            showDialogPreferenceMobileSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same pattern as above: store the value, update the checkbox, and return
                    // false so the framework skips its own write.
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("see_mobile_network_dialog", (boolean) newValue);
                    editor.apply();
                    ((CheckBoxPreference) preference).setChecked((boolean) newValue);
                    return false;
                }
            });
        }
    }

    /**
     * Enable or disable the ask for permission checkbox depending on if we allow the users to download when not on wifi.
     */
    private void setupSeeMobileNetworkDialogPreference(boolean isDownloadOnMobileChecked) {
        CheckBoxPreference showDialogPreferenceMobileSettings = (CheckBoxPreference) findPreference(
                "see_mobile_network_dialog");
        // When mobile downloads are allowed, the ask checkbox is disabled and shown unchecked.
        // Persistence is switched off around setChecked(false), so the stored answer is kept and
        // comes back when mobile downloads are turned off again.
        if (isDownloadOnMobileChecked) {
            showDialogPreferenceMobileSettings.setEnabled(false);
            boolean persistent = showDialogPreferenceMobileSettings.isPersistent();
            showDialogPreferenceMobileSettings.setPersistent(false);
            showDialogPreferenceMobileSettings.setChecked(false);
            showDialogPreferenceMobileSettings.setPersistent(persistent);
        } else {
            showDialogPreferenceMobileSettings.setEnabled(true);
            // Re-enabled with the stored value, true by default, so the prompt shows unless the
            // user turned it off.
            showDialogPreferenceMobileSettings.setChecked(mSharedPreferences.getBoolean(
                    "see_mobile_network_dialog", true));
        }
    }

    /**
     * Setup the auto download settings preference.
     */
    private void setupAutoDownloadPreferences() {
        PreferenceCategory autoDownloadPrefs = (PreferenceCategory) findPreference("use_auto_download_category");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
        // A missing category or screen skips this step entirely.
        if (autoDownloadPrefs != null && preferenceScreen != null) {
            if (!Application.getVR().getBoolean(R.bool.auto_download_enable)) {
                // auto download is disabled in config
                preferenceScreen.removePreference(autoDownloadPrefs);
            } else {
                // auto download is enabled
                CheckBoxPreference downloadPref = (CheckBoxPreference) findPreference("com.velrotor.reader.use_auto_download");
                // The checked state uses the stored value and falls back to the configured default
                // when the key was never set.
                boolean defaultValue = Application.getVR().getBoolean(R.bool.auto_download_default_value);
                downloadPref.setSummary(ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.use_auto_download_summary));
                downloadPref.setChecked(mSharedPreferences.getBoolean("com.velrotor.reader.use_auto_download", defaultValue));
            }
        }
    }


    /**
     * Rebuilds the storage list from the storage directories each time it is called, so the free
     * space figures stay current. It is called from onCreate, after a completed move, and on media
     * mount or unmount.
     */
    private void setupStorageLocationPreference() {
        ListPreference storageLocationPreference = (ListPreference) findPreference("storage_location");
        if (storageLocationPreference != null) {
            storageLocationPreference.setOnPreferenceChangeListener(new StorageChangedListener());

            Storage storage = Storage.getInstance();
            File[] storageDirs = storage.getStorageDirs();

            List<SpannableString> entries = new ArrayList<>();
            List<CharSequence> entryValues = new ArrayList<>();

            // Index 1 is labelled as the SD card and index 0 as internal storage. Each entry is
            // added only when its directory exists and is mounted, and entries and entryValues are
            // appended together so their indexes match.
            if (storageDirs.length > 1 && (storageDirs[1] != null) && (storageDirs[1].exists()) && (isStorageDirMounted(storageDirs[1]))) {
                // SD card is present and mounted
                File filesDirSdCard = storageDirs[1];
                StatFs statFs = new StatFs(filesDirSdCard.getAbsolutePath());
                long freeBytes = Storage.getFreeBytes(statFs);
                entries.add(getEntryWithSpaceText(Application.getVR().getString(R.string.sd_card_storage), freeBytes));
                entryValues.add("SD_CARD");
            }

            // The primary directory is checked against the global external storage state rather
            // than the per-directory check used for index 1.
            if (storageDirs.length > 0 && (storageDirs[0] != null) && (storageDirs[0].exists()) && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                // Primary external storage, shown as internal storage
                File externalDir = storageDirs[0];
                StatFs statFs = new StatFs(externalDir.getAbsolutePath());
                long freeBytes = Storage.getFreeBytes(statFs);
                entries.add(getEntryWithSpaceText(Application.getVR().getString(R.string.internal_storage), freeBytes));
                entryValues.add("EXTERNAL");
            }

            // Entries may be empty when neither directory qualifies; no "INTERNAL" entry is ever
            // added to the list here.
            storageLocationPreference.setEntries(entries.toArray(new SpannableString[0]));
            storageLocationPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));

            // Called last so the stored value is checked against the freshly built entryValues.
            setStorageValueAndSummary(storageLocationPreference, entryValues);
        }
    }

    /**
     * Picks the shown value from the stored "storage_location" (default "EXTERNAL") and rewrites
     * the stored value when that location is no longer offered. Example: stored "SD_CARD" with the
     * card gone but external mounted gives entryValues ["EXTERNAL"], so "EXTERNAL" is stored and
     * selected; with neither offered, "INTERNAL" is stored.
     */
    private void setStorageValueAndSummary(ListPreference storageLocationPreference, List<CharSequence> entryValues) {
        String storageValue = ReaderPreferenceUtilities.getPreferencesString("storage_location", "EXTERNAL");

        if ("SD_CARD".equals(storageValue)) {
            if (entryValues.contains(storageValue)) {
                // Ok, let's choose sd card
                storageLocationPreference.setValue("SD_CARD");
                storageLocationPreference.setSummary(mResources.getString(R.string.sd_card_storage));
            } else if (entryValues.contains("EXTERNAL")) {
                // Use the external location
                ReaderPreferenceUtilities.setPreferenceValue("storage_location", "EXTERNAL");
                storageLocationPreference.setValue("EXTERNAL");
                storageLocationPreference.setSummary(mResources.getString(R.string.internal_storage));
            } else {
                // No other location available, choose internal storage
                ReaderPreferenceUtilities.setPreferenceValue("storage_location", "INTERNAL");
                storageLocationPreference.setValue("INTERNAL");
                storageLocationPreference.setSummary(mResources.getString(R.string.internal_storage));
            }
        } else if ("EXTERNAL".equals(storageValue) && entryValues.contains("EXTERNAL")) {
            // Ok, let's choose external
            storageLocationPreference.setValue("EXTERNAL");
            storageLocationPreference.setSummary(mResources.getString(R.string.internal_storage));
        } else {
            // No other location available, choose internal storage
            ReaderPreferenceUtilities.setPreferenceValue("storage_location", "INTERNAL");
            storageLocationPreference.setValue("INTERNAL");
            storageLocationPreference.setSummary(mResources.getString(R.string.internal_storage));
        }
    }

    /**
     * Returns whether storage directory mounted.
     *
     * @param storageDir the storage directory
     * @return true if mounted
     */
    private boolean isStorageDirMounted(File storageDir) {
        boolean storageDirMounted = true;
        // Before API 19 there is no per-directory state check, so the directory is assumed
        // mounted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Per-directory state check needs API 19
            storageDirMounted = Environment.getStorageState(storageDir).equals(Environment.MEDIA_MOUNTED);
        }
        return storageDirMounted;
    }

    // Appends the free space in GB below the entry title
    @NonNull
    private SpannableString getEntryWithSpaceText(String entry, long spaceInt) {
        // Worked example: 1610612736 free bytes / 1024^3 = 1.5, formatted with exactly one
        // fraction digit in the default locale as "1.5" (or "1,5"); a negative count gives only
        // the title. The spans start at entry.length(), so only the added line with the size text
        // is drawn at 80% size in gray.
        SpannableString entryText;
        if (spaceInt >= 0) {
            double space = spaceInt / 1024.0 / 1024.0 / 1024.0;
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMinimumFractionDigits(1);
            decimalFormat.setMaximumFractionDigits(1);
            String spaceDecimal = decimalFormat.format(space);
            String spaceText = "\n" + spaceDecimal + " GB " + mResources.getString(R.string.free);
            entryText = new SpannableString(entry + spaceText);
            entryText.setSpan(new RelativeSizeSpan(0.8f), entry.length(), entryText.length(), 0);
            entryText.setSpan(new ForegroundColorSpan(Color.GRAY), entry.length(), entryText.length(), 0);
        } else {
            entryText = new SpannableString(entry);
        }
        return entryText;
    }

    private void setupAutoDelete() {
        ListPreference autoDeletePreference = (ListPreference) findPreference("auto_delete");
        Preference storageSettingterms = autoDeletePreference;
        // The title is set before the enable check, so it is applied even when the item is then
        // removed.
        storageSettingterms.setTitle(ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.auto_delete_title));
        PreferenceGroup storageSettings = (PreferenceGroup) findPreference("storage_group");
        // Auto delete is removed from the storage group when the resource flag disables it.
        if (autoDeletePreference != null && storageSettings != null && !Application.getVR().getBoolean(R.bool.auto_delete_enable)) {
            storageSettings.removePreference(autoDeletePreference);
        }
    }

    private void setupGoogleCloudMessagingPreferences() {
        //Setup Google cloud messaging
        PreferenceCategory gcmPreferenceCategory = (PreferenceCategory) findPreference("com.velrotor.reader.google_push_messaging");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
        if (gcmPreferenceCategory != null && preferenceScreen != null) {
            // The category is removed when the hide flag is set or the sender id resource is
            // empty. Otherwise only the checkbox summary is filled in; the checkbox change itself
            // is handled by onSharedPreferenceChanged.
            boolean hide = Application.getVR().getBoolean(R.bool.hide_google_cloud_messaging_option);
            // If option is to hide or no sender id configure, remove the category
            boolean noSenderId = "".equals(Application.getVR().getString(R.string.google_cloud_messaging_app_sender_id));
            if (hide || noSenderId) {
                preferenceScreen.removePreference(gcmPreferenceCategory);
            } else {
                //Category exists
                CheckBoxPreference gcmOptOutPreference = (CheckBoxPreference) findPreference("com.velrotor.reader.google_cloud_messaging_enabled");
                gcmOptOutPreference.setSummary(ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.google_push_messaging_summary));
            }
        }
    }

    private void setupGoogleAnalyticsPreferences() {
        //Get category
        PreferenceCategory gaPreferenceCategory = (PreferenceCategory) findPreference("com.velrotor.reader.google_analytics");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
        if (gaPreferenceCategory != null && preferenceScreen != null) {
            boolean hide = Application.getVR().getBoolean(R.bool.hide_google_analytics_option);
            // Same rule for analytics: hidden by the flag or when the property id resource is
            // empty.
            boolean noProperty = "".equals(Application.getVR().getString(R.string.google_analytics_property_id));
            if (hide || noProperty) {
                // Don't show information about GA or the GA opt-out
                preferenceScreen.removePreference(gaPreferenceCategory);
            } else {
                //Category exists
                CheckBoxPreference gaOptOutPreference = (CheckBoxPreference) findPreference("com.velrotor.reader.google_analytics_enabled");
                // Writes the value with commit, which returns only after the write, and returns
                // true so the checkbox also takes the new value.
                gaOptOutPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean("com.velrotor.reader.google_analytics_enabled", (boolean) newValue);
                        editor.commit();
                        return true;
                    }
                });
            }
        }
    }

    private void setupOpenSourceLicenses() {
        setupOnPreferenceClickListener("open_source_licenses", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Any earlier licenses dialog with the same tag is removed in the same
                // transaction, so only one is shown; adding to the back stack lets Back close it.
                Fragment prev = fm.findFragmentByTag("dialog_licenses");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                OpenSourceLicensesDialog licensesDialog = new OpenSourceLicensesDialog();
                licensesDialog.show(ft, "dialog_licenses");
                return false;
            }
        });
    }

    private void setupAppVersionInfo() {
        Preference preference = findPreference("app_summary");
        if (preference != null) {
            // Tapping the app summary starts InternalDebugActivity and then sets L.debug.
            setupOnPreferenceClickListener("app_summary", new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Open the internal debug screen and turn on debug logging
                    Intent preferencesIntent = new Intent();
                    preferencesIntent.setClass(preference.getContext(), InternalDebugActivity.class);
                    startActivity(preferencesIntent);
                    L.debug = true;
                    return false;
                }
            });
        }
    }

    private void setupSignOut() {
        Preference signOut = findPreference("sign_out");

        if (signOut != null) {
            if (User.hasCredentials()) {
                String id = "";
                // The shown id uses the first value that is not empty: username, then subscription
                // number, then voucher.
                if (!TextUtils.isEmpty(User.getUsername())) { id = User.getUsername(); }
                else if (!TextUtils.isEmpty(User.getSubscriptionNumber())) { id = User.getSubscriptionNumber(); }
                else if (!TextUtils.isEmpty(User.getVoucher())) { id = User.getVoucher(); }

                // If username, subscription number and voucher are all empty, the summary stays an
                // empty string.
                signOut.setSummary(id);
                setupOnPreferenceClickListener("sign_out", new SignOutOnPreferenceClickListener());
            } else {
                // No one logged in: hide preference
                PreferenceCategory appCategory = (PreferenceCategory) findPreference("com.velrotor.reader.app");
                if (appCategory != null) {
                    appCategory.removePreference(signOut);
                }
            }
        }
    }

    /**
     * Keys with no preference are ignored, so callers need not check first.
     */
    private void setupOnPreferenceClickListener(String name, Preference.OnPreferenceClickListener listener) {
        Preference preference = findPreference(name);
        if (preference != null) {
            preference.setOnPreferenceClickListener(listener);
        }
    }

    /**
     * Passes sign out to the host only when it is a SettingsActivity; returning true marks the
     * click as handled either way.
     */
    private class SignOutOnPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Activity activity = getActivity();
            if (activity != null && activity instanceof SettingsActivity) {
                ((SettingsActivity) activity).showSignOutDialog();
            }
            return true;
        }
    }

    /**
     * Returning false at the end keeps the ListPreference from storing the new value at once; the
     * value is stored only in onPostExecute after the files have moved. A choice equal to the
     * stored one does nothing.
     */
    private class StorageChangedListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            final String storage = (String) newValue;
            // Same default as setStorageValueAndSummary, so an unset location counts as
            // "EXTERNAL".
            final String oldStorage = mSharedPreferences.getString("storage_location", "EXTERNAL");
            if (!storage.equals(oldStorage)) {
                if (!storage.equals(oldStorage)) {
                    final Activity activity = getActivity();
                    // With no attached activity the change is dropped, since the dialog, wake lock
                    // and window flag all need it.
                    if (activity != null) {
                        final ProgressDialog dialog = new ProgressDialog(activity);
                        dialog.setMessage(Application.getVR().getString(R.string.moving_publications_message));
                        // Not cancelable, so the screen stays blocked until onPostExecute
                        // dismisses the dialog.
                        dialog.setCancelable(false);
                        dialog.setIndeterminate(false);
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dialog.show();

                        final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (intent.getAction().equals("com.velrotor.reader.file.moved.action")) {
                                    // Counts arrive as long extras and are cast to int, and the
                                    // maximum is reset on every update. Example: moved 3 with
                                    // total 10 shows the bar at 3 of 10.
                                    int moved = (int) intent.getLongExtra("com.velrotor.areader.moved_files", 0);
                                    int total = (int) intent.getLongExtra("com.velrotor.areader.total_files", 0);
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.setMax(total);
                                        dialog.setProgress(moved);
                                    }
                                }
                            }
                        };
                        // Registered before the task starts so no progress broadcast is missed;
                        // onPostExecute unregisters it.
                        LocalBroadcastManager.getInstance(activity).registerReceiver(progressReceiver, new IntentFilter("com.velrotor.reader.file.moved.action"));

                        // Acquire a wakeLock so that a change of storage can be performed even though the screen has gone to sleep.
                        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                        // The 60 minute timeout releases the lock even if the task never finishes.
                        wakeLock.acquire(TimeUnit.MINUTES.toMillis(60)); // 60 minutes

                        // Prevent the screen from sleeping
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        AsyncTask<Void, Void, Boolean> moveFilesTask = new AsyncTask<Void, Void, Boolean>() {

                            // Set only when the move throws IOException; it selects an alert with
                            // that message over the generic toast.
                            String mErrorText = null;

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // getFile(null) gives the root directory of each location. If
                                // either is null, nothing is moved and the result is false with no
                                // error text.
                                File fromDir = Storage.getStorage(oldStorage).getFile(null);
                                File toDir = Storage.getStorage(storage).getFile(null);
                                boolean filesWasMoved = true;

                                if (fromDir != null && toDir != null) {    //Move Files
                                    try {
                                        RenameAndMoveFiles renameAndMoveFiles = new RenameAndMoveFiles();
                                        renameAndMoveFiles.moveFilesBetweenStorageLocation(fromDir, toDir);
                                    } catch (IOException e) {
                                        filesWasMoved = false;
                                        mErrorText = e.getMessage();
                                    }
                                } else {
                                    filesWasMoved = false;
                                }
                                return filesWasMoved;
                            }

                            @Override
                            protected void onPostExecute(final Boolean filesWasMoved) {
                                // Unregister broadcaster listening for progress
                                LocalBroadcastManager.getInstance(activity).unregisterReceiver(progressReceiver);

                                // Runs on the main thread after the task, in this order: stop
                                // progress updates, close the dialog, store the new location,
                                // report any failure, then release the wake lock and the window
                                // flag.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (filesWasMoved) {
                                    // Only a successful move stores the new location. The value
                                    // and summary are then set, and the list is rebuilt so its
                                    // free space reflects the moved files.
                                    ReaderPreferenceUtilities.setPreferenceValue("storage_location", storage);
                                    if ("SD_CARD".equals(storage)) {
                                        ((ListPreference) preference).setValue("SD_CARD");
                                        preference.setSummary(mResources.getString(R.string.sd_card_storage));
                                    } else if ("EXTERNAL".equals(storage)) {
                                        ((ListPreference) preference).setValue("EXTERNAL");
                                        preference.setSummary(mResources.getString(R.string.external_storage));
                                    } else {
                                        ((ListPreference) preference).setValue("INTERNAL");
                                        preference.setSummary(mResources.getString(R.string.internal_storage));
                                    }
                                    // The rebuild also re-runs setStorageValueAndSummary against
                                    // the entries available at that point.
                                    setupStorageLocationPreference();
                                }

                                // Give some feedback to the user
                                if (!filesWasMoved && (activity != null)) {
                                    // An IOException message is shown in a dismissible alert; a
                                    // null directory gives a short toast instead.
                                    if (mErrorText != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setMessage(mErrorText).setTitle(R.string.error)
                                                .setNeutralButton(R.string.ok, null)
                                                .setCancelable(true)
                                                .show();
                                    } else {
                                        String errorMovingFiles = ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.error_moving_files);
                                        Toast.makeText(activity, errorMovingFiles, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Release the wakeLock
                                if (wakeLock.isHeld()) {
                                    // isHeld guards against the 60 minute timeout having already
                                    // released the lock, since releasing a lock that is not held
                                    // throws.
                                    wakeLock.release();
                                }
                                // Stop preventing the screen from sleeping
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        };
                        // The thread pool executor lets the move run alongside other AsyncTasks
                        // instead of queuing behind them on the default serial executor.
                        moveFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Matches the mounted and unmounted filter set up in onCreate and rebuilds the storage list,
     * so the SD card entry appears or disappears with the card.
     */
    public class ExternalStorageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "ExternalStorageBroadcastReceiver got action " + intent.getAction());
            setupStorageLocationPreference();
        }
    }
}
