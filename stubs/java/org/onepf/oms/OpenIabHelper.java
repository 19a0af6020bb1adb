package org.onepf.oms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for OpenIAB's OpenIabHelper (org.onepf:openiab, not served here): a Google Play store
 * that answers unpaid. Setup succeeds, the store knows every product it is asked about, and the
 * user owns nothing. Only a test's own call to setTestPurchases gives the user a purchase.
 * Answers come on the main thread, as the real helper's do.
 */
public class OpenIabHelper {
    public static final String NAME_GOOGLE = "com.google.play";

    private static final List<Purchase> sTestPurchases = new ArrayList<Purchase>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Context and options are ignored, and no store is searched for or bound, unlike OpenIAB,
     * which picks a store from the options during setup.
     */
    public OpenIabHelper(Context context, Options options) {
    }

    /**
     * For tests only: the purchases the user owns from now on (none when called without any).
     */
    public static void setTestPurchases(Purchase... purchases) {
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
            sTestPurchases.addAll(Arrays.asList(purchases));
        }
    }

    public static void enableDebugLogging(boolean enabled) {
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (sTestPurchases) {
            // Every SKU asked about gets details, whatever the store would list, and
            // querySkuDetails is ignored.
            inventory = new Inventory(moreItemSkus, moreSubsSkus, sTestPurchases);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Consuming takes the purchase from the user.
     */
    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        synchronized (sTestPurchases) {
            sTestPurchases.remove(purchase);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public void dispose() {
    }

    /**
     * Always the Google name, even before setup, where OpenIAB gives null until a store is
     * connected.
     */
    public String getConnectedAppstoreName() {
        return NAME_GOOGLE;
    }

    public static class Options {

        public static class Builder {

            public Builder setVerifyMode(int verifyMode) {
                return this;
            }

            public Builder setStoreSearchStrategy(int storeSearchStrategy) {
                return this;
            }

            public Builder addStoreKey(String storeName, String publicKey) {
                return this;
            }

            public Builder addAvailableStoreNames(String... storeNames) {
                return this;
            }

            public Options build() {
                return new Options();
            }
        }
    }
}
