/*
 * Keys shared by the code that puts extras into Intents and Bundles and the code that reads them
 * back. Only the string values matter at runtime, so both sides must use the same constant. Most
 * values carry the "com.velrotor.reader." prefix. RESULT_FOUND, ROW_FOUND, RESULT_COUNT and
 * SHOW_SEARCH_RESULT have no prefix. GOOGLE_CLOUD_NOTIFICATION_ID is an int rather than a key.
 */
package com.velrotor.reader.activityhelper;

/**
 * Constants for finding passed data in Intents and Bundles.
 */
public interface Keys {
    /**
     * Like IS_ARCHIVE_ENABLED, this value uses the shorter "com.velrotor." prefix.
     */
    String STRUCTURE_FIRST_START = "com.velrotor.structure_first_start";
    String ACTIVITY_RESULT = "com.velrotor.reader.activity.result";

    String MESSAGE_ID = "com.velrotor.reader.message_id";
    String MESSAGE = "com.velrotor.reader.message";
    String LINK = "com.velrotor.reader.link";
    String LINK_FALLBACK = "com.velrotor.reader.link_fallback";

    String PARENT_ACTIVITY_CLASS_NAME = "com.velrotor.reader.class_name";

    String CANCELABLE = "com.velrotor.reader.cancelable";

    String ACTION_BAR_TITLE = "com.velrotor.reader.action_bar_title";
    String BILLING_SUPPORTED = "com.velrotor.reader.billing_supported";
    String LAYOUT_ITEM_VALUE = "com.velrotor.reader.item.layout_value";
    String LAYOUT_VALUE = "com.velrotor.reader.layout_value";
    String THEME = "com.velrotor.reader.theme";
    String CUSTOMER_PREFIX = "com.velrotor.reader.customer_prefix";
    String URL = "com.velrotor.reader.url";
    String WIDTH = "com.velrotor.reader.width";
    String HEIGHT = "com.velrotor.reader.height";
    String SELECTED_POSITION = "com.velrotor.reader.selected_position";
    String SOFTWARE_LAYER = "com.velrotor.reader.software_layer";
    String REVERSE_GALLERY = "com.velrotor.reader.reverse_gallery";
    String TITLE = "com.velrotor.reader.title";

    /**
     * Its value carries the ".model.content" package path, unlike the other keys in this group.
     */
    String EDITION = "com.velrotor.reader.model.content.edition";
    String CATALOG = "com.velrotor.reader.catalog";
    String PAGE = "com.velrotor.reader.page";
    String SECTION = "com.velrotor.reader.section";
    String SECTION_OBJECT = "com.velrotor.reader.section_object";
    String ARTICLE = "com.velrotor.reader.article";
    String SELECTED_CATEGORY = "com.velrotor.reader.selected_category";
    String TIME = "com.velrotor.reader.time";
    String QUERY = "com.velrotor.reader.query";
    String FOLDER_ID = "com.velrotor.reader.folder_id";
    String TEXT_SIZE = "com.velrotor.reader.text_size";
    String ARTICLE_REF_ID = "com.velrotor.reader.article_refid";
    String DIALOG_TAG = "com.velrotor.reader.dialog_tag";
    String DAY = "com.velrotor.reader.day";
    String MONTH = "com.velrotor.reader.month";
    String YEAR = "com.velrotor.reader.year";
    String PASSWORD = "com.velrotor.reader.password";
    String SCROLL = "com.velrotor.reader.scroll";

    /**
     * Unprefixed, so another extra with the same plain name in the same Bundle would overwrite it.
     */
    String RESULT_FOUND = "result_found";
    String SEARCH_RESULT = "com.velrotor.reader.search_archive_result";

    String TITLE_VIEW_ID = "com.velrotor.reader.title_view_id";
    String TITLE_ID = "com.velrotor.reader.title_id";
    String ICON_ID = "com.velrotor.reader.icon_id";
    String POSITIVE_ID = "com.velrotor.reader.positive_id";
    String NEGATIVE_ID = "com.velrotor.reader.negative_id";
    String WEB_VIEW_HANDLES_LINKS = "com.velrotor.reader.web_view_handles_links";
    String SHOW_TITLE = "com.velrotor.reader.show_title";
    String INTENT_ACTION_OPEN = "com.velrotor.reader.open";

    String BOOKMARKS_SYNC_TIME = "com.velrotor.reader.bookmarks_sync_time";
    String KIOSK_START_DATE = "com.velrotor.reader.kiosk_start_date";

    String ARCHIVE_RESULT_LIST = "com.velrotor.reader.archive_result_list";
    String IMAGE_CONTAINER = "com.velrotor.reader.image_container";

    String ROW_FOUND = "row_found";


    String PROVISIONAL = "com.velrotor.reader.provisional";

    /**
     * The only non-String constant here; it is a numeric identifier, not a Bundle key.
     */
    int GOOGLE_CLOUD_NOTIFICATION_ID = 1337;

    String PUSH_NOTIFICATION_MESSAGE = "com.velrotor.reader.push_notification_message";
    String HIT_ZONE_INDICATOR = "com.velrotor.reader.show_hit_zone_indicator";
    /**
     * Keys are case-sensitive, so the upper-case tail of this value, as of WAIT_TIME, must be
     * matched exactly.
     */
    String SPREAD_SEARCH = "com.velrotor.reader.SPREAD_SEARCH";
    String PAGE_BAR_BOTTOM = "com.velrotor.reader.page_bar_bottom";
    String AD_SHOWN = "com.velrotor.reader.ad_shown";
    String SHOW_ACTION_BAR = "com.velrotor.reader.show_action_bar";

    String SHOWING_PROGRESS = "com.velrotor.reader.showing_progress";
    String HAS_ARTICLES = "com.velrotor.reader.has_article";

    String KIOSK_TAB_NUMBER = "com.velrotor.reader.kiosk_tab_number";

    String URI_TARGET_CUSTOMER = "com.velrotor.reader.uri.target.customer";
    String URI_TARGET_PROVISIONAL = "com.velrotor.reader.uri.target.provisional";
    String URI_TARGET_PACKAGE = "com.velrotor.reader.uri.target.package";
    String IS_DIALOG = "com.velrotor.reader.is_dialog";
    String SUBSCRIPTION_MESSAGE = "com.velrotor.reader.subscription_message";

    String ARTICLE_SHOW_FULLSCREEN_BUTTON = "com.velrotor.reader.article.show.fullscreen.button";

    /**
     * Unprefixed like RESULT_FOUND and ROW_FOUND.
     */
    String RESULT_COUNT = "result_count";


    /**
     * Also unprefixed, while SEARCH_RESULT_SET just below uses the full prefix.
     */
    String SHOW_SEARCH_RESULT = "show_search_result";
    String SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set";
    /**
     * The value differs from the name, ending in "_false" and including ".fragments"; being only a
     * key, it sets no default.
     */
    String OVERRIDE_LANDSCAPE = "com.velrotor.reader.fragments.override_landscape_false";
    String PAGE_WATCHED_IN_PORTRAIT = "com.velrotor.reader.page_watched_in_portrait";
    String RSS_LIST_ITEM = "com.velrotor.reader.fragments.rss_list_item";
    /**
     * Uses the shorter "com.velrotor" prefix, not "com.velrotor.reader".
     */
    String IS_ARCHIVE_ENABLED = "com.velrotor.is_archive_enable";

    String IS_PAGE_BAR_SHOWING = "com.velrotor.reader.is_page_bar_showing";
    String STYLE = "com.velrotor.reader.style";
    String IS_STARTED_FROM_NOTIFICATION = "com.velrotor.reader.is_started_from_notification";
    String STARTING = "com.velrotor.reader.starting";
    String WAIT_TIME = "com.velrotor.reader.WAIT_TIME";
    String SEARCH_LOCAL = "com.velrotor.reader.search.local";
}
