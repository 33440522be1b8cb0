/*
 * Stand-in for Google Play's billing library (com.android.billingclient), which is not served
 * here. Only what PurchaseHelper and PurchaseActivity use. See BillingClient and the README.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
