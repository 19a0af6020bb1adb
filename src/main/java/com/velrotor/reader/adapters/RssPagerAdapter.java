/*
 * Pages through a list of RSS items, building a detail fragment for each position as the pager
 * asks for it.
 */
package com.velrotor.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;

import java.util.ArrayList;

/**
 * One detail page per RSS item.
 */
public class RssPagerAdapter extends RegisteringFragmentStatePagerAdapter {

    private final ArrayList<FullRSS> mItems;

    public RssPagerAdapter(FragmentManager fm, ArrayList<FullRSS> items) {
        super(fm);
        // The list is kept as passed, not copied, so getCount follows later changes to it.
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        return RssDetailFragment.newInstance(mItems.get(position));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
}
