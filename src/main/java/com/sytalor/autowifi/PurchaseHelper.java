/*
 * Wraps the Play Billing client for a single screen. It connects on construction, then runs
 * product lookup, purchase launch, owned-purchase query and consumption as requests that need a
 * live connection. executeServiceRequest runs a request at once when the connected flag is set;
 * otherwise it reconnects and runs the request only after setup returns OK. Results go back
 * through the caller's PurchaseHelperListener, and purchase updates reach it through the listener
 * given to the client builder. The context must be an Activity to launch the purchase flow and a
 * PurchaseActivity for the billing-unavailable path.
 */
package com.sytalor.autowifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHelper {

    private String LOG_TAG;
    private BillingClient mBillingClient;
    private final Context context;
    /**
     * Set on successful setup and cleared on disconnect, and executeServiceRequest reads it to
     * decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    private int billingSetupResponseCode;
    private final PurchaseHelperListener purchaseHelperListener;

    PurchaseHelper(Context context, PurchaseHelperListener purchaseHelperListener) {
        this.context = context;
        LOG_TAG = context.getResources().getString(R.string.log_tag);
        // The purchase listener reads purchaseHelperListener only when an update arrives, so
        // assigning that field after build is still in time.
        mBillingClient = BillingClient.newBuilder(context).setListener(getPurchaseUpdatedListener()).enablePendingPurchases().build();
        this.purchaseHelperListener = purchaseHelperListener;
        startConnection(getServiceConnectionRequest());
    }


    private void startConnection(final Runnable onSuccessRequest) {

        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(LOG_TAG, "PurchaseHelper -->> onBillingSetupFinished: " + billingResult);

                // Only OK and BILLING_UNAVAILABLE are handled. Any other setup code leaves the
                // flag false and drops onSuccessRequest, so the waiting request never runs.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    billingSetupResponseCode = billingResult.getResponseCode();
                    if (onSuccessRequest != null) {
                        onSuccessRequest.run();
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    endConnection();
                    Toast.makeText(context, "Billing is not supported.", Toast.LENGTH_SHORT).show();
                    ((PurchaseActivity) context).finish();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag sends the next request through startConnection again.
                mIsServiceConnected = false;
                Log.d(LOG_TAG, "PurchaseHelper -->> onBillingServiceDisconnected: ");
            }
        });
    }

    public boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    void endConnection() {
        // Only a ready client is closed and released, and a null or not-yet-ready client is left
        // as it is.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    private Runnable getServiceConnectionRequest() {

        return () -> {
            if (purchaseHelperListener != null) {
                purchaseHelperListener.onServiceConnected(billingSetupResponseCode);
            }
        };
    }

    private boolean isSubscriptionSupported() {

        // Returns true only for an OK response, and any other code is logged as a warning.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "PurchaseHelper -->> isSubscriptionSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    private boolean isInAppSupported() {

        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "PurchaseHelper -->> isInAppSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    void getPurchasedItems() {

        executeServiceRequest(() -> {

            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.d(LOG_TAG, "PurchaseHelper -->> GETTING PURCHASE HISTORY");

            if (purchaseHelperListener != null) {
                purchaseHelperListener.onPurchasehistoryResponse(result.getPurchasesList());
            }
        });
    }

    void getSkuDetails() {

        executeServiceRequest(() -> {
            List<String> skuList = new ArrayList<>();
            // Only this one product id is looked up, which is why PurchaseActivity buys the first
            // entry of the reply.
            skuList.add("support_dev");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            // The reply is forwarded whatever its response code, so the listener also receives
            // failed lookups, and it is called here without a null check.
            mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                purchaseHelperListener.onSkuQueryResponse(skuDetailsList);

                Log.d(LOG_TAG, "PurchaseHelper -->> getSkuDetails Code: " + billingResult.getResponseCode());
                Log.d(LOG_TAG, "PurchaseHelper -->> getSkuDetails: " + skuDetailsList);
            });
        });
    }

    void launchBillingFLow(SkuDetails skuDetails) {

        executeServiceRequest(() -> {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            // The purchase screen's outcome comes back through the PurchasesUpdatedListener set in
            // the constructor, not through this call.
            mBillingClient.launchBillingFlow((Activity) context, flowParams);
        });
    }

    public void gotoManageSubscription() {

        String packageName = context.getPackageName();
        Log.d(LOG_TAG, "PurchaseHelper -->> gotoManageSubscription: " + packageName);

        final String PLAY_STORE_SUBSCRIPTION_URL =
                "https://play.google.com/store/account/subscriptions?package=";

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(PLAY_STORE_SUBSCRIPTION_URL + packageName));
        context.startActivity(intent);
    }

    private PurchasesUpdatedListener getPurchaseUpdatedListener() {
        return (billingResult, purchases) -> {
            if (purchaseHelperListener != null) {
                purchaseHelperListener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
            }
        };
    }

    private void executeServiceRequest(Runnable runnable) {
        // For example, after onBillingServiceDisconnected clears the flag, a consumePurchase call
        // reconnects first and performs the consume inside onBillingSetupFinished once setup
        // returns OK.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startConnection(runnable);
        }
    }

    void consumePurchase(String purchaseToken, String payload) {

        executeServiceRequest(() -> {
            Log.d(LOG_TAG, "PurchaseHelper -->> consumePurchase started");

            Log.d(LOG_TAG, "PurchaseHelper -->> token: " + purchaseToken);
            Log.d(LOG_TAG, "PurchaseHelper -->> payload: " + payload);

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .setDeveloperPayload(payload)
                            .build();

            Log.d(LOG_TAG, "PurchaseHelper -->> start consumeAsync");
            Log.d(LOG_TAG, "PurchaseHelper -->> consumeParams: " + consumeParams);
            // The result arrives asynchronously in the listener field below, so the caller is not
            // told whether consumption succeeded.
            mBillingClient.consumeAsync(consumeParams, listener);
        });
    }

    /**
     * Logs each consume result; a non-OK code is logged by value and nothing else is done.
     */
    private ConsumeResponseListener listener = (billingResult, outToken) -> {
        Log.d(LOG_TAG, "PurchaseHelper -->> billingResult: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(LOG_TAG, "PurchaseHelper -->> CONSUME PURCHASE SUCCESSFUL");
        }
    };

    /**
     * onServiceConnected fires only for the connection started by the constructor, not for
     * reconnects made by later requests.
     */
    public interface PurchaseHelperListener {

        void onServiceConnected(int resultCode);

        void onSkuQueryResponse(List<SkuDetails> skuDetailsList);

        void onPurchasehistoryResponse(List<Purchase> purchasesList);

        void onPurchasesUpdated(int resultCode, List<Purchase> purchases);
    }
}
