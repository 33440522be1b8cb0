/*
 * Stand-in for Google Play's billing library (com.android.billingclient), which is not served
 * here. Only what PurchaseHelper and PurchaseActivity use. See BillingClient and the README.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode;
    }
}
