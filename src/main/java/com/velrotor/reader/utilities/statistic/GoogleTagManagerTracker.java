/*
 * Forwards app analytics events into the Google Tag Manager data layer as named events. Each event
 * carries nested maps that describe the publication, article, page, section, feed or ad involved.
 * getInstance creates a single instance lazily, and its construction starts an asynchronous
 * container load. Once a container loads successfully, a function-call macro is registered and
 * session-wide values (client, version, debug flag, customer, analytics property id) are pushed.
 * Every track method builds a map with DataLayer.mapOf, adds optional entries only for non-null
 * arguments, and pushes it through a data layer fetched fresh from TagManager on each call.
 */
package com.velrotor.reader.utilities.statistic;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The tag manager is the class that acts as a bridge between Google Tag Manager and our native code.
 */
public class GoogleTagManagerTracker extends AbstractTracker {

    private static final String TAG = GoogleTagManagerTracker.class.getSimpleName();
    /**
     * Read from resources when the class is initialised, so Application.getVR() must already work
     * the first time this class is touched.
     */
    private static final String GOOGLE_TAG_MANAGER_CONTAINER_ID = Application.getVR().getString(R.string.tag_manager_container_id);
    /**
     * Holds the shared instance handed out by getInstance; it stays null until the first call.
     */
    static GoogleTagManagerTracker mTracker;

    /**
     * The first call constructs the tracker, which starts the container load; later calls return
     * the same object without loading again.
     */
    public static GoogleTagManagerTracker getInstance() {
        if (mTracker == null) {
            mTracker = new GoogleTagManagerTracker();
        }
        return mTracker;
    }

    /**
     * Private so that instances come only from getInstance; each construction calls
     * createTagManager once.
     */
    private GoogleTagManagerTracker() {
        createTagManager();
    }

    /**
     * Asks TagManager for the container by id, passing the bundled raw resource as the default
     * container. Verbose SDK logging follows the app's own log switch L.isLog().
     */
    protected void createTagManager() {
        TagManager tm = TagManager.getInstance(Application.getAppContext());
        PendingResult<ContainerHolder> pending = tm.loadContainerPreferFresh(
                GOOGLE_TAG_MANAGER_CONTAINER_ID,
                R.raw.gtm_nw3fln_v15);
        tm.setVerboseLoggingEnabled(L.isLog());

        // The callback receives the holder once loading finishes or the ten-second wait runs out.
        // The holder is stored in ContainerHolderSingleton before the status check, so it is
        // published even when loading did not succeed.
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder cHolder) {
                ContainerHolderSingleton.setContainerHolder(cHolder);

                Container container = cHolder.getContainer();
                // An unsuccessful status returns early, so the macro is not registered and
                // initialTagPush is not called from here.
                if (!cHolder.getStatus().isSuccess()) {
                    return;
                }
                // Lets container tags call the "vl_analytics_code" macro, which
                // vlAnalyticsCodeCallback answers by choosing between debug and production codes.
                container.registerFunctionCallMacroCallback("vl_analytics_code", new vlAnalyticsCodeCallback());
                ContainerHolderSingleton.setContainerHolder(cHolder);

                // Runs only after the macro is registered and the holder is stored.
                initialTagPush();

            }
            // Wait at most ten seconds for the container to load
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Pushes session-wide values with no event name, so they stay in the data layer and later
     * events can read them. The property id comes from resources unless the debug preference holds
     * something other than "DEFAULT". For example, a preference of "DEFAULT" keeps the resource
     * id, while any other string replaces it and is logged.
     */
    protected void initialTagPush() {
        String analyticsPropertyId = Application.getVR().getString(R.string.google_analytics_property_id);
        String debugAnalyticsId = DebugPrefsUtil.getAnalyticsId();
        if (!"DEFAULT".equals(debugAnalyticsId)) {
            L.d(TAG, "Using GA debug id " + debugAnalyticsId);
            analyticsPropertyId = debugAnalyticsId;
        }
        // The version value joins the package name, the version name and a fixed literal with
        // spaces: for package "a.b" and version "3.1" it becomes "a.b 3.1 v2.16.04".
        getDataLayer().push(DataLayer.mapOf(
                "vl_value_client", "Android",
                "vl_value_version", Application.getAppContext().getPackageName() + " " + Application.getVersionName() + " v2.16.04",
                "vl_value_debug_mode", Application.isDebug(),
                "vl_value_customer", StringHelper.getPrimaryCustomerPrefix(),
                "vl_analytics_code_production", analyticsPropertyId));
    }

    /**
     * The scope text, query and result count are always sent. The publication context is added
     * only when a catalog is given, so searches outside a publication still fire.
     */
    @Override
    public void trackSearch(Catalog catalog, String queryString, Action scope, int resultCount) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_search_scope", scope.getText(),
                "vl_value_search_query", queryString,
                "vl_value_search_results", resultCount);
        if (catalog != null) {
            dataLayerMap.put("vl_value_publication", getPublicationContext(catalog));
        }
        getDataLayer().pushEvent("vl_event_search", dataLayerMap);
    }

    /**
     * Pushed as a plain variable rather than an event, so it fires nothing itself and is read by
     * later events.
     */
    @Override
    public void trackOrientation(boolean isScreenLandscape) {
        getDataLayer().push("vl_value_orientation", isScreenLandscape? "Landscape" : "Portrait");
    }

    /**
     * Uses the "openScreen" event and "screenName" key rather than the vl_ naming used by the
     * other events.
     */
    @Override
    public void trackScreenOpening(String screenName) {
        L.v(TAG,"Screen: "+screenName);
        getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", screenName));
    }

    /**
     * The publication map itself is the payload, so id, title and the other fields sit at the top
     * level rather than under vl_value_publication.
     */
    @Override
    public void trackPublicationOpening(Catalog catalog) {
        getDataLayer().pushEvent("vl_event_publication", getPublicationContext(catalog));
    }

    /**
     * The duration is passed through unchanged, in whatever unit the caller measured.
     */
    @Override
    public void trackPublicationClosed(Catalog catalog, long durationOfPublicationSession) {
        getDataLayer().pushEvent("vl_event_publication_closed", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_duration", durationOfPublicationSession));
    }

    @Override
    public void trackGalleryInteraction(Catalog catalog, Article article, long durationOfArticleSessionBeforeGalleryIsOpened) {
        getDataLayer().pushEvent("vl_event_gallery_interaction", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_article", getArticleContext(article),
                "vl_value_duration", durationOfArticleSessionBeforeGalleryIsOpened));
    }

    /**
     * Both flags are pushed as variables without an event, like the orientation value.
     */
    @Override
    public void trackInternetConnection(boolean doesAppHaveInternet, boolean isItAWifiConnection) {
        getDataLayer().push(DataLayer.mapOf(
                "vl_value_internet_available", doesAppHaveInternet,
                "vl_value_wifi_available", isItAWifiConnection));
    }

    /**
     * The reason string is sent under the authentication-type key.
     */
    @Override
    public void trackDownload(Catalog catalog, String reason, boolean wasTriggeredByAutoDownload) {
        getDataLayer().pushEvent("vl_event_download", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_download_authentication_type", reason,
                "vl_value_download_was_automatic", wasTriggeredByAutoDownload));
    }

    /**
     * Uses the Provisional overload of getPublicationContext, which counts sections from the
     * front-pages array instead of loading article data.
     */
    @Override
    public void trackPurchase(Provisional catalog, String productId, boolean success) {
        getDataLayer().pushEvent("vl_event_purchase", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_purchase_product_id", productId,
                "vl_value_purchase_success", success));
    }

    /**
     * vl_value_login_with_publication records whether a publication came with the login: true
     * together with its context when catalog is non-null, false otherwise.
     */
    @Override
    public void trackLogin(Provisional catalog, LoginMethod method, boolean success) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_login_method", method.getText(),
                "vl_value_login_success", success);
        if (catalog != null) {
            dataLayerMap.put("vl_value_publication", getPublicationContext(catalog));
            dataLayerMap.put("vl_value_login_with_publication", true);
        }
        else {
            dataLayerMap.put("vl_value_login_with_publication", false);
        }
        getDataLayer().pushEvent("vl_event_login", dataLayerMap);
    }

    /**
     * Uses the context without a section count, so ArticleDataHolder.loadData is not called for
     * the publication being deleted. For automatic deletion, the configured default auto-delete
     * value from resources is added as the setting.
     */
    @Override
    public void trackDeletePublication(Catalog catalog, boolean deletedByAutoDelete) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContextWithoutSections(catalog),
                "vl_value_delete_mode", deletedByAutoDelete ? "Automatic" : "Manual");

        if (deletedByAutoDelete) {
            dataLayerMap.put("vl_value_delete_setting", Application.getVR().getString(R.string.auto_delete_default_value));
        }
        getDataLayer().pushEvent("vl_event_delete", dataLayerMap);
    }

    /**
     * Sends the duration, the incomplete flag and the average speed as given by the caller.
     */
    @Override
    public void trackDownloadCompleted(Catalog catalog, long durationOfTheDownload, boolean incomplete, long averageDownloadSpeed) {
        getDataLayer().pushEvent("vl_event_download_completed", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_duration", durationOfTheDownload,
                "vl_value_download_incomplete", incomplete,
                "vl_value_download_avg_speed", averageDownloadSpeed));
    }

    /**
     * Pairs with trackArticleReadingStop, which sends the same publication and article contexts
     * plus the reading duration.
     */
    @Override
    public void trackArticleReadingStart(Catalog catalog, Article article) {
        getDataLayer().pushEvent("vl_event_article", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_article", getArticleContext(article)));
    }

    @Override
    public void trackArticleReadingStop(Catalog catalog, Article article, long durationOfReadingSession) {
        getDataLayer().pushEvent("vl_event_article_closed", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_article", getArticleContext(article),
                "vl_value_duration", durationOfReadingSession));
    }

    /**
     * Sends both article and page context; the page context looks up the category by catalog and
     * article.
     */
    @Override
    public void trackBookmarkedArticle(Catalog catalog, Article article, Type type, String source) {
        getDataLayer().pushEvent("vl_event_bookmark", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_article", getArticleContext(article),
                "vl_value_page", getPageContext(article),
                "vl_value_bookmark_type", type.getText(),
                "vl_value_bookmark_medium", source));
    }

    /**
     * The article start type goes under the same medium key that trackBookmarkedArticle fills from
     * its source.
     */
    @Override
    public void trackBookmarkedArticleOpened(Catalog catalog, Article article, Type type, String articleStartType) {
        getDataLayer().pushEvent("vl_event_bookmark_opened", DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_article", getArticleContext(article),
                "vl_value_page", getPageContext(article),
                "vl_value_bookmark_type", type.getText(),
                "vl_value_bookmark_medium", articleStartType));
    }

    /**
     * Catalog, article and feed item are each optional, and each one adds its context only when
     * present. A non-null article adds both the article and the page context.
     */
    @Override
    public void trackSharing(Catalog catalog, Article article, FullRSS rssItem, Type type, SharingTarget target) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_sharing_type", type.getText(),
                "vl_value_sharing_target", target.getText());
        if (catalog != null) {
            dataLayerMap.put("vl_value_publication", getPublicationContext(catalog));
        }
        if (article != null) {
            dataLayerMap.put("vl_value_article", getArticleContext(article));
            dataLayerMap.put("vl_value_page", getPageContext(article));
        }
        if (rssItem != null) {
            dataLayerMap.put("vl_value_feed", getFeedContext(rssItem));
        }
        getDataLayer().pushEvent("vl_event_sharing", dataLayerMap);
    }

    /**
     * The ad context is always included, so ad must not be null, while catalog and article are
     * added only when present.
     */
    @Override
    public void trackAd(Catalog catalog, Ad ad, Article article) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_ad", getAdContext(ad));
        if (catalog != null) {
            dataLayerMap.put("vl_value_publication", getPublicationContext(catalog));
        }
        if (article != null) {
            dataLayerMap.put("vl_value_article", getArticleContext(article));
        }
        getDataLayer().pushEvent("vl_event_ad", dataLayerMap);
    }

    /**
     * Same shape as trackAd, plus the time from showing the ad until the click.
     */
    @Override
    public void trackAdClicked(Catalog catalog, Ad ad, Article article, long durationFromShownUntilClick) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_ad", getAdContext(ad));
        if (catalog != null) {
            dataLayerMap.put("vl_value_publication", getPublicationContext(catalog));
        }
        if (article != null) {
            dataLayerMap.put("vl_value_article", getArticleContext(article));
        }
        dataLayerMap.put("vl_value_duration", durationFromShownUntilClick);
        getDataLayer().pushEvent("vl_event_ad_clicked", dataLayerMap);
    }

    /**
     * Same shape as trackAdClicked, with the time until the ad was swiped away as the duration.
     */
    @Override
    public void trackAdClosed(Catalog catalog, Ad ad, Article article, long durationFromShownUntilSwipeAway) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_ad", getAdContext(ad));
        if (catalog != null) {
            dataLayerMap.put("vl_value_publication", getPublicationContext(catalog));
        }
        if (article != null) {
            dataLayerMap.put("vl_value_article", getArticleContext(article));
        }
        dataLayerMap.put("vl_value_duration", durationFromShownUntilSwipeAway);
        getDataLayer().pushEvent("vl_event_ad_closed", dataLayerMap);
    }

    /**
     * The page context uses the enrichment's page number. The hotspot type is always "External",
     * whatever the enrichment holds.
     */
    @Override
    public void trackHotspot(Catalog catalog, Enrichment enrichment){
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, enrichment.getPage()),
                "vl_value_hotspot_target", enrichment.getUrl(),
                "vl_value_hotspot_type", "External");
        getDataLayer().pushEvent("vl_event_hotspot", dataLayerMap);
    }

    /**
     * Same payload as trackHotspot under the clicked event name.
     */
    @Override
    public void trackHotspotClicked(Catalog catalog, Enrichment enrichment){
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, enrichment.getPage()),
                "vl_value_hotspot_target", enrichment.getUrl(),
                "vl_value_hotspot_type", "External");
        getDataLayer().pushEvent("vl_event_hotspot_clicked", dataLayerMap);
    }

    /**
     * The starting method is sent as its text, next to the first-use flags.
     */
    @Override
    public void applicationStarted(boolean firstTimeUser, StartingMethods startingMethod, boolean runningNewVersion) {
        getDataLayer().pushEvent("vl_event_app", DataLayer.mapOf(
                "vl_value_app_first_time", firstTimeUser,
                "vl_value_app_opened_via", startingMethod.getText(),
                "vl_value_app_first_time_for_version", runningNewVersion));
    }

    /**
     * The feed context is the payload itself, so target, title and type sit at the top level.
     */
    @Override
    public void trackRss(FullRSS rssItem) {
        getDataLayer().pushEvent("vl_event_feed", getFeedContext(rssItem));
    }

    /**
     * Always sends a duration of 0, so clicks share the duration key with the closed event.
     */
    @Override
    public void trackRssClicked(FullRSS rssItem) {
        getDataLayer().pushEvent("vl_event_feed_clicked", DataLayer.mapOf(
                "vl_value_feed", getFeedContext(rssItem),
                "vl_value_duration", 0));
    }

    /**
     * The duration is stored as the Long it arrives as.
     */
    @Override
    public void trackRssClosed(FullRSS rssItem, Long durationOfRssSession) {
        getDataLayer().pushEvent("vl_event_feed_closed", DataLayer.mapOf(
                "vl_value_feed", getFeedContext(rssItem),
                "vl_value_duration", durationOfRssSession));
    }

    /**
     * The page context is looked up by catalog and page number. The section is added only when one
     * is given.
     */
    @Override
    public void trackPage(Catalog catalog, Section section, int page) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, page));

        if (section != null) {
            dataLayerMap.put("vl_value_section", getSectionContext(section));
        }
        getDataLayer().pushEvent("vl_event_page", dataLayerMap);
    }

    /**
     * Same as trackPage, plus the time spent on the page.
     */
    @Override
    public void trackPageClosed(Catalog catalog, Section section, int page, long duration) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, page),
                "vl_value_duration", duration);

        if (section != null) {
            dataLayerMap.put("vl_value_section", getSectionContext(section));
        }
        getDataLayer().pushEvent("vl_event_page_closed", dataLayerMap);
    }

    /**
     * Packs the geometry into comma-joined strings. For example, x=10, y=20, width=300, height=400
     * becomes "10,20,300,400", and a centre of (160,220) becomes "160,220". The zoom level is sent
     * as the raw int.
     */
    @Override
    public void trackZoom(Catalog catalog, boolean isSpread, int page, int x, int y,
                          int width, int height, int centerX, int centerY, int zoomLevel,
                          ZoomMethod zoomMethod) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_page", getPageContext(catalog, page));
        dataLayerMap.put("vl_value_zoom_bounding_box",  x + "," + y + "," + width + "," + height);
        dataLayerMap.put("vl_value_zoom_on_spread", isSpread);
        dataLayerMap.put("vl_value_zoom_center",  centerX + "," + centerY );
        dataLayerMap.put("vl_value_zoom_factor", zoomLevel);
        dataLayerMap.put("vl_value_zoom_method", zoomMethod.getText());
        getDataLayer().pushEvent("vl_event_zoom", dataLayerMap);
    }

    /**
     * The publication is always sent; the section context only when section is non-null.
     */
    @Override
    public void trackSection(Catalog catalog, Section section) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog));
        if (section != null) {
            dataLayerMap.put("vl_value_section", getSectionContext(section));
        }
        getDataLayer().pushEvent("vl_event_section", dataLayerMap);
    }

    /**
     * Same as trackSection, plus the section duration.
     */
    @Override
    public void trackSectionClosed(Catalog catalog, Section section, long duration) {
        Map<String, Object> dataLayerMap = DataLayer.mapOf(
                "vl_value_publication", getPublicationContext(catalog),
                "vl_value_duration", duration);
        if (section != null) {
            dataLayerMap.put("vl_value_section", getSectionContext(section));
        }
        getDataLayer().pushEvent("vl_event_section_closed", dataLayerMap);
    }

    /**
     * Sends only the session duration under the app-closed event.
     */
    @Override
    public void applicationStopped(long durationOfApplicationSession) {
        getDataLayer().pushEvent("vl_event_app_closed", DataLayer.mapOf(
                "vl_value_duration", durationOfApplicationSession));
    }

    /**
     * Answers the container's "vl_analytics_code" macro. Any other macro name gets null. For that
     * name, the debug code parameter is returned while the vl_value_debug_mode parameter is true,
     * and the production code when it is false. For example, a debug mode of false returns the
     * value of vl_analytics_code_production.
     */
    private static class vlAnalyticsCodeCallback implements Container.FunctionCallMacroCallback {

        @Override
        public Object getValue(String name, Map<String, Object> parameters) {
            String result = null;
            if ("vl_analytics_code".equals(name)) {
                String productionAnalyticsCode = (String) parameters.get("vl_analytics_code_production");
                result = (String) parameters.get("vl_analytics_code_debug");
                Boolean debugIsActive = (Boolean) parameters.get("vl_value_debug_mode");
                if (!debugIsActive) {
                    result = productionAnalyticsCode;
                }
            }
            return result;
        }
    }

    /**
     * The category is resolved through DatabaseHelper from the article's catalog and category
     * number. page_number is the article's page.
     */
    public Map<String, Object> getArticleContext(Article article) {
        return DataLayer.mapOf(
                "id", article.getArticleID(),
                "title", article.getTitle(),
                "category", DatabaseHelper.getDatabaseHelper().getCategory(article.getCatalog(), article.getCategoryNumber()),
                "page_number", article.getPage(),
                "external_id", article.getExternalId());
    }

    /**
     * The "number" key holds the section's name.
     */
    public Map<String, Object> getSectionContext(Section section) {
        return DataLayer.mapOf(
                "number", section.getName(),
                "title", section.getTitle());
    }

    /**
     * Builds the page context from the article's page, with the category looked up by catalog and
     * article.
     */
    public Map<String, Object> getPageContext(Article article) {
        return DataLayer.mapOf(
                "number", article.getPage(),
                "category", DatabaseHelper.getDatabaseHelper().getCategory(article.getCatalog(), article));
    }

    /**
     * Builds the page context from an explicit page number, with the category looked up by catalog
     * and page.
     */
    public Map<String, Object> getPageContext(Catalog catalog, int page) {
        return DataLayer.mapOf(
                "number", page,
                "category", DatabaseHelper.getDatabaseHelper().getCategoryByPage(catalog, page));
    }

    /**
     * The type value is the constant "Normal".
     */
    public Map<String, Object> getFeedContext(FullRSS rssItem) {
        return DataLayer.mapOf(
                "target", rssItem.getSource(),
                "title", rssItem.getTitle(),
                // Indsæt type i fremtiden, men lige nu er det normal settings i appen
                "type", "Normal");
    }

    /**
     * Loads the catalog into the shared ArticleDataHolder and reads its sections while holding the
     * class lock. This keeps the load and the read together against other code locking the same
     * class. As a side effect, the holder's data is replaced by this catalog's. The section count
     * falls back to 0 when getSections returns null.
     */
    public Map<String, Object> getPublicationContext(Catalog catalog) {
        synchronized (ArticleDataHolder.class) {
            ArticleDataHolder articleDataHolder = ArticleDataHolder.getInstance();
            articleDataHolder.loadData(catalog.getCustomer(), catalog.getFolderId(), catalog.getCatalog(), false, 1, false, true, false, null);
            return DataLayer.mapOf(
                    "id", catalog.getCatalog(),
                    "title", catalog.getTitle(),
                    "date", catalog.getPublished(),
                    "customer", catalog.getCustomer(),
                    "number_of_pages", catalog.getPages(),
                    "number_of_sections", articleDataHolder.getSections() != null ? articleDataHolder.getSections().size() : 0);
        }
    }

    /**
     * Returns the same fields as getPublicationContext but without number_of_sections, and without
     * calling loadData.
     */
    public Map<String, Object> getPublicationContextWithoutSections(Catalog catalog) {
        synchronized (ArticleDataHolder.class) {
            return DataLayer.mapOf(
                    "id", catalog.getCatalog(),
                    "title", catalog.getTitle(),
                    "date", catalog.getPublished(),
                    "customer", catalog.getCustomer(),
                    "number_of_pages", catalog.getPages());
        }
    }

    /**
     * Counts sections as the length of the front-pages array, so no database or holder access
     * happens.
     */
    public Map<String, Object> getPublicationContext(Provisional catalog) {
        return DataLayer.mapOf(
                "id", catalog.getCatalog(),
                "title", catalog.getTitle(),
                "date", catalog.getPublished(),
                "customer", catalog.getCustomer(),
                "number_of_pages", catalog.getPages(),
                "number_of_sections", catalog.getFrontPages().length);
    }

    /**
     * is_clickable holds URLHelper's verdict on the ad URL, and the type comes from
     * getTrackingType.
     */
    public Map<String, Object> getAdContext(Ad ad) {
        return DataLayer.mapOf(
                "id", ad.getTracking(),
                "target", ad.getUrl(),
                "type", getTrackingType(ad),
                "is_clickable", URLHelper.isValidUrl(ad.getUrl()));
    }

    /**
     * Maps ad types to three labels: INTERSTITIAL gives "Interstitial"; SPLASH, SPLASH_PHONE,
     * SPLASH_TABLET and PUBLICATIONSPLASH give "Splash"; every other type gives "Ad".
     */
    public String getTrackingType(Ad ad) {
        if (ad.getType() == AdTypes.INTERSTITIAL) {
            return "Interstitial";
        } else if (ad.getType() == AdTypes.SPLASH || ad.getType() == AdTypes.SPLASH_PHONE || ad.getType() == AdTypes.SPLASH_TABLET || ad.getType() == AdTypes.PUBLICATIONSPLASH) {
            return "Splash";
        } else {
            return "Ad";
        }
    }

    /**
     * Pushes the session values again, so a changed debug analytics id overwrites the earlier
     * vl_analytics_code_production value in the data layer.
     */
    public void onAnalyticsKeyChanged() {
        initialTagPush();
    }
    /**
     * Fetches the data layer from the TagManager instance on every call. Pushes therefore do not
     * depend on the container callback having run.
     */
    private DataLayer getDataLayer() {
        return TagManager.getInstance(Application.getAppContext()).getDataLayer();
    }
}
