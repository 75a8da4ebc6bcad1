/*
 * Stand-in for the billing library (not served): only what the game's BillingManager calls.
 */
package com.android.billingclient.api;

/**
 * Keeps only the id; the real class exposes getters.
 */
public class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
