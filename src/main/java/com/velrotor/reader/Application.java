/*
 * Holds the process-wide context and a VolatileResources wrapper in static fields, which onCreate
 * sets once and the rest of the app reads through getAppContext and getVR. Startup first applies
 * the debug language override to the base resources, then wraps them. It then makes sure a unique
 * install id is stored, attaches Tag Manager tracking when allowed and schedules the auto download
 * alarm. The version and flavor helpers read the package manager or the generated BuildConfig.
 */
package com.velrotor.reader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.squareup.leakcanary.RefWatcher;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.template.BuildConfig;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.VolatileResources;
import com.velrotor.reader.utilities.statistic.GoogleTagManagerTracker;

import java.util.Locale;
import java.util.UUID;

/**
 * The app's process-wide state: the application context, the resources with server-side overrides
 * and the build facts.
 */
public class Application extends android.app.Application {

    private static final String TAG = Application.class.getSimpleName();
    /**
     * Both statics stay null until onCreate runs, so code that reads them earlier gets null.
     */
    private static Context sAppContext;
    private static VolatileResources sVolatileResources;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        Resources resources = super.getResources();
        // The locale is set before the wrapper is built, so the wrapper starts from resources that
        // already use the override language.
        setLocaleFromLanguagesResource(resources);
        sVolatileResources = new VolatileResources(sAppContext, resources);
        // An id is written only when none is stored, so once generated it stays the same across
        // launches.
        if (TextUtils.isEmpty(ReaderPreferenceUtilities.getPreferencesString(ReaderPreferences.PREF_UNIQUE_ID))) {
            ReaderPreferenceUtilities.setPreferenceValue(ReaderPreferences.PREF_UNIQUE_ID, UUID.randomUUID().toString());
        }
        L.v(TAG, "Started " + getVersionName());
        // Analytics goes to Tag Manager, unless there is no property id or the user opted out.
        if (!TextUtils.isEmpty(sVolatileResources.getString(R.string.google_analytics_property_id))
                && ReaderPreferenceUtilities.getPreferenceBoolean(ReaderPreferences.GOOGLE_ANALYTICS_ENABLED, true)) {
            TrackingUtilities.getTracker().addTracker(GoogleTagManagerTracker.getInstance());
        }
        // Schedules the auto download alarm when auto download is on.
        new AutoDownloadReceiver(this);
    }

    /**
     * A rotation changes the display sizes that the app's resources measure the screen by.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The framework's own resources supply the new display metrics. The wrapper is updated in
        // place, so anyone holding the object from getVR sees the change.
        sVolatileResources.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
    }

    public static VolatileResources getVR() {
        return sVolatileResources;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Flags 0 ask only for the basic package info. The app's own package always exists, so
            // the checked exception is rethrown as unchecked instead of every caller handling it.
            return sAppContext.getPackageManager().getPackageInfo(sAppContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    /**
     * Unlike isDebug, which follows the DEBUG flag of any debuggable build, this is true only when
     * the build type is named debug.
     */
    public static boolean isDebugBuildType() {
        return "debug".equals(BuildConfig.BUILD_TYPE);
    }

    public static boolean isVlqa() {
        return "vlqa".equals(BuildConfig.FLAVOR);
    }

    public static boolean isWrapper() {
        return "wrapper".equals(BuildConfig.FLAVOR);
    }

    /**
     * Applies the language chosen in the debug settings; without one the device's language stays.
     */
    @SuppressWarnings("deprecation")
    public static void setLocaleFromLanguagesResource(Resources resources) {
        String language = DebugPrefsUtil.getLanguage();
        if (TextUtils.isEmpty(language) || DebugPrefsUtil.DEFAULT.equals(language)) {
            return;
        }
        Locale locale = new Locale(language);
        // Locale.setDefault changes the default for the whole process, so number and date
        // formatting follow the override too, not just resource lookup.
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        // updateConfiguration changes this Resources object in place. That is why Application and
        // BaseActivity both call this before they wrap the resources.
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Leak watching is not part of this build: the disabled watcher is handed out.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return RefWatcher.DISABLED;
    }
}
