/*
 * Runs the store screen where the user buys, restores and inspects in-app products, and keeps the
 * local purchase records in AppSettings in step with the Play Billing library. onCreate binds the
 * views and builds a BillingClient, and onResume connects it. A successful connection either
 * rebuilds the purchases from the store or queries prices; setPriceText writes those prices into
 * the rows, and updatePurchaseIcons swaps them for owned marks. Purchase results arrive in
 * onPurchasesUpdated, which stores each new purchase as a semicolon-joined record of SKU, order
 * id, time, token and signature; copyOrderInfo and consumeAllPurchases read that record back by
 * field index. syncPurchases does the store-to-settings copy on its own for callers that do not
 * open this screen.
 */
package com.belrafen.celebrate;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.widget.WidgetUpdater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements PurchasesUpdatedListener because onCreate registers this instance with the
 * BillingClient, so every launchBillingFlow result comes back to this object's onPurchasesUpdated.
 */
public class ActivityPremium extends ThemedActivity implements PurchasesUpdatedListener, ConsumeResponseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_header);

        ViewStub stub = (ViewStub) findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_premium);
        stub.inflate();

        // The extra is read only on a fresh start; after recreation from saved state, fromDialog
        // keeps its default of false.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                // Only the presence of the key matters, not its value.
                fromDialog = intent.getExtras().containsKey("FROM_DIALOG");
            }
        }

        bindViews();

        // The client is built here but not connected; onResume starts the connection, so no
        // billing call is valid before then.
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);

        billingClientBuilder.setListener(this);

        billingClient = billingClientBuilder.build();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // paused suppresses the toasts from billing callbacks that arrive while the screen is not
        // in front.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;

        // A lost or never-made connection is retried on every resume. With a live connection,
        // prices are queried again only if no earlier query filled skuDetails.
        if (!billingReady) {
            startBillingConnection();
        } else if (skuDetails.isEmpty()) {
            loadSkuDetails();
        }

        if (firstResume) {

            firstResume = false;

            // The fixed typefaces are applied first. TypefaceLoadTask is started after them, so
            // its onPostExecute can replace them with locale-specific ones.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.premium_description_text_styles)).setTypeface(CalendarHelper.getTypeface(activity, "4"));
                    ((TextView) findViewById(R.id.premium_title_text_styles)).setTypeface(CalendarHelper.getTypeface(activity, "3"));

                    new TypefaceLoadTask(activity).execute();

                } //END run()
            }, 100);

            // needsPremiumCheck and showPromo are static, so the database check runs at most once
            // per process while it succeeds; later instances reuse the cached showPromo directly.
            if (needsPremiumCheck) {
                new PremiumCheckTask(activity).execute();
            } else {
                if (showPromo) {
                    promoMsg.setVisibility(View.VISIBLE);
                } else {
                    promoMsg.setVisibility(View.GONE);
                }
            }
        } //END if firstResume
    }

    @Override
    protected void onStop() {

        // The back button does the same work and clears purchaseMade, so leaving that way does not
        // repeat it here.
        if (purchaseMade) {
            AppSettings.needsSync = true;
            WidgetUpdater.updateAll(activity);
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // When started with the FROM_DIALOG extra, the screen finishes directly instead of using
        // the inherited back handling.
        if (fromDialog) {
            finish();
        } else {
            super.onBackPressed();
        }

    } //END onBackPressed()

    /**
     * Takes a View so it can act as a click handler; the view's tag must hold the SKU string. An
     * owned SKU only acts when AppSettings reports it free, and then sets status 1. The unowned
     * awareness SKU is granted locally without billing. Every other SKU needs a live connection
     * and loaded details, otherwise the tap does nothing.
     */
    public void purchase(View v) {

        String sku = (String) v.getTag();

        if (AppSettings.isPurchased(sku)) {
            if (AppSettings.isSkuFree(sku)) {
                AppSettings.setSkuStatus(activity, sku, 1);
                purchaseMade = true;
                Toast.makeText(activity, ":-)", Toast.LENGTH_SHORT).show();
            } //END if isSkuFree
        } else {

            if (sku.equals("c_clb_awareness")) {
                // This record differs from the five-field billing record, so copyOrderInfo and
                // consumeAllPurchases do not read it as an order.
                AppSettings.purchaseSku(activity, sku, "free;" + CalendarHelper.toDateKey(0L));

                updatePurchaseIcons();

                purchaseMade = true;

                return;
            }

            // The tap is ignored with no feedback while the connection is not ready.
            if (!billingReady) return;

            // Details exist only after loadSkuDetails has returned this SKU, so a tap before its
            // price appears does nothing.
            if (skuDetails.get(sku) != null) {
                BillingFlowParams.Builder getDetailsParamsBuilder = BillingFlowParams.newBuilder();
                getDetailsParamsBuilder.setSkuDetails(skuDetails.get(sku));
                billingClient.launchBillingFlow(activity, getDetailsParamsBuilder.build());
            }
        } //END if isPurchased

    } //END purchase()

    /**
     * restoreAll clears the state again itself; passing true shows a dialog that reports whether
     * the store returned any purchases.
     */
    public void restorePurchases(View v) {

        AppSettings.resetPurchaseState();

        restoreAll(true);
    }

    private void restoreAll(boolean showConfirmDialog) {

        // Local records are wiped before the store list is read, so afterwards they reflect what
        // queryPurchases returned.
        AppSettings.setBooleanPreference(activity, 3, false);
        AppSettings.resetPurchaseState();

        // queryPurchases answers synchronously. A null list is treated as empty, so the dialog
        // shows the empty message and the loop below is skipped.
        List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
        if (purchases == null) {
            purchases = new ArrayList<>();
        }

        if (showConfirmDialog) {
            try {
                ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
                int extraMessage = purchases.isEmpty() ? R.string.premium_restore_purchases_empty : R.string.premium_restore_purchases_ok;
                newFragment.setTitleAndMessage(getString(R.string.premium_restore_purchases),
                        getString(extraMessage));

                // show throws IllegalStateException once the activity state has been saved; the
                // dialog is then dropped, but restoring still continues.
                newFragment.show(getSupportFragmentManager(), "DialogInfo");

            } catch (IllegalStateException ignored) {
            }
        } //END if showConfirmDialog

        for (Purchase purchase : purchases) {
            String sku = purchase.getSku();

            if (!AppSettings.isPurchased(sku)) {
                // The record layout is sku;orderId;time;token;signature; so "x;O1;1500;t1;s1;"
                // splits into five fields with the token at index 3. copyOrderInfo and
                // consumeAllPurchases depend on this order.
                String purchaseInfo = sku + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" +
                        purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                AppSettings.purchaseSku(activity, sku, purchaseInfo);
                updatePurchaseIcons();

            }

        } //END for

        // Refreshes the prices of the SKUs that are still unowned after the restore.
        loadSkuDetails();
    }

    /**
     * Queries prices for every SKU in AppSettings.skuKeys that is neither owned nor the free
     * awareness SKU; the answer arrives later in the listener.
     */
    public void loadSkuDetails() {

        for (String sku : AppSettings.skuKeys) {
            if (!AppSettings.isPurchased(sku) && !sku.equals("c_clb_awareness")) {
                pendingSkus.add(sku);
            }
        }

        skuParamsBuilder.setSkusList(pendingSkus);
        skuParamsBuilder.setType("inapp");

        billingClient.querySkuDetailsAsync(skuParamsBuilder.build(), new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> prices) {
                // Process the result.
                if (responseCode == 0) {
                    // Only response code 0 is handled. Each returned SKU is cached for
                    // launchBillingFlow and its localized price shown in the matching row. On any
                    // other code skuDetails stays as it was, so the next onResume asks again if it
                    // is still empty.
                    for (SkuDetails price : prices) {
                        skuDetails.put(price.getSku(), price);
                        setPriceText(price.getSku(), price.getPrice());
                    }
                }
            }
        });
    }

    /**
     * The setup result arrives asynchronously and decides between three outcomes: ready, warning
     * banner, or a one-time error toast.
     */
    public void startBillingConnection() {

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(int responseCode) {

                // 0 is the library's OK code. canShowConnError is re-armed here, so a later
                // failure can show its toast once more.
                if (responseCode == 0) {

                    canShowConnError = true;

                    billingReady = true;

                    premiumWarning.setVisibility(View.GONE);

                    // When AppSettings asks for validation, a silent restoreAll rebuilds the local
                    // records from the store first; restoreAll itself ends by loading prices.
                    if (AppSettings.needsValidatePurchases) {
                        restoreAll(false);
                    } else {
                        loadSkuDetails();
                    }
                } else if (responseCode == 3) {
                    // Code 3 shows the warning banner instead of a toast and leaves billingReady
                    // false, so purchase() stays blocked.
                    premiumWarning.setVisibility(View.VISIBLE);
                } else {
                    // Other failure codes produce at most one toast until the next successful
                    // setup, and none while the screen is paused.
                    if (!paused && canShowConnError) {
                        canShowConnError = false;
                        Toast.makeText(activity, getString(R.string.billy_conn_error, responseCode), Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next onResume reconnect, and purchase() ignores taps
                // in the meantime.
                billingReady = false;
            }
        });
    }

    /**
     * Maps a SKU to its price label. SKUs without a case, including c_clb_awareness, fall through
     * and change nothing.
     */
    private void setPriceText(String sku, String price) {
        TextView icon = null;
        switch (sku) {
            case "c_clb_adult":
                eventsPriceAdult.setText(price);
                icon = eventsPriceAdult;
                break;
            case "c_clb_animals":
                eventsPriceAnimals.setText(price);
                icon = eventsPriceAnimals;
                break;

            case "c_clb_celebrations":
                eventsPriceCelebrations.setText(price);
                icon = eventsPriceCelebrations;
                break;
            case "c_clb_food":
                eventsPriceFood.setText(price);
                icon = eventsPriceFood;
                break;
            case "c_clb_geek":
                eventsPriceGeek.setText(price);
                icon = eventsPriceGeek;
                break;
            case "c_clb_sweets":
                eventsPriceSweets.setText(price);
                icon = eventsPriceSweets;
                break;

            case "p_clb_search":
                premiumPriceSearch.setText(price);
                icon = premiumPriceSearch;
                break;
            case "p_clb_images":
                premiumPriceImages.setText(price);
                icon = premiumPriceImages;
                break;
            case "p_clb_text_styles":
                premiumPriceTextStyles.setText(price);
                icon = premiumPriceTextStyles;
                break;
            case "p_clb_share":
                premiumPriceShare.setText(price);
                icon = premiumPriceShare;
                break;

            case "p_clb_cpack1":
                eventsPricePack1.setText(price);
                icon = eventsPricePack1;
                break;

            case "p_clb_utils_pack1":
                priceUtilsPack.setText(price);
                icon = priceUtilsPack;
                break;

            case "p_clb_premium_pack1":
                pricePremiumPack.setText(price);
                icon = pricePremiumPack;
                break;

            case "d_clb_love":
                premiumPriceLove.setText(price);
                icon = premiumPriceLove;
                break;

        } //END switch

        // The label becomes visible only once a price has been written into it.
        if (icon != null) {
            icon.setVisibility(View.VISIBLE);
        }

    }  //END setPriceText()

    /**
     * Called by the billing library after a purchase flow. On code 0, each purchase not yet
     * recorded is stored; the icons are then refreshed, the rating date is postponed and a sync is
     * flagged.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

        boolean thankYou = false;

        // An OK code with a null list fails this test and reaches the last branch, so it shows the
        // generic error toast when not paused.
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                if (!AppSettings.isPurchased(sku)) {
                    String purchaseInfo = sku + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" +
                            purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                    AppSettings.purchaseSku(activity, sku, purchaseInfo);

                    // Only buying d_clb_love triggers the thank-you dialog, and it is shown once
                    // even when several purchases arrive together.
                    if (sku.equals("d_clb_love")) {
                        thankYou = true;
                    }

                    updatePurchaseIcons();
                    AppSettings.postponeRatingDate(activity);
                    AppSettings.needsSync = true;
                    purchaseMade = true;
                }
            }

            if (thankYou) {
                // The dialog is posted with a 100 ms delay to run after this callback returns.
                // executePendingTransactions shows it immediately, and an IllegalStateException
                // from saved state drops it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        FragmentManager fm = getSupportFragmentManager();
                        if (fm != null) {
                            try {
                                InfoDialogFragment dialogFrag = new InfoDialogFragment();
                                dialogFrag.setMessageAndTitle(R.string.thankyou, R.string.thankyou_message);
                                dialogFrag.setIconRes(R.drawable.ic_heart_full);
                                dialogFrag.show(fm, "DialogComment");
                                fm.executePendingTransactions();
                            } catch (IllegalStateException ignored) {

                            }

                        }


                    }
                }, 100);
            } //END thankYou

        } else if (!paused && responseCode == 1) {
            // Code 1 is the library's user-cancelled code. It is counted per instance: the first
            // cancel is silent, the second and third show a toast, and later ones are silent
            // because the counter is never reset.
            purchaseFailures++;
            if (purchaseFailures == 2) {
                Toast.makeText(activity, ":-(", Toast.LENGTH_SHORT).show();
            } else if (purchaseFailures == 3) {
                Toast.makeText(activity, ":,-(", Toast.LENGTH_SHORT).show();
            }

        } else if (!paused) {
            // Any other failure code shows the generic purchase error.
            Toast.makeText(activity, R.string.billy_purchase_error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Long-press handler that copies fields 1 and 2 of the stored record, joined as
     * "orderId;time", to the clipboard. For example, "x;O1;1500;t1;s1;" copies "O1;1500". A
     * missing record, or one with four or fewer fields, copies nothing.
     */
    private void copyOrderInfo(String sku) {

        String purchaseInfo = AppSettings.purchaseValues.get(sku);

        if (purchaseInfo != null && !purchaseInfo.isEmpty()) {
            String[] parts = purchaseInfo.split(";");

            if (parts.length > 3) {

                String orderId = parts[1] + ";" + parts[2];

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getString(R.string.app_name), orderId);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(activity, getString(R.string.premium_copied_order), Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * Consumes every stored purchase token, then rebuilds the records from the store once all the
     * consumptions have succeeded.
     */
    private void consumeAllPurchases() {

        final HashSet<String> tokens = new HashSet<>();

        // This local listener counts down the outstanding tokens and calls restoreAll(false) only
        // when the set becomes empty. A failed consume leaves its token in the set, so no restore
        // happens. If no tokens were found, consumeAsync is never called and no restore happens
        // either.
        ConsumeResponseListener listener = new ConsumeResponseListener() {

            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == 0) {
                    // A token is removed only on success, keyed by the token the library passes
                    // back.
                    tokens.remove(purchaseToken);

                    if (tokens.isEmpty()) {
                        Toast.makeText(activity, "RESET", Toast.LENGTH_SHORT).show();
                        restoreAll(false);
                    }
                }
            }
        };

        for (String sku : AppSettings.getPurchasedSkus()) {

            String info = AppSettings.purchaseValues.get(sku);
            if (info == null || info.isEmpty()) continue;

            String[] parts = info.split(";");
            if (parts.length > 3) {
                // Field 3 of the record is the purchase token; records without a token are
                // skipped.
                String token = parts[3];
                if (!token.isEmpty()) {
                    tokens.add(token);
                    billingClient.consumeAsync(token, listener);
                }
            }

        } //END for

        // Local state is cleared right after the requests are sent, without waiting for any
        // response.
        AppSettings.resetPurchaseState();

    } //END consumeAllPurchases()

    /**
     * Reports a consume result as a toast; consumeAllPurchases passes its own listener instead of
     * this one.
     */
    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {

        if (responseCode == 0) {
            Toast.makeText(activity, "Consumed", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Error consuming", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from onCreate after the stub is inflated, so every ID resolves inside the premium
     * layout. updatePurchaseIcons must run after the price labels are bound, because it hides
     * them.
     */
    private void bindViews() {

        premiumWarning = findViewById(R.id.premium_warning);

        eventsAdult = findViewById(R.id.events_adult);
        eventsAnimals = findViewById(R.id.events_animals);
        eventsAwareness = findViewById(R.id.events_awareness);
        eventsCelebrations = findViewById(R.id.events_celebrations);
        eventsFood = findViewById(R.id.events_food);
        eventsGeek = findViewById(R.id.events_geek);
        eventsSweets = findViewById(R.id.events_sweets);
        eventsPack = findViewById(R.id.events_pack);

        premiumSearch = findViewById(R.id.premium_search);
        premiumImages = findViewById(R.id.premium_images);
        premiumTextStyles = findViewById(R.id.premium_text_styles);
        premiumShare = findViewById(R.id.premium_share);

        utilsPack = findViewById(R.id.utils_pack);

        premiumPack = findViewById(R.id.premium_pack);

        premiumLove = findViewById(R.id.premium_love);

        eventsPriceAdult = (TextView) findViewById(R.id.events_price_adult);
        eventsPriceAnimals = (TextView) findViewById(R.id.events_price_animals);
        eventsPriceAwareness = (TextView) findViewById(R.id.events_price_awareness);
        eventsPriceCelebrations = (TextView) findViewById(R.id.events_price_celebrations);
        eventsPriceFood = (TextView) findViewById(R.id.events_price_food);
        eventsPriceGeek = (TextView) findViewById(R.id.events_price_geek);
        eventsPriceSweets = (TextView) findViewById(R.id.events_price_sweets);
        eventsPricePack1 = (TextView) findViewById(R.id.events_price_pack1);

        premiumPriceSearch = (TextView) findViewById(R.id.premium_price_search);
        premiumPriceImages = (TextView) findViewById(R.id.premium_price_images);
        premiumPriceTextStyles = (TextView) findViewById(R.id.premium_price_text_styles);
        premiumPriceShare = (TextView) findViewById(R.id.premium_price_share);

        priceUtilsPack = (TextView) findViewById(R.id.price_utils_pack);

        pricePremiumPack = (TextView) findViewById(R.id.price_premium_pack);

        premiumPriceLove = (TextView) findViewById(R.id.premium_price_love);

        // Each row's tag must be its SKU, as for purchase(), since copyOrderInfo looks the record
        // up by that tag.
        OnLongClickListener copyListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                String sku = (String) v.getTag();
                copyOrderInfo(sku);
                return true;
            }
        };

        eventsAdult.setOnLongClickListener(copyListener);
        eventsAnimals.setOnLongClickListener(copyListener);
        eventsAwareness.setOnLongClickListener(copyListener);
        eventsCelebrations.setOnLongClickListener(copyListener);
        eventsFood.setOnLongClickListener(copyListener);
        eventsGeek.setOnLongClickListener(copyListener);
        eventsSweets.setOnLongClickListener(copyListener);
        premiumSearch.setOnLongClickListener(copyListener);
        premiumImages.setOnLongClickListener(copyListener);
        premiumTextStyles.setOnLongClickListener(copyListener);
        premiumShare.setOnLongClickListener(copyListener);
        eventsPack.setOnLongClickListener(copyListener);
        utilsPack.setOnLongClickListener(copyListener);
        premiumPack.setOnLongClickListener(copyListener);
        premiumLove.setOnLongClickListener(copyListener);

        View title = findViewById(R.id.premium_title);

        title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are counted for the activity's whole life and never reset, so a fourth tap
                // puts the long-press action out of reach.
                titleClicks++;
            }
        });

        // three taps on the title followed by a long press consumes all purchases
        title.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // The action runs only when exactly three taps have been counted.
                if (titleClicks == 3) {
                    consumeAllPurchases();
                }

                // Returning false leaves the long press unhandled by this listener.
                return false;
            }
        });

        // Below API 23, the text-styles description is replaced by a warning string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TextView display = (TextView) findViewById(R.id.premium_description_text_styles);
            display.setText(R.string.premium_description_text_styles_warning);
        }

        updatePurchaseIcons();

        // promoMsg is bound here and is first used in onResume.
        promoMsg = findViewById(R.id.promo_msg);

        findViewById(R.id.restore_pruchases_info).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    InfoDialogFragment dialogFrag = new InfoDialogFragment();
                    dialogFrag.setMessageAndTitle(R.string.premium_restore_purchases, R.string.premium_restore_purchases_info);
                    dialogFrag.setIconRes(R.drawable.ic_howto);
                    dialogFrag.show(getSupportFragmentManager(), "DialogInfo");
                } catch (IllegalStateException ignored) {

                }

            }
        });

        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // This is the same work onStop does; clearing purchaseMade keeps onStop from
                // repeating it.
                if (purchaseMade) {
                    AppSettings.needsSync = true;
                    WidgetUpdater.updateAll(activity);
                    purchaseMade = false;
                }

                Intent intent = new Intent(getBaseContext(), ActivityCalendar.class);
                // REORDER_TO_FRONT brings an existing ActivityCalendar forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

                finish();
            }
        });

    } //END bindViews()

    /**
     * An owned product hides its price and shows its owned icon. An unowned product only hides the
     * icon and leaves the price label to setPriceText.
     */
    private void updatePurchaseIcons() {

        if (AppSettings.isPurchased("c_clb_adult")) {
            eventsPriceAdult.setVisibility(View.GONE);
            findViewById(R.id.icon_got_adult).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_adult).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("c_clb_animals")) {
            eventsPriceAnimals.setVisibility(View.GONE);
            findViewById(R.id.icon_got_animals).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_animals).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("c_clb_awareness")) {
            eventsPriceAwareness.setVisibility(View.GONE);
            findViewById(R.id.icon_got_awareness).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_awareness).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("c_clb_celebrations")) {
            eventsPriceCelebrations.setVisibility(View.GONE);
            findViewById(R.id.icon_got_celebrations).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_celebrations).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("c_clb_food")) {
            eventsPriceFood.setVisibility(View.GONE);
            findViewById(R.id.icon_got_food).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_food).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("c_clb_geek")) {
            eventsPriceGeek.setVisibility(View.GONE);
            findViewById(R.id.icon_got_geek).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_geek).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("c_clb_sweets")) {
            eventsPriceSweets.setVisibility(View.GONE);
            findViewById(R.id.icon_got_sweets).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_sweets).setVisibility(View.GONE);
        }

        // These four products are read from AppSettings boolean flags rather than from isPurchased
        // with a SKU.
        if (AppSettings.searchPurchased) {
            premiumPriceSearch.setVisibility(View.GONE);
            findViewById(R.id.icon_got_search).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_search).setVisibility(View.GONE);
        }

        if (AppSettings.imagesPurchased) {
            premiumPriceImages.setVisibility(View.GONE);
            findViewById(R.id.icon_got_images).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_images).setVisibility(View.GONE);
        }

        if (AppSettings.textStylesPurchased) {
            premiumPriceTextStyles.setVisibility(View.GONE);
            findViewById(R.id.icon_got_text_styles).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_text_styles).setVisibility(View.GONE);
        }

        if (AppSettings.sharePurchased) {
            premiumPriceShare.setVisibility(View.GONE);
            findViewById(R.id.icon_got_share).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_share).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("p_clb_cpack1")) {
            eventsPricePack1.setVisibility(View.GONE);
            findViewById(R.id.icon_got_pack1).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_pack1).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("p_clb_utils_pack1")) {
            priceUtilsPack.setVisibility(View.GONE);
            findViewById(R.id.icon_got_utils_pack).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_utils_pack).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("p_clb_premium_pack1")) {
            pricePremiumPack.setVisibility(View.GONE);
            findViewById(R.id.icon_got_premium_pack).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_premium_pack).setVisibility(View.GONE);
        }

        if (AppSettings.isPurchased("d_clb_love")) {
            premiumPriceLove.setVisibility(View.GONE);
            findViewById(R.id.icon_got_love).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.icon_got_love).setVisibility(View.GONE);
        }

    } //END updatePurchaseIcons()

    /**
     * Decides off the main thread whether the promo message applies. It holds the activity weakly
     * and skips all work if the activity is gone or finishing.
     */
    private static class PremiumCheckTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityPremium> activityRef;

        PremiumCheckTask(ActivityPremium context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            Activity context = activityRef.get();
            if (context == null || context.isFinishing()) {
                return null;
            }

            // For example, 3 launches and 6 birthdays set showPromo to true. With 2 launches, &&
            // short-circuits, so it stays false without querying the database.
            showPromo = AppSettings.launchCount > 2
                    && CelebrateDatabase.getInstance(context).countBirthdays() > 5;

            return null;

        } //END doInBackground()

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            ActivityPremium context = activityRef.get();
            if (context == null || context.isFinishing()) {
                return;
            }

            // The flag is cleared only when this runs on a live activity; if the activity was
            // finishing at either step, the next instance checks again.
            needsPremiumCheck = false;

            // This only ever turns the message on; it is never hidden from here.
            if (showPromo) {
                context.promoMsg.setVisibility(View.VISIBLE);
            }

        }

    } //END class PremiumCheckTask

    /**
     * Picks the title and description typefaces from the device language off the main thread, then
     * applies them if the activity is still alive.
     */
    private static class TypefaceLoadTask extends AsyncTask<Void, Void, Typeface> {

        private final WeakReference<ActivityPremium> activityRef;

        /**
         * Set in doInBackground and read in onPostExecute. It stays null for languages other than
         * ru, vi and el, which leaves the description with the typeface set in onResume.
         */
        Typeface descriptionTypeface = null;

        TypefaceLoadTask(ActivityPremium context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Typeface doInBackground(Void... params) {

            Typeface typeface = null;
            Activity context = activityRef.get();
            if (context != null && !context.isFinishing()) {

                // The default locale's language code is compared ignoring case; "ru", for example,
                // gets lobster for the title and crimson_text for the description.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                    typeface = CalendarHelper.getTypeface(context, "lobster");
                    descriptionTypeface = CalendarHelper.getTypeface(context, "crimson_text");
                } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("vi")) {
                    typeface = CalendarHelper.getTypeface(context, "bangers");
                    descriptionTypeface = CalendarHelper.getTypeface(context, "short_stack");
                } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("el")) {
                    typeface = CalendarHelper.getTypeface(context, "play");
                    descriptionTypeface = CalendarHelper.getTypeface(context, "crimson_text");
                } else {
                    typeface = CalendarHelper.getTypeface(context, "salsa");
                }

            }

            return typeface;

        } //END doInBackground()

        @Override
        protected void onPostExecute(Typeface typeface) {
            super.onPostExecute(typeface);

            ActivityPremium context = activityRef.get();
            // A null typeface means the activity was gone during the background step, so nothing
            // is applied.
            if (context == null || context.isFinishing() || typeface == null) {
                return;
            }

            TextView desc = (TextView) context.findViewById(R.id.premium_title_text_styles);
            desc.setTypeface(typeface);

            if (descriptionTypeface != null) {
                desc = (TextView) context.findViewById(R.id.premium_description_text_styles);
                desc.setTypeface(descriptionTypeface);
            }

        }

    } //END class TypefaceLoadTask

    /**
     * Copies the store's owned purchases into AppSettings from any Context without this screen. It
     * uses its own client with a no-op listener, because it never launches a purchase flow.
     */
    public static void syncPurchases(final Context c) {

        PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int i, List<Purchase> list) {
                //do nothing
            }
        };

        BillingClient.Builder builder = BillingClient.newBuilder(c);
        builder.setListener(listener);

        final BillingClient client = builder.build();

        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == 0) {

                    List<Purchase> purchases = client.queryPurchases("inapp").getPurchasesList();
                    if (purchases == null) {
                        purchases = new ArrayList<>();
                    }

                    // clearCorruptedPurchases runs before any record is written. Unlike
                    // restoreAll, every returned purchase is written, with no isPurchased check.
                    AppSettings.clearCorruptedPurchases(c);

                    for (Purchase purchase : purchases) {
                        String sku = purchase.getSku();
                        String purchaseInfo = sku + ";" + purchase.getOrderId() + ";" + purchase.getPurchaseTime() + ";" +
                                purchase.getPurchaseToken() + ";" + purchase.getSignature() + ";";
                        AppSettings.purchaseSku(c, sku, purchaseInfo);
                    }

                    // The same preference index is set to false as at the start of restoreAll, but
                    // only after a successful query.
                    AppSettings.setBooleanPreference(c, 3, false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                //do nothing
            }
        });

    } //END syncPurchases()

    /**
     * Refers to the activity inside anonymous listeners and runnables, where this is the inner
     * object.
     */
    ActivityPremium activity = this;

    View premiumWarning;

    View promoMsg;

    View eventsAdult;
    View eventsAnimals;
    View eventsAwareness;
    View eventsCelebrations;
    View eventsFood;
    View eventsGeek;
    View eventsSweets;
    View eventsPack;

    View premiumSearch;
    View premiumImages;
    View premiumTextStyles;
    View premiumShare;

    View utilsPack;

    View premiumPack;

    View premiumLove;

    TextView eventsPriceAdult;
    TextView eventsPriceAnimals;
    TextView eventsPriceAwareness;
    TextView eventsPriceCelebrations;
    TextView eventsPriceFood;
    TextView eventsPriceGeek;
    TextView eventsPriceSweets;
    TextView eventsPricePack1;


    TextView premiumPriceSearch;
    TextView premiumPriceImages;
    TextView premiumPriceTextStyles;
    TextView premiumPriceShare;

    TextView priceUtilsPack;

    TextView pricePremiumPack;

    TextView premiumPriceLove;

    BillingClient billingClient;

    /**
     * True only between a successful setup and a disconnect; purchase() and onResume test it.
     */
    boolean billingReady = false;

    /**
     * Holds the SKU list handed to the price query.
     */
    List<String> pendingSkus = new ArrayList<>();
    /**
     * Maps each SKU to the details from price queries. launchBillingFlow needs an entry here, and
     * an empty map triggers a reload on resume.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();

    /**
     * One builder is reused for every price query.
     */
    SkuDetailsParams.Builder skuParamsBuilder = SkuDetailsParams.newBuilder();

    /**
     * Counts user-cancelled purchase results for the toast sequence in onPurchasesUpdated.
     */
    int purchaseFailures = 0;

    boolean fromDialog = false;

    int titleClicks = 0;

    /**
     * Static, so the value is shared by every instance in the process.
     */
    static boolean needsPremiumCheck = true;
    static boolean showPromo = false;

    /**
     * Allows one connection-error toast until the next successful setup.
     */
    boolean canShowConnError = true;

    /**
     * Starts true, so billing callbacks that arrive before the first onResume show no toasts.
     */
    boolean paused = true;

    /**
     * First-resume work runs once per instance, so a recreated activity runs it again.
     */
    boolean firstResume = true;

    /**
     * Set by any new purchase or free grant, and read by onStop and the back button.
     */
    boolean purchaseMade = false;

} //END class ActivityPremium
