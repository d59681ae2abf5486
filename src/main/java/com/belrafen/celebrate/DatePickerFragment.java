package com.belrafen.celebrate;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.celebrate.utils.AppSettings;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

	private Dialog dialog = null;

	// Date picked
	private Calendar calendar = null;

	// Calling activity
	private ActivityEditEvent listener;

	// Pre-selected date
	private long selectedMillis = 0;

	// Prevent new date before this
	private Long minDate = null;

	/**
	 * Zero means no preselection, and the picker then opens on today.
	 */
	void setSelectedMillis(long millis) {
		selectedMillis = millis;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context= requireContext();

		// Use the pre-selected date, or the current date, as the default date in the picker
		calendar = Calendar.getInstance();
		// A preselected time of exactly 0 is treated as none and falls back to now.
		if (selectedMillis != 0)
			calendar.setTimeInMillis(selectedMillis);
		else
			calendar.setTime(new Date());
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, and so are the picker's, so they pass through unchanged
		// (March is 2).
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// This local picker shadows the dialog field. The neutral handler reaches the field as
		// DatePickerFragment.this.dialog.
		DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day);

		// Prevent dates before the minimum
		if (minDate != null) {
			DatePicker datePicker = dialog.getDatePicker();
			datePicker.setMinDate(minDate);
		}

		ConstraintLayout dialogTitleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
		TextView title = dialogTitleLayout.findViewById(R.id.dialog_title);
		title.setText(R.string.dialog_datepicker_pickdate);
		dialog.setCustomTitle(dialogTitleLayout);

		// The buttons exist only once the dialog is created, so it is created here, before they
		// are fetched.
		dialog.create();
		Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
		if (button != null)
			button.setTextSize(AppSettings.textSp15Px);

		button = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		if (button != null)
			button.setTextSize(AppSettings.textSp15Px);

		button = dialog.getButton(Dialog.BUTTON_NEUTRAL);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
			button.setTextSize(AppSettings.textSp15Px);
			button.setText(R.string.text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DateInputDialog dateInputDialog = new DateInputDialog();
					dateInputDialog.setCancelable(true);
					// The minimum date is passed on only when a date was preselected.
					if (selectedMillis > 0) {
						dateInputDialog.setTimeMillis(selectedMillis);
						if (minDate != null)
							dateInputDialog.setFromMillis(minDate);
					}

					dateInputDialog.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
					requireActivity().getSupportFragmentManager().executePendingTransactions();

					AppSettings.setIntPreference(getActivity(), 1, 1);

					DatePickerFragment.this.dialog.dismiss();
				}
			});
		}

		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only year, month and day change. The time of day stays from selectedMillis, or from when
		// the dialog was built; a preselection at 18:30 stays at 18:30 on the new day.
		calendar.set(year, month, day);
		selectedMillis =  calendar.getTimeInMillis();

		// setListener is called before the picker is shown. A picker that Android recreated with
		// its screen, as on rotation, has none and reports to that screen.
		if (listener == null) listener = (ActivityEditEvent) requireActivity();
		listener.setDateFromMillis(selectedMillis);
	}

	// Edit Event activity will do
	public void setListener(ActivityEditEvent listener) {
		this.listener = listener;
	}

	// Set non null to prevent pick before this date
	void setMinDate(Long minDate) {
		this.minDate = minDate;
	}
}
