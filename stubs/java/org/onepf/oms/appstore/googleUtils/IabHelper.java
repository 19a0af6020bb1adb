package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's IabHelper (not served here): the listener interfaces that
 * OpenIabHelper answers through.
 */
public final class IabHelper {

    /**
     * Not instantiable here; OpenIAB's IabHelper has public constructors.
     */
    private IabHelper() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
