package com.velrotor.reader.ui.fragment;

/**
 * Implemented by the activity hosting LoginFragment.
 */
public interface OnSignedInListener {
    /**
     * The sign-in succeeded and the credentials are saved.
     */
    void onSignedIn(boolean signedIn);

    /**
     * Removes the previous credentials from Smart Lock before new ones replace them.
     */
    void deleteSmartLockCredentials(String username, String password);
}
