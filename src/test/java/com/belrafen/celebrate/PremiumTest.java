/*
 * Robolectric tests drive the store screen and the calendar against BillingClient, which reports a
 * purchase only after recordPurchaseForTest named its sku. Each test opens its screens through
 * openStore or calendar so that closeScreens can destroy them afterwards. The tests then check
 * which owned marks and prices the store shows, the DialogInfo messages, the rows that pack reads
 * from the database, and the AppSettings flags. When a purchase is recorded matters: one recorded
 * before a screen checks purchases is found at once, and one recorded later is found only through
 * restore().
 */
package com.belrafen.celebrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.belrafen.celebrate.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 14: the store against the billing stand-in, which answers unpaid unless a test recorded a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences: tests seed "ldata" here and read the per-sku and validation keys back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set only by network(false); until then it is null, so calling network(true) first would
     * leave the device without an active network.
     */
    private NetworkInfo onlineInfo;
    /**
     * Every controller a test opens, kept so closeScreens can tear each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE); // as Android does
    }

    /** false takes the device off the network, true puts it back on. */
    private void network(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The connected info is captured only on the way offline, so going back online restores
        // that same object; a second network(false) in a row would capture null.
        if (!online) onlineInfo = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online ? onlineInfo : null);
    }

    private ActivityPremium openStore(Intent intent) {
        // setup() takes the activity through create, start and resume; idling afterwards lets
        // posted start-up work finish before the test reads the screen.
        ActivityController<ActivityPremium> store = Robolectric.buildActivity(ActivityPremium.class, intent).setup();
        screens.add(store);
        AppTestSupport.idle();
        return store.get();
    }

    private ActivityController<ActivityCalendar> calendar() {
        ActivityController<ActivityCalendar> calendar = AppTestSupport.startCalendar();
        screens.add(calendar);
        return calendar;
    }

    /** Screens left open would be recreated by a later test's night-mode change. */
    @After
    public void closeScreens() {
        // Each screen goes through pause, stop and destroy in lifecycle order, including screens a
        // test already paused and resumed.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private static boolean shown(FragmentActivity screen, int id) {
        // INVISIBLE and GONE both count as not shown; an id missing from the layout throws instead
        // of returning false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static DialogFragment dialog(FragmentActivity screen, String tag) {
        // Idling first lets pending fragment transactions commit; a null result means no dialog
        // with that tag was added, which tests assert directly.
        AppTestSupport.idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String message(DialogFragment dialog) {
        // Needs the dialog to be showing, because the text view is looked up in the dialog's
        // window.
        return ((TextView) dialog.getDialog().findViewById(R.id.dialog_confirm_msg)).getText().toString();
    }

    /** The store's restore button (the only Button on the screen). */
    private static Button restoreButton(View view) {
        // Depth-first search that returns the first Button in child order, or null when the
        // subtree has none; restore() would then fail on the null.
        if (view instanceof Button) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = restoreButton(((ViewGroup) view).getChildAt(i));
            if (button != null) return button;
        }
        return null;
    }

    private static void restore(ActivityPremium store) {
        restoreButton(store.getWindow().getDecorView()).performClick();
        AppTestSupport.idle();
    }

    /** {categories with this sku, their events, the category's type}. */
    private int[] pack(String sku) {
        // Returns {number of Cats rows with this sku, event count of the first such category, its
        // type}, or {0, 0, -1} with no category; the free awareness pack gives {1, 5, 3}.
        SQLiteDatabase db = CelebrateDatabase.getInstance(app).getReadableDatabase();
        try (Cursor cat = db.rawQuery("SELECT _id, type FROM Cats WHERE sku = ?", new String[]{sku})) {
            if (!cat.moveToFirst()) return new int[]{0, 0, -1};
            try (Cursor events = db.rawQuery("SELECT COUNT(*) FROM Events WHERE catId = ?", new String[]{cat.getString(0)})) {
                events.moveToFirst();
                return new int[]{cat.getCount(), events.getInt(0), cat.getInt(1)};
            }
        }
    }

    private void addBirthdays(int count) {
        SQLiteDatabase db = CelebrateDatabase.getInstance(app).getWritableDatabase();
        // Each row is an event in category 2 on month 1, day i, with date 20300100 + i: i = 3
        // gives 20300103 and name "Friend 3".
        for (int i = 1; i <= count; i++) {
            ContentValues row = new ContentValues();
            row.put("date", 20300100 + i);
            row.put("month", 1);
            row.put("day", i);
            row.put("year", "");
            row.put("catId", 2);
            row.put("name", "Friend " + i);
            row.put("type", 0);
            db.insert("Events", null, row);
        }
    }

    /**
     * Purchases bought before this install are picked up by the store itself, and a launch count
     * with more than five events turns the promotion on.
     */
    @Test
    public void storeConnectsAndShowsOwnedMarksAndPromotion() {
        prefs.edit().putLong("ldata", 3).commit(); // started three times before
        network(false);
        calendar(); // offline: the launcher checks nothing
        // Six rows, one more than promotionNeedsMoreThanFiveBirthdays shows is too few.
        addBirthdays(6);
        // Recorded after the offline calendar start, so only the store's own check can find it.
        BillingClient.recordPurchaseForTest("p_clb_share", "t1"); // bought before this install
        ActivityPremium store = openStore(null);
        // connected: a new install's purchases are checked at once, without the restore dialog
        assertNull(dialog(store, "DialogInfo"));
        assertFalse(shown(store, R.id.premium_warning));
        assertTrue(shown(store, R.id.promo_msg));
        // The owned share item shows its mark in place of its price, while the unowned search item
        // shows no mark.
        assertTrue(shown(store, R.id.icon_got_share));
        assertFalse(shown(store, R.id.premium_price_share));
        assertFalse(shown(store, R.id.icon_got_search));
        assertTrue(shown(store, R.id.events_price_awareness));
    }

    @Test
    public void promotionNeedsMoreThanFiveBirthdays() {
        prefs.edit().putLong("ldata", 3).commit();
        calendar();
        addBirthdays(5);
        assertFalse(shown(openStore(null), R.id.promo_msg));
    }

    @Test
    public void payingForAnItemGrantsNothing() {
        calendar();
        ActivityPremium store = openStore(null);
        int[] paid = {R.id.events_adult, R.id.events_animals, R.id.events_celebrations, R.id.events_food,
                R.id.events_geek, R.id.events_sweets, R.id.events_pack, R.id.premium_search, R.id.premium_images,
                R.id.premium_text_styles, R.id.premium_share, R.id.utils_pack, R.id.premium_pack, R.id.premium_love};
        for (int id : paid) {
            store.findViewById(id).performClick();
            AppTestSupport.idle();
        }
        assertFalse(AppSettings.hasPurchases());
        assertFalse(AppSettings.searchPurchased || AppSettings.imagesPurchased
                || AppSettings.textStylesPurchased || AppSettings.sharePurchased);
        assertFalse(shown(store, R.id.icon_got_adult));
        assertFalse(shown(store, R.id.events_price_adult)); // no price: the store sold nothing
        assertEquals(0, pack("c_clb_adult")[0]);
        assertEquals("", prefs.getString("p_clb_search", ""));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void freeAwarenessPackIsImportedIntoTheCalendar() {
        calendar();
        ActivityPremium store = openStore(null);
        store.findViewById(R.id.events_awareness).performClick();
        store.findViewById(R.id.events_awareness).performClick(); // owned: not imported twice
        AppTestSupport.idle();
        assertTrue(shown(store, R.id.icon_got_awareness));
        assertFalse(shown(store, R.id.events_price_awareness));
        // One category, five events, type 3, after two clicks.
        assertEquals(1, pack("c_clb_awareness")[0]);
        assertEquals(5, pack("c_clb_awareness")[1]);
        assertEquals(3, pack("c_clb_awareness")[2]);
        assertFalse(AppSettings.searchPurchased || AppSettings.sharePurchased);
    }

    @Test
    public void restoreWithNothingOwnedSaysSo() {
        calendar();
        ActivityPremium store = openStore(null);
        restore(store);
        assertEquals(app.getString(R.string.premium_restore_purchases_empty), message(dialog(store, "DialogInfo")));
        assertFalse(AppSettings.hasPurchases());
    }

    @Test
    public void restoreGrantsRecordedItemsAndTheFeatureOpens() {
        ActivityCalendar calendar = calendar().get();
        calendar.findViewById(R.id.button_search).performClick();
        DialogFragment upsell = dialog(calendar, "DialogConfirm");
        assertTrue(upsell instanceof PremiumDialogFragment);
        upsell.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        Intent toStore = Shadows.shadowOf(calendar).getNextStartedActivity();
        // The started intent carries FROM_DIALOG and is reused below to open the store as the
        // dialog would.
        assertTrue(toStore.hasExtra("FROM_DIALOG"));

        // Both are recorded after the calendar started, so only restore() grants them.
        BillingClient.recordPurchaseForTest("c_clb_geek", "t1");
        BillingClient.recordPurchaseForTest("p_clb_search", "t2");
        ActivityPremium store = openStore(toStore);
        restore(store);
        assertEquals(app.getString(R.string.premium_restore_purchases_ok), message(dialog(store, "DialogInfo")));
        assertTrue(shown(store, R.id.icon_got_geek));
        assertTrue(shown(store, R.id.icon_got_search));
        // The geek category arrives with four events.
        assertEquals(4, pack("c_clb_geek")[1]);

        // The same calendar instance, still open, now opens the search header.
        calendar.findViewById(R.id.button_search).performClick();
        assertTrue(shown(calendar, R.id.header_search));
    }

    @Test
    public void restoreInfoExplainsRestoring() {
        calendar();
        ActivityPremium store = openStore(null);
        store.findViewById(R.id.restore_pruchases_info).performClick();
        DialogFragment info = dialog(store, "DialogInfo");
        assertTrue(info instanceof InfoDialogFragment);
        assertEquals(app.getString(R.string.premium_restore_purchases_info), message(info));
    }

    @Test
    public void longPressCopiesTheOrderCode() {
        calendar();
        ActivityPremium store = openStore(null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        store.findViewById(R.id.events_geek).performLongClick(); // not owned: nothing to copy
        assertFalse(clipboard.hasPrimaryClip());
        BillingClient.recordPurchaseForTest("c_clb_geek", "t1");
        restore(store);
        store.findViewById(R.id.events_geek).performLongClick();
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied code holds the recorded token: "TEST.t1;" followed by digits.
        assertTrue(copied, copied.matches("TEST\\.t1;\\d+"));
        assertEquals(app.getString(R.string.premium_copied_order), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherRestoresAPurchaseAfterReinstall() {
        BillingClient.recordPurchaseForTest("p_clb_share", "t3");
        calendar();
        assertTrue(AppSettings.sharePurchased);
        // The default here is true, so the assertion passes only if false was written.
        assertFalse(prefs.getBoolean("needsValidatePurchases", true));
    }

    @Test
    public void calendarChecksPurchasesOnceOnline() {
        BillingClient.recordPurchaseForTest("p_clb_share", "t3");
        network(false);
        ActivityController<ActivityCalendar> calendar = calendar();
        assertFalse(AppSettings.sharePurchased);
        network(true);
        calendar.pause().resume();
        // Advances the main looper 200 ms so work posted with a delay after resume runs.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        AppTestSupport.idle();
        assertTrue(AppSettings.sharePurchased);
    }
}
