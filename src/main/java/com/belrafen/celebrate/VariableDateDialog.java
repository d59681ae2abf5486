package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Picks a recurring date as "Nth weekday of a month". monthIndex is 0-based like Calendar.MONTH.
 * weekdayIndex is 0 for Sunday, matching DAY_OF_WEEK minus 1. ordinalIndex is the 0-based week
 * within the month.
 */
public class VariableDateDialog extends DialogFragment implements OptionsDialogFragment.SelectionListener {

	private Dialog dialog = null;
	private TextView weekdayView, monthView, ordinalView;
	private VariableDateDialog self = this;
	private DateDialogListener listener;
	private Calendar calendar = new GregorianCalendar();
	private int weekdayIndex, monthIndex, ordinalIndex;
	/**
	 * These ids tell setOption which picker a selection came from, so they must stay distinct.
	 */
	private int ordinalId = 1, weekdayId = 2, monthId = 3;

	/* The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks.
		The method passes the DialogFragment in case the host needs to query it. */
	public interface DateDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);
	}


	@Override
	public void onDestroyView() {
		// Clear the dismiss message of a retained dialog
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}


	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();
		if (dialog == null || dialog.getWindow() == null) return;
		dialog.setCanceledOnTouchOutside(true);
		// Let the dialog take focus and show the soft keyboard
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = requireContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View dialogView = View.inflate(context, R.layout.dialog_vble_date, null);
		CalendarHelper.initNames();

		ordinalView = (TextView) dialogView.findViewById(R.id.ordinal);
		weekdayView = (TextView) dialogView.findViewById(R.id.weekday);
		monthView = (TextView) dialogView.findViewById(R.id.month);

		// The indices default to 0 unless setDateFromParts or setDateFromValue ran before the
		// dialog was created.
		setOption(ordinalId, ordinalIndex);
		setOption(weekdayId, weekdayIndex);
		setOption(monthId, monthIndex);

		View.OnClickListener ordinalClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OptionsDialogFragment dialog = new OptionsDialogFragment();
				dialog.setTitleRes(R.string.config_select_date_input_format);
				dialog.setOptions(AppSettings.ordinalNames);
				dialog.setOptionValues(AppSettings.ordinalNames);
				dialog.setSelectedIndex(ordinalIndex);
				dialog.setSelectionListener(self, ordinalId);
				dialog.setCancelable(true);
				dialog.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
			}
		};

		View.OnClickListener weekdayClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OptionsDialogFragment dialog = new OptionsDialogFragment();
				dialog.setTitleRes(R.string.config_select_date_input_format);
				dialog.setOptions(CalendarHelper.weekdayNames);
				dialog.setOptionValues(CalendarHelper.weekdayNames);
				dialog.setSelectedIndex(weekdayIndex);
				dialog.setSelectionListener(self, weekdayId);
				dialog.setCancelable(true);
				dialog.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
			}
		};

		View.OnClickListener monthClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OptionsDialogFragment dialog = new OptionsDialogFragment();
				dialog.setTitleRes(R.string.config_select_date_input_format);
				dialog.setOptions(CalendarHelper.monthNames);
				dialog.setOptionValues(CalendarHelper.monthNames);
				dialog.setSelectedIndex(monthIndex);
				dialog.setSelectionListener(self, monthId);
				dialog.setCancelable(true);
				dialog.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
			}
		};
		 
		// Attach listeners to the text views and their icons
		ordinalView.setOnClickListener(ordinalClickListener);
		dialogView.findViewById(R.id.ordinal_icon).setOnClickListener(ordinalClickListener);

		weekdayView.setOnClickListener(weekdayClickListener);
		dialogView.findViewById(R.id.weekday_icon).setOnClickListener(weekdayClickListener);

		monthView.setOnClickListener(monthClickListener);
		dialogView.findViewById(R.id.month_icon).setOnClickListener(monthClickListener);

		TextView buttonNegative = (TextView) dialogView.findViewById(R.id.dialog_button_negative);
		buttonNegative.setText(android.R.string.cancel);
		buttonNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView buttonPositive = (TextView) dialogView.findViewById(R.id.dialog_button_positive);
		buttonPositive.setText(android.R.string.ok);
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host is notified before dismissal so it can read getDateValue and
				// getDateText from this fragment.
				listener.onDialogPositiveClick(self);
				dialog.dismiss();
			}
		});

		builder.setView(dialogView);

		ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
		TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title);
		titleText.setText(R.string.dialog_set_vble_date);
		builder.setCustomTitle(titleView);

		return builder.create();
	}


	/**
	 * An unknown id is ignored. selectedIndex must be within the matching names array.
	 */
	public void setOption(int id, int selectedIndex) {
		if (id == ordinalId) {
			ordinalIndex = selectedIndex;
			ordinalView.setText(AppSettings.ordinalNames[selectedIndex]);
		} else if (id == weekdayId) {
			weekdayIndex = selectedIndex;
			weekdayView.setText(CalendarHelper.weekdayNames[selectedIndex]);
		} else if (id == monthId) {
			monthIndex = selectedIndex;
			monthView.setText(CalendarHelper.monthNames[selectedIndex]);
		}
	}


	/**
	 * Returns the next occurrence of the chosen weekday pattern, formatted by compactDateFormat
	 * and parsed as an int.
	 */
	int getDateValue() {
		// Set up calendar and store the current month
		calendar.setTime(new Date());
		int currentMonth = calendar.get(Calendar.MONTH);

		// Start from the 1st so that changing the month can't overflow into the next one
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, monthIndex);

		// If the selected month comes before the current one, next year
		if (currentMonth > monthIndex) {
			// The current month stays in this year even if that day has already passed this month.
			calendar.add(Calendar.YEAR, 1);
		}

		// Find the first occurrence of the day of the week beginning on the 1st of chosen month
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		while (calendar.get(Calendar.DAY_OF_WEEK) != weekdayIndex + 1) calendar.add(Calendar.DAY_OF_YEAR, 1);

		// Adds whole weeks to the first match, so ordinalIndex 2 gives the third occurrence. If
		// that runs past the month, such as a fifth Monday in a month with four, it steps back a
		// week to the last one.
		calendar.add(Calendar.DAY_OF_YEAR, ordinalIndex * 7);
		// If instead of the last in month, set to previous if not in same month
		if (calendar.get(Calendar.MONTH) != monthIndex) calendar.add(Calendar.DAY_OF_YEAR, -7);
		return Integer.parseInt(CalendarHelper.compactDateFormat.format(calendar.getTime()));
	}


	/**
	 * For example, the third Monday of June gives "6-3-1". Month and week are 1-based, and the
	 * weekday is 0-based.
	 */
	String getDateText() {
		// date format: month-week-day
		return String.valueOf(monthIndex + 1) + '-' + String.valueOf(ordinalIndex + 1) + '-' +
				String.valueOf(weekdayIndex);
	}


	/** Sets the variable date from a yyyyMMdd value and its month-week-day text */
	void setDateFromParts(int value, String textValue) {
		String date = String.valueOf(value);
		// value must have eight digits, with the year in the first four.
		int year = Integer.parseInt(date.substring(0,4));
		monthIndex = Integer.parseInt(date.substring(4,6))-1;
		int day = Integer.parseInt(date.substring(6,8));
		calendar.set(year, monthIndex, day);

		String[] valueParts = textValue.split("-");
		// Only the week and weekday fields of the text are read. The month comes from value.
		ordinalIndex = Integer.parseInt(valueParts[1])-1;

		weekdayIndex = Integer.parseInt(valueParts[2]);
	}


	/** Converts a yyyyMMdd date to variable date format */
	void setDateFromValue(int value) {
		String date = String.valueOf(value);
		int year = Integer.parseInt(date.substring(0,4));
		monthIndex = Integer.parseInt(date.substring(4,6))-1;
		int day = Integer.parseInt(date.substring(6,8));
		calendar.set(year, monthIndex, day);

		// Days 1 to 7 give 0 and days 8 to 14 give 1, so the 15th is the third occurrence (index
		// 2).
		ordinalIndex = (day - 1) / 7;

		weekdayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}


	@Override
	public void onAttach(Context context) {
		// The host Context must implement DateDialogListener, or attaching fails with a
		// ClassCastException.
		super.onAttach(context);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the listener so we can send events to the host
			listener = (DateDialogListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}


}
