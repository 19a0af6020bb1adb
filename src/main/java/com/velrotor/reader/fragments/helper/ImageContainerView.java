/*
 * Contract for a view that reports whether its UI may be updated and accepts a PostUpdater.
 */
package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.model.network.PostUpdater;

/**
 * A view that shows image containers and tells when its images may be updated.
 */
public interface ImageContainerView {

    boolean canUpdateUI();

    void setPostUpdater(PostUpdater postUpdater);
}
