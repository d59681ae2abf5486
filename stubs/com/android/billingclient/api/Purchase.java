// Stand-in for the Play Billing library (1.x shape), NOT the real library: it never contacts Google Play
// and answers as a store where nothing is owned. Only the members the app calls are present.
package com.android.billingclient.api;

import java.util.List;

/** Created only for products a test recorded through BillingClient.recordPurchaseForTest. */
public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        // Time of stub creation, not Play's recorded purchase time.
        this.purchaseTime = System.currentTimeMillis();
    }

    public String getOrderId() {
        // Built from the token here; Play Billing supplies its own order id.
        return "TEST." + purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        // Unsigned here, unlike Play Billing's signed purchase data.
        return "";
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
