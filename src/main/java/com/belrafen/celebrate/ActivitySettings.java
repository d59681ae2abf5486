/*
 * Builds the settings screen and keeps AppSettings and its views in step. onCreate inflates the
 * body, then setupReminderViews and setupShareViews wire the collapsible reminder and share
 * groups, and the rest wires the color scheme, date input and links to other screens. Changes
 * travel three ways: checkbox rows write a preference and re-read the static field, text styles
 * come back from ActivityTextStyle through onActivityResult with request code 5, and dialogs
 * report through onDialogPositiveClick. Rows that need a purchase show PremiumDialogFragment while
 * the flag is off, and confirming it opens ActivityPremium.
 */
package com.belrafen.celebrate;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

/**
 * Settings screen. Confirmations from both dialog types arrive in onDialogPositiveClick, which tells them
 * apart by the fragment's exact class.
 */
public class ActivitySettings extends ThemedActivity
	implements OptionsDialogFragment.OptionListener, PremiumDialogFragment.ConfirmListener {

	/**
	 * Holds this for use inside the anonymous listeners, where a bare this would mean the
	 * listener.
	 */
	private Activity activity = this;
	private TextView colorThemeOption;
	/**
	 * Loaded in onCreate and indexed by AppSettings.colorScheme or by the dialog's selected index,
	 * so both must stay within its length.
	 */
	private String[] colorSchemeLabels;
	private TextView reminderTimeText;
	/**
	 * These style views are fields because onActivityResult redraws them with the style that comes
	 * back.
	 */
	private TextView defaultStyleTitleView;
	private TextView defaultStyleTextView;
	private TextView defaultStyleTitleListView;

	/**
	 * This and setupShareViews must run after the body is inflated in onCreate, since they look up
	 * views by id and use them without null checks.
	 */
	private void setupReminderViews(){
		final ImageView moreIcon = (ImageView) findViewById(R.id.config_reminder_more);
		final View moreOptions = findViewById(R.id.config_reminder_options);
		final View moreContainer = findViewById(R.id.config_reminder_options_container);
		// The group starts collapsed on each creation, and the row's activated state is the only
		// record of whether it is open.
		moreContainer.setVisibility(View.GONE);
		moreOptions.setActivated(false);
		moreOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles first, then reads back: a closed group opens and shows the less icon,
				// and an open one closes and shows the more icon.
				v.setActivated(!v.isActivated());
				if(v.isActivated()){
					moreContainer.setVisibility(View.VISIBLE);
					moreIcon.setImageResource(R.drawable.ic_less);
				}else{
					moreContainer.setVisibility(View.GONE);
					moreIcon.setImageResource(R.drawable.ic_more);
				}
			}
		});

		//DEFAULT TEXT STYLE
		defaultStyleTitleView = (TextView) findViewById(R.id.default_style_title);
		// Shows the current default style on the row as a preview before any edit.
		CalendarHelper.applyTextStyle(activity, AppSettings.defaultTitleStyle, defaultStyleTitleView);
		findViewById(R.id.default_style_title_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without textStylesPurchased a premium prompt is shown instead. Its confirmation
				// opens ActivityPremium through onDialogPositiveClick.
				if (AppSettings.textStylesPurchased) {
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// section tells ActivityTextStyle which default is being edited and comes back
					// in the result: 0 for title, 1 for text, 2 for title list, as
					// onActivityResult decodes it.
					intent.putExtra("section", 0);
					intent.putExtra("textStyle", AppSettings.defaultTitleStyle);
					intent.putExtra("requireConfirm", true);
					// Request code 5 is shared by all three style rows, and onActivityResult tells
					// them apart only by the returned section.
					ActivitySettings.this.startActivityForResult(intent, 5);
				}else{
					// show throws IllegalStateException when the fragment manager refuses the
					// transaction, for example after state was saved; the tap is then dropped with
					// no dialog.
					try {
						PremiumDialogFragment dialog = new PremiumDialogFragment();
						dialog.setMessageRes(R.string.dialog_premium_text_styles);
						dialog.setCancelable(true);
						dialog.show(getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
					}
				}
			}
		});

		defaultStyleTitleListView = (TextView) findViewById(R.id.default_style_title_list);
		CalendarHelper.applyTextStyle(activity, AppSettings.defaultTitleListStyle, defaultStyleTitleListView);
		findViewById(R.id.default_style_title_list_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppSettings.textStylesPurchased) {
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("section", 2);
					intent.putExtra("textStyle", AppSettings.defaultTitleListStyle);
					intent.putExtra("requireConfirm", true);
					ActivitySettings.this.startActivityForResult(intent, 5);
				}else{
					try {
						PremiumDialogFragment dialog = new PremiumDialogFragment();
						dialog.setMessageRes(R.string.dialog_premium_text_styles);
						dialog.setCancelable(true);
						dialog.show(getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
					}
				}
			}
		});

		defaultStyleTextView = (TextView) findViewById(R.id.default_style_text);
		CalendarHelper.applyTextStyle(activity, AppSettings.defaultTextStyle, defaultStyleTextView);
		findViewById(R.id.default_style_text_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppSettings.textStylesPurchased){
					Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("section", 1);
					intent.putExtra("textStyle", AppSettings.defaultTextStyle);
					intent.putExtra("requireConfirm", true);
					ActivitySettings.this.startActivityForResult(intent, 5);
				}else{
					try {
						PremiumDialogFragment dialog = new PremiumDialogFragment();
						dialog.setMessageRes(R.string.dialog_premium_text_styles);
						dialog.setCancelable(true);
						dialog.show(getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
					}
				}
			}
		});


		final View reminderTimeContainer = findViewById(R.id.config_reminder_time);
		reminderTimeText = (TextView) findViewById(R.id.config_reminder_time_value);
		// Fills the time text once at setup; it is drawn again after the 24-hour toggle below.
		updateReminderTimeText();

		reminderTimeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ReminderTimeDialog dialog = new ReminderTimeDialog();
					// The dialog is handed the text view; this activity does not redraw the time
					// when the dialog closes.
					dialog.setReminderTimeView(reminderTimeText);
					dialog.setCancelable(true);
					dialog.show(getSupportFragmentManager(), "DialogReminderTime");
				} catch (IllegalStateException e) {
				}
			}
		});

		final CheckBox show24hbox = (CheckBox) findViewById(R.id.config_reminder_24_checkbox);
		show24hbox.setChecked(AppSettings.time24h);
		findViewById(R.id.config_reminder_24h).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the inverse of the current value under key 6, then re-reads
				// AppSettings.time24h for the checkbox, so it relies on the setter updating that
				// field; the reminder text is redrawn because its format depends on the flag.
				AppSettings.setBooleanPreference(activity, 6, !AppSettings.time24h);
				show24hbox.setChecked(AppSettings.time24h);
				updateReminderTimeText();
			}
		});
	}

	private void setupShareViews(){
		//SHARE OPTION
		final ImageView moreIcon = (ImageView) findViewById(R.id.config_share_more);
		final View moreOptions = findViewById(R.id.config_share_options);
		final View moreContainer = findViewById(R.id.config_share_options_container);
		moreContainer.setVisibility(View.GONE);
		moreOptions.setActivated(false);
		moreOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setActivated(!v.isActivated());
				if(v.isActivated()){
					moreContainer.setVisibility(View.VISIBLE);
					moreIcon.setImageResource(R.drawable.ic_less);
				}else{
					moreContainer.setVisibility(View.GONE);
					moreIcon.setImageResource(R.drawable.ic_more);
				}
			}
		});

		final CheckBox linkBox = (CheckBox) findViewById(R.id.config_share_link_checkbox);
		linkBox.setChecked(AppSettings.shareLink);
		findViewById(R.id.config_share_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three share checkboxes follow one pattern: with sharePurchased each flips
				// its field under key 14, 15 or 16 and re-reads it; without it, only the premium
				// prompt shows and the box keeps its old state.
				if(AppSettings.sharePurchased){
					AppSettings.setBooleanPreference(activity, 14, !AppSettings.shareLink);
					linkBox.setChecked(AppSettings.shareLink);
				}else{
					try {
						PremiumDialogFragment dialog = new PremiumDialogFragment();
						dialog.setMessageRes(R.string.dialog_premium_share_watermark);
						dialog.setCancelable(true);
						dialog.show(getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
					}
				}

			}
		});

		final CheckBox folderBox = (CheckBox) findViewById(R.id.config_share_folder_checkbox);
		folderBox.setChecked(AppSettings.shareTags);
		findViewById(R.id.config_share_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AppSettings.sharePurchased){
					AppSettings.setBooleanPreference(activity, 15, !AppSettings.shareTags);
					folderBox.setChecked(AppSettings.shareTags);
				}else{
					try {
						PremiumDialogFragment dialog = new PremiumDialogFragment();
						dialog.setMessageRes(R.string.dialog_premium_share_watermark);
						dialog.setCancelable(true);
						dialog.show(getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
					}
				}
			}
		});

		final CheckBox watermarkBox = (CheckBox) findViewById(R.id.config_share_watermark_checkbox);
		watermarkBox.setChecked(AppSettings.shareWatermark);
		findViewById(R.id.config_share_watermark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AppSettings.sharePurchased){
					AppSettings.setBooleanPreference(activity, 16, !AppSettings.shareWatermark);
					watermarkBox.setChecked(AppSettings.shareWatermark);
				}else{
					try {
						PremiumDialogFragment dialog = new PremiumDialogFragment();
						dialog.setMessageRes(R.string.dialog_premium_share_watermark);
						dialog.setCancelable(true);
						dialog.show(getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
					}
				}
			}
		});
	}

	/**
	 * Formats the default reminder time. In 12-hour mode 0 becomes 12 AM, 12 stays 12 PM and 13
	 * becomes 1 PM. In 24-hour mode the hour is left as stored and unpadded, so 7 hours and 5
	 * minutes shows 7:05. Single-digit minutes are padded, so 5 becomes 05.
	 */
	private void updateReminderTimeText(){
		int hours = AppSettings.defaultReminderHours;
		String ampm = "";
		if(!AppSettings.time24h){
			if(hours >= 12) {
				if(hours > 12) {
					hours -= 12;
				}
				ampm = " PM";
			}else{
				if(hours == 0) {
					hours = 12;
				}
				ampm = " AM";
			}
		}
		String minutes = String.valueOf(AppSettings.defaultReminderMinutes);
		if(minutes.length() == 1){
			minutes = "0" + minutes;
		}
		String newText = hours + ":" + minutes + ampm;
		reminderTimeText.setText(newText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, cancelled results and a null intent, so leaving
		// ActivityTextStyle without confirming keeps the current defaults.
		if(requestCode == 5 && resultCode == Activity.RESULT_OK && data != null){
			// A missing section extra reads as 0 and is handled as the title style; any value
			// other than 0 or 2 goes to the text branch.
			final int section = data.getIntExtra("section", 0);
			String styleJSON = data.getStringExtra("textStyle");
			if(section == 0) {
				CalendarHelper.applyTextStyle(activity, styleJSON, defaultStyleTitleView);
				// Each branch previews the style, stores it under its own key (11, 13 or 12),
				// marks settings for sync and clears the matching database column, in that order.
				AppSettings.setStringPreference(activity, 11, styleJSON);
				AppSettings.needsSync = true;
				CelebrateDatabase.getInstance(activity).clearColumn("titleStyle");
			}else if (section == 2){
				CalendarHelper.applyTextStyle(activity, styleJSON, defaultStyleTitleListView);
				AppSettings.setStringPreference(activity, 13, styleJSON);
				AppSettings.needsSync = true;
				CelebrateDatabase.getInstance(activity).clearColumn("titleListStyle");
			}else{
				CalendarHelper.applyTextStyle(activity, styleJSON, defaultStyleTextView);
				AppSettings.setStringPreference(activity, 12, styleJSON);
				AppSettings.needsSync = true;
				CelebrateDatabase.getInstance(activity).clearColumn("textStyle");
			}
		}
	}

	/**
	 * Does not call super, so back never finishes this activity; it brings ActivityCalendar
	 * forward instead, unlike the header back button, which also calls finish.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), ActivityCalendar.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_header);
		((ViewStub)findViewById(R.id.body_stub)).setLayoutResource(R.layout.activity_body_config);
		((ViewStub)findViewById(R.id.body_stub)).inflate();
		((TextView) findViewById(R.id.header_title)).setText(R.string.config_settings);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityCalendar.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		});

		setupReminderViews();
		setupShareViews();

		//Color scheme
		final View colorThemeContainer = findViewById(R.id.config_color_theme);
		colorThemeOption = (TextView) findViewById(R.id.config_color_theme_option);
		colorSchemeLabels = getResources().getStringArray(R.array.color_scheme_labels);
		// colorScheme serves here as an index into the labels array and later as the night-mode
		// value in onDialogPositiveClick.
		colorThemeOption.setText(
				colorSchemeLabels[AppSettings.colorScheme]);
		colorThemeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OptionsDialogFragment dialog = new OptionsDialogFragment();
				dialog.setTitleRes(R.string.config_color_scheme);
				dialog.setOptions(colorSchemeLabels);
				// The labels are also passed as the option values, so each choice and its stored
				// value are the same string.
				dialog.setOptionValues(colorSchemeLabels);
				dialog.setPrefKey(2);
				dialog.setCancelable(true);
				dialog.show(getSupportFragmentManager(), "DialogOptions");
			}
		});

		//Date input format
		final View dateInputContainer = findViewById(R.id.config_date_input);
		// On API 23 and above the date input row and its separator are hidden and never wired.
		// Below that, the current format is shown by using dateInputFormat as an index into the
		// options array.
		if (Build.VERSION.SDK_INT >= 23){
			dateInputContainer.setVisibility(View.GONE);
			findViewById(R.id.config_date_input_separator).setVisibility(View.GONE);
		}else{
			final TextView dateInputOption = (TextView) dateInputContainer.findViewById(R.id.config_date_input_option);
			final String[] dateInputOptions = getResources().getStringArray(R.array.option_texts_date_input);
			dateInputOption.setText(dateInputOptions[AppSettings.dateInputFormat]);
			dateInputContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OptionsDialogFragment dialog = new OptionsDialogFragment();
					dialog.setTitleRes(R.string.config_select_date_input_format);
					dialog.setOptions(dateInputOptions);
					dialog.setOptionValues(dateInputOptions);
					dialog.setPrefKey(1);
					// This dialog is given the text view to update. The color scheme dialog gets
					// none and is handled in onDialogPositiveClick instead.
					dialog.setTargetView(dateInputOption);
					dialog.setCancelable(true);
					dialog.show(getSupportFragmentManager(), "DialogOptions");
				}
			});
		}

		findViewById(R.id.config_edit_cats).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), ActivityConfigFrame.class);
				intent.setAction("edit_cats");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		findViewById(R.id.config_delete_all).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), ActivityManageSpace.class);
				intent.putExtra("fromInside", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});

		// The URI permissions row is wired only on API 19 and above; below that, it and its
		// separator are hidden.
		if(Build.VERSION.SDK_INT >= 19){
			findViewById(R.id.config_uri_permits).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getBaseContext(), ActivityUriPermits.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
			});
		}else{
			findViewById(R.id.config_uri_permits).setVisibility(View.GONE);
			findViewById(R.id.config_uri_permits_separator).setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		overridePendingTransition(0,0); //Disable ActivityStartAnimation
		super.onResume();
		if(resumable) {
			AppSettings.updateDarkMode(this);
		}
	}

	@Override
	public void onDialogPositiveClick(androidx.fragment.app.DialogFragment fragment) {
		// Compares exact classes, so a subclass of either dialog type matches neither branch and
		// is ignored.
		if(OptionsDialogFragment.class.equals(fragment.getClass())){
			final OptionsDialogFragment dialog = (OptionsDialogFragment) fragment;
			// The label follows the dialog's selected index, while night mode reads
			// AppSettings.colorScheme, so this relies on the stored value already matching the
			// selection.
			colorThemeOption.setText(colorSchemeLabels[dialog.getSelectedIndex()]);
			androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
			// Rebuilds the activity so the screen is laid out again under the chosen scheme. The
			// dialog is removed first: a restored copy would have no options to show.
			dialog.dismiss();
			recreate();
		}else if(PremiumDialogFragment.class.equals(fragment.getClass())){
			Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// FROM_DIALOG marks the launch as coming from a premium prompt rather than from a
			// settings row.
			intent.putExtra("FROM_DIALOG", true);
			startActivity(intent);
		}

	}
}
