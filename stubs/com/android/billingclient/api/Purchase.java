/* STAND-IN, part of the Play Billing stand-in (see BillingClient): an owned item. */
package com.android.billingclient.api;

public class Purchase {
    private final String sku;

    /**
     * The real class takes purchase JSON and signature.
     */
    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
