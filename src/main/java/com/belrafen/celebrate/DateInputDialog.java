package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for typing a date as separate year, month and day fields. Empty fields fall back to the
 * preset date. The accepted date is handed back through getTimeMillis().
 */
public class DateInputDialog extends androidx.fragment.app.DialogFragment {

	private InputMethodManager inputMethodManager;
	private EditText yearInput;
	private EditText monthInput;
	private EditText dayInput;
	private DateListener listener;
	private Dialog dialog = null;
	private Calendar today = Calendar.getInstance();
	private Calendar selected = Calendar.getInstance();
	private Calendar fromCalendar = Calendar.getInstance();
	private long timeMillis = 0;
	private Long fromMillis = null;
	private boolean inputValid;
	private int validColor; // Color of positive button when input is valid.
	private int invalidColor; // Color of positive button when input is invalid.
	private TextView positiveButton;

	public interface DateListener {
		void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog);
	}

	/**
	 * Recomputes validity after every edit and colours the positive button to match. Requires onCreateDialog()
	 * to have set the three inputs and positiveButton.
	 */
	private void validateInput() {

		boolean valid = true;
		int year, month, day;

		// YEAR
		if (yearInput.getText().length() == 0) {
			year = today.get(Calendar.YEAR);
		} else if (yearInput.getText().length() == 4) {
			year = Integer.parseInt(yearInput.getText().toString());
		} else {
			year = 0;
			valid = false;
		}

		// MONTH
		if (monthInput.length() > 0) {
			month = Integer.parseInt(monthInput.getText().toString()) - 1;
		} else {
			month = today.get(Calendar.MONTH);
		}

		// DAY
		if (dayInput.length() > 0) {
			day = Integer.parseInt(dayInput.getText().toString());
		} else {
			day = today.get(Calendar.DAY_OF_MONTH);
		}

		// date range check
		if (year <= 1900 || month < 0 || month >= 12 || day <= 0 || day >= 32) {
			valid = false;
		}

		// Check for calendar pitfalls
		if (valid) {
			// Calendar is lenient and rolls overflow forward. For example, year 2023, month index
			// 1, day 30 becomes 2 March, so DAY_OF_MONTH reads 2, not 30, and the date is
			// rejected.
			selected.set(Calendar.YEAR, year);
			selected.set(Calendar.MONTH, month);
			selected.set(Calendar.DAY_OF_MONTH, day);
			valid = (selected.get(Calendar.DAY_OF_MONTH) == day);
			if (!valid) {
				// Resets to the first of the typed month, so formatMonth names the month the user
				// entered rather than the rolled-over one.
				selected.set(Calendar.MONTH, month);
				selected.set(Calendar.DAY_OF_MONTH, 1);
				String errorText = getString(R.string.error_date_nonexistent, CalendarHelper.formatMonth(selected), day);
				Toast errorToast = Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT);
				errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				errorToast.show();
				// setText re-runs the day watcher, which calls validateInput again with the day
				// now empty; that call's result stands. An empty day is already the preset's, so
				// it is left as it is and the date stays invalid.
				if (dayInput.length() > 0) {
					dayInput.setText("");
					return;
				}
			}
		}

		// Last date check
		if (valid && fromMillis != null) {
			// Whole days are compared, so the bound's own day passes whatever the times of day.
			valid = CalendarHelper.toDateKey(selected.getTimeInMillis()) >= CalendarHelper.toDateKey(fromCalendar.getTimeInMillis());
			// The toast and the clearing wait until the day has two digits, so partial typing is
			// not interrupted.
			if (!valid && dayInput.length() > 1) {
				String errorText = getString(R.string.error_date_from_to, CalendarHelper.formatMonthDay(fromCalendar));
				Toast errorToast = Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT);
				errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				errorToast.show();
				if (selected.get(Calendar.YEAR) < fromCalendar.get(Calendar.YEAR)) {
					yearInput.setText("");
				}
				if (selected.get(Calendar.MONTH) < fromCalendar.get(Calendar.MONTH)) {
					monthInput.setText("");
				}
				if (selected.get(Calendar.DAY_OF_MONTH) < fromCalendar.get(Calendar.DAY_OF_MONTH)) {
					dayInput.setText("");
				}
			}
		}

		if (valid) {
			inputValid = true;
			positiveButton.setTextColor(validColor);
		} else {
			inputValid = false;
			positiveButton.setTextColor(invalidColor);
		}
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();

		if (dialog != null && dialog.getWindow() != null) {
			dialog.setCanceledOnTouchOutside(true);

			// Clear the not focusable and the alternate input method flags from the window
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}

		// Runs once the view exists, so the button colour reflects the preset fields when the
		// dialog appears.
		validateInput();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Context context = requireContext();
		validColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent);
		invalidColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorGris);
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

		// Obtain the view of the dialog.
		View view = View.inflate(context, R.layout.dialog_date_input, null);

		// Find out what day it is.
		if (this.timeMillis == 0) {
			this.timeMillis = new Date().getTime();
		}
		today.setTimeInMillis(this.timeMillis);

		if (fromMillis != null) {
			this.fromCalendar.setTimeInMillis(fromMillis);
		}

		inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Get the user input views.
		yearInput = (EditText) view.findViewById(R.id.input_year);
		monthInput = (EditText) view.findViewById(R.id.input_month);
		dayInput = (EditText) view.findViewById(R.id.input_day);

		// Set the default date in the input fields as "Hint".
		yearInput.setHint(String.valueOf(today.get(Calendar.YEAR)));
		// Zero-padded to two digits, e.g. month index 2 gives "03".
		String month = String.valueOf(today.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		monthInput.setHint(month);
		String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			day = "0" + day;
		}
		dayInput.setHint(day);

		// YEAR input field configuration
		yearInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int length = editable.length();
				int val = 0;
				if (length > 0) {
					val = Integer.parseInt(editable.toString());
				}
				// The year must start with 1 or 2, and its first two digits must be 19 or 20.
				// Deleting re-enters this watcher: "18" loses its first char to become "8", which
				// is then removed as an invalid first digit.
				if (length == 1 && (val < 1 || val > 2)) { // Capture invalid first digit
					editable.delete(0, 1);
				} else if (length == 2 && (val < 19 || val > 20)) { // Capture invalid second digit
					editable.delete(0, 1);
				}

				validateInput();
			}
		});

		// OnFocus listener of the year input field.
		yearInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The hint is hidden while editing and restored on leaving. An empty field is
					// still read as the preset value.
					yearInput.setHint(null);
					inputMethodManager.showSoftInput(yearInput, InputMethodManager.SHOW_IMPLICIT);
				} else {
					yearInput.setHint(String.valueOf(today.get(Calendar.YEAR)));
				}
			}
		});

		// Month input field configuration
		monthInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int length = editable.length();
				int val = 0;
				if (length > 0) {
					val = Integer.parseInt(editable.toString());
				}
				// Drops the second digit, e.g. "13" becomes "1". "00" is left to validateInput,
				// which rejects month index -1.
				if (length == 2 && val > 12) { // Validate second digit
					editable.delete(1, 2);
				}
				validateInput();
			}
		});

		// OnFocus listener of the month input field.
		monthInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					monthInput.setHint(null);
					inputMethodManager.showSoftInput(monthInput, InputMethodManager.SHOW_IMPLICIT);
				} else {
					String month = String.valueOf(today.get(Calendar.MONTH) + 1);
					if (month.length() == 1) {
						month = "0" + month;
					}
					monthInput.setHint(month);
				}
			}
		});

		// Day input field configuration
		dayInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				int length = editable.length();
				int val = 0;
				if (length > 0) {
					val = Integer.parseInt(editable.toString());
				}
				// Drops the second digit, e.g. "35" becomes "3".
				if (length == 2 && val > 31) { // Validate second digit
					editable.delete(1, 2);
				}
				validateInput();
			}
		});

		// OnFocus listener of the day input field.
		dayInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					dayInput.setHint(null);
					inputMethodManager.showSoftInput(dayInput, InputMethodManager.SHOW_IMPLICIT);
				} else {
					String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
					if (day.length() == 1) {
						day = "0" + day;
					}
					dayInput.setHint(day);
				}
			}
		});

		// Set the onClick event for the NEGATIVE button
		TextView negativeButton = (TextView) view.findViewById(R.id.dialog_button_negative);
		negativeButton.setText(android.R.string.cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Set the onClick event for the POSITIVE button
		positiveButton = (TextView) view.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(android.R.string.ok);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The date is accepted only if the input is valid
				if (inputValid) {
					// timeMillis is updated before the listener runs, so getTimeMillis() returns
					// the chosen date.
					timeMillis = selected.getTimeInMillis();
					listener.onDialogPositiveClick(DateInputDialog.this);
					dialog.dismiss();
				} else if (fromMillis != null) {
					// Only a lower bound has a message; other invalid input keeps the greyed OK.
					String errorText = getString(R.string.error_date_from_to, CalendarHelper.formatMonthDay(fromCalendar));
					Toast errorToast = Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT);
					errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					errorToast.show();
				}
			}
		});

		// Set the onClick event for the NEUTRAL button
		TextView calendarButton = (TextView) view.findViewById(R.id.dialog_button_neutral);
		calendarButton.setText(R.string.calendar);
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// API 22 and below use DatePickerFragment, which needs getContext() to be an
				// ActivityEditEvent; otherwise the cast throws.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
					DatePickerFragment newFragment = new DatePickerFragment();
					newFragment.setCancelable(true);
					newFragment.setListener((ActivityEditEvent) getContext());
					if (timeMillis > 0) {
						newFragment.setSelectedMillis(timeMillis);
						if (fromMillis != null) {
							newFragment.setMinDate(fromMillis);
						}
					}
					newFragment.show(requireActivity().getSupportFragmentManager(), "DialogOldDatePicker");
					requireActivity().getSupportFragmentManager().executePendingTransactions();
				} else {
					DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
					newFragment.setCancelable(true);
					if (timeMillis > 0) {
						newFragment.setSelectedMillis(timeMillis);
						if (fromMillis != null) {
							newFragment.setMinDateMillis(fromMillis);
						}
					}
					newFragment.show(requireActivity().getSupportFragmentManager(), "DialogCalendar");
					requireActivity().getSupportFragmentManager().executePendingTransactions();
				}

				AppSettings.setIntPreference(context, 1, 0);
				dialog.dismiss();

			}
		});
		calendarButton.setVisibility(View.VISIBLE);

		// Set the main view.
		builder.setView(view);

		// Set the title bar.
		ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
		TextView dialogTitle = (TextView) titleView.findViewById(R.id.dialog_title);
		dialogTitle.setText(R.string.dialog_set_date);
		builder.setCustomTitle(titleView);

		return builder.create();
	}

	long getTimeMillis() {
		return timeMillis;
	}

	/**
	 * null means no lower bound. Must be set before onCreateDialog() runs, because fromCalendar is only loaded
	 * there.
	 */
	void setFromMillis(Long fromMillis) {
		this.fromMillis = fromMillis;
	}

	/**
	 * The preset date; 0 means the current time is used.
	 */
	void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Verify that the host activity/fragment implements the callback interface
		try {
			// Keep the host as listener so we can send events to it.
			listener = (DateListener) activity;
		} catch (ClassCastException e) {
			// The activity/fragment doesn't implement the interface, throw exception.
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
}
