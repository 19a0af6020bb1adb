/*
 * Defines the event hooks an application's tracker receives and the labels passed with them. Each
 * nested enum pairs a constant with the text string it reports through getText. Each public method
 * stands for one event, and its parameters carry the catalog, article, ad, section, RSS item,
 * counts or durations that describe it. No method depends on another or on shared state, so
 * subclasses may override any of them independently.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;

/**
 * This class is for tracking important user events. Every hook is a no-op; an application extends it and
 * overrides the events it wants to track.
 */
public abstract class AbstractTracker {


    /**
     * getText and name() differ only for Unknown, whose text is "Unknown android"; every other
     * constant reports its own name.
     */
    public enum Action {
        Click("Click"), Impression("Impression"),// Ad Actions
        Normal("Normal"), Limited("Limited"), // Account Type
        Current("Current"), Archive("Archive"), // Publication Date
        Local("Local"), Cloud("Cloud"), // Storage Location
        Viewed("Viewed"),
        Unknown("Unknown android");

        /**
         * Set once per constant by the constructor; it is package-private, so classes in this
         * package can read it directly as well as through getText.
         */
        final String text;

        Action(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * HotspotExternal reports "Hotspot - External"; each other constant's text equals its name.
     */
    public enum Type {// Used for Bookmark / Share
        Ad("Ad"), Interstitial("Interstitial"), Splash("Splash"), HotspotExternal("Hotspot - External"),
        RSS("RSS"), Article("Article");

        final String text;

        Type(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Each constant's text is identical to its name, so getText and name() give the same string
     * here.
     */
    public enum LoginMethod {
        Subscription("Subscription"), Voucher("Voucher"), SPID("SPID"), OAuth("OAuth");

        final String text;

        LoginMethod(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Texts equal the constant names; Unknown here reports plain "Unknown", unlike Action.Unknown.
     */
    public enum SharingTarget {
        GooglePlus("GooglePlus"), Facebook("Facebook"), SMS("SMS"), LinkedIn("LinkedIn"), Twitter("Twitter"), Mail("Mail"), Print("Print"), Unknown("Unknown");

        final String text;

        SharingTarget(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public enum ZoomMethod {
        Pinch("Pinch"), Pan("Pan"), Doubletap("Doubletap");

        final String text;

        ZoomMethod(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * DeepLinking reports "Deep Linking" with a space; the other constants match their names.
     */
    public enum StartingMethods {
        User("User"), Push("Push"), DeepLinking("Deep Linking"), Background("Background");

        final String text;

        StartingMethods(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public void trackLogin(Provisional provisional, LoginMethod loginMethod, boolean loginWasSuccessful) {
    }

    /**
     * type is an Action, the enum that also holds the ad, account-type and storage labels; the
     * base signature does not limit which constant a caller passes.
     */
    public void trackSearch(Catalog catalog, String query, Action type, int count) {
    }

    public void trackOrientation(boolean isScreenLandscape) {
    }

    public void trackScreenOpening(String screenName) {
    }

    public void trackLogout() {
    }

    public void trackDownload(Catalog catalog, String reason, boolean wasTriggeredByAutoDownload) {
    }

    public void trackDownloadCompleted(Catalog catalog, long durationInDownload, boolean isIncompleteDownload, long averageDownloadSpeedInBps) {
    }

    public void trackInternetConnection(boolean appHasInternetConnection, boolean isWifiConnected) {
    }

    public void trackBookmarkedArticle(Catalog catalog, Article article, Type linkType, String exitlink) {
    }

    public void trackBookmarkedArticleOpened(Catalog catalog, Article article, Type linkType, String exitlink) {

    }

    public void trackPublicationOpening(Catalog catalog) {
    }

    public void trackPublicationClosed(Catalog catalog, long durationOfSession) {
    }

    public void trackArticleReadingStart(Catalog selectedCatalog, Article selectedArticle) {
    }

    public void trackArticleReadingStop(Catalog selectedCatalog, Article articleId, long durationOfReadingSession) {
    }

    public void trackAdClicked(Catalog catalog, Ad ad, Article article, long durationFromShownUntilClick) {

    }

    public void trackAdClosed(Catalog catalog, Ad ad, Article article, long durationFromShownUntilSwipeAway) {

    }

    public void trackAd(Catalog catalog, Ad ad, Article article) {


    }

    public void trackHotspot(Catalog catalog, Enrichment enrichment) {
    }

    public void trackHotspotClicked(Catalog catalog, Enrichment enrichment) {
    }

    /**
     * duration is a boxed Long, unlike the primitive long durations of the other closing hooks.
     * Callers may therefore pass null, and an override that unboxes it would then throw
     * NullPointerException.
     */
    public void trackRssClosed(FullRSS rssItem, Long duration) {

    }

    public void trackRss(FullRSS rssItem) {

    }

    public void trackRssClicked(FullRSS rssItem) {

    }

    public void trackPageClosed(Catalog catalog, Section section, int page, long duration) {

    }

    public void trackPage(Catalog catalog, Section section, int page) {

    }

    /**
     * The zoomed area arrives as separate ints for the top-left and bottom-right corners and the
     * center, plus an integer zoom factor, with the gesture given as a ZoomMethod.
     */
    public void trackZoom(Catalog catalog, boolean isSpread, int page, int topLeftX, int topLeftY, int bottomRightX, int bottomRightY, int centerX, int centerY, int zoomFactor,
            ZoomMethod zoomMethod) {

    }

    public void applicationStarted(boolean freshStart, StartingMethods startMethod, boolean freshInstall) {
    }

    /**
     * Receives both an Article and a FullRSS together with a Type and a SharingTarget, so an
     * override gets every candidate subject of a share in a single call.
     */
    public void trackSharing(Catalog catalog, Article articleId, FullRSS selectedRSS, Type linkType, AbstractTracker.SharingTarget exitLink) {

    }


    public void trackPurchase(Provisional userSelectedProvisional, String textForProduct, boolean isPurchased) {
    }

    public void trackSection(Catalog catalog, Section section) {

    }

    public void trackSectionClosed(Catalog catalog, Section section, long sessionTime) {

    }

    public void userLoginChanged() {

    }

    public void applicationStopped(long sessionTime) {

    }

    public void trackGalleryInteraction(Catalog catalog, Article selectedArticle , long durationOfArticleSessionBeforeGalleryIsOpened){

    }

    public void trackDeletePublication(Catalog catalog, boolean wasTriggeredByAutoDelete) {

    }
}
