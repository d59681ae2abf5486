/*
 * Shows the app's menu screen: it puts the menu body into the shared header layout, links each row
 * to another screen, and on each resume refreshes dark mode and the updates badge. Every row opens
 * its target with REORDER_TO_FRONT, which brings an existing instance forward instead of stacking
 * a new one, and with NO_ANIMATION. ActivityConfigFrame serves three rows, and the intent action
 * tells it which one.
 */
package com.belrafen.celebrate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import com.belrafen.celebrate.utils.AppSettings;

public class ActivityMenu extends ThemedActivity {

	/**
	 * Set at the end of onCreate and read in onResume, so it relies on onCreate having run first.
	 */
	View updatesWarningView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared header layout holds a stub that is filled with the menu body just below;
		// every lookup of a menu row depends on that inflation.
		setContentView(R.layout.activity_with_header);
		((ViewStub)findViewById(R.id.body_stub)).setLayoutResource(R.layout.activity_body_menu);
		((ViewStub)findViewById(R.id.body_stub)).inflate();
		View optionTitle = findViewById(R.id.header_title);
		// Header title and back button are looked up defensively, and the back button is wired
		// only when a title exists.
		if(optionTitle != null){
			((TextView)optionTitle).setText(R.string.menu);
			View backButton = findViewById(R.id.back_button);
			if(backButton != null){
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Uses the normal back handling, so this button acts like the system back
						// key.
						onBackPressed();
					}
				});
			}
		}

		findViewById(R.id.config_config).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivitySettings.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
		findViewById(R.id.config_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
				intent.setAction("feedback");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
		findViewById(R.id.config_privpol).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
				intent.setAction("priv_pol");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
		findViewById(R.id.config_premium).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		findViewById(R.id.menu_damapio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityDamapio.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		findViewById(R.id.menu_updates).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
						intent.setAction("updates_history");
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
		});

		updatesWarningView = findViewById(R.id.updates_warning);
	}

	@Override
	protected void onResume() {
		// Called before super.onResume so the transition into this screen is replaced with none,
		// matching the NO_ANIMATION flag on the launch intents.
		overridePendingTransition(0,0); //Disable ActivityStartAnimation
		super.onResume();
		// resumable is inherited from ThemedActivity; dark mode and the badge are refreshed only
		// when it is set.
		if(resumable) {
			AppSettings.updateDarkMode(this);
			// Checked again on each resume so the badge follows changes made while other screens
			// were in front; GONE also frees the badge's space in the layout.
			if(AppSettings.showUpdatesGreenWarning){
				updatesWarningView.setVisibility(View.VISIBLE);
			}
			else{
				updatesWarningView.setVisibility(View.GONE);
			}
		}
	}
}
