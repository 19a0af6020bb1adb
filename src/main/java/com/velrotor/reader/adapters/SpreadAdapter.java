/*
 * Pages through a catalog's spreads and lets one spread be rebuilt. reloadPage records a page
 * number and triggers a data change. getItemPosition then reports every live fragment holding that
 * page as gone, so the pager drops it and asks getItem for a new one.
 */
package com.velrotor.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velrotor.reader.fragments.SpreadPageFragment;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Pages;
import com.velrotor.reader.model.content.Spread;

import java.util.List;

/**
 * One {@link SpreadPageFragment} per spread of a catalog.
 */
public class SpreadAdapter extends RegisteringFragmentStatePagerAdapter {
    private final Catalog mCatalog;
    private final List<Spread> mSpreads;
    /**
     * The page number last passed to reloadPage; only getItemPosition reads it.
     */
    private int mReloadedPage;

    public SpreadAdapter(FragmentManager fm, Catalog catalog, List<Spread> spreads) {
        super(fm);
        mCatalog = catalog;
        mSpreads = spreads;
    }

    @Override
    public Fragment getItem(int position) {
        return SpreadPageFragment.newInstance(mCatalog, mSpreads.get(position).pages);
    }

    @Override
    public int getCount() {
        return mSpreads.size();
    }

    /**
     * Makes the spread with the page load again, e.g. once its file has arrived.
     */
    public void reloadPage(int page) {
        mReloadedPage = page;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        Pages pages = ((SpreadPageFragment) object).getPages();
        // Example: after reloadPage(5), a fragment showing pages 4 and 5 returns POSITION_NONE and
        // is recreated, while one showing pages 6 and 7 stays.
        return pages.leftPage == mReloadedPage || pages.rightPage == mReloadedPage ? POSITION_NONE : POSITION_UNCHANGED;
    }

    public Spread getSpreadForPosition(int position) {
        return mSpreads.get(position);
    }
}
