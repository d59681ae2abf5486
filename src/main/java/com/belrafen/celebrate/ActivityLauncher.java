/*
 * Startup screen that prepares data off the main thread and then forwards to the real first
 * screen. LaunchTask adds default categories when the database has none, and loads settings and
 * categories when they are not yet in memory. It also refreshes the online state and may sync
 * purchases. onPostExecute applies night mode if settings were just loaded, then starts the
 * calendar or, for a widget launch, the event editor, and finishes the launcher.
 */
package com.belrafen.celebrate;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CategoryPanel;

import java.lang.ref.WeakReference;

public class ActivityLauncher extends AppCompatActivity {

    /**
     * The activity is held through a WeakReference so it can be collected if it goes away
     * mid-task; both phases do nothing when it is gone or finishing.
     */
    private static class LaunchTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * main thread.
         */
        private boolean needsSetup = false;
        private final WeakReference<ActivityLauncher> activityRef;

        LaunchTask(ActivityLauncher activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            ActivityLauncher activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                CelebrateDatabase appDb = CelebrateDatabase.getInstance(activity);
                if (!appDb.hasCategories()) {
                    AppSettings.addDefaultCategories(activity, appDb);
                }
                // A null installationDate is taken to mean settings have not been loaded in this
                // process, so settings and the category panel are loaded here.
                if (AppSettings.installationDate == null) {
                    this.needsSetup = true;
                    AppSettings.loadSettings(activity);
                    CategoryPanel.loadCategories(appDb);
                }
                AppSettings.updateOnlineStatus(activity);
                if (AppSettings.isOnline && AppSettings.needsValidatePurchases) {
                    ActivityPremium.syncPurchases(activity);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityLauncher activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (this.needsSetup) {
                    // Applied here on the main thread, and only when this task loaded the
                    // settings.
                    AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
                    AppSettings.updateDarkMode(activity);
                }
                Intent intent = activity.getIntent();
                // A fromWidget extra routes to the editor for the eventId it carries, passing -1
                // when that extra is missing.
                if (intent == null || !intent.hasExtra("fromWidget")) {
                    intent = new Intent(activity, ActivityCalendar.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                } else {
                    Intent editIntent = new Intent(activity, ActivityEditEvent.class);
                    editIntent.putExtra("fromWidget", true);
                    editIntent.putExtra("eventId", intent.getIntExtra("eventId", -1));
                    editIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    editIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(editIntent);
                }
                // The launcher finishes in both cases, so it does not stay behind the started
                // screen.
                activity.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_launcher);
        new LaunchTask(this).execute(new Void[0]);
    }
}
