/*
 * Keeps a Tag Manager container holder in a static field for the life of the process. Setting it
 * again replaces the previous holder, and passing null clears it.
 */
package com.velrotor.reader.utilities.statistic;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the loaded Tag Manager container for the rest of the process.
 */
public final class ContainerHolderSingleton {
    private static ContainerHolder sContainerHolder;

    private ContainerHolderSingleton() {
    }

    public static void setContainerHolder(ContainerHolder containerHolder) {
        sContainerHolder = containerHolder;
    }
}
