package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.RegionPickerFragment;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.Screen;

import java.util.ArrayList;
import java.util.List;

public class KioskFragmentPagerAdapter extends RegisteringFragmentStatePagerAdapter {

    public interface NotifyKioskContent {
        String getTitle();
        void notifyNewKioskContentSelected();
        void setScrollY();
    }

    private final String mCustomer;
    private final String mFolder;
    private final boolean mShowSimpleKiosk;

    private Provisional mDemoProvisional;
    protected List<Provisional> mProvisionals;
    private String mProvisionalCutoffDate = DateHelper.max();
    private boolean mRegionPickerEnable;
    private boolean mHaveSupplementTab;
    private boolean mHasTeasers;
    private String mSupplementPrefix;
    private String mSupplementTabStripTitle;
    private List<FullRSS> mListOfRssItems;
    private List<YoutubeContentItem> mListOfYoutubeItems;
    protected int mOffsetToFirstItem;
    protected KioskActivity mActivity;
    protected Edition mStructureElement;
    private int mIndexOfCurrentKioskFeed = 0;
    private final SparseArray<ArrayList> mRssItemsByProvisionalIndex = new SparseArray<>();

    public KioskFragmentPagerAdapter(FragmentManager fm, String customer, String folder, List<Provisional> provisionals, boolean hasTeasers, List<FullRSS> listOfFullRss,
                                     List<YoutubeContentItem> listOfYouTubeContentItems, String supplementPrefix, String supplemenTabStripTitle,
                                     boolean kioskHaveRegionPicker, Edition structureElement, int offsetToFirstItem, KioskActivity activity,
                                     int startIndexForture,Provisional demoProvisional) {
        super(fm);
        mRegionPickerEnable = false;
        mHaveSupplementTab = false;
        mListOfRssItems = new ArrayList<>();
        mListOfYoutubeItems=new ArrayList<>();
        mOffsetToFirstItem=0;
        mSupplementPrefix="";
        mSupplementTabStripTitle="";

        mActivity=activity;
        mCustomer=customer;
        mFolder=folder;
        mRegionPickerEnable = kioskHaveRegionPicker;
        mProvisionals = provisionals;
        mSupplementPrefix=supplementPrefix;
        mSupplementTabStripTitle=supplemenTabStripTitle;
        // Throws if the supplement prefix is null. An empty prefix means there is no supplement
        // tab.
        mHaveSupplementTab = mSupplementPrefix.length()>0;
        mHasTeasers=hasTeasers;
        // The list is copied because getRssFromDateOrNewer removes the items it hands out. Without
        // the copy, the caller's list would be changed.
        mListOfRssItems = new ArrayList<>(listOfFullRss);
        mListOfYoutubeItems =listOfYouTubeContentItems;
        mOffsetToFirstItem = offsetToFirstItem;
        mIndexOfCurrentKioskFeed = startIndexForture;
        mDemoProvisional =demoProvisional;
        mStructureElement = structureElement;
        // The simple kiosk is a single grid of publications. It is used only when there are no
        // teasers, no RSS item shares a date with a provisional, and there is at least one
        // provisional. The RSS list must already be copied at this point.
        mShowSimpleKiosk =!mHasTeasers && !hasRssItemsOnProvisionalDates() && mProvisionals.size()>0;
    }

    public List<Provisional> getProvisionals() {
        return mProvisionals;
    }

    /**
     * Maps a pager position to an index into the provisional list by skipping the region picker
     * page (position 0) and the supplement page. With both enabled, position 1 maps to 0 and
     * position 3 maps to 1, because the supplement sits at position 2. With only a supplement,
     * positions 0 and 1 stay as they are.
     */
    public int getProvisionalIndexForPosition(int position) {
        int provisionalIndex = position;
        if (mRegionPickerEnable && mHaveSupplementTab) {
            provisionalIndex--;
            if (position > 2) {
                provisionalIndex--;
            }
        } else if (mRegionPickerEnable) {
            provisionalIndex--;
        } else if (mHaveSupplementTab && position>1) {
            provisionalIndex--;
        }
        return provisionalIndex;
    }

    @Override
    public Fragment getItem(int position) {

        // Initialize the return fragment
        Fragment kioskContentFragment = null;

        // Get VR
        Resources vr = Application.getVR();

        // IF the fragment is the archive page, ADD the archive fragment to the adapter.
        if (getCount() - 1 == position) {
            // IF there is only 1 page besides an archive view,
            // AND our kiosk has a demo NGP issue
            // AND the user has NOT downloaded the demo NGP Issue.
            // We want to show the demo NGP Issue.
            boolean kioskShouldContainDemo = getCount() == (mRegionPickerEnable ? 2 : 1)
                    && vr.getBoolean(R.bool.demo_issue)
                    && !ReaderPreferenceUtilities.getPreferenceBoolean("has_demo_catalog_been_downloaded",
                    false);

            // The last page is always the archive grid. Before that, getItem updates
            // mProvisionalCutoffDate to the earliest published date it has paged through, so the
            // archive result depends on which pages were built first.
            kioskContentFragment = KioskGridFragment.newInstance(mCustomer, mFolder, mProvisionals, mProvisionalCutoffDate,
                    DebugPrefsUtil.isArchiveEnabled(), kioskShouldContainDemo ? mDemoProvisional : null);

            if(mShowSimpleKiosk){
                ((KioskGridFragment)kioskContentFragment).setTitle(Application.getVR().getString(R.string.defaultPublicationsTerm));
            }

        } else if (position == 0 && mRegionPickerEnable) {
            kioskContentFragment = RegionPickerFragment.newInstance(mStructureElement);
        } else if (position == (mRegionPickerEnable ? 2 : 1) && mHaveSupplementTab){
            kioskContentFragment = KioskGridFragment.newInstance(mSupplementPrefix,false,null);
            ((KioskGridFragment)kioskContentFragment).setTitle(this.mSupplementTabStripTitle);
        } else if (mShowSimpleKiosk) {

            // IF our kiosk has a demo NGP issue
            // AND the user has NOT downloaded the demo NGP Issue.
            // We want to show the demo NGP Issue.
            boolean kioskShouldContainDemo = vr.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities
                    .getPreferenceBoolean("has_demo_catalog_been_downloaded", false);

            // Safe to index here because mShowSimpleKiosk requires at least one provisional.
            String customer = mProvisionals.get(0).getCustomer();

            kioskContentFragment = KioskGridFragment.newInstance(customer, DebugPrefsUtil.isArchiveEnabled(),
                    kioskShouldContainDemo ? mDemoProvisional : null);

            ((KioskGridFragment)kioskContentFragment).setTitle(Application.getVR().getString(R.string.defaultPublicationsTerm));

        }  else {
            int provisionalIndex = getProvisionalIndexForPosition(position);

            String tommorowsDate = DateHelper.getTomorrowsDate();
            String todaysDate = DateHelper.getTodaysDate();
            String yesterdaysDate = DateHelper.getYesterdaysDate();
            Provisional provisional = mProvisionals.get(provisionalIndex);
            String provisionalPublishedDate = provisional.getPublished();
            // The published dates are compared as strings, so this assumes a format whose text
            // order matches date order. The cutoff starts at DateHelper.max() and only ever moves
            // earlier.
            int diff = provisionalPublishedDate.compareTo(mProvisionalCutoffDate);

            if (diff < 0) {
                mProvisionalCutoffDate = provisionalPublishedDate;
            }

            // The first build of a page removes the matched items from mListOfRssItems and keeps
            // them for that page, so later builds of the same page get the same items. Each RSS
            // item therefore goes to the first content page built whose date is on or before its
            // own. Building the pages in another order spreads the items differently.
            ArrayList ingestedRssItemsOfTheDay = mRssItemsByProvisionalIndex.get(provisionalIndex);
            if (ingestedRssItemsOfTheDay == null) {
                ingestedRssItemsOfTheDay = getRssFromDateOrNewer(mListOfRssItems, provisionalPublishedDate);
                mRssItemsByProvisionalIndex.put(provisionalIndex, ingestedRssItemsOfTheDay);
            }
            ArrayList youtubeMenuItemsOfTheDay=getYouTubeFromDate(mListOfYoutubeItems,provisionalPublishedDate,provisionalIndex == 0);

            kioskContentFragment = getKioskContentFragment(provisional,ingestedRssItemsOfTheDay,youtubeMenuItemsOfTheDay,provisionalIndex == 0, mDemoProvisional);

            if (tommorowsDate.equals(provisionalPublishedDate)) {
                ((KioskContentFragment)kioskContentFragment).setTitle(Application.getVR().getString(R.string.tomorrow));
            } else if (todaysDate.equals(provisionalPublishedDate)) {
                ((KioskContentFragment)kioskContentFragment).setTitle(Application.getVR().getString(R.string.today));
            } else if (yesterdaysDate.equals(provisionalPublishedDate)) {
                ((KioskContentFragment)kioskContentFragment).setTitle(Application.getVR().getString(R.string.yesterday));

            } else {
                ((KioskContentFragment)kioskContentFragment).setTitle(provisional.getDate());
            }

        }

        // Return the fragment
        return kioskContentFragment;
    }

    @NonNull
    protected KioskContentFragment getKioskContentFragment(Provisional provisional, ArrayList ingestedRssItemsOfTheDay, ArrayList  youtubeMenuItemsOfTheDay, boolean isFirstKioskContentPage, Provisional demoProovisional) {
        return KioskContentFragment.newInstance(provisional, ingestedRssItemsOfTheDay,youtubeMenuItemsOfTheDay,mOffsetToFirstItem,isFirstKioskContentPage, demoProovisional);
    }

    /**
     * Collects every item dated on or after the provisional's date (the time part after a space is
     * dropped), then removes those items from the source list. Returns an empty list for a null or
     * empty source.
     */
    private ArrayList getRssFromDateOrNewer(List<FullRSS> rssItems, String provisionalPublished) {

        String publishedDate = provisionalPublished;
        ArrayList<FullRSS> listOfRssItemsWithSameDateOrNewer = new ArrayList<>();


        int spaceIndex = provisionalPublished.indexOf(' ');
        if (spaceIndex > 0) {
            publishedDate = provisionalPublished.substring(0, spaceIndex);
        }

        if (rssItems != null && rssItems.size() > 0) {

            for (FullRSS fullRSS : rssItems) {

                String rssItemPublishedDate = fullRSS.getPublishedDate();
                // This is a string comparison, so for example "2016-05-02" <= "2016-05-03" keeps
                // the item. A null item date would throw here.
                int diff = publishedDate.compareTo(rssItemPublishedDate);
                if (diff <= 0) {
                    listOfRssItemsWithSameDateOrNewer.add(fullRSS);
                }
            }

            // Remove the collected items from the source list
            rssItems.removeAll(listOfRssItemsWithSameDateOrNewer);
        }
        return listOfRssItemsWithSameDateOrNewer;
    }

    /**
     * Method to get the correct youtube videos out of the list of all youtube videos
     * returns a list of items to be displayed in the kiosk content
     * @param youtubeContentItems the list of youtube menu items to be filtered based on the provisional given
     * @param provisionalPublishedDate the date of the provisional currently looking at
     * @param firstProvisional is true if the provisional is the first one displayed on the kiosk
     * @return list of object that matches the date of the provisional
     */
    private ArrayList getYouTubeFromDate(List<YoutubeContentItem> youtubeContentItems, String provisionalPublishedDate, boolean firstProvisional) {
        // Keeps only the videos dated exactly on the provisional's day. Unlike the RSS list, the
        // source list is not changed, so one video can appear on several pages.
        String publishedDate = provisionalPublishedDate;
        ArrayList<YoutubeContentItem> listOfMenuItemsWithPublishedDate = new ArrayList<>();

        // Parse the date out of the date and time provisional string
        int spaceIndex = provisionalPublishedDate.indexOf(' ');
        if (spaceIndex > 0) {
            publishedDate = provisionalPublishedDate.substring(0, spaceIndex);
        }

        // IF there is youtube menu items to add
        if (youtubeContentItems != null && youtubeContentItems.size() > 0) {

            // Check dates for the youtube video
            for (YoutubeContentItem youtubeContentItem : youtubeContentItems) {

                String youtubeContentItemPublishedDate = youtubeContentItem.getDate();

                // If the dates match OR the provisional has no published date defined
                if (publishedDate == null || publishedDate.equals(youtubeContentItemPublishedDate)) {
                    listOfMenuItemsWithPublishedDate.add(youtubeContentItem);
                }
            }

            // If there are no suitable items for the first kiosk page, but the youtube video is allowed to be shown on the first page anyway
            if(firstProvisional && listOfMenuItemsWithPublishedDate.size()==0 && Application.getVR().getBoolean(R.bool.youtube_always_show_latest_video_in_first_kiosk_tab)) {

                // Add the first video in the list (even though the date is not the same as the first provisional date)
                listOfMenuItemsWithPublishedDate.add(youtubeContentItems.get(0));
            }
        }
        return listOfMenuItemsWithPublishedDate;
    }

    @Override
    public float getPageWidth(int position) {
        // On big screens the region picker page takes a third of the width
        if (mRegionPickerEnable && position == 0 && Screen.isBigScreen()) {
                return 0.33f;
        } else {
            return super.getPageWidth(position);
        }
    }

    @Override
    public int getCount() {

        // Caps the number of content tabs: 5 on big screens with teasers, otherwise 3, and 1 for
        // the simple kiosk. The cap is then limited by the provisional count, and the supplement
        // and region picker pages are added on top. Example: big screen, teasers, 4 provisionals,
        // supplement, picker gives 4+1+1 = 6.
        int tabCount = 3;

        // IF we have Teasers on our home page
        // THEN big screens show up to 5 tabs, else up to 3.
        tabCount = mHasTeasers ? 5 : tabCount;
        // With no provisionals and no extra pages the count is 0, and getItem is never asked for
        // the archive page.
        tabCount = mShowSimpleKiosk? 1 : (Screen.isBigScreen() ? tabCount : 3);

        // Limit the number of tabs to the size of the provisional list.
        int sizeOfProvisionalList = mProvisionals.size();
        tabCount = tabCount < sizeOfProvisionalList ? tabCount : sizeOfProvisionalList;
        tabCount = mHaveSupplementTab ? ++tabCount : tabCount;
        tabCount = mRegionPickerEnable ? ++tabCount : tabCount;

        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // This builds a new fragment just to read its title, which also runs the RSS removal and
        // cutoff updates in getItem. Every page's fragment must implement NotifyKioskContent or
        // this cast throws.
        NotifyKioskContent fragment = (NotifyKioskContent) getItem(position);
        return fragment.getTitle();
    }

    /**
     * Updates the scroll position from the previous and next kiosk fragment
     */
    public void updateSisterListPosition() {

        // Neighbours that are not currently registered come back null, so each one is checked. On
        // the first page with the region picker enabled, the next page is skipped.
        NotifyKioskContent nextKioskFeed = (NotifyKioskContent) getRegisteredFragment(mIndexOfCurrentKioskFeed + 1);

        if (mIndexOfCurrentKioskFeed == 0) {

            if (!mRegionPickerEnable && nextKioskFeed != null) {

                nextKioskFeed.setScrollY();
            }
        } else {

            NotifyKioskContent previousKioskFeed = (NotifyKioskContent) getRegisteredFragment(mIndexOfCurrentKioskFeed - 1);
            if (previousKioskFeed != null) {
                previousKioskFeed.setScrollY();
            }

            if (nextKioskFeed != null) {
                nextKioskFeed.setScrollY();
            }
        }
    }

    public void notifyNewKioskContentSelected() {
        NotifyKioskContent currentKiosk = (NotifyKioskContent) getRegisteredFragment(mIndexOfCurrentKioskFeed);
        if (currentKiosk != null) {
            currentKiosk.notifyNewKioskContentSelected();
        }

        if (mRegionPickerEnable) {
            if (mIndexOfCurrentKioskFeed == 0) {
                // Only the region picker page, and only once its fragment is registered, reveals
                // the toolbar. Every other page animates the headers for content.
                if (currentKiosk instanceof RegionPickerFragment) {
                    mActivity.animateShowToolbarAlpha();
                    mActivity.animateHeaderViewsOnKioskSelection(false);
                }
            } else {
                mActivity.animateHeaderViewsOnKioskSelection(true);
            }
        } else {
            mActivity.animateHeaderViewsOnKioskSelection(true);
        }
    }

    public void animateToolbarToShow() {
        if (mRegionPickerEnable) {
            if (mIndexOfCurrentKioskFeed > 0) {
                mActivity.animateShowToolbarIfNotShowingTopPhoto();
            }
        }else {
            mActivity.animateShowToolbarIfNotShowingTopPhoto();
        }
    }

    public void setIndexOfCurrentKioskFeed(int indexOfCurrentKioskFeed) {
        mIndexOfCurrentKioskFeed = indexOfCurrentKioskFeed;
    }

    /**
     * Matches the full published strings exactly, including any time part. This differs from the
     * date-only prefix used when building pages.
     */
    private boolean hasRssItemsOnProvisionalDates(){

        boolean result=false;

        if(mProvisionals!=null && mProvisionals.size()>0 && mListOfRssItems!=null && mListOfRssItems.size()>0){

            for(Provisional provisional:mProvisionals){
                String provisionalPublishedDate=provisional.getPublished();

                for(RSSItem rssItem:mListOfRssItems){

                    String rssItemPublishedDate=rssItem.getPublishedDate();

                    if(provisionalPublishedDate.equals(rssItemPublishedDate)){
                        return true;

                    }
                }

            }

        }

        return result;
    }

}
