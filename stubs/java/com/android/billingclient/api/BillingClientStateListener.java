/*
 * Stand-in for the billing library (not served): only what the game's BillingManager calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
