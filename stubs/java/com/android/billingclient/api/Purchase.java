/*
 * Stand-in for the billing library (not served): only what the game's BillingManager calls.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String purchaseToken;
    private final String orderId;

    /**
     * The real Purchase parses purchase JSON and a signature; this one takes the values directly.
     */
    Purchase(String purchaseToken, String orderId) {
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
