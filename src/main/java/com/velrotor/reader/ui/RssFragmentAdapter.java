/*
 * Turns RSS items into pager pages, each a RssContentFragment paired with a tab title. When
 * category tabs are enabled and more than one category is given, it makes one page per category
 * that has matching items, in the order of the category list; otherwise it makes a single page
 * holding every item. Null or empty items give zero pages.
 */
package com.velrotor.reader.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;

import java.util.ArrayList;
import java.util.List;

public class RssFragmentAdapter extends FragmentPagerAdapter {

    /**
     * first holds the category title, empty for the single-page case; second holds the page
     * fragment.
     */
    private ArrayList<Pair<String, RssContentFragment>> mFragmentList;
    private final List<String> mCategories;

    public RssFragmentAdapter(FragmentManager fragmentManager, List<FullRSS> rssItems, List<String> categories) {
        super(fragmentManager);
        mFragmentList = new ArrayList<>();

        mCategories = categories;

        if (rssItems != null && rssItems.size() != 0) {
            if (useCategories()) {
                addFragmentsByCategory(rssItems, categories);
            } else {
                mFragmentList.add(new Pair<>("", RssContentFragment.newInstance(rssItems)));
            }
        }

    }

    private boolean useCategories() {
        // A single category is not enough; at least two are needed, and the resource flag must be
        // on.
        return Application.getVR().getBoolean(R.bool.show_rss_tab_with_categories) && mCategories != null && mCategories.size() > 1;
    }

    private void addFragmentsByCategory(List<FullRSS> rssItems, List<String> categories) {
        for (String category : categories) {
            List<FullRSS> rssItemInCategory = new ArrayList<>();
            for (FullRSS rssItem : rssItems) {
                // Items whose category is in no list entry appear on no page, and a category
                // repeated in the list yields a repeated page.
                if (category.equals(rssItem.getCategory())) {
                    rssItemInCategory.add(rssItem);
                }
            }
            if (rssItemInCategory.size() > 0) {
                mFragmentList.add(new Pair<>(category, RssContentFragment.newInstance(rssItemInCategory)));
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position).second;
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String category = mFragmentList.get(position).first;
        // Re-checked on each call; in single-page mode the title comes from a string resource
        // instead of the stored empty string.
        if (!useCategories()) {
            category = Application.getVR().getString(R.string.rss);
        }
        return category;
    }
}
