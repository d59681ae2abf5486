/*
 * Edits a pipe-separated text style and hands it back to the caller. onCreate takes the style from
 * the saved state, else the intent, else the app default, and splits it into stylePieces; every
 * control then writes into those pieces in place. Each change rejoins them and renders the preview
 * through CalendarHelper.applyTextStyle. The colour picker and the confirm dialog report back
 * through the listener methods, and every save ends in saveStyle, which returns the joined pieces
 * with the section.
 */
package com.belrafen.celebrate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

/**
 * Text style editor, started for a result (request code 5) with the extras section, textStyle and
 * requireConfirm. The style is "font|size|color|?|style|?|?" as CalendarHelper.applyTextStyle
 * reads it; pieces 3, 5 and 6 are passed through unchanged. Returns RESULT_OK with section and the
 * new textStyle.
 */
public class ActivityTextStyle extends ThemedActivity
	implements ColorPickerDialogFragment.ColorPickerListener, ConfirmDialog.ConfirmListener {

	/** The size bar runs from 0 to its max; progress minus this offset is the size step. */
	private static final int SIZE_OFFSET = 5;

	/**
	 * Sent back unchanged in the result so the caller can tell which style was edited; 1 when the
	 * extra is missing.
	 */
	private int section;
	private boolean requireConfirm;
	/**
	 * State shared by all the listeners, onColorSelected, saveStyle and onSaveInstanceState: each
	 * reads or rewrites a piece by index, so the positions must stay as the split produced them.
	 */
	private String[] stylePieces;
	private TextView preview;
	private CheckBox boldBox;
	private CheckBox italicBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_header);
		((ViewStub)findViewById(R.id.body_stub)).setLayoutResource(R.layout.activity_body_text_style);
		((ViewStub)findViewById(R.id.body_stub)).inflate();
		((TextView) findViewById(R.id.header_title)).setText(R.string.text_style);

		Intent intent = getIntent();
		section = intent.getIntExtra("section", 1);
		requireConfirm = intent.getBooleanExtra("requireConfirm", false);
		// Saved state comes before the intent, so after a rotation the unsaved edits are kept
		// rather than the style first passed in.
		String style = savedInstanceState != null ? savedInstanceState.getString("textStyle")
				: intent.getStringExtra("textStyle");
		if (style == null || style.isEmpty()) {
			style = AppSettings.defaultTextStyle;
		}
		// Indexes 0, 1, 2 and 4 are read below, so the style needs at least five pieces, and
		// pieces 1 and 4 must parse as ints.
		stylePieces = style.split("\\|");
		preview = (TextView) findViewById(R.id.text_style_preview);

		Spinner fontSpinner = (Spinner) findViewById(R.id.text_style_font);
		fontSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
				AppSettings.mainFontNames));
		// An unknown font gives indexOf -1, and max(0, …) falls back to the first entry. The
		// spinner shows mainFontNames but matches against refFontNames, so the two lists must line
		// up by position.
		fontSpinner.setSelection(Math.max(0, AppSettings.refFontNames.indexOf(stylePieces[0])));
		fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the reference name at the chosen position, not the label shown in the
				// spinner.
				stylePieces[0] = AppSettings.refFontNames.get(position);
				updatePreview();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		SeekBar sizeBar = (SeekBar) findViewById(R.id.text_style_size);
		// Example: a size of -2 sets progress 3, and moving the bar to 0 stores -5. The progress
		// is set before the listener is attached, so this first call does not rewrite piece 1.
		sizeBar.setProgress(Integer.parseInt(stylePieces[1]) + SIZE_OFFSET);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so any progress change, however it is made, becomes the
				// new size step.
				stylePieces[1] = String.valueOf(progress - SIZE_OFFSET);
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Piece 4 is a Typeface style: bold and italic are its two bits.
		int typefaceStyle = Integer.parseInt(stylePieces[4]);
		boldBox = (CheckBox) findViewById(R.id.text_style_bold);
		italicBox = (CheckBox) findViewById(R.id.text_style_italic);
		boldBox.setChecked((typefaceStyle & Typeface.BOLD) != 0);
		italicBox.setChecked((typefaceStyle & Typeface.ITALIC) != 0);
		View.OnClickListener styleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both boxes share this listener and rebuild the whole value from their current
				// states: both ticked gives BOLD | ITALIC = 3, neither gives 0.
				stylePieces[4] = String.valueOf((boldBox.isChecked() ? Typeface.BOLD : 0)
						| (italicBox.isChecked() ? Typeface.ITALIC : 0));
				updatePreview();
			}
		};
		boldBox.setOnClickListener(styleListener);
		italicBox.setOnClickListener(styleListener);

		findViewById(R.id.text_style_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show throws IllegalStateException once the activity's state is saved; the tap is
				// then dropped.
				try {
					ColorPickerDialogFragment dialog = new ColorPickerDialogFragment();
					// Piece 2 is parsed as an int and passed to the picker as the selection it
					// opens on.
					dialog.setSelectedColorId(Integer.parseInt(stylePieces[2]));
					dialog.show(getSupportFragmentManager(), "DialogColorPicker");
				} catch (IllegalStateException e) {
				}
			}
		});

		findViewById(R.id.text_style_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new default style replaces the styles of single events, so the settings screen
				// asks for a confirmation first.
				if (requireConfirm) {
					try {
						ConfirmDialog dialog = new ConfirmDialog();
						dialog.setLabels(R.string.text_style, R.string.text_style_confirm, R.string.save);
						dialog.show(getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException e) {
					}
				} else {
					saveStyle();
				}
			}
		});

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The listeners only fire on changes, so the starting style is rendered here once.
		updatePreview();
	}

	private void updatePreview() {
		// Joining with "|" rebuilds the same format the pieces were split from, so the preview
		// shows exactly what would be saved.
		CalendarHelper.applyTextStyle(this, TextUtils.join("|", stylePieces), preview);
	}

	private void saveStyle() {
		Intent data = new Intent();
		data.putExtra("section", section);
		data.putExtra("textStyle", TextUtils.join("|", stylePieces));
		// The only place that sets RESULT_OK; the back button finishes without a result, so the
		// caller then gets RESULT_CANCELED.
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onColorSelected(DialogFragment fragment) {
		// The cast expects the fragment passed in to be the colour picker opened above.
		stylePieces[2] = String.valueOf(((ColorPickerDialogFragment) fragment).getSelectedColorId());
		updatePreview();
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Reached when the confirm dialog opened by the save button is accepted.
		saveStyle();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, where it takes priority over the intent extra.
		outState.putString("textStyle", TextUtils.join("|", stylePieces));
	}
}
