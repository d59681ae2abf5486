// Stand-in for the Play Billing library (1.x shape), NOT the real library: it never contacts Google Play
// and answers as a store where nothing is owned. Only the members the app calls are present.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Purchases recorded by tests through recordPurchaseForTest; empty otherwise. */
    private static final List<Purchase> recordedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, whereas the real builder keeps it to bind to the Play Store
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Setup always ends normally (0 = OK). */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(0);
            }
        });
    }

    /** Lists only purchases a test recorded; none in the app. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (recordedPurchases) {
            return new Purchase.PurchasesResult("inapp".equals(skuType)
                    ? new ArrayList<>(recordedPurchases) : new ArrayList<Purchase>());
        }
    }

    /** No purchase is ever made: the listener gets 1 (USER_CANCELED) with a null list. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(1, null);
                }
            }
        });
        // Returns 1 at once, whereas the real method returns 0 (OK) when the purchase screen
        // launches.
        return 1;
    }

    /** No product details come back: 0 (OK) with an empty list. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(0, new ArrayList<SkuDetails>());
            }
        });
    }

    /** Consumes a recorded purchase (0 = OK); any other token answers 8 (ITEM_NOT_OWNED). */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean removed = false;
        synchronized (recordedPurchases) {
            for (Purchase purchase : recordedPurchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    removed = recordedPurchases.remove(purchase);
                    break;
                }
            }
        }
        final int responseCode = removed ? 0 : 8;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    /** For tests only (never called from the app): makes queryPurchases("inapp") list this product. */
    public static void recordPurchaseForTest(String sku, String purchaseToken) {
        synchronized (recordedPurchases) {
            recordedPurchases.add(new Purchase(sku, purchaseToken));
        }
    }

    /** For tests only: forgets every recorded purchase. */
    public static void resetForTest() {
        synchronized (recordedPurchases) {
            recordedPurchases.clear();
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set, whereas the real builder throws
         * IllegalArgumentException in that case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
