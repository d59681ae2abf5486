/*
 * Message dialog with a title and a single OK button. The caller must call setTitleAndMessage
 * before the dialog is built, because onCreateDialog reads both fields then. OK and a tap outside
 * both close the dialog, and no result is reported back.
 */
package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

    private Dialog dialog = null;
    private String title;
    private String message;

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
            // Unlike the colour picker, a tap outside the dialog closes this one.
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View v = View.inflate(context, R.layout.dialog_confirm, null);

        TextView messageText = v.findViewById(R.id.dialog_confirm_msg);
        messageText.setText(message);
        // The shared confirm layout has two buttons. Hiding the negative one leaves OK as the only
        // action.
        v.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);
        TextView right = v.findViewById(R.id.dialog_button_positive);
        right.setText(android.R.string.ok);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dialog.dismiss(); }
        });

        builder.setView(v);
        ViewGroup dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView titleText = dialogTitle.findViewById(R.id.dialog_title);
        titleText.setText(title);
        builder.setCustomTitle(dialogTitle);

        return builder.create();
    }

    /**
     * Only stores the strings. They appear only if this is called before onCreateDialog runs.
     */
    public void setTitleAndMessage(String title, String message){
        this.title = title;
        this.message = message;
    }

}
