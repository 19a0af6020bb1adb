/*
 * Reads debug and feature settings from the app's default SharedPreferences. When a key is
 * missing, each getter falls back either to the DEFAULT marker string or to a value bundled in app
 * resources, obtained through Application.getVR(). The two provider checks build on their matching
 * getters. The key constants at the bottom name each preference read here. Listeners can be
 * attached to these same default preferences, so callers can react when a value changes.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;

/**
 * Handles all optional debug preferences
 */
public class DebugPrefsUtil {
    /**
     * Process-wide mutable flag that lives only in memory. It is not stored in preferences, so it
     * starts as false again in each new process.
     */
    public static boolean showDebugMenu = false;

    /**
     * @param context that needs a reference to a sharedPreference object
     * @param provider to check against
     * @return boolean true if provider is selected
     */
    public static boolean isAdProvider(Context context, String provider) {
        String adProvider = getAdProvider(context);
        // A stored value equal to provider makes the result true.
        boolean retValue = adProvider.equals(provider);
        // When nothing was chosen (the stored value is still DEFAULT), every provider counts as
        // selected unless Application.isVlqa() or isWrapper() is true. In those cases only an
        // exact match counts. Example: stored DEFAULT, provider "x", both flags false gives true.
        if (DebugPrefsUtil.DEFAULT.equals(adProvider) && !Application.isVlqa() && !Application.isWrapper()) {
            retValue = true;
        }

        return retValue;
    }

    /**
     * @param context that needs a reference to a sharedPreference object
     * @param provider to check against
     * @return boolean true if provider is selected
     */
    public static boolean isAuthProvider(Context context, String provider) {
        String authProvider = getAuthProvider(context);
        boolean retVal = authProvider.equals(provider);
        // Same fallback as isAdProvider. An unset auth provider matches any name, except when
        // Application.isVlqa() or isWrapper() is true.
        if (DebugPrefsUtil.DEFAULT.equals(authProvider) && !Application.isVlqa() && !Application.isWrapper()) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * @param context that needs a reference to a sharedPreference object
     * @return String containing the selected provider
     */
    public static String getAdProvider(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the DEFAULT marker when the key was never written, which isAdProvider treats as
        // matching every provider.
        return sharedPref.getString(AD_PROVIDER, DebugPrefsUtil.DEFAULT);
    }

    /**
     * @param context that needs a reference to a sharedPreference object
     * @return String containing the selected provider
     */
    public static String getAuthProvider(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(AUTH_PROVIDER, DebugPrefsUtil.DEFAULT);
    }

    public static boolean isWebpSupportEnabled() {
        // Both conditions must hold: the resource flag and a device year class of 2013 or later.
        // No preference is read here, so a stored debug value cannot turn this on.
        return Application.getVR().getBoolean(R.bool.webp_support_enabled) && YearClass.get(Application.getAppContext()) >= 2013;
    }

    public static boolean isAutoDownloadFrenzyEnabled() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // A stored preference wins. When the key is absent, the bundled resource value decides, so
        // removing the key restores the build's default.
        return sharedPref.getBoolean(AUTO_DOWNLOAD_FRENZY, Application.getVR().getBoolean(R.bool.auto_download_frenzy));
    }

	public static boolean isDynamicStageEnabled() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // Same stored-value-then-resource rule as auto download.
        return sharedPref.getBoolean(DYNAMIC_STAGE_ENABLED, Application.getVR().getBoolean(R.bool.dynamic_stage_server));
	}

	public static boolean isArchiveEnabled() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // A stored value overrides the archive resource flag, and the resource applies only when
        // nothing is stored.
        return sharedPref.getBoolean(ARCHIVE, Application.getVR().getBoolean(R.bool.archive));
	}

	public static boolean isArchiveSearchEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // Independent of isArchiveEnabled; each flag is read separately, so one can be true while
        // the other is false.
        return sharedPref.getBoolean(ARCHIVE_SEARCH, Application.getVR().getBoolean(R.bool.archive_search));
	}

    public static boolean isArchiveShowsProvisionalsFromAllFoldersEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        return sharedPref.getBoolean(ARCHIVE_SHOWS_PROVISIONALS_FROM_ALL_FOLDERS, Application.getVR().getBoolean(R.bool.archive_shows_provisionals_from_all_folders));
    }

	public static boolean isRssEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // The stored override wins, otherwise the rss_enabled resource applies.
        return sharedPref.getBoolean(RSS_ENABLED, Application.getVR().getBoolean(R.bool.rss_enabled));
	}

    public static String getAnalyticsId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // Returns the DEFAULT marker rather than null when unset, so callers compare against
        // DEFAULT to tell that no override exists.
        return sharedPref.getString(ANALYTICS_KEY, DebugPrefsUtil.DEFAULT);
    }

    public static String getLanguage() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // Same DEFAULT fallback as the analytics id.
        return sharedPref.getString(LANGUAGE, DebugPrefsUtil.DEFAULT);
    }

    /**
     * Start listening for changes in the preferences
     * @param preferenceListener
     */
    public static void registerOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener preferenceListener) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // SharedPreferences does not keep a strong reference to the listener, so the caller must
        // hold one or callbacks may silently stop.
        sp.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * When we no longer need to be updated on preference changes, we unregister the listener.
     * @param preferenceListener
     */
    public static void unregisterOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener preferenceListener) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Must receive the same listener instance that was registered. Passing a different object
        // leaves the original one attached.
        sp.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    public static String getRateDaysUntil() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // Kept as a string, not a number, so callers parse it themselves and must handle the
        // DEFAULT marker, which is not numeric.
        return sharedPref.getString(RATE_THIS_APP_DAYS_UNTIL, DebugPrefsUtil.DEFAULT);

    }

    public static String getRateLaunchesUntil() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // Same string form and DEFAULT fallback as the days setting.
        return sharedPref.getString(RATE_THIS_APP_LAUNCHES_UNTIL, DebugPrefsUtil.DEFAULT);
    }

    public static boolean isRssCardsInKioskOpensLink() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // Stored override first, otherwise the bundled resource flag.
        return sharedPref.getBoolean(RSS_CARDS_IN_KIOSK_OPENS_LINK, Application.getVR().getBoolean(R.bool.rss_cards_in_kiosk_opens_link));
    }

    public static String getArchiveSearchAcrossPrefixes() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // Unlike the boolean flags, the fallback here is a string resource, so the result is never
        // the DEFAULT marker unless that resource holds it.
        return sharedPref.getString(ARCHIVE_SEARCH_ACROSS_PREFIXES, Application.getVR().getString(R.string.archive_search_customers));
    }

    public static boolean isSpreadLandscapeSinglePageZoomed() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
        // The fallback is a fixed false with no resource behind it, so this stays off in every
        // build until the preference is written.
        return sharedPref.getBoolean(SPREAD_LANDSCAPE_SINGLE_PAGE_ZOOMED, false);
    }

    /**
     * Shared marker for "no override chosen": the string getters return it for missing keys, and
     * the provider checks treat it as matching everything.
     */
    public static final String DEFAULT = "DEFAULT";

    /**
     * Preference keys. They must equal the keys under which the settings are written, otherwise
     * reads silently fall back to defaults.
     */
    public static final String AD_PROVIDER = "ad_provider";
    public static final String AUTH_PROVIDER = "authentication_provider";
    public static final String AUTO_DOWNLOAD_FRENZY = "auto_download_frenzy";
    public static final String WEBP_SUPPORT_ENABLED = "webp_support_enabled";
	public static final String DYNAMIC_STAGE_ENABLED = "dynamic_stage_enabled";
    public static final String ARCHIVE = "archive";
    public static final String ARCHIVE_SEARCH = "archive_search";
    public static final String ARCHIVE_SEARCH_ACROSS_PREFIXES = "archive_search_across_prefixes";
    public static final String ARCHIVE_SHOWS_PROVISIONALS_FROM_ALL_FOLDERS = "archive_shows_provisionals_from_all_folders";
    public static final String RSS_ENABLED = "rss_enabled";
    public static final String ANALYTICS_KEY = "analytics_key";
    public static final String LANGUAGE = "language";
    public static final String PUSH_CATEGORY_DEBUG = "push_category_debug";
    public static final String DEEP_LINK_PUSH = "send_deep_link_push";
    public static final String HTTP_LINK_PUSH = "send_http_link_push";
    public static final String PLAIN_TEXT_PUSH = "send_plain_text_push";
    public static final String DELETE_PURCHASE = "delete_purchase";
    public static final String RATE_THIS_APP_DAYS_UNTIL = "rate_this_app_days_until";
    public static final String RATE_THIS_APP_LAUNCHES_UNTIL = "rate_this_app_launches_until";
    public static final String ADD_SETTING = "add_setting";
    public static final String RSS_CARDS_IN_KIOSK_OPENS_LINK = "rss_cards_in_kiosk_opens_link";
    public static final String SPREAD_LANDSCAPE_SINGLE_PAGE_ZOOMED = "spread_landscape_single_page_zoomed";

}
