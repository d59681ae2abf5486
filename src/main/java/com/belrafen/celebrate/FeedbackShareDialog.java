package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog with a free-text field. On share it stores the text and notifies the host activity, which
 * reads it through getMessage.
 */
public class FeedbackShareDialog extends DialogFragment {

    private ShareListener listener;
    private String message;
    private EditText messageField;
    private Dialog dialog = null;

    public FeedbackShareDialog() { }

    // Keep a retained dialog from sending its dismiss message
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // A touch outside does not dismiss it, so a stray tap does not discard typed text.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = requireContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        View v = View.inflate(ctx, R.layout.dialog_feedback_share, null);
        messageField = v.findViewById(R.id.feedback_share_msg);

        TextView btn = v.findViewById(R.id.dialog_button_negative);
        btn.setText(R.string.cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btn = v.findViewById(R.id.dialog_button_positive);
        btn.setText(R.string.share_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is kept exactly as typed, untrimmed and possibly empty. It is not
                // checked before sharing.
                message = messageField.getText().toString();
                // The listener runs before dismissal, so getMessage already returns the new text.
                listener.onDialogPositiveClick(FeedbackShareDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(v);

        ConstraintLayout title = (ConstraintLayout) View.inflate(ctx, R.layout.dialog_title, null);
        ((TextView) title.findViewById(R.id.dialog_title)).setText(getString(R.string.feedback_share_title));

        builder.setCustomTitle(title);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Stays null if the dialog is cancelled before any share.
     */
    String getMessage() {
        return message;
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface ShareListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        // If the host activity lacks ShareListener, attaching fails here with ClassCastException
        // rather than at the first share.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (ShareListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
