/*
 * Steps shared by the Robolectric tests. freshProcess runs before each test, so static state left
 * by earlier tests cannot leak into the next. launch and startCalendar then go through
 * ActivityLauncher as the system would, and idle drains the looper between steps.
 * buyThroughRestore grants a product through the premium screen's restore path rather than by
 * setting flags directly.
 */
package com.belrafen.celebrate;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.billingclient.api.BillingClient;
import com.belrafen.celebrate.utils.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/** Shared steps of the tests: a fresh process state, the app's start, and the restore path of the store. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * The app keeps its settings, purchase flags and database handle in static fields, FileProvider its roots,
     * JobIntentService its scheduler and AppCompat the screens of earlier tests (which it would recreate on a
     * night-mode change): forget them, as a new process would. Also sets up WorkManager, whose start-up provider
     * Robolectric does not run.
     */
    public static void freshProcess() throws Exception {
        BillingClient.resetForTest();
        // AsyncTasks run inline on the calling thread, so their results are already posted by the
        // time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppSettings.categoryIds = null;
        AppSettings.installationDate = null;
        AppSettings.filterByCategories = false;
        ActivityPremium.needsPremiumCheck = true;
        ActivityPremium.showPromo = false;
        // Clearing the singleton makes the next getInstance open the database again, as a new
        // process would.
        Field instance = CelebrateDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Called by reflection because AppSettings keeps this method private.
        Method resetPurchaseFlags = AppSettings.class.getDeclaredMethod("resetPurchaseFlags");
        resetPurchaseFlags.setAccessible(true);
        resetPurchaseFlags.invoke(null);
        ((Collection<?>) staticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        ((Map<?, ?>) staticField(FileProvider.class, "sCache")).clear();
        ((Map<?, ?>) staticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // WorkManager runs inline on an in-memory database, as its own test initializer sets it up.
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    private static Object staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Starts ActivityLauncher as Android does, lets its task run and returns the screen it opened. */
    public static Intent launch(Intent launchIntent) {
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, launchIntent).setup().get();
        idle();
        // getNextStartedActivity removes the intent it returns; it is null when the launcher
        // started nothing.
        return Shadows.shadowOf(launcher).getNextStartedActivity();
    }

    /** Starts the calendar through the launcher. */
    public static ActivityController<ActivityCalendar> startCalendar() {
        // With a null intent, Robolectric builds the launcher from a default intent.
        Intent next = launch(null);
        ActivityController<ActivityCalendar> calendar = Robolectric.buildActivity(ActivityCalendar.class, next).setup();
        idle();
        return calendar;
    }

    /** Runs what the background tasks and the main looper have queued. */
    public static void idle() {
        // Five passes also run work that earlier passes posted; anything queued more deeply stays
        // pending.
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
        // The premium screen is taken down so it stays out of the screens the test builds next.
        premium.pause().stop().destroy();
    }

    /** Another app's side of a picture: its type (its bytes come from registerInputStreamSupplier). */
    public static class PictureProvider extends ContentProvider {
        /**
         * Only getType answers; query returns no cursor and the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
