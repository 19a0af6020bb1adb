package com.velrotor.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velrotor.reader.fragments.SpreadPageFragment;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Spread;

import java.util.List;

/**
 * One {@link SpreadPageFragment} per spread of a catalog.
 */
public class SpreadAdapter extends RegisteringFragmentStatePagerAdapter {
    private final Catalog mCatalog;
    private final List<Spread> mSpreads;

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

    public Spread getSpreadForPosition(int position) {
        return mSpreads.get(position);
    }
}
