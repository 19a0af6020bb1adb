/*
 * Defines, as string constants, the name of the app's preference file and the names of its
 * preference categories and keys, plus a few fixed values stored under them. Other classes pass
 * these constants to the preference helpers. The validation provider, for example, reads the
 * device id through PREF_UNIQUE_ID.
 */
package com.velrotor.reader.activityhelper;

public interface ReaderPreferences {

    /**
     * The name of the preferences categories
     */
    public static final String GOOGLE_ANALYTICS_CATEGORY = "com.velrotor.reader.google_analytics";
    public static final String GOOGLE_CLOUD_MESSAGING_CATEGORY = "com.velrotor.reader.google_push_messaging";
    public static final String APP_CATEGORY = "com.velrotor.reader.app";
    /**
     * Unlike the other category names, this value has no package prefix, so code that matches
     * categories must use the constant rather than assume a common prefix.
     */
    public static final String AUTO_DOWNLOAD_CATEGORY = "use_auto_download_category";

    /**
     * The edition preferences
     */
    public static final String DEFAULT_CUSTOMER_PREFIX_KEY = "com.velrotor.reader.default_customer_prefix";
    /**
     * Saved data is looked up by these exact strings, so renaming a constant is harmless, but
     * changing its value loses whatever was already stored under the old string.
     */
    public static final String DEFAULT_FOLDER_ID_KEY = "com.velrotor.reader.default_folder_id";
    public static final String FULL_RSS_XML_LAST_DOWNLOADED_LEY = "com.velrotor.reader.full_rss_xml_last_downloaded_key";
    public static final String ZOOM_FACTOR_FOR_WEB_VIEW_KEY = "com.velrotor.reader.zoom_factor_for_web_view_key";
    public static final String AUTO_DOWNLOAD_PREFERENCE = "com.velrotor.reader.use_auto_download";
    /**
     * A plain id without the package prefix, unlike the edition keys around it.
     */
    public static final String PREFERENCE_SCREEN = "preference_screen";

    /**
     * The name of base preference file to use.
     */
    public static final String PREFERENCES = "reader_preferences";

    /**
     * Google Analytics settings
     */
    public static final String GOOGLE_ANALYTICS_ENABLED = "com.velrotor.reader.google_analytics_enabled";

    /**
     * Edition settings
     */
    public static final String EDITIONS_PREFERENCES = "com.velrotor.reader.use_editions";

    /**
     * Creation of demos settings
     */
    public static final String HAS_DEMO_CATALOG_BEEN_DOWNLOADED = "has_demo_catalog_been_downloaded";

    /**
     * If catalog has read earlier
     */
    public static final String CATALOG_READ_KEY = "catalog_read_key";

    /**
     * The latest version launch
     */
    public static final String LATEST_LAUNCHED_VERSION_CODE = "latest_launched_version_code";
    /**
     * A separate key from LATEST_LAUNCHED_VERSION_CODE, so the two can hold different version
     * codes at the same time.
     */
    public static final String LATEST_TRACKED_VERSION_CODE = "latest_tracked_version_code";

    public static final String CLEAR_EDITION_PREFERENCE = "com.velrotor.reader.clear_default_edition";

    /**
     * Read by StandardValidationProvider and sent as the udid parameter of the validation request.
     */
    public static final String PREF_UNIQUE_ID = "preference_unique_id";

    public static final String GOOGLE_CLOUD_MESSAGING_ENABLED = "com.velrotor.reader.google_cloud_messaging_enabled";

    /**
     * Identifiers without a package prefix, like the other plain ids in this interface.
     */
    public static final String OPEN_SOURCE_LICENSES_ID = "open_source_licenses";
    public static final String APP_SUMMARY_ID = "app_summary";

    public static final String SIGN_OUT = "sign_out";

    /**
     * Download preference settings
     */
    public static final String DOWNLOAD_ON_MOBILE_NETWORK = "download_on_mobile_network";
    public static final String SEE_MOBILE_NETWORK_DIALOG = "see_mobile_network_dialog";

    /**
     * The three constants that follow are storage location names written as upper-case strings, so
     * any comparison with them must match case exactly.
     */
    public static final String STORAGE_LOCATION = "storage_location";
    public static final String INTERNAL_STORAGE = "INTERNAL";
    public static final String EXTERNAL_STORAGE = "EXTERNAL";
    public static final String SD_CARD_STORAGE = "SD_CARD";
    /**
     * Stored under the short name "done_moving_files", not under the full constant name.
     */
    public static final String DONE_MOVING_FILES_TO_CURRENT_STORAGE_LOCATION = "done_moving_files";
    public static final String AUTO_DELETE = "auto_delete";
    public static final String AUTO_DELETE_SUGGESTION_SHOWN = "auto_delete_suggestion_message_shown";
    public static final String AUTO_DELETE_SUGGESTION_DISPLAY_MESSAGE = "auto_delete_suggestion_display_message";
}
