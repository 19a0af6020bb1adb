package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Google Tag Manager's ContainerHolder (not served here).
 */
public interface ContainerHolder extends Result {
    Container getContainer();
}
