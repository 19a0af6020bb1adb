package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for OpenIAB's Inventory (not served here): the details of the products asked about
 * and the purchases the user owns.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Inventory(List<String> inappSkus, List<String> subsSkus, List<Purchase> purchases) {
        // A null list throws here, though OpenIAB's queryInventoryAsync accepts null for the extra
        // SKU lists.
        for (String sku : inappSkus) {
            mSkuMap.put(sku, new SkuDetails("inapp", sku));
        }
        for (String sku : subsSkus) {
            mSkuMap.put(sku, new SkuDetails("subs", sku));
        }
        for (Purchase purchase : purchases) {
            mPurchaseMap.put(purchase.getSku(), purchase);
        }
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
