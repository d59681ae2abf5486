/*
 * A dialog for editing the default reminder time as hour and minute text fields, with an AM/PM
 * toggle when 12-hour display is on. onCreateDialog fills the fields from the AppSettings
 * defaults, turning the stored 24-hour hour into 12-hour form, and adds watchers that trim or
 * convert typed values. The save button turns the fields back into a 24-hour hour and, only if the
 * hour or minute changed, writes both preferences, asks the database to update reminder jobs and
 * refreshes an optional caller-supplied text view. onStart caches the dialog that hideKeyboard and
 * the save button later use.
 */
package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.utils.AppSettings;

public class ReminderTimeDialog extends DialogFragment {
	
	private EditText hoursInput;
	private EditText minutesInput;
	private TextView amPmToggle;
	private View dialogView;
	/**
	 * Set in onStart, and read by hideKeyboard, the save button and onDestroyView.
	 */
	private Dialog dialog = null;
	private TextView reminderTimeView = null;
	/**
	 * Only used in 12-hour mode, where it is set from the stored hour and changed by typing or the
	 * toggle.
	 */
	private boolean isAm = true;
	private InputMethodManager inputMethods;


	@Override
	public void onDestroyView() {
		// Clear the dismiss message of a retained dialog
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
		dialog.dismiss();
	}


	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();
		if (dialog == null || dialog.getWindow() == null) {
			return;
		}
		dialog.setCanceledOnTouchOutside(true);
		// Let the dialog take focus and show the soft keyboard
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	/**
	 * Clearing focus runs the field's focus listener, which puts its hint back; focus then moves
	 * to the root view so neither field keeps it.
	 */
	private void hideKeyboard() {
		if (dialog != null) {
			View focusedView = dialog.getCurrentFocus();
			if (focusedView != null) {
				focusedView.clearFocus();
				inputMethods.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
				dialogView.requestFocus();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = requireContext();
		// The focus listeners, the editor action and hideKeyboard all use this, so it is set
		// before any listener is attached.
		inputMethods = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		dialogView = View.inflate(context, R.layout.dialog_reminder_time, null);
		hoursInput = (EditText) dialogView.findViewById(R.id.hours);
		minutesInput = (EditText) dialogView.findViewById(R.id.mins);
		amPmToggle = (TextView) dialogView.findViewById(R.id.reminder_time_12h);


		// Initialize reminder time input and formatting

		int hours = AppSettings.defaultReminderHours;
		if (! AppSettings.time24h) {
			amPmToggle.setVisibility(View.VISIBLE);
			// Hours from 12 become PM, so 19 shows as 7 PM and 12 as 12 PM. Hour 0 shows as 12 AM.
			if (hours >= 12) {
				hours = hours - 12;
				isAm = false;
			}
			if (hours == 0) hours = 12;
			updateAmPmText();
		}
		hoursInput.setText(String.valueOf(hours));
		minutesInput.setText(String.valueOf(AppSettings.defaultReminderMinutes));

		hoursInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field counts as 0, so nothing changes until digits are typed.
				int value = 0;
				if (s.length() > 0) value = Integer.parseInt(s.toString());
				// Set amPm
				if ( ! AppSettings.time24h) {
					// Typing an hour from 13 to 23 in 12-hour mode switches to PM and rewrites the
					// field; "19" becomes "7" with PM. Rewriting the text runs this watcher again,
					// and 7 is not above 12, so it stops there.
					if (value > 12 && value < 24) {
						isAm = false;
						updateAmPmText();
						value = value - 12;
						s.clear();
						s.append(String.valueOf(value));
					}
				}
				// Two digits over 23 lose the second digit, so "25" becomes "2". In 12-hour mode
				// this also trims "30" to "3".
				if (s.length() == 2 && value > 23) s.delete(1, 2);
			}
		});
		// The hint is hidden while the field has focus and shown again when focus leaves, so an
		// empty field shows it as a placeholder.
		hoursInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hoursInput.setHint(null);
					inputMethods.showSoftInput(hoursInput, InputMethodManager.SHOW_IMPLICIT);
				} else {
					hoursInput.setHint(R.string.zer0);
				}
			}
		});
		minutesInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int value = 0;
				if (s.length() > 0) value = Integer.parseInt(s.toString());
				// A value over 59 must have two digits, so dropping the second leaves one; "75"
				// becomes "7".
				if (value > 59) s.delete(1, 2);
			}
		});
		minutesInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Add leading zero, if necessary
					if (minutesInput.getText().length() == 1) {
						// "5" becomes "05". The watcher runs again on the new text, sees 5 and
						// leaves it alone.
						minutesInput.getText().insert(0, "0");
					}
					inputMethods.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					return true;
				}
				return false;
			}
		});
		minutesInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					minutesInput.setHint(null);
					inputMethods.showSoftInput(minutesInput, InputMethodManager.SHOW_IMPLICIT);
				} else {
					minutesInput.setHint(R.string.zer00);
				}
			}
		});

		// The toggle is only visible in 12-hour mode; each tap flips isAm and updates its label.
		amPmToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAm = ! isAm;
				updateAmPmText();
			}
		});

		dialogView.findViewById(R.id.dialog_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				hideKeyboard();
			}
		});

		(dialogView.findViewById(R.id.dialog_button_negative)).setVisibility(View.GONE);
		// The negative button is hidden, so this Save button is the only button.
		TextView positiveButton = (TextView) dialogView.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(R.string.save);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// An empty hour field falls back to 7 and an empty minute field to 30. An empty
				// hour also skips the AM/PM conversion, so no suffix is shown.
				int storedHours = 7;
				int displayHours = 7;
				String amPmText = "";
				if (hoursInput.getText().length() > 0) {
					storedHours = Integer.parseInt(hoursInput.getText().toString());
					// The shown hour keeps the typed value; only storedHours is converted.
					displayHours = storedHours;
					// Convert display hours & AM/PM for 12-hr locales
					if (! AppSettings.time24h) {
						if (! isAm) {
							// PM hours are stored in 24-hour form, so 7 PM is stored as 19 and
							// 12 PM as 12.
							storedHours = storedHours % 12 + 12;
							amPmText = " PM";
						} else {
							// 12 AM is midnight, stored as 0.
							storedHours = storedHours % 12;
							amPmText = " AM";
						}
					}
				}

				String displayMinutes = "30";
				int minutes = 30;
				if (minutesInput.getText().length() > 0) {
					displayMinutes = minutesInput.getText().toString();
					minutes = Integer.parseInt(displayMinutes);
					// The zero is added only to the text shown; the stored minute stays an int, so
					// "5" is saved as 5 and shown as "05".
					if (displayMinutes.length() == 1) displayMinutes = '0' + displayMinutes;
				}

				// The non-short-circuit | evaluates both comparisons; the result is the same as
				// ||. When nothing changed, the dialog just closes.
				if (AppSettings.defaultReminderHours != storedHours | AppSettings.defaultReminderMinutes != minutes) {

					// Keys 7 and 8: default reminder hour and minute
					AppSettings.setIntPreference(context, 7, storedHours);
					AppSettings.setIntPreference(context, 8, minutes);
					CelebrateDatabase.getInstance(context).updateReminderJobs();

					// With 12-hour display, a typed 7 with PM shows "7:30 PM" while 19 is stored.
					if (reminderTimeView != null) {
						String timeText = String.valueOf(displayHours) + ':' + displayMinutes + amPmText;
						reminderTimeView.setText(timeText);
					}
				}
				dialog.dismiss();
			}
		});

		builder.setView(dialogView);

		ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
		TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title);
		titleText.setText(R.string.config_reminder_time);
		ImageView titleIcon = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
		titleIcon.setImageResource(R.drawable.ic_reminder);
		titleIcon.setVisibility(View.VISIBLE);
		builder.setCustomTitle(titleView);

		return builder.create();
	}


	/**
	 * Optional; when it was never set, saving updates only the preferences and reminder jobs.
	 */
	void setReminderTimeView(TextView view) {
		reminderTimeView = view;
	}


	/**
	 * Reads isAm, so it is called after each change of isAm to keep the label in step.
	 */
	private void updateAmPmText() {
		if (isAm) {
			amPmToggle.setText(R.string.time_am);
		} else {
			amPmToggle.setText(R.string.time_pm);
		}
	}
	
	
}
