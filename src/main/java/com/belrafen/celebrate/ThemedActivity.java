/*
 * Base activity that loads AppSettings and applies the stored night mode on create and on each
 * resume, and forces a left-to-right layout direction. When dark mode differs from its value at
 * onCreate, onResume sets resumable to false and recreates the activity. Subclasses must call
 * super.onResume first and then check resumable before doing their own resume work.
 */
package com.belrafen.celebrate;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.celebrate.utils.AppSettings;

import java.util.Locale;

public class ThemedActivity extends AppCompatActivity {

    /**
     * Subclasses read this after super.onResume. False means recreate has been requested and the
     * resume work should be skipped.
     */
    boolean resumable = true;
    boolean themeAtCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        AppSettings.loadSettings(this);
        AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
        themeAtCreate = AppSettings.isDarkMode;
        resumable = true;

        // Locale.US has a left-to-right direction, so layouts keep that direction whatever the
        // device language.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            final Resources res = getResources();
            final Configuration conf = new Configuration(res.getConfiguration());
            conf.setLayoutDirection(Locale.US);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppSettings.loadSettings(this);
        AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
        AppSettings.updateDarkMode(this);
        // recreate the activity when the theme changed while it was in the background
        if(themeAtCreate != AppSettings.isDarkMode) {
            resumable = false;
            // Below Lollipop, recreate is posted with a 50 ms delay instead of being called
            // directly inside onResume.
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                new Handler().postDelayed(new Runnable()
                { public void run() { recreate(); }}, 50);
            } else {
                recreate();
            }
        }
    }

}
