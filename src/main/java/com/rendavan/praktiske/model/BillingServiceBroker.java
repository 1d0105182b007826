/*
 * Wraps the billing client in one shared instance and reports its answers to a single registered
 * listener. init connects and reports either readiness or an error code. queryDetails and
 * getPurchasedSkus ask the client directly, and purchaseProduct starts a purchase whose result
 * comes back through onPurchasesUpdated. registerListener has to run before init's connection
 * answers and before any query or purchase result, because each answer goes straight to the
 * listener.
 */
package com.rendavan.praktiske.model;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client: connects, asks for item details and owned items, and buys.
 */
public class BillingServiceBroker implements BillingClient.PurchasesUpdatedListener {

    /**
     * Hears what the billing client answers.
     */
    public interface BillingListener {
        void billingSystemReady();

        void availableSkus(List<SkuDetails> skuDetailsList);

        void error(int errorCode);

        void itemPurchased(Purchase purchase);
    }

    private static final BillingServiceBroker INSTANCE = new BillingServiceBroker();
    private BillingClient mClient;
    /**
     * Holds one listener at a time; registering another replaces the previous one.
     */
    private BillingListener mListener;

    public static BillingServiceBroker getInstance() {
        return INSTANCE;
    }

    public void registerListener(BillingListener listener) {
        mListener = listener;
    }

    /**
     * Connects to the billing client; the listener hears billingSystemReady once it is set up.
     */
    public void init(Context context) {
        mClient = new BillingClient(context, this);
        mClient.startConnection(responseCode -> {
            if (responseCode == BillingClient.BillingResponse.OK) {
                mListener.billingSystemReady();
            } else {
                mListener.error(responseCode);
            }
        });
    }

    public void queryDetails(List<String> ids) {
        mListener.availableSkus(mClient.querySkuDetails(ids));
    }

    /**
     * Collects the SKU of each purchase the client reports as owned; with no purchases, the list
     * is empty.
     */
    public List<String> getPurchasedSkus() {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : mClient.queryPurchases()) {
            skus.add(purchase.getSku());
        }
        return skus;
    }

    public void purchaseProduct(Activity activity, String sku) {
        mClient.launchBillingFlow(activity, sku);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any code other than OK is only reported, and the purchase list is then not read.
        if (responseCode != BillingClient.BillingResponse.OK) {
            mListener.error(responseCode);
            return;
        }
        for (Purchase purchase : purchases) {
            mListener.itemPurchased(purchase);
        }
    }
}
