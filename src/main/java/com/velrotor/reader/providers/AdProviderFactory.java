/*
 * Looks up optional ad classes by name through reflection, so the app compiles without them.
 * Callers must handle ClassNotFoundException when a class is absent.
 */
package com.velrotor.reader.providers;

/**
 * Finds the optional ad SDKs. Neither is on the class path in this build, so both throw.
 */
public final class AdProviderFactory {

    private AdProviderFactory() {
    }

    public static Class<?> getCxenseClass() throws ClassNotFoundException {
        return Class.forName("com.cxense.Cxense");
    }

    public static Class<?> getAdtechClass() throws ClassNotFoundException {
        return Class.forName("com.adtech.mobilesdk.publisher.view.AdtechBannerView");
    }
}
