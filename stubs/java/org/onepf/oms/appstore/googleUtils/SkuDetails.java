package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's SkuDetails (not served here): a product the store knows, "inapp" or
 * "subs".
 */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;

    /**
     * No price, title or description, unlike OpenIAB's.
     */
    public SkuDetails(String itemType, String sku) {
        mItemType = itemType;
        mSku = sku;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }
}
