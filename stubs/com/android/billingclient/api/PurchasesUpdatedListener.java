// Stand-in for the Play Billing library (1.x shape), NOT the real library: it never contacts Google Play
// and answers as a store where nothing is owned. Only the members the app calls are present.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
