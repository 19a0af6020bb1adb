package com.velrotor.reader.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Tracks the visibility of a spread fragment.
 * <p/>
 * See explanation in {@link SpreadFragment}
 */
public abstract class AbstractSpreadFragment extends Fragment implements SpreadFragment {

    protected boolean mIsAlreadyVisible;
    protected boolean mKeepTracking;


    protected boolean isFragmentVisible() {
        return mIsAlreadyVisible;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before resume the fragment does not show yet; onResume reports it then
        if (isResumed()) {
            handlePossibleVisibilityChange(isVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean visible = getUserVisibleHint();
        if (visible) {
            handlePossibleVisibilityChange(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handlePossibleVisibilityChange(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mKeepTracking = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stop right after saving state does not count as becoming invisible
        if (!mKeepTracking) {
            handlePossibleVisibilityChange(false);
        }
        mKeepTracking = false;
    }

    private void handlePossibleVisibilityChange(boolean newVisibility) {
        boolean changed = (newVisibility != mIsAlreadyVisible);
        if (changed) {
            onVisibilityChanged(newVisibility);
        }
        mIsAlreadyVisible = newVisibility;
    }

    /**
     * Called every time the visibility of the fragment changes.
     *
     * @param becameVisible true if the fragment became visible
     */
    protected abstract void onVisibilityChanged(boolean becameVisible);
}
