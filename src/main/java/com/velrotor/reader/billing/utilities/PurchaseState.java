/*
 * Maps the store's numeric purchase state to an enum whose text is sent with order updates.
 */
package com.velrotor.reader.billing.utilities;

/**
 * State of a store purchase, by the store's code (0 purchased, 1 canceled, 2 refunded). The name
 * is the state text sent to the server with an order update.
 */
public enum PurchaseState {
    /**
     * The order of the constants is the code mapping, so moving one changes which code it matches.
     */
    PURCHASED("purchased"), CANCELED("canceled"), REFUNDED("refunded");

    private final String mName;

    PurchaseState(String name) {
        mName = name;
    }

    /**
     * An unknown code counts as canceled, so it never passes as a purchase.
     */
    public static PurchaseState valueOf(int code) {
        // Example: 2 gives REFUNDED, while -1 or 3 give CANCELED.
        return code >= 0 && code < values().length ? values()[code] : CANCELED;
    }

    public String getName() {
        return mName;
    }
}
