/*
 * Builds the ordered list of cards for one kiosk tab and shows them in a staggered RecyclerView
 * grid. The constructor stores the teaser, video, RSS and web-view sources and calls
 * buildPositionTypeMap once. That call produces KioskItem entries, each pairing a view type with
 * an index into the matching source. getItemViewType and onCreateViewHolder choose a placeholder
 * layout from the entry's type, and onBindViewHolder reads the same entry again to fill the
 * placeholder through the content factory or a per-card helper. Within this class,
 * removeDemoFromAdapter is the only method that changes the list after construction.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.RssCardHelper;
import com.velrotor.reader.ui.YoutubeContentItem;

import java.util.ArrayList;
import java.util.List;

public class KioskContentAdapter  extends RecyclerView.Adapter<KioskContentAdapter.ViewHolder> implements DemoCardHelper.RemoveDemoCallback {

    /**
     * View type for the cover card; getFrontPageType returns it and onBindViewHolder fills it
     * through the content factory.
     */
    protected static final int FRONT_PAGE = 1;

    protected static final int TEASER_CARD_TYPE = 2;

    protected static final int WEB_VIEW_CARD_TYPE = 3;

    protected static final int VIDEO_CARD_TYPE = 4;

    protected static final int RSS_CARD_TYPE = 5;

    protected static final int RSS_CARD_TEXT_ONLY_TYPE = 6;

    protected static final int TEASER_CARD_LEFT_IMAGE_TYPE = 7;

    protected static final int DEMO_CARD_TYPE = 8;

    /**
     * Used for RSS items whose image is close to square or taller than wide; getRssCardImageType
     * chooses between this and RSS_CARD_TYPE.
     */
    protected static final int RSS_CARD_LEFT_IMAGE_TYPE = 9;

    protected final List<Teaser> mTeasers;

    protected final List<FullRSS> mRssItems;

    protected final BaseActivity mActivity;

    protected Provisional mProvisional;

    protected boolean mIsFirstKioskTab;

    /**
     * One entry per adapter position, built once in the constructor; its size is the item count,
     * and each bind reads mType and mIndex from the entry at that position.
     */
    protected final List<KioskItem> mPositionTypeList;

    protected List<YoutubeContentItem> mListOfYoutubeItems;

    protected Provisional mDemoProvisional;

    protected final Resources mResources;

    protected LayoutInflater mInflater;

    protected KioskContentFactory mKioskContentFactory;

    /**
     * Card height in pixels; used only as the starting offset of the slide-in animation in
     * onBindViewHolder.
     */
    protected final int mCardHeight;

    //Used to only animate new positions
    protected int lastPositionAnimated = 3;

    /**
     * URLs loaded from a string array resource; each web-view entry stores an index into this
     * array instead of the URL itself.
     */
    protected final String mWebViewUrls[];

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout mPlaceHolder;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each card layout inflated in onCreateViewHolder must contain a FrameLayout with this
            // id, because every bind branch works on mPlaceHolder.
            mPlaceHolder = (FrameLayout) itemView.findViewById(R.id.kiosk_placeholder_view_left);
        }
    }

    /**
     * mIndex is -1 for the front page and demo card, which read no source list; mFullSpan makes
     * the card stretch across every column of the staggered grid.
     */
    protected static class KioskItem {

        public int mType;

        public int mIndex;

        public boolean mFullSpan = false;

        public KioskItem(int type) { mType = type; }

        public KioskItem(int type, int index) {
            this(type);
            mIndex = index;
        }

        public KioskItem(int type, int index, boolean fullSpan) {
            this(type, index);
            mFullSpan = fullSpan;
        }
    }

    /**
     * Constructor for adapter.
     *
     * @param activity The activity connected to the adapter.
     * @param provisional The provisional to kioskcontent.
     * @param teasers The list of teasers.
     * @param youtubeContentItems The list of youtube items.
     * @param rssItems The list of rss items.
     * @param isFirstKioskTab True if adapter created from kiosk tab (page) 0.
     * @param demoProvisional The demo provisional, or null.
     */
    public KioskContentAdapter(BaseActivity activity, Provisional provisional, List<Teaser> teasers, List<YoutubeContentItem> youtubeContentItems, List<FullRSS> rssItems, boolean isFirstKioskTab, Provisional demoProvisional) {
        mActivity = activity;
        mResources = Application.getVR();
        mInflater = LayoutInflater.from(mActivity);
        mProvisional = provisional;
        mIsFirstKioskTab = isFirstKioskTab;
        mTeasers = teasers;
        mRssItems = rssItems;
        mListOfYoutubeItems = youtubeContentItems;
        mWebViewUrls = mResources.getStringArray(R.array.kiosk_web_views);
        mCardHeight = mResources.getDimensionPixelSize(R.dimen.kiosk_card_view_height);
        mDemoProvisional = demoProvisional;
        // The factory gets the same teaser list, so the teaser indexes stored in KioskItem entries
        // stay valid for fillViewForPosition.
        mKioskContentFactory = new KioskContentFactory(activity, provisional, teasers);
        // Must run last, because building the list reads the resources, sources, demo provisional
        // and tab flag assigned above.
        mPositionTypeList = buildPositionTypeMap();
    }

    /**
     * Interleaves the four sources by resource-defined priority thresholds. It returns front page,
     * optional demo card, then one card per source item until every source is consumed. The
     * per-type addX helpers decide the exact view type from the item's images.
     */
    protected List buildPositionTypeMap() {

        // Card priority from lowest to highest
        int priority = 1;
        final int webViewPriority = mResources.getInteger(R.integer.card_priority_webview);
        final int youTubePriority = mResources.getInteger(R.integer.card_priority_youtube);
        final int rssPriority = mResources.getInteger(R.integer.card_priority_rss);
        final int teaserPriority = mResources.getInteger(R.integer.card_priority_article_teaser);

        int youTubeIndex = 0;
        final int youTubeListSize = mListOfYoutubeItems != null ? mListOfYoutubeItems.size() : 0;

        int teaserIndex = 0;
        final int teaserListSize = mTeasers != null ? mTeasers.size() : 0;

        int rssIndex = 0;
        final int rssListSize = mRssItems != null ? mRssItems.size() : 0;

        int webViewIndex = 0;
        final int webViewListSize = mWebViewUrls != null ? mWebViewUrls.length : 0;

        List<KioskItem> positionTypeList = new ArrayList<>();

        int frontPageType = getFrontPageType();
        // The front page is always position 0, whatever the sources contain.
        positionTypeList.add(new KioskItem(frontPageType, -1, false));

        // We check that Demo issue should be activated, demo provisional isn't null and if the demo catalog has been downloaded
        boolean kioskShouldContainDemo = mResources.getBoolean(R.bool.demo_issue) && mDemoProvisional != null && !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded", false);
        // The demo card is placed directly after the front page and only in the first tab. Once
        // the download flag is stored by removeDemoFromAdapter, adapters built later leave it out.
        if (mIsFirstKioskTab && kioskShouldContainDemo) {
            int demoType = DEMO_CARD_TYPE;
            positionTypeList.add(new KioskItem(demoType, -1, false));
        }

        boolean onlyInFirstTab = mResources.getBoolean(R.bool.kiosk_web_view_only_in_first_kiosk_tab);
        // Web-view cards are shown in every tab unless the resource flag limits them to the first
        // tab.
        boolean showWebViewCard = (onlyInFirstTab && mIsFirstKioskTab) || !onlyInFirstTab;

        // Loops until all four source indexes have reached their sizes; an empty or null source
        // counts as size 0 and is already done.
        while (youTubeIndex < youTubeListSize
                || rssIndex < rssListSize
                || teaserIndex < teaserListSize
                || webViewIndex < webViewListSize ) {

            // The priority counter rises by one for every block entered, whether or not it added a
            // card, and it never falls. Once a type's threshold is reached, that type gets a slot
            // on every later pass. Example with web view, RSS and teaser at 1 and YouTube at 3:
            // the first pass adds web, RSS and teaser and ends at 4. From the second pass on,
            // video cards join, giving web, video, RSS, teaser.
            if (priority >= webViewPriority) {
                if (webViewIndex < webViewListSize) {
                    // Hidden web view cards are skipped but still consumed
                    if (showWebViewCard) {
                        webViewIndex = addWebViewCard(webViewIndex, positionTypeList);
                    } else {
                        // The index still advances, so hidden web views let the loop finish and
                        // keep later indexes aligned with the URL array.
                        webViewIndex++;
                    }
                }
                priority++;
            }

            if (priority >= youTubePriority) {
                if (youTubeIndex < youTubeListSize) {
                    youTubeIndex++;
                    // The index was already incremented, so subtracting 1 stores the item just
                    // consumed.
                    positionTypeList.add(new KioskItem(VIDEO_CARD_TYPE, youTubeIndex - 1));
                }
                priority++;
            }

            if (priority >= rssPriority) {
                if (rssIndex < rssListSize) {
                    rssIndex = addRssCard(rssIndex, positionTypeList);
                }
                priority++;
            }

            if (priority >= teaserPriority) {
                if (teaserIndex < teaserListSize) {
                    teaserIndex = addTeaserCard(teaserIndex, positionTypeList);
                }
                priority++;
            }
        }
        return positionTypeList;
    }

    /**
     * Adds a teaser type kiosk card to the positionTypeList and returns the new index for teasers.
     *
     * @param teaserIndex The index of the teaser.
     * @param positionTypeList The list to add the index and type to.
     *
     * @return The new updated index.
     */
    protected int addTeaserCard(int teaserIndex, List<KioskItem> positionTypeList) {
        // Callers only pass teaserIndex below the list size, so get never goes out of range here.
        final Teaser teaser = mTeasers.get(teaserIndex);

        int teaserType = TEASER_CARD_TYPE;
        // Only a teaser with neither a landscape image nor square images gets the left-image
        // layout; having either one keeps the standard teaser card.
        if (teaser.getLandscapeImage() == null && teaser.getSquareImages() == null) {
            teaserType = TEASER_CARD_LEFT_IMAGE_TYPE;
        }
        // Post-increment stores the current index in the entry and returns the next one for the
        // caller's loop.
        positionTypeList.add(new KioskItem(teaserType, teaserIndex++));

        return teaserIndex;
    }

    /**
     * Adds a rss type kiosk card to the positionTypeList and returns the new index for rss items.
     *
     * @param rssIndex The index of the rss item.
     * @param positionTypeList The list to add the index and type to.
     *
     * @return The new updated index.
     */
    protected int addRssCard(int rssIndex, List<KioskItem> positionTypeList) {
        final FullRSS rssItem = mRssItems.get(rssIndex);
        int rssType = RSS_CARD_TEXT_ONLY_TYPE;
        // A null or empty image string gives the text-only layout; any non-empty image defers to
        // the image-size check.
        if (rssItem.getImage() != null && rssItem.getImage().length() > 0) {
            rssType = getRssCardImageType(rssItem);
        }
        positionTypeList.add(new KioskItem(rssType, rssIndex++));

        return rssIndex;
    }

    /**
     * Chooses the left-image layout when both dimensions are known and the width is under 1.1
     * times the height. A 100x100 image gives 100 < 110, so left image; a 200x100 image gives 200
     * < 110 false, so the full-width image card. Zero or negative sizes also fall to
     * RSS_CARD_TYPE.
     */
    protected int getRssCardImageType(FullRSS rssItem) {
        int rssType;
        FullRSS.ImageSize imageSize = rssItem.getImageSize();
        if (imageSize.width > 0 && imageSize.height > 0
                && imageSize.width < imageSize.height * 1.1F) {
            rssType = RSS_CARD_LEFT_IMAGE_TYPE;
        } else {
            rssType = RSS_CARD_TYPE;
        }
        return rssType;
    }

    /**
     * Adds a web view kiosk type card to the positionTypeList and returns the new index for web view items.
     *
     * @param webViewIndex The index of the web view item.
     * @param positionTypeList The list to add the index and type to.
     *
     * @return The new updated index.
     */
    protected int addWebViewCard(int webViewIndex, List<KioskItem> positionTypeList) {
        // The full-span flag comes from a resource and applies the same way to every web-view
        // card.
        positionTypeList.add(new KioskItem(WEB_VIEW_CARD_TYPE, webViewIndex++,
              mResources.getBoolean(R.bool.kiosk_web_view_full_span)));

        return webViewIndex;
    }

    @Override
    public void removeDemoFromAdapter() {
        int positionToRemoveInList = 0;
        for (int i = 0; mPositionTypeList.size() > i; i++) {
            if (mPositionTypeList.get(i).mType == DEMO_CARD_TYPE) {
                positionToRemoveInList = i;
                break;
            }
        }

        mPositionTypeList.remove(positionToRemoveInList);
        // A full data-set notification is used, so every visible card is rebound after the
        // removal.
        notifyDataSetChanged();
        ReaderPreferenceUtilities.applyPreferenceValue("has_demo_catalog_been_downloaded", true);
    }

    @Override
    public int getItemViewType(int position) {
        final int type;

        // Positions past the list fall back to the standard teaser layout.
        if (position < mPositionTypeList.size()) {
            type = mPositionTypeList.get(position).mType;
        } else {
            type = TEASER_CARD_TYPE;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return mPositionTypeList.size();
    }

    @Override
    public KioskContentAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case DEMO_CARD_TYPE:
                v = mInflater.inflate(R.layout.demo_issue_card, parent, false);
                break;

            case FRONT_PAGE:
                v = mInflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_only, parent, false);
                break;

            case TEASER_CARD_TYPE:
                v = mInflater.inflate(R.layout.kiosk_teaser_place_holder_item, parent, false);
                break;

            case TEASER_CARD_LEFT_IMAGE_TYPE:
                v = mInflater.inflate(R.layout.kiosk_teaser_left_image_place_holder_item, parent, false);
                break;

            case WEB_VIEW_CARD_TYPE:
                v = mInflater.inflate(R.layout.kiosk_webview_place_holder_item, parent, false);
                break;

            case VIDEO_CARD_TYPE:
                v = mInflater.inflate(R.layout.kiosk_youtube_place_holder_item, parent, false);
                break;

            case RSS_CARD_TYPE:
                v = mInflater.inflate(R.layout.kiosk_rss_place_holder_item, parent, false);
                break;

            case RSS_CARD_LEFT_IMAGE_TYPE:
                v = mInflater.inflate(R.layout.kiosk_rss_left_image_place_holder_item, parent, false);
                break;

            case RSS_CARD_TEXT_ONLY_TYPE:
                v = mInflater.inflate(R.layout.kiosk_rss_text_only_place_holder_item, parent, false);
                break;
        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Protected so a subclass can give the first entry a different view type; onBindViewHolder
     * only fills it as a cover when the type equals FRONT_PAGE.
     */
    protected int getFrontPageType() {
        return FRONT_PAGE;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The entry at this position gives both the card kind and, for source-backed cards, the
        // index into the teaser, RSS, video or URL list.
        KioskItem kioskItem = mPositionTypeList.get(position);

        if (kioskItem.mType == FRONT_PAGE) {
            LinearLayout frontpagePlaceholder = (LinearLayout) holder.mPlaceHolder.findViewById(R.id.kiosk_placeholder_view_front_page);
            mKioskContentFactory.fillCoverView(frontpagePlaceholder);
        } else if (kioskItem.mType == DEMO_CARD_TYPE) {
            // Helpers come from protected factory methods and a new one is created on every bind;
            // passing this lets the demo card call removeDemoFromAdapter.
            DemoCardHelper demoCardHelper = getDemoCardHelper();
            CardView cardView = (CardView) holder.mPlaceHolder.findViewById(R.id.demo_issue_card_view);
            demoCardHelper.setupDemoCard(cardView, this, mDemoProvisional);

        } else if (kioskItem.mType == WEB_VIEW_CARD_TYPE) {
            String url = mWebViewUrls[kioskItem.mIndex];
            WebViewCardHelper webViewCardHelper = getWebViewCardHelper();
            webViewCardHelper.setupWebViewCard(url, holder.mPlaceHolder);

        } else if (kioskItem.mType == VIDEO_CARD_TYPE) {
            YouTubeCardHelper youtubeCardHelper = getYouTubeCardHelper();
            youtubeCardHelper.setupYoutubeCard(mListOfYoutubeItems.get(kioskItem.mIndex), holder.mPlaceHolder);

        } else if (kioskItem.mType == TEASER_CARD_TYPE || kioskItem.mType == TEASER_CARD_LEFT_IMAGE_TYPE) {
            mKioskContentFactory.fillViewForPosition(kioskItem.mIndex, holder.mPlaceHolder);
        } else if (kioskItem.mType == RSS_CARD_TYPE || kioskItem.mType == RSS_CARD_LEFT_IMAGE_TYPE || kioskItem.mType == RSS_CARD_TEXT_ONLY_TYPE) {
            RssCardHelper rssCardHelper = getRssCardHelper();
            // The RSS layouts are expected to hold the CardView as the placeholder's first child.
            CardView cardView = (CardView) holder.mPlaceHolder.getChildAt(0);
            // The whole RSS list and the provisional are passed along with the single item, not
            // just the item.
            rssCardHelper.setupCardView(mRssItems.get(kioskItem.mIndex), mRssItems, mProvisional, cardView, true);
        }
        if (kioskItem.mFullSpan) {
            setFullSpan(holder);
        }
        // Animation runs only on devices whose year class is above 2011; other devices skip both
        // branches.
        if (YearClass.get(Application.getAppContext()) > YearClass.CLASS_2011) {
            // Only positions beyond the highest one animated so far slide in. With the initial
            // value 3, positions 0 to 3 never animate, and scrolling back up never replays an
            // animation.
            if (position > lastPositionAnimated) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(holder.itemView, "translationY", mCardHeight * 1.5f, 0f);
                // The card slides from 1.5 card heights below its place to its final position over
                // 400 ms.
                objectAnimator.setDuration(400);
                objectAnimator.setInterpolator(new FastOutSlowInInterpolator());
                objectAnimator.start();
                lastPositionAnimated = position;
            } else {
                // A recycled view may still carry a translation from an earlier slide-in, so it is
                // reset to 0 when no animation runs.
                holder.itemView.clearAnimation();
                ViewCompat.setTranslationY(holder.itemView, 0);
            }
        }
    }

    /**
     * The four helper getters are protected, so a subclass can supply different helpers for each
     * card kind.
     */
    @NonNull
    protected RssCardHelper getRssCardHelper() {
        return new RssCardHelper(mActivity);
    }

    @NonNull
    protected YouTubeCardHelper getYouTubeCardHelper() {
        return new YouTubeCardHelper(mActivity);
    }

    @NonNull
    protected DemoCardHelper getDemoCardHelper() {
        return new DemoCardHelper(mActivity);
    }

    @NonNull
    protected WebViewCardHelper getWebViewCardHelper() {
        return new WebViewCardHelper(mActivity);
    }

    protected void setFullSpan(final ViewHolder holder) {
        // The cast only works while the RecyclerView uses a StaggeredGridLayoutManager, as
        // KioskContentFragment sets up.
        final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.setFullSpan(true);
    }
}
