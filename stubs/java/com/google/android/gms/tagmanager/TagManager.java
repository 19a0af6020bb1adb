package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Tag Manager's TagManager (not served here): a container loads at once and
 * fires no tags; what is pushed stays in the DataLayer, where a test can read it.
 */
public class TagManager {
    private static TagManager sInstance;

    private final DataLayer mDataLayer = new DataLayer();

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager();
        }
        return sInstance;
    }

    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        final Container container = new Container();
        return new PendingResult<ContainerHolder>(new ContainerHolder() {
            @Override
            public Container getContainer() {
                return container;
            }

            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.SUCCESS);
            }
        });
    }

    /**
     * Ignored here; the real TagManager switches on verbose logging.
     */
    public void setVerboseLoggingEnabled(boolean enabled) {
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }
}
