/*
 * Builds a RecyclerView list of regions (editions) for a kiosk, optionally preceded by a "recent"
 * section of regions the user picked before. The constructor takes the region list from the
 * structure element and loads recently used regions from preferences. getItemViewType,
 * getItemCount and getEdition together map each adapter position to a header, a recent row or a
 * row of the full list. Clicking a row reports to the fragment's callback. Clicking a region other
 * than the active one also stores its selection time under a per-kiosk preference key, so the
 * recent list survives restarts.
 */
package com.velrotor.reader.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {

    private static final String TAG = RegionAdapter.class.getSimpleName();

    /**
     * View types returned by getItemViewType; header rows use the header layout, and both item
     * types share the item layout.
     */
    private static final int HEADER_TYPE = 0;
    private static final int RECENT_ITEM_TYPE = 1;
    private static final int ALL_ITEM_TYPE = 2;

    private final RegionPickerFragment.RegionPickerCallBack mCallback;

    /**
     * Recently picked regions, sorted newest first when loaded; when empty, no headers are shown
     * and positions map straight onto mListOfRegions.
     */
    private ArrayList<Region> mRecentUsedRegions = new ArrayList<Region>();
    /**
     * Regions shown in the full list, in the order the structure element gives them.
     */
    private ArrayList<Edition> mListOfRegions = new ArrayList<>();
    /**
     * Active customer and folder as reported by the callback at construction; a row matching both
     * is treated as the current selection.
     */
    private String mActiveCustomerInKiosk;
    private String mFolderId;
    private final boolean mIsDarkColor;
    private final Resources mResources;
    private final String mKioskName;
    /**
     * Upper bound on the number of stored recent regions, read from resources.
     */
    private final int mRecentUsedCount;
    /**
     * Preference key prefix; the kiosk resource entry name is appended so each kiosk keeps its own
     * recent list.
     */
    private final String RECENT_USED_REGIONS = "com.velrotor.reader.recent_used_regions";

    public RegionAdapter(Edition structureElement, RegionPickerFragment.RegionPickerCallBack callBack) {
        // If the first edition has its own editions, the list is taken one level down from it;
        // otherwise the top-level editions are listed. A null structure element or an empty
        // edition list leaves the adapter with no regions.
        if (structureElement != null){
            List<Edition> listOfEditions = structureElement.getEditions();
            if (listOfEditions != null && listOfEditions.size() > 0) {
                mListOfRegions.addAll(listOfEditions.get(0).getEditions().size() > 0 ? listOfEditions.get(0).getEditions() : listOfEditions);
            }
        }

        mResources = Application.getVR();
        mCallback = callBack;
        // The kiosk id is a resource id, so its entry name serves as the per-kiosk suffix of the
        // preference key.
        mKioskName = mResources.getResourceEntryName(mCallback.getKioskId());
        mActiveCustomerInKiosk = callBack.getCustomerPrefix();
        mFolderId = callBack.getFolderId();
        // Decides between white and black text on the highlighted row so it contrasts with the
        // primary theme color.
        mIsDarkColor = UIHelper.isColorDark(mResources.getColor(R.color.theme_primary));
        mRecentUsedCount = mResources.getInteger(R.integer.region_picker_show_recent_used_count);

        // Must run after mResources and mKioskName are set, because it reads both.
        initRecentRegions();
    }

    /**
     * Loads only when the recent feature is enabled; the stored value is a JSON object keyed by
     * customer.folder whose values carry customer, folder and time, defaulting to an empty object.
     */
    protected void initRecentRegions() {
        if (mResources.getBoolean(R.bool.region_picker_show_recent_used)) {
            String recentRegions = ReaderPreferenceUtilities.getPreferencesString(RECENT_USED_REGIONS + "." + mKioskName, "{}");
            try {
                JSONObject jsonObject = new JSONObject(recentRegions);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    // Each entry is parsed on its own, so one malformed entry is logged and
                    // skipped without dropping the rest.
                    try {
                        String next = iterator.next();
                        JSONObject jsonRegion = jsonObject.getJSONObject(next);
                        mRecentUsedRegions.add(new Region(jsonRegion.getString("customer"), jsonRegion.getString("folder"), jsonRegion.getLong("time")));
                    } catch (JSONException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }
                // Sorted newest first so the recent section lists the latest pick at the top.
                Collections.sort(mRecentUsedRegions, new RegionTimeComparator());
            } catch (JSONException e) {
                L.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * search through the position of the currently selected region
     */
    public int getScrollPositionOfSelectedCustomer() {
        // Without a recent section, positions equal list indexes, so the index of the first
        // edition matching the active customer and folder is returned directly; with recent
        // entries, or with no match, the result is 0.
        if (mRecentUsedRegions.size() == 0) {
            int listSize = mListOfRegions.size();
            for (int index = 0; listSize > index; index++) {
                Edition edition = mListOfRegions.get(index);
                if (edition.getCustomer().equals(mActiveCustomerInKiosk) &&
                        edition.getFolderId().equals(mFolderId)) {
                    return index;
                }
            }
        }
        return 0;
    }

    @Override
    public RegionAdapter.RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Headers get their own layout; recent and full-list rows share the item layout.
        if (viewType == HEADER_TYPE) {
            view = inflater.inflate(R.layout.regionpicker_header, parent, false);
        } else {
            view = inflater.inflate(R.layout.regionpicker_item, parent, false);
        }
        RegionViewHolder regionViewHolder = new RegionViewHolder(view);
        return regionViewHolder;
    }

    @Override
    public void onBindViewHolder(RegionAdapter.RegionViewHolder holder, int position) {
        if (getItemViewType(position) == HEADER_TYPE) {
            // Position 0 is the recent header, and the only other header position is recentSize +
            // 1, which gets the "all" label.
            if (position == 0) {
                holder.mHeaderTextView.setText(R.string.recent);
            } else {
                holder.mHeaderTextView.setText(R.string.all);
            }
        } else {
            final Edition edition = getEdition(position);
            if (edition != null) {
                // Shows the edition's image instead of its name only when it is flagged as an
                // image, has a non-empty image path, and is not the one hard-coded customer
                // excluded here.
                if (edition.isImageAdImage() && edition.getImage() != null && edition.getImage().length() > 0 && !edition.getCustomer().equals("ekstrabladet")) {
                    holder.mImageView.setVisibility(View.VISIBLE);
                    holder.mTextView.setVisibility(View.GONE);
                    Glide.with(Application.getAppContext()).load(edition.getImage()).into(holder.mImageView);
                } else {
                    holder.mImageView.setVisibility(View.GONE);
                    holder.mTextView.setVisibility(View.VISIBLE);
                    String editionName = edition.getName().trim();
                    // In wrapper mode the first space-separated token of the date is compared as a
                    // string with today's date; a later date prefixes the name with an asterisk,
                    // so a name Nord dated after today becomes *Nord.
                    if (Application.isWrapper() && edition.getDate() != null && edition.getDate().length() > 0) {
                        String date[] = edition.getDate().split(" ");
                        String editionDate = date[0];

                        if (editionDate.compareTo(DateHelper.getTodaysDate()) > 0) {
                            editionName = "*" + editionName;
                        }
                    }
                    holder.mTextView.setText(editionName);

                }

                // Marking the current selected customer
                if (edition.getCustomer().equals(mActiveCustomerInKiosk) &&
                        edition.getFolderId().equals(mFolderId) &&
                        (mRecentUsedRegions.size() == 0 || getItemViewType(position) == RECENT_ITEM_TYPE)) {
                    // With a recent section, only the recent row of the active region is
                    // highlighted, not its duplicate in the full list; without one, the matching
                    // full-list row is highlighted.
                    holder.mLinearLayout.setBackgroundColor(mResources.getColor(R.color.theme_primary));
                    holder.mTextView.setTextColor(mIsDarkColor ? Color.WHITE : Color.BLACK);
                } else {
                    // Resetting background and text color for unselected rows matters because
                    // recycled holders may still carry the highlight from an earlier binding.
                    holder.mLinearLayout.setBackgroundResource(R.drawable.region_picker_selector_background);
                    holder.mTextView.setTextColor(mResources.getColor(R.color.dark_grey));
                }

                // Notify the callback when selected
                holder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback comes from the fragment at construction and is checked for
                        // null before use.
                        if (mCallback != null) {
                            String customer = edition.getCustomer();
                            String folder = edition.getFolderId();
                            if (customer.equals(mActiveCustomerInKiosk) &&
                                    folder.equals(mFolderId)) {
                                // Clicking the already active region only notifies the callback;
                                // no selection time is recorded.
                                mCallback.sameRegionSelected();
                            } else {
                                mCallback.newRegionSelected(edition);
                                long time = System.currentTimeMillis();

                                // The click time becomes the region's selection time, making it
                                // the newest entry in the recent list.
                                Region region = new Region(customer, folder, time);
                                saveRegionSelectedTime(region);
                            }
                        }
                    }
                });
            }
        }
    }

    private Edition getEdition(int position) {
        if (getItemViewType(position) == RECENT_ITEM_TYPE) {
            // Recent rows start at position 1, so position 1 reads recent index 0; the matching
            // edition is looked up by customer and folder in the full list, and null is returned
            // if none matches.
            Region region = mRecentUsedRegions.get(position - 1);

            for (Edition edition : mListOfRegions) {
                if (edition.getCustomer().equals(region.mCustomer) && edition.getFolderId().equals(region.mFolder)) {
                    return edition;
                }
            }
        } else {
            // Remove the header elements from the list of editions from the structure element
            return mRecentUsedRegions.size() > 0 ? mListOfRegions.get(position - 2 - mRecentUsedRegions.size()) : mListOfRegions.get(position);
        }
        return null;
    }

    /**
     * @param position adapter position
     * @return returns the viewType, if recent used has values
     * return HEADER_TYPE, RECENT_ITEM_TYPE or ALL_ITEM_TYPE
     * else return only ALL_ITEM_TYPE
     */
    @Override
    public int getItemViewType(int position) {
        // With R recent regions the layout is: 0 header, 1 to R recent, R + 1 header, the rest
        // full list; for R = 2, positions 0 and 3 are headers and 1 and 2 are recent rows.
        int recentUsedSize = mRecentUsedRegions.size();
        if (recentUsedSize > 0 && (position == 0 || position == recentUsedSize + 1)) {
            return HEADER_TYPE;
        } else if (recentUsedSize > 0 && position > 0 && position < recentUsedSize + 1) {
            return RECENT_ITEM_TYPE;
        }
        return ALL_ITEM_TYPE;
    }

    private void saveRegionSelectedTime(Region regionSelected) {
        if (mResources.getBoolean(R.bool.region_picker_show_recent_used)) {
            // Region.equals compares the customer.folder key, so an earlier entry for the same
            // region is removed and replaced by this one with its new time.
            mRecentUsedRegions.remove(regionSelected);
            mRecentUsedRegions.add(regionSelected);

            // Over the limit, sorting newest first puts the oldest entry at the end, where it is
            // dropped. Below the limit the list is not re-sorted, so the new entry stays at the
            // end until the next load sorts it.
            if (mRecentUsedRegions.size() > mRecentUsedCount) {
                Collections.sort(mRecentUsedRegions, new RegionTimeComparator());
                mRecentUsedRegions.remove(mRecentUsedRegions.size() - 1);
            }

            // Put values in a Json object and saved it to shared preferences
            JSONObject jsonRegions = new JSONObject();
            for (Region region : mRecentUsedRegions) {
                try {
                    JSONObject jsonRegion = new JSONObject();
                    jsonRegion.put("customer", region.mCustomer);
                    jsonRegion.put("folder", region.mFolder);
                    jsonRegion.put("time", region.mSelectedTime);
                    // Entries are keyed by customer.folder, matching what initRecentRegions reads
                    // back; an entry that fails is logged and left out.
                    jsonRegions.put(region.getKey(), jsonRegion);
                } catch (JSONException e) {
                    L.e(TAG, e.getMessage(), e);
                }
            }

            // Written under the same per-kiosk key that initRecentRegions reads.
            ReaderPreferenceUtilities.applyPreferenceValue(RECENT_USED_REGIONS + "." + mKioskName, jsonRegions.toString());
            L.v(TAG, "Saved recent regions: " + jsonRegions.toString());
        }
    }

    @Override
    public int getItemCount() {
        int regionSize = mListOfRegions.size();
        int recentSize = mRecentUsedRegions.size();

        // Two extra rows for the recent and "all" headers when a recent section exists: 2 recent
        // and 5 regions give 9 rows.
        return recentSize > 0 ? recentSize + regionSize + 2 : regionSize;
    }

    /**
     * Holds views for both layouts; findViewById returns null for views absent from the inflated
     * layout, so header holders only use mHeaderTextView and item holders use the rest.
     */
    public class RegionViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageView;
        TextView mTextView;
        LinearLayout mLinearLayout;
        TextView mHeaderTextView;

        public RegionViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.region_picker_item_imageview);
            mTextView = (TextView) itemView.findViewById(R.id.region_picker_item_textview);
            mLinearLayout = (LinearLayout) itemView.findViewById(R.id.region_picker_overlay);
            mHeaderTextView = (TextView) itemView.findViewById(R.id.region_picker_header_text);
        }
    }

    /**
     * A recently picked region whose identity is its customer.folder key, so two regions with
     * different times compare as equal.
     */
    private static class Region {

        String mCustomer;
        String mFolder;
        long mSelectedTime;

        public Region(String customer, String folder, long time) {
            mCustomer = customer;
            mFolder = folder;
            mSelectedTime = time;
        }

        public String getKey() {
            return mCustomer + "." + mFolder;
        }

        @Override
        public String toString() {
            return getKey();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Region && getKey().equals(((Region) o).getKey());
        }
    }

    public static class RegionTimeComparator implements Comparator<Region> {

        @Override
        public int compare(Region lhs, Region rhs) {
            // Orders by descending selection time, newest first; a null on either side compares as
            // equal.
            return (lhs == null || rhs == null) ? 0 : Long.compare(rhs.mSelectedTime, lhs.mSelectedTime);
        }
    }
}
