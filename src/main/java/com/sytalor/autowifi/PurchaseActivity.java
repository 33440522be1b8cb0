/*
 * Runs a one-time in-app support purchase and then closes itself. Creating the PurchaseHelper
 * starts the billing connection. Once that connection is up, the listener asks for product details
 * and opens the Play purchase screen for the first product returned. On the purchase result it
 * consumes a successful purchase, shows a toast and ends the connection. An empty product reply
 * and each purchase update both end the connection and finish the activity, so nothing carries
 * over between visits except the theme preferences it reads.
 */
package com.sytalor.autowifi;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class PurchaseActivity extends AppCompatActivity {

    private PurchaseHelper purchaseHelper;
    private static String LOG_TAG;
    private boolean isPurchaseQueryPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView inflates the layout, or the views are
        // built with the previous theme.
        applyTheme();
        setContentView(R.layout.activity_purchase);
        LOG_TAG = getResources().getString(R.string.log_tag);

        // Constructing the helper starts connecting at once, and results come back only through
        // the listener below.
        purchaseHelper = new PurchaseHelper(this, getPurchaseHelperListener());
    }

    private PurchaseHelper.PurchaseHelperListener getPurchaseHelperListener() {

        return new PurchaseHelper.PurchaseHelperListener() {

            @Override
            public void onServiceConnected(int resultCode) {
                Log.d(LOG_TAG, "PurchaseActivity -->> onServiceConnected: " + resultCode);

                // A product lookup follows each connection report, and its reply arrives in
                // onSkuQueryResponse.
                purchaseHelper.getSkuDetails();
                // A queued owned-purchase query runs once, and clearing the flag keeps a later
                // connection report from repeating it.
                if (isPurchaseQueryPending) {
                    purchaseHelper.getPurchasedItems();
                    isPurchaseQueryPending = false;
                }
            }

            @Override
            public void onSkuQueryResponse(List<SkuDetails> skuDetailsList) {
                Log.d(LOG_TAG, "PurchaseActivity -->> onSkuQueryResponse: " + skuDetailsList);
                // Only one product id is requested, so the first entry is the one to buy. A null
                // or empty list, which the helper passes on even for a failed query, ends the flow
                // here instead.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    purchaseHelper.launchBillingFLow(skuDetailsList.get(0));
                } else {
                    Toast.makeText(getBaseContext(), "Error getting product information.", Toast.LENGTH_SHORT).show();
                    purchaseHelper.endConnection();
                    finish();
                }
            }

            @Override
            public void onPurchasehistoryResponse(List<Purchase> purchasesList) {
                Log.d(LOG_TAG, "PurchaseActivity -->> onPurchasehistoryResponse: " + purchasesList);
            }

            @Override
            public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
                Log.d(LOG_TAG, "PurchaseActivity -->> onPurchasesUpdated: " + resultCode);
                Log.d(LOG_TAG, "PurchaseActivity -->> PURCHASES: " + purchases);

                // The result code covers the whole update, so each purchase in the list gets the
                // same toast, and a null list shows none.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {

                        String token = purchase.getPurchaseToken();
                        String payload = purchase.getDeveloperPayload();

                        if (resultCode == BillingClient.BillingResponseCode.OK) {
                            // Consuming the successful purchase lets the same product be bought
                            // again later.
                            purchaseHelper.consumePurchase(token, payload);

                            Toast.makeText(getBaseContext(), "Thank you for your support!", Toast.LENGTH_SHORT).show();
                        } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Toast.makeText(getBaseContext(), "Transaction cancelled.", Toast.LENGTH_SHORT).show();
                        } else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            Toast.makeText(getBaseContext(), "Already purchased. Thank you for your support!", Toast.LENGTH_SHORT).show();
                        } else if (resultCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                            Toast.makeText(getBaseContext(), "Currently unavailable. Try again later.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Runs for every result code, null list included, so each purchase update closes
                // the activity.
                purchaseHelper.endConnection();
                finish();
            }
        };
    }

    private void applyTheme() {

        // A value outside the two cases falls through the switch and leaves the activity's current
        // theme.
        String themeStyle = PrefsManager.getStringPreference(this, "style", "Light");
        switch (themeStyle) {
            case "Light":
                setTheme(R.style.Light);
                break;
            case "Dark":
                setTheme(R.style.Dark);
                break;
        }

        String accent = PrefsManager.getStringPreference(this, "accent", "Default");
        // applyStyle with force true overrides the accent attributes of the base theme set above,
        // and an unknown accent name applies nothing.
        switch (accent) {
            case "Default":
                getTheme().applyStyle(R.style.accent_default, true);
                break;
            case "Red":
                getTheme().applyStyle(R.style.accent_red, true);
                break;
            case "Pink":
                getTheme().applyStyle(R.style.accent_pink, true);
                break;
            case "Purple":
                getTheme().applyStyle(R.style.accent_purple, true);
                break;
            case "Cyan":
                getTheme().applyStyle(R.style.accent_cyan, true);
                break;
            case "Green":
                getTheme().applyStyle(R.style.accent_green, true);
                break;
            case "Orange":
                getTheme().applyStyle(R.style.accent_orange, true);
                break;
            case "Yellow":
                getTheme().applyStyle(R.style.accent_yellow, true);
                break;
            case "Brown":
                getTheme().applyStyle(R.style.accent_brown, true);
                break;
        }
    }
}
