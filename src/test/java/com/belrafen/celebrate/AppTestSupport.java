package com.belrafen.celebrate;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.belrafen.celebrate.utils.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** Shared steps of the tests: a fresh process state, the app's start, and the restore path of the store. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The app keeps its settings and database handle in static fields: forget them, as a new process would. */
    public static void freshProcess() throws Exception {
        BillingClient.resetForTest();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppSettings.categoryIds = null;
        AppSettings.installationDate = null;
        Field instance = CelebrateDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts ActivityLauncher as Android does, lets its task run and returns the screen it opened. */
    public static Intent launch(Intent launchIntent) {
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, launchIntent).setup().get();
        idle();
        return Shadows.shadowOf(launcher).getNextStartedActivity();
    }

    /** Starts the calendar through the launcher. */
    public static ActivityController<ActivityCalendar> startCalendar() {
        Intent next = launch(null);
        ActivityController<ActivityCalendar> calendar = Robolectric.buildActivity(ActivityCalendar.class, next).setup();
        idle();
        return calendar;
    }

    /** Runs what the background tasks and the main looper have queued. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** Records an owned product in the billing stand-in, then grants it through the store's own restore path. */
    public static void buyThroughRestore(String sku) {
        BillingClient.recordPurchaseForTest(sku, "token-" + sku);
        ActivityController<ActivityPremium> premium = Robolectric.buildActivity(ActivityPremium.class).setup();
        idle();
        premium.get().restorePurchases(null);
        idle();
        premium.pause().stop().destroy();
    }
}
