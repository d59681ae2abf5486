/*
 * Keeps the app's settings, cached pixel sizes and purchase state in static fields that other
 * classes read directly. loadSettings fills them once per process from the default
 * SharedPreferences. It also runs version-upgrade steps, rebuilds the purchase state from the
 * stored status string and the per-SKU values, and triggers database, reminder and widget
 * refreshes. The setX preference methods, purchaseSku, setSkuStatus and resetSkuStatuses change
 * fields and write them back with apply(); the purchase methods re-serialise the whole of
 * purchaseStatusMap into one string each time. isPurchased, hasPurchases, isSkuFree and
 * buildSerialCode read the map and list that loadSettings creates, so they need it to have run
 * first.
 */
package com.belrafen.celebrate.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.belrafen.celebrate.CelebrateDatabase;
import com.belrafen.celebrate.R;
import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppSettings {
    /**
     * Filled by loadSettings from CalendarHelper. currentDay holds today's date key, the same kind
     * of value that loadSettings compares rateDate against.
     */
    public static int currentYear;
    public static int currentMonth;
    public static int currentDay;
    public static String dayOfText;
    public static int gifMinSize = 999;

    private static String countryCode;
    public static int dateInputFormat;
    public static int colorScheme;
    public static boolean isDarkMode;
    public static long launchCount;
    private static int rateDate;
    public static int lastRating;
    public static boolean ratingPrompted;
    public static String defaultTitleStyle;
    public static String defaultTextStyle;
    public static String defaultTitleListStyle;
    public static int defaultReminderHours;
    public static int defaultReminderMinutes;
    public static boolean time24h;
    public static boolean shareTags;
    public static boolean shareLink;
    public static boolean shareWatermark;

    /**
     * -1 marks the pixel cache as not yet filled. loadSettings reads the dimension resources only
     * while dp1Px is negative, so they are fetched once and then kept.
     */
    public static int dp1Px = -1;
    public static int dp2Px, dp3Px, dp4Px, dp5Px, dp6Px, dp10Px, dp12Px, dp15Px, dp16Px, textSp1Px, textSp15Px, textSp17Px;
    public static int strokeWidth, buttonElevation, buttonElevationSelected;
    public static float textSizeUnit;

    public static boolean isOnline;
    public static boolean needsSync;
    /**
     * Date key of the first launch, written by loadSettings on the first run. buildSerialCode
     * slices its decimal digits by position, so it must be loaded before that call.
     */
    public static Integer installationDate;
    public static boolean showWelcome;
    public static boolean showUpdatesGreenWarning;
    public static boolean warningFirstImage;
    public static boolean firstFilePermitsExplanation;
    public static boolean filterByCategories;
    /**
     * Index in skuKeys of the first c_clb_ key. purchaseSku grants every key from here to the end
     * of the array for a pack that includes categories.
     */
    private static int categoryStartIndex;
    /**
     * Category ids used by buildCategoryFilter. It is null until loadSettings assigns it, and
     * loadSettings returns early once it is set.
     */
    public static List<Integer> categoryIds;
    public static String[] ordinalNames;
    public static List<String> mainFontNames;
    public static List<String> refFontNames;
    /**
     * Last notification id handed out. nextNotificationId reloads it from preferences while it is
     * 0.
     */
    private static int notifId;
    public static boolean isAndroid10OrLater;
    public static boolean isAndroid11OrLater;

    /**
     * Maps each SKU to the date key it was granted on, or to "0". It is stored as key=value pairs
     * joined by ';' under the purchaseStatus preference, and every writer re-serialises the whole
     * map.
     */
    private static HashMap<String, String> purchaseStatusMap;
    public static boolean searchPurchased;
    public static boolean imagesPurchased;
    public static boolean textStylesPurchased;
    public static boolean sharePurchased;
    public static boolean needsValidatePurchases;
    public static boolean rateReminderDue;
    public static boolean pendingUpdate;
    public static String[] skuKeys;
    /**
     * Maps each SKU to the raw string stored under that SKU's own preference key, kept next to the
     * date map.
     */
    public static HashMap<String, String> purchaseValues;
    /**
     * SKUs treated as owned, including those granted through a bundle. isPurchased, hasPurchases
     * and buildSerialCode read it, and resetPurchaseState replaces it with a new list.
     */
    private static List<String> purchasedSkus;

    static {
        // Values in place before loadSettings runs; most are overwritten there from preferences.
        currentYear = 0;
        currentMonth = 0;
        currentDay = 0;

        dateInputFormat = 0;
        colorScheme = 0;
        isDarkMode = false;
        launchCount = 0;
        rateDate = 0;
        lastRating = 0;
        ratingPrompted = false;
        // Style strings are seven '|'-separated fields. loadSettings replaces them with the stored
        // values or with its own defaults.
        defaultTitleStyle = "0|1|0|5|1|0|0";
        defaultTextStyle = "0|-1|2|5|0|0|0";
        defaultTitleListStyle = "0|1|2|5|0|0|0";

        isOnline = false;
        needsSync = false;
        showWelcome = false;
        showUpdatesGreenWarning = false;
        filterByCategories = false;
        categoryStartIndex = 8;
        categoryIds = null;
        ordinalNames = null;
        mainFontNames = new ArrayList<>();
        refFontNames = new ArrayList<>();
        isAndroid10OrLater = false;
        isAndroid11OrLater = false;

        searchPurchased = false;
        imagesPurchased = false;
        textStylesPurchased = false;
        sharePurchased = false;
        needsValidatePurchases = false;
        rateReminderDue = false;
        pendingUpdate = false;

        // Order matters. Indices 0–3 are the bundles that buildSerialCode checks first, 4–7 are
        // the single features, and 8 onward (categoryStartIndex) are the c_clb_ category SKUs that
        // purchaseSku grants with a category pack.
        skuKeys = new String[]{
            "d_clb_love", //0
            "p_clb_premium_pack1", //1
            "p_clb_utils_pack1", //2
            "p_clb_cpack1", //3
            "p_clb_images", //4
            "p_clb_text_styles", //5
            "p_clb_share", //6
            "p_clb_search", //7
            "c_clb_adult", //8
            "c_clb_animals", //9
            "c_clb_awareness", //10
            "c_clb_celebrations", //11
            "c_clb_food", //12
            "c_clb_geek", //13
            "c_clb_sweets" //14
        };
        // Sized for the fifteen keys above; loadSettings and purchaseSku fill it.
        purchaseValues = new HashMap<>(15);
    }

    /**
     * The key numbers are shared with setBooleanPreference and setStringPreference, and each
     * number belongs to only one of them. An unknown key changes nothing but still applies an
     * empty edit.
     */
    public static void setIntPreference(Context context, int key, int value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (key) {
            case 1: {
                dateInputFormat = value;
                e.putInt("dateInputFormat", dateInputFormat);
                break;
            }
            case 2: {
                // Key 2 also switches AppCompat's night mode at once and recomputes isDarkMode.
                // That reloads the palette if darkness changed.
                colorScheme = value;
                e.putInt("colorScheme", colorScheme);
                AppCompatDelegate.setDefaultNightMode(colorScheme);
                updateDarkMode(context);
                break;
            }
            case 7: {
                defaultReminderHours = value;
                e.putInt("defaultReminderHours", value);
                break;
            }
            case 8: {
                defaultReminderMinutes = value;
                e.putInt("defaultReminderMinutes", value);
                break;
            }
        }
        e.apply();
    }

    /**
     * Keys 4 and 10 clear their flag and store false whatever value is passed, so they can only
     * turn their flag off.
     */
    public static void setBooleanPreference(Context context, int key, boolean value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (key) {
            case 3: {
                needsValidatePurchases = false;
                e.putBoolean("needsValidatePurchases", value);
                break;
            }
            case 4: {
                showWelcome = false;
                e.putBoolean("showWelcome", false);
                break;
            }
            case 5: {
                showUpdatesGreenWarning = value;
                e.putBoolean("showUpdatesGreenWarning", value);
                break;
            }
            case 6: {
                time24h = value;
                e.putBoolean("time24h", time24h);
                break;
            }
            case 9: {
                warningFirstImage = value;
                e.putBoolean("warningFirstImage", warningFirstImage);
                break;
            }
            case 10: {
                firstFilePermitsExplanation = false;
                e.putBoolean("firstFilePermitsExplanation", false);
                break;
            }
            case 14: {
                shareLink = value;
                e.putBoolean("shareLink", value);
                break;
            }
            case 15: {
                shareTags = value;
                e.putBoolean("shareTags", value);
                break;
            }
            case 16: {
                shareWatermark = value;
                e.putBoolean("shareWatermark", value);
                break;
            }
        }
        e.apply();
    }

    /**
     * Keys 11–13 each update one style string in memory and in preferences. The value is stored as
     * given, and other keys apply an empty edit.
     */
    public static void setStringPreference(Context context, int key, String value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        switch (key) {
            case 11: {
                defaultTitleStyle = value;
                e.putString("defaultTitleStyle", value);
                break;
            }
            case 12: {
                defaultTextStyle = value;
                e.putString("defaultTextStyle", value);
                break;
            }
            case 13: {
                defaultTitleListStyle = value;
                e.putString("defaultTitleListStyle", value);
                break;
            }
        }
        e.apply();
    }

    /**
     * Returns the stored scheme only for key 2; any other key gives MODE_NIGHT_FOLLOW_SYSTEM.
     */
    public static int resolveColorScheme(int prefKey) {
        return (prefKey != 2) ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : colorScheme;
    }

    /**
     * MODE_NIGHT_YES is always dark. Scheme 0 is dark only when the night bits of the current
     * configuration's uiMode say so, and every other scheme counts as light.
     */
    public static void updateDarkMode(Context context) {
        boolean wasDark = isDarkMode;
        isDarkMode = (colorScheme == AppCompatDelegate.MODE_NIGHT_YES
                || (colorScheme == 0
                && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)==
                Configuration.UI_MODE_NIGHT_YES));
        // The palette's first greys follow the scheme: loaded once, then again when it changes.
        if (ColorPalette.customColors == null || wasDark != isDarkMode)
            ColorPalette.loadColors(context);
    }

    /**
     * Runs once per process, because categoryIds is null only until this method sets it. Order
     * matters inside: CalendarHelper is initialised before any date key is taken, installationDate
     * before the upgrade and rating steps, and the purchase map and list before rateDate and the
     * upgrade block read them.
     */
    public static void loadSettings(Context context) {
        if (categoryIds != null) {
            return;
        }
        isAndroid10OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        isAndroid11OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        CelebrateDatabase db = CelebrateDatabase.getInstance(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept for buildSerialCode, which falls back to the language when this is empty.
        countryCode = Locale.getDefault().getCountry();
        launchCount = sp.getLong("ldata", 0);
        CategoryPanel.initialize(context);
        CalendarHelper.initFormatters();
        CalendarHelper.initFontCache(context);
        currentYear = CalendarHelper.getCurrentYear();
        currentMonth = CalendarHelper.getCurrentMonth();
        currentDay = CalendarHelper.toDateKey(0L);
        dayOfText = context.getString(R.string.dayOf);
        installationDate = sp.getInt("installationDate", 0);
        int todayKey = CalendarHelper.toDateKey(0L);
        int lastUpDate = sp.getInt("lastUpDate", 0);

        // First run. Today becomes the installation date, and lastUpDate is stored as 11 so the
        // upgrade block below is skipped. Purchases are flagged for validation.
        if (installationDate == 0) {
            installationDate = todayKey;
            showWelcome = true;
            SharedPreferences.Editor e = sp.edit();
            e.putInt("installationDate", installationDate);
            e.putInt("lastUpDate", 11);
            e.putBoolean("needsValidatePurchases", true);
            e.apply();
            lastUpDate = 11;
            needsValidatePurchases = true;
        }
        // Seeding with -1 makes buildCategoryFilter produce "catId = -1" until real ids are
        // chosen. A non-null list also makes later calls return at the guard above.
        categoryIds = new ArrayList<>(1);
        categoryIds.add(-1);
        colorScheme = sp.getInt("colorScheme", 1);
        // The stored default scheme is 1. On the main thread the scheme goes to AppCompat, except
        // that scheme 0 on Android 10 is passed as follow-system. Off the main thread only
        // isDarkMode is computed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && colorScheme == 0) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(colorScheme);
            }
        }
        updateDarkMode(context);
        notifId = sp.getInt("notifId", 900);
        WidgetUpdater.updateAll(context);
        dateInputFormat = sp.getInt("dateInputFormat", 0);
        purchaseStatusMap = new HashMap<>();
        purchasedSkus = new ArrayList<>();
        String purchaseData = sp.getString("purchaseStatus", "");

        // On the first run this reads back the true applied above, because apply() updates the
        // in-memory preferences at once. While validation is pending, the feature flags are
        // cleared and the map and list stay empty for this run.
        needsValidatePurchases = sp.getBoolean("needsValidatePurchases", false);
        if (needsValidatePurchases) {
            resetPurchaseFlags();
        }
        else if (!purchaseData.isEmpty()) {
            // Each pair must contain '='. The text before it is the SKU, and the text after it is
            // the date key or "0".
            String[] skuDatesData = purchaseData.split(";");
            for (String pair : skuDatesData) {
                String[] skuValue = pair.split("=");
                purchaseStatusMap.put(skuValue[0], skuValue[1]);
            }
            // Each of the first seven SKUs is granted only when its own preference value is
            // non-empty or, for the four features, when a bundle implies it. A denied SKU loses
            // its status entry and sets permDataMissing, so the status string is rewritten without
            // it.
            boolean permDataMissing = false;
            SharedPreferences.Editor e = sp.edit();
            String skuValuePurchase = sp.getString("d_clb_love", "");
            boolean purchasedPerDev = !skuValuePurchase.isEmpty();
            purchaseValues.put("d_clb_love", skuValuePurchase);
            if (purchasedPerDev) {
                purchasedSkus.add("d_clb_love");
            } else {
                purchaseStatusMap.remove("d_clb_love");
                permDataMissing = true;
            }
            skuValuePurchase = sp.getString("p_clb_premium_pack1", "");
            boolean purchasedPremium = !skuValuePurchase.isEmpty();
            purchaseValues.put("p_clb_premium_pack1", skuValuePurchase);
            if (purchasedPremium) {
                purchasedSkus.add("p_clb_premium_pack1");
            } else {
                purchaseStatusMap.remove("p_clb_premium_pack1");
                permDataMissing = true;
            }
            skuValuePurchase = sp.getString("p_clb_utils_pack1", "");
            boolean purchasedUtils = !skuValuePurchase.isEmpty();
            purchaseValues.put("p_clb_utils_pack1", skuValuePurchase);
            if (purchasedUtils) {
                purchasedSkus.add("p_clb_utils_pack1");
            } else {
                purchaseStatusMap.remove("p_clb_utils_pack1");
                permDataMissing = true;
            }
            skuValuePurchase = sp.getString("p_clb_images", "");
            // Any of d_clb_love, premium or utils grants images, text styles, share and search,
            // even without their own stored value.
            imagesPurchased = purchasedPerDev || purchasedPremium || purchasedUtils
                    || !skuValuePurchase.isEmpty();
            purchaseValues.put("p_clb_images", skuValuePurchase);
            if (imagesPurchased) {
                purchasedSkus.add("p_clb_images");
            } else {
                purchaseStatusMap.remove("p_clb_images");
                permDataMissing = true;
            }
            skuValuePurchase = sp.getString("p_clb_text_styles", "");
            textStylesPurchased = purchasedPerDev || purchasedPremium || purchasedUtils
                    || !skuValuePurchase.isEmpty();
            purchaseValues.put("p_clb_text_styles", skuValuePurchase);
            if (textStylesPurchased) {
                purchasedSkus.add("p_clb_text_styles");
            } else {
                purchaseStatusMap.remove("p_clb_text_styles");
                permDataMissing = true;
            }
            skuValuePurchase = sp.getString("p_clb_share", "");
            sharePurchased = purchasedPerDev || purchasedPremium || purchasedUtils
                    || !skuValuePurchase.isEmpty();
            purchaseValues.put("p_clb_share", skuValuePurchase);
            if (sharePurchased) {
                purchasedSkus.add("p_clb_share");
            } else {
                purchaseStatusMap.remove("p_clb_share");
                permDataMissing = true;
            }
            skuValuePurchase = sp.getString("p_clb_search", "");
            searchPurchased = purchasedPerDev || purchasedPremium || purchasedUtils
                    || !skuValuePurchase.isEmpty();
            purchaseValues.put("p_clb_search", skuValuePurchase);
            if (searchPurchased) {
                purchasedSkus.add("p_clb_search");
            } else {
                purchaseStatusMap.remove("p_clb_search");
                permDataMissing = true;
            }
            // The category pack adds only its own SKU here, but together with d_clb_love and
            // premium it unlocks every c_clb_ category below. Neither the pack nor the category
            // SKUs ever remove status entries.
            skuValuePurchase = sp.getString("p_clb_cpack1", "");
            purchaseValues.put("p_clb_cpack1", skuValuePurchase);
            boolean salePack = !skuValuePurchase.isEmpty();
            if (salePack) {
                purchasedSkus.add("p_clb_cpack1");
            }
            skuValuePurchase = sp.getString("c_clb_adult", "");
            purchaseValues.put("c_clb_adult", skuValuePurchase);
            if (purchasedPerDev || purchasedPremium || salePack || !skuValuePurchase.isEmpty()) {
                purchasedSkus.add("c_clb_adult");
            }
            skuValuePurchase = sp.getString("c_clb_animals", "");
            purchaseValues.put("c_clb_animals", skuValuePurchase);
            if (purchasedPerDev || purchasedPremium || salePack || !skuValuePurchase.isEmpty()) {
                purchasedSkus.add("c_clb_animals");
            }
            skuValuePurchase = sp.getString("c_clb_celebrations", "");
            purchaseValues.put("c_clb_celebrations", skuValuePurchase);
            if (purchasedPerDev || purchasedPremium || salePack || !skuValuePurchase.isEmpty()) {
                purchasedSkus.add("c_clb_celebrations");
            }
            skuValuePurchase = sp.getString("c_clb_food", "");
            purchaseValues.put("c_clb_food", skuValuePurchase);
            if (purchasedPerDev || purchasedPremium || salePack || !skuValuePurchase.isEmpty()) {
                purchasedSkus.add("c_clb_food");
            }
            skuValuePurchase = sp.getString("c_clb_geek", "");
            purchaseValues.put("c_clb_geek", skuValuePurchase);
            if (purchasedPerDev || purchasedPremium || salePack || !skuValuePurchase.isEmpty()) {
                purchasedSkus.add("c_clb_geek");
            }
            skuValuePurchase = sp.getString("c_clb_sweets", "");
            purchaseValues.put("c_clb_sweets", skuValuePurchase);
            if (purchasedPerDev || purchasedPremium || salePack || !skuValuePurchase.isEmpty()) {
                purchasedSkus.add("c_clb_sweets");
            }
            skuValuePurchase = sp.getString("c_clb_awareness", "");
            purchaseValues.put("c_clb_awareness", skuValuePurchase);
            if (purchasedPerDev || purchasedPremium || salePack || !skuValuePurchase.isEmpty()) {
                purchasedSkus.add("c_clb_awareness");
            }
            // Rebuilds the string from the map after removals. HashMap iteration order means the
            // pairs may be written in a different order than they were read.
            if (permDataMissing) {
                StringBuilder purchaseStatus = new StringBuilder("");
                for (String sku : purchaseStatusMap.keySet()) {
                    if (purchaseStatus.length() > 0) {
                        purchaseStatus.append(";");
                    }
                    purchaseStatus.append(sku);
                    purchaseStatus.append("=");
                    purchaseStatus.append(purchaseStatusMap.get(sku));
                }
                e.putString("purchaseStatus", purchaseStatus.toString());
            }
            e.apply();
        }
        lastRating = sp.getInt("lastRating", 0);
        rateDate = sp.getInt("rateDate", 0);
        // A rating date is set once, via addDateKeyOffset(todayKey, 10, 0), and only when the
        // status map has entries or the database counts a birthday. With neither, rateDate stays 0
        // and rateReminderDue below stays false.
        if (rateDate == 0) {
            if (!purchaseStatusMap.isEmpty() || db.countBirthdays() > 0) {
                rateDate = CalendarHelper.addDateKeyOffset(todayKey, 10, 0);
                SharedPreferences.Editor e = sp.edit();
                e.putInt("rateDate", rateDate);
                e.apply();
            }
        }
        // Upgrade steps for installs last run below level 11. Each inner threshold applies only to
        // installs older than it. For example, lastUpDate 7 skips the update6 import but shows the
        // green warning, resets lastRating and then stores 11.
        if (lastUpDate < 11) {
            SharedPreferences.Editor e = sp.edit();
            if (lastUpDate < 6) {
                if (CategoryPanel.hasTags()) {
                    db.importEventsCsv(context, "update6");
                }
            }
            if (lastUpDate < 9) {
                e.putBoolean("showUpdatesGreenWarning", true);
                lastRating = 0;
                e.putInt("lastRating", 0);
            }
            lastUpDate = 11;
            e.putInt("lastUpDate", lastUpDate);

            // An overdue rating date is moved to addDateKeyOffset(todayKey, 2, 0). That makes
            // rateReminderDue false on this launch.
            if (rateDate > 0) {
                if (rateDate <= todayKey) {
                    rateDate = CalendarHelper.addDateKeyOffset(todayKey, 2, 0);
                    e.putInt("rateDate", rateDate);
                }
            }
            // Any owned SKU sets the stored validation flag, which the next loadSettings reads
            // before parsing purchases.
            needsValidatePurchases = needsValidatePurchases || !purchasedSkus.isEmpty();
            if (needsValidatePurchases) {
                e.putBoolean("needsValidatePurchases", true);
            }
            e.apply();
            // showWelcome defaults to true here, so an upgrading install shows it unless key 4 of
            // setBooleanPreference has already stored false.
            if (sp.getBoolean("showWelcome", true)) {
                showWelcome = true;
            }
        }
        // When the reminder is due, rateDate is moved to today, so scheduleRatingPrompt adds its
        // delay to today instead of the old date.
        rateReminderDue = rateDate > 0 && todayKey >= rateDate;

        if (rateReminderDue) {
            rateDate = todayKey;
        }
        // Each dimension is rounded to whole pixels. textSizeUnit keeps the unrounded size of one
        // text sp for scaling.
        if (dp1Px < 0) {
            Resources res = context.getResources();

            dp1Px = Math.round(res.getDimension(R.dimen.dp1));
            dp2Px = Math.round(res.getDimension(R.dimen.dp2));
            dp3Px = Math.round(res.getDimension(R.dimen.dp3));
            dp4Px = Math.round(res.getDimension(R.dimen.dp4));
            dp5Px = Math.round(res.getDimension(R.dimen.dp5));
            dp6Px = Math.round(res.getDimension(R.dimen.dp6));
            int dp8Px = Math.round(res.getDimension(R.dimen.dp8));
            dp10Px = Math.round(res.getDimension(R.dimen.dp10));
            dp12Px = Math.round(res.getDimension(R.dimen.dp12));
            int dp14Px = Math.round(res.getDimension(R.dimen.dp14));
            dp15Px = Math.round(res.getDimension(R.dimen.dp15));
            dp16Px = Math.round(res.getDimension(R.dimen.dp16));
            int dp17Px = Math.round(res.getDimension(R.dimen.dp17));
            int dp20Px = Math.round(res.getDimension(R.dimen.dp20));
            textSp1Px = Math.round(res.getDimension(R.dimen.text_sp1));
            int textSp14Px = Math.round(res.getDimension(R.dimen.text_sp14));
            textSp15Px = Math.round(res.getDimension(R.dimen.text_sp15));
            int textSp16Px = Math.round(res.getDimension(R.dimen.text_sp16));
            textSp17Px = Math.round(res.getDimension(R.dimen.text_sp17));
            // Swatch stroke and button elevations, as CategoryPanel and EditCategoryDialog use them.
            strokeWidth = dp4Px;
            buttonElevation = dp1Px;
            buttonElevationSelected = dp3Px;
            textSizeUnit = res.getDimension(R.dimen.text_sp1);
        }
        mainFontNames = Arrays.asList(context.getResources().getStringArray(R.array.font_names_display));
        refFontNames = Arrays.asList(context.getResources().getStringArray(R.array.font_names_ref));
        defaultTitleStyle = sp.getString("defaultTitleStyle", "0|1|2|5|1|0|0");
        defaultTextStyle = sp.getString("defaultTextStyle", "0|-1|2|5|0|0|0");
        defaultTitleListStyle = sp.getString("defaultTitleListStyle", "0|1|2|5|0|0|0");
        ordinalNames = context.getResources().getStringArray(R.array.ordinals);
        defaultReminderHours = sp.getInt("defaultReminderHours", 7);
        defaultReminderMinutes = sp.getInt("defaultReminderMinutes", 30);
        time24h = sp.getBoolean("time24h", true);
        shareLink = sp.getBoolean("shareLink", true);
        shareTags = sp.getBoolean("shareTags", true);
        shareWatermark = sp.getBoolean("shareWatermark", true);
        warningFirstImage = sp.getBoolean("warningFirstImage", true);
        firstFilePermitsExplanation = sp.getBoolean("firstFilePermitsExplanation", true);
        // The database refresh and reminder rescheduling run after every setting above is loaded.
        // Widgets are then updated again.
        db.refreshOldEventDates();
        db.rescheduleReminders(context);
        WidgetUpdater.updateAll(context);
        showUpdatesGreenWarning = sp.getBoolean("showUpdatesGreenWarning", false);
        // launchCount is incremented before it is stored, so the first launch stores 1;
        // buildSerialCode subtracts 1 from it.
        SharedPreferences.Editor e = sp.edit();
        e.putLong("ldata", ++launchCount);
        e.apply();
    }

    /**
     * Drops the in-memory purchase state, keeping only c_clb_awareness. It then blanks every
     * stored per-SKU value that contains ';', except the value of c_clb_awareness. It needs
     * loadSettings to have created purchasedSkus.
     */
    public static void clearCorruptedPurchases(Context context) {
        resetPurchaseState();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        for (String key: skuKeys) {
            String skuValue = sp.getString(key, "");
            if (skuValue.contains(";") && !key.equals("c_clb_awareness")) {
                e.putString(key, "");
            }
        }
        e.apply();
    }

    /**
     * Builds the new date from base 0, not from the stored rateDate. rateReminderDue is not
     * changed here; the next loadSettings reads the stored value.
     */
    public static void postponeRatingDate(Context context) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        rateDate = CalendarHelper.addDateKeyOffset(0, 2, 0);
        e.putInt("rateDate", rateDate);
        e.apply();
    }

    /**
     * Exact match against purchasedSkus, so SKUs granted by a bundle count too. The list is null
     * before loadSettings.
     */
    public static boolean isPurchased(String sku) {
        return purchasedSkus.contains(sku);
    }

    /**
     * Returns the live list. resetPurchaseState assigns a new list, so a reference taken earlier
     * stops following later changes.
     */
    public static List<String> getPurchasedSkus() {
        return purchasedSkus;
    }

    public static void setLastRating(Context context, int lastRating) {
        AppSettings.lastRating = lastRating;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putInt("lastRating", lastRating);
        e.apply();
    }

    public static boolean isUriPhotoType(int photoType) {
        return photoType >= 10;
    }

    /**
     * The delay starts at 30 to 34 steps, and a rating above 1 adds 12 per rating point plus 0 to
     * 14 more. Rating 3 gives 30–34 + 36 + 0–14, so 66 to 84 steps after rateDate. Only the
     * preference is written; the static rateDate keeps its value.
     */
    public static void scheduleRatingPrompt(Context context, int rating) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ratingPrompted = false;
        rateReminderDue = false;
        lastRating = rating;
        int delay = 30 + (int)(Math.random() * 5);
        if (lastRating > 1) {
            delay += lastRating * 12 + (int)(Math.random() * 15);
        }
        e.putInt("rateDate", CalendarHelper.addDateKeyOffset(rateDate, delay, 0));
        e.putInt("lastRating", lastRating);
        e.apply();
    }

    /**
     * From Android 10 the method returns true without checking WRITE_EXTERNAL_STORAGE.
     * isAndroid10OrLater is set by loadSettings, so before that call the grant is checked on every
     * version.
     */
    public static boolean hasStoragePermission(Context context) {
        return (isAndroid10OrLater ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
    }

    // Encodes version, purchases, locale, install date, rating and usage into a short code
    public static String buildSerialCode(Context context) {
        // The code starts with a fixed three-letter prefix, then the level 11 padded to two
        // digits, giving CBG11.
        String code = "CB" + "G";

        String version = String.valueOf(11);
        code += (version.length() == 1 ? "0" + version : version) ;
        // A purchase segment is added only when the status map has entries. The first owned bundle
        // at indices 0–3 gives group P and letter 'C'+index+1; premium, at index 1, gives 'E'.
        // Otherwise the first owned SKU from index 4 gives group Q and the same formula; images,
        // at index 4, gives 'H'. If none is owned, the letter stays 'C'.
        if (!purchaseStatusMap.isEmpty()) {
            char letter = 'C';
            boolean packPurchased = false;

            for (int index = 0; index < 4; index++) {
                if (purchasedSkus.contains(skuKeys[index])) {
                    letter = (char) ('C' + index + 1);
                    packPurchased = true;
                    break;
                }
            }
            String group = "Q";
            if (!packPurchased) {
                for (int index = 4; index < skuKeys.length; index++) {
                    if (purchasedSkus.contains(skuKeys[index])) {
                        letter += index + 1;
                        break;
                    }
                }
            }
            else {
                group = "P";
            }
            code += group + "1" + letter;
        }
        // Two letters come from the country code, or from the upper-cased language when the
        // country is empty. Each character is added to a base letter, and 25 is subtracted until
        // the result is at most 'Z'. For US, 'U'+'U' is 170, which falls through 145, 120 and 95
        // to 70, 'F'. Strings shorter than two characters add nothing.
        String test = countryCode;

        if (test.isEmpty()) {
            test = Locale.getDefault().getLanguage();
            if (!test.isEmpty()) {
                test = test.toUpperCase();
            }
        }
        if (test.length() > 1) {
            char c = 'U';
            c += test.charAt(0);
            while (c > 'Z') {
                c -= 25;
            }
            code += (char)c;
            c = 'F';
            c += test.charAt(1);
            while (c > 'Z') {
                c -= 25;
            }
            code += (char)c;
        }
        // The install date key's digits are sliced by position: digits 4–5 are added to 'A', digit
        // 3 is copied, and 42 plus digits 6–7 is appended as a number. For digits 12345678 this
        // appends 'y', 4 and 120. The key needs at least eight digits.
        version = String.valueOf(installationDate);
        int value;
        value = 'A';
        value += Integer.parseInt(version.substring(4, 6));
        code += (char)value;
        code += version.substring(3, 4);
        value = 42;
        value += Integer.parseInt(version.substring(6, 8));
        code += value;

        // Adds 9 minus twice the last rating, so rating 0 gives 9 and rating 3 gives 3.
        code += 9 - lastRating * 2;
        // The birthday count is bucketed: 0 and 1 stay as they are, 2–3 become 2, 4–5 become 3,
        // 6–10 become 4, and so on up to 9 for more than 500. Twelve birthdays append 5.
        CelebrateDatabase db = CelebrateDatabase.getInstance(context);
        value = db.countBirthdays();
        if (value >= 2) {
            if (value <= 3) {
                value = 2;
            }
            else if (value <= 5) {
                value = 3;
            }
            else if (value <= 10) {
                value = 4;
            }
            else if (value <= 20) {
                value = 5;
            }
            else if (value <= 50) {
                value = 6;
            }
            else if (value <= 100) {
                value = 7;
            }
            else if (value <= 500) {
                value = 8;
            }
            else {
                value = 9;
            }
        }
        code += value;
        // Previous launches use the same buckets. launchCount already includes this launch, hence
        // the minus one.
        value = (int)launchCount - 1;
        if (value >= 2) {
            if (value <= 3) {
                value = 2;
            }
            else if (value <= 5) {
                value = 3;
            }
            else if (value <= 10) {
                value = 4;
            }
            else if (value <= 20) {
                value = 5;
            }
            else if (value <= 50) {
                value = 6;
            }
            else if (value <= 100) {
                value = 7;
            }
            else if (value <= 500) {
                value = 8;
            }
            else {
                value = 9;
            }
        }
        code += value;
        // Ends with the platform SDK level plus 11, appended as a number.
        code += (Build.VERSION.SDK_INT + 11);
        return code;
    }

    public static boolean hasPurchases() {
        return !purchasedSkus.isEmpty();
    }

    /**
     * isOnline starts false and stays false without ACCESS_NETWORK_STATE or a ConnectivityManager.
     * From Android 9, any active network counts as online. Before that, the active NetworkInfo
     * must report that it is connected.
     */
    public static void updateOnlineStatus(Context context) {
        isOnline = false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        isOnline = true;
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                        if (capabilities != null) {
                            boolean isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        }
                    }
                }
                else {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        isOnline = true;
                    }
                    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (networkInfo != null) {
                        boolean isWifi = networkInfo.isConnected();
                    }
                }
            }
        }
    }

    /**
     * True only when the SKU has a status entry whose value parses to 0. resetSkuStatuses writes
     * such values, as does setSkuStatus when purchased is not positive; a date-stamped grant is
     * non-zero.
     */
    public static boolean isSkuFree(String sku) {
        return purchaseStatusMap.containsKey(sku) &&
                Integer.parseInt(purchaseStatusMap.get(sku)) == 0;
    }

    /**
     * Single features set their flag and stamp today's date key. d_clb_love, premium and utils
     * also grant all four features. d_clb_love, premium and cpack also grant every category SKU
     * from categoryStartIndex, importing any category the database lacks and setting needsSync.
     * Any other SKU is handled as a category.
     */
    public static void purchaseSku(Context context, String sku, String value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String dateValue = String.valueOf(CalendarHelper.toDateKey(0L));
        boolean allPurchased = false;
        boolean salePack = false;

        if (sku.equals("p_clb_search")) {
            searchPurchased = true;
            purchaseStatusMap.put("p_clb_search", dateValue);
            purchasedSkus.add("p_clb_search");
        }
        else if (sku.equals("p_clb_images")) {
            imagesPurchased = true;
            purchaseStatusMap.put("p_clb_images", dateValue);
            purchasedSkus.add("p_clb_images");
        }
        else if (sku.equals("p_clb_text_styles")) {
            textStylesPurchased = true;
            purchaseStatusMap.put("p_clb_text_styles", dateValue);
            purchasedSkus.add("p_clb_text_styles");
        }
        else if (sku.equals("p_clb_share")) {
            sharePurchased = true;
            purchaseStatusMap.put("p_clb_share", dateValue);
            purchasedSkus.add("p_clb_share");
        }
        else if (sku.equals("p_clb_premium_pack1") ||
                sku.equals("d_clb_love") ||
                sku.equals("p_clb_cpack1") ||
                sku.equals("p_clb_utils_pack1")) {
            if (sku.equals("p_clb_premium_pack1")){
                purchaseStatusMap.put("p_clb_premium_pack1", dateValue);
                purchasedSkus.add("p_clb_premium_pack1");
                allPurchased = true;
                salePack = true;
            }
            else if (sku.equals("d_clb_love")) {
                purchaseStatusMap.put("d_clb_love", dateValue);
                purchasedSkus.add("d_clb_love");
                allPurchased = true;
                salePack = true;
            }
            else if (sku.equals("p_clb_cpack1")) {
                purchaseStatusMap.put("p_clb_cpack1", dateValue);
                purchasedSkus.add("p_clb_cpack1");
                salePack = true;
            }
            else {
                purchaseStatusMap.put("p_clb_utils_pack1", dateValue);
                purchasedSkus.add("p_clb_utils_pack1");
                allPurchased = true;
            }
            if (allPurchased) {
                searchPurchased = true;
                purchaseStatusMap.put("p_clb_search", dateValue);
                purchasedSkus.add("p_clb_search");
                imagesPurchased = true;
                purchaseStatusMap.put("p_clb_images", dateValue);
                purchasedSkus.add("p_clb_images");
                textStylesPurchased = true;
                purchaseStatusMap.put("p_clb_text_styles", dateValue);
                purchasedSkus.add("p_clb_text_styles");
                sharePurchased = true;
                purchaseStatusMap.put("p_clb_share", dateValue);
                purchasedSkus.add("p_clb_share");
            }
            if (salePack) {
                CelebrateDatabase db = CelebrateDatabase.getInstance(context);
                for (int i = categoryStartIndex; i < skuKeys.length; i++) {
                    String sale = skuKeys[i];
                    purchaseStatusMap.put(sale, dateValue);
                    purchasedSkus.add(sale);
                    if (!db.hasSku(sale)) {
                        db.importCategory(context, sale);
                        needsSync = true;
                    }
                }
            }
        }
        else {
            purchaseStatusMap.put(sku, dateValue);
            purchasedSkus.add(sku);
            CelebrateDatabase db = CelebrateDatabase.getInstance(context);
            if (!db.hasSku(sku)) {
                db.importCategory(context, sku);
                needsSync = true;
            }
        }
        // The whole map is re-serialised, so after this call the stored string matches
        // purchaseStatusMap. The SKU's raw value is also stored under its own key.
        StringBuilder purchaseStatus = new StringBuilder("");
        for (String key : purchaseStatusMap.keySet()) {
            if (purchaseStatus.length() > 0) {
                purchaseStatus.append(";");
            }
            purchaseStatus.append(key);
            purchaseStatus.append("=");
            purchaseStatus.append(purchaseStatusMap.get(key));
        }
        purchaseValues.put(sku, value);
        e.putString("purchaseStatus", purchaseStatus.toString());
        e.putString(sku, value);
        e.apply();
    }

    /**
     * The parameter shadows the field of the same name. Each listed SKU gets "0" in the status map
     * and the string is rewritten; purchasedSkus and the feature flags are not touched. An empty
     * list writes nothing.
     */
    public static void resetSkuStatuses(Context context, List<String> purchasedSkus) {
        if (purchasedSkus.isEmpty()) {
            return;
        }
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String sku: purchasedSkus) {
            purchaseStatusMap.put(sku, "0");
        }
        StringBuilder purchaseStatus = new StringBuilder("");
        for (String key : purchaseStatusMap.keySet()) {
            if (purchaseStatus.length() > 0) {
                purchaseStatus.append(";");
            }
            purchaseStatus.append(key);
            purchaseStatus.append("=");
            purchaseStatus.append(purchaseStatusMap.get(key));
        }
        e.putString("purchaseStatus", purchaseStatus.toString());
        e.apply();
    }

    /**
     * Clears the feature flags and replaces the map and list with new ones. If c_clb_awareness was
     * owned, it stays in the list, and the map gets one entry keyed purchasedSKUsDatesMap holding
     * the start of today. Nothing is written to preferences here.
     */
    public static void resetPurchaseState() {
        resetPurchaseFlags();
        boolean perappPurchased = false;
        if (purchasedSkus.contains("c_clb_awareness")) {
           perappPurchased = true;
        }
        purchaseStatusMap = new HashMap<>();
        purchasedSkus = new ArrayList<>();
        if (perappPurchased) {
            purchaseStatusMap.put("purchasedSKUsDatesMap", String.valueOf(CalendarHelper.startOfDay(0L)));
            purchasedSkus.add("c_clb_awareness");
        }
    }

    private static void resetPurchaseFlags() {
        searchPurchased = false;
        imagesPurchased = false;
        textStylesPurchased = false;
        sharePurchased = false;
    }

    /**
     * A positive purchased stamps today's date key and imports the SKU's category. Zero or less
     * stores "0", which isSkuFree then reports as true. purchasedSkus is not changed.
     */
    public static void setSkuStatus(Context context, String sku, int purchased) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String dateValue = "0";

        if (purchased > 0) {
            dateValue = String.valueOf(CalendarHelper.toDateKey(0L));
            CelebrateDatabase.getInstance(context).importCategory(context, sku);
        }
        purchaseStatusMap.put(sku, dateValue);
        StringBuilder purchaseStatus = new StringBuilder("");
        for (String key : purchaseStatusMap.keySet()) {
            if (purchaseStatus.length() > 0) {
                purchaseStatus.append(";");
            }
            purchaseStatus.append(key);
            purchaseStatus.append("=");
            purchaseStatus.append(purchaseStatusMap.get(key));
        }
        e.putString("purchaseStatus", purchaseStatus.toString());
        e.apply();
    }

    /**
     * The counter is incremented before use, so the stored default of 900 yields 901 first. When
     * the increment reaches 16777215, the call returns 900 instead and counting resumes from
     * there. Every call stores the new value so ids continue after a restart.
     */
    public static int nextNotificationId(Context context) {
        if (notifId == 0) {
            notifId = PreferenceManager.getDefaultSharedPreferences(context).getInt("notifId", 900);
        }
        if (++notifId == 16777215) {
            notifId = 900;
        }
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putInt("notifId", notifId);
        e.apply();
        return notifId;
    }

    /**
     * The three resource arrays are read together by index, so they must be the same length, and
     * every colour entry must parse as an int. CategoryPanel is reloaded from the database
     * afterwards.
     */
    public static void addDefaultCategories(Context context, CelebrateDatabase db) {
        Resources res = context.getResources();
        String [] defaultCats = res.getStringArray(R.array.default_cats);
        String [] defaultColors = res.getStringArray(R.array.default_cats_colors);
        String [] defaultCatIconNames = res.getStringArray(R.array.default_cats_icon_names);
        Category category;

        for (int i = 0; i < defaultCats.length; i++) {
            category = new Category(defaultCats[i], Integer.parseInt(defaultColors[i]), Category.TYPE_DEFAULT);
            category.setIconName(defaultCatIconNames[i]);
            db.saveCategory(category);
        }
        CategoryPanel.loadCategories(db);
    }

    /**
     * Returns an empty string when filtering is off. Otherwise it returns an OR chain of catId
     * tests: ids 3 and 5 give "catId = 3 OR catId = 5". An empty id list gives "catId = -1".
     */
    public static String buildCategoryFilter() {
        String catFilter = "";

        if (filterByCategories) {
            StringBuilder catSQL = new StringBuilder("");
            for (int i : categoryIds) {
                if (catSQL.length() > 0) {
                    catSQL.append(" OR ");
                }
                catSQL.append("catId = ");
                catSQL.append(i);
            }
            catFilter = catSQL.toString();
            if (catFilter.isEmpty()) {
                catFilter =  "catId = -1";
            }
        }
        return catFilter;
    }
}
