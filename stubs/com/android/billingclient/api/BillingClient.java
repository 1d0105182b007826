/*
 * STAND-IN for the Google Play Billing client (1.x API), which no registry here serves.
 * It answers as a store where nothing was bought: no owned items, no prices, and a purchase
 * ends with BILLING_UNAVAILABLE. Only a test's own call on TEST_PRICES, TEST_OWNED or
 * TEST_PURCHASABLE gives an item a price, makes it owned or lets its purchase succeed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Hears the result of a purchase. */
    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    /** Hears when the connection is set up. */
    public interface StateListener {
        void onBillingSetupFinished(int responseCode);
    }

    public static final Map<String, String> TEST_PRICES = new HashMap<>();
    public static final Set<String> TEST_PURCHASABLE = new HashSet<>();
    public static final Set<String> TEST_OWNED = new HashSet<>();

    private final PurchasesUpdatedListener mListener;

    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public void startConnection(StateListener listener) {
        // This stub answers OK at once on the caller's thread, unlike Play Billing, which reports
        // the setup later, once its service connects.
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public List<SkuDetails> querySkuDetails(List<String> skus) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            if (TEST_PRICES.containsKey(sku)) {
                details.add(new SkuDetails(sku, TEST_PRICES.get(sku)));
            }
        }
        return details;
    }

    public List<Purchase> queryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : TEST_OWNED) {
            purchases.add(new Purchase(sku));
        }
        return purchases;
    }

    public void launchBillingFlow(Activity activity, String sku) {
        if (TEST_PURCHASABLE.contains(sku)) {
            List<Purchase> bought = new ArrayList<>();
            bought.add(new Purchase(sku));
            mListener.onPurchasesUpdated(BillingResponse.OK, bought);
        } else {
            mListener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
        }
    }
}
