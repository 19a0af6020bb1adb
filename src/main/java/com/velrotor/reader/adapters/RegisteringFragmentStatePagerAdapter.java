/*
 * Pager adapter base that keeps a position-to-fragment map of the pages currently alive, so
 * callers can reach a live page's fragment. The pager fills the map as it instantiates pages and
 * empties it as it destroys them. The adapter can also be told to skip restoring saved page
 * states.
 */
package com.velrotor.reader.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that remembers its instantiated fragments by position.
 */
public abstract class RegisteringFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<Fragment>();
    private boolean mAvoidRestore;

    public RegisteringFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment registered is whatever the superclass returns, which may be one it already
        // holds for this position rather than a new one from getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the superclass destroys the fragment, so
        // getRegisteredFragment returns null for a page the pager has let go.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The fragment at the given position, or null when it is not instantiated.
     */
    public Fragment getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }

    /**
     * Makes the adapter ignore the saved fragment states it is given.
     */
    public void avoidRestore() {
        mAvoidRestore = true;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // With avoidRestore set, saved fragment states are dropped and every page is built fresh
        // through getItem. avoidRestore must be called before the pager restores its state to have
        // any effect.
        if (!mAvoidRestore) {
            super.restoreState(state, loader);
        }
    }
}
