// Stand-in for the Play Billing library (1.x shape), NOT the real library: it never contacts Google Play
// and answers as a store where nothing is owned. Only the members the app calls are present.
package com.android.billingclient.api;

/** Never created by the stand-in: no product details come back. */
public class SkuDetails {
    private final String sku;
    private final String price;

    /**
     * Play Billing parses a JSON string instead of these.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
