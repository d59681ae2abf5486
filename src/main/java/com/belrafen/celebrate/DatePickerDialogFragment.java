/*
 * Calendar dialog that returns a chosen day to a host implementing DatePickerListener. The caller
 * presets setSelectedMillis and optionally setMinDateMillis before show. Each day tap updates
 * calendar. OK copies calendar into selectedMillis, calls the listener, which reads
 * getSelectedMillis, and then dismisses. The text button replaces this dialog with DateInputDialog
 * and passes the preset values on.
 */
package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.utils.AppSettings;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

    private DatePickerListener listener;
    private Dialog dialog = null;
    private CalendarView calendarView = null;
    /**
     * Starts at the current moment. If nothing is preset and no day is tapped, OK returns the
     * current time of day, not midnight.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * 0 means no preset day. A positive value presets the calendar and is passed on to the text
     * input dialog.
     */
    private long selectedMillis = 0;
    /**
     * Null leaves the calendar without a lower bound.
     */
    private Long minDateMillis = null;

    // Interface that must be implemented by the host activity ---------- ---------- ---------- ----------

    public interface DatePickerListener { void onDialogPositiveClick(DialogFragment fragment); }

    // ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ----------

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()){ getDialog().setDismissMessage(null); }
        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if(dialog != null && dialog.getWindow() != null){
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View root = View.inflate(context, R.layout.dialog_calendar, null);
        calendarView = root.findViewById(R.id.calendar);
        // CalendarView reports the month as zero-based, the same as Calendar, so year, month and
        // day pass straight into calendar.set.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                // Hour, minute, second and millisecond are set to 0, so the stored time falls at
                // the start of the chosen day.
                calendar.set(year, month, day, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
        });
        // The preset day is also what OK returns when no other day is tapped.
        if(selectedMillis!=0) {
            calendarView.setDate(selectedMillis);
            calendar.setTimeInMillis(selectedMillis);
        }
        // The minimum date is applied after setDate, and only when one was given.
        if(minDateMillis!=null){
            calendarView.setMinDate(minDateMillis);
        }

        TextView cancelButton = root.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dialog.dismiss(); }
        });

        TextView okButton = root.findViewById(R.id.dialog_button_positive);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is copied into selectedMillis before the listener runs, so the
                // listener's call to getSelectedMillis sees the new day.
                selectedMillis = calendar.getTimeInMillis();
                listener.onDialogPositiveClick(DatePickerDialogFragment.this);
                dialog.dismiss();
            }
        });

        // switches to the text input dialog and remembers that choice
        TextView textInputButton = root.findViewById(R.id.dialog_button_neutral);
        textInputButton.setText(R.string.text);
        textInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateInputDialog dialogFragment = new DateInputDialog();
                dialogFragment.setCancelable(true);
                // The minimum date is forwarded only together with a preset day. With
                // selectedMillis at 0, neither value is passed.
                if (selectedMillis > 0) {
                    dialogFragment.setTimeMillis(selectedMillis);
                    if (minDateMillis != null){
                        dialogFragment.setFromMillis(minDateMillis);
                    }
                }
                dialogFragment.show(requireActivity().getSupportFragmentManager(), "DialogDateInput");
                // Forces the new dialog to be added now, before this one is dismissed below.
                requireActivity().getSupportFragmentManager().executePendingTransactions();
                AppSettings.setIntPreference(getActivity(), 1, 1);
                dialog.dismiss();
            }
        });
        textInputButton.setVisibility(View.VISIBLE);

        builder.setView(root);
        ViewGroup dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleText = dialogTitle.findViewById(R.id.dialog_title);
        titleText.setText(R.string.dialog_datepicker_pickdate);
        builder.setCustomTitle(dialogTitle);

        return builder.create();
    }

    // ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ----------

    long getSelectedMillis(){ return selectedMillis; }
    /**
     * Both setters must be called before the dialog is built, because onCreateDialog reads the
     * fields then.
     */
    void setMinDateMillis(Long minDateMillis){ this.minDateMillis = minDateMillis; }
    void setSelectedMillis(long selectedMillis){ this.selectedMillis = selectedMillis; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            listener = (DatePickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }




}
