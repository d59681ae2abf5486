package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Dialog for informing the user about a premium feature
 */
public class PremiumDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Interface containing methods that are called on events caused by user interaction with the dialog.
     */
    public interface ConfirmListener {
        /**
         * Called when the confirm button is pressed, before this dialog is dismissed.
         */
        void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog);
    }

    // The reference to the dialog, i. e. the container all other components contained within.
    // It is initialised in onStart(), once the dialog has been created in onCreateDialog().
    private Dialog dialog = null;

    private ConfirmListener listener;    // Host listener notified when the user confirms
    /**
     * Used when neither setMessageRes() nor a saved "msg" entry supplies another id.
     */
    private int messageRes = R.string.dialog_premium_search;    // String resource id for the message shown

    @Override
    public void onDestroyView() {
        // The DismissMessage object should be set to null when possible, so that onDismiss() is called by the system
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Touches outside the dialog do not cancel it, so only its two buttons close it.
            dialog.setCanceledOnTouchOutside(false);
            // Clear the not focusable and alt focusable IM flags from the window
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    // Set message resource id
    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        // The "msg" key must match the one written in onSaveInstanceState(). The value is restored here, before the
        // message text is set from it.
        if (savedInstanceState != null && savedInstanceState.containsKey("msg"))
            messageRes = savedInstanceState.getInt("msg");

        // Inflate the layout to use as dialog or embedded fragment
        View dialogView = View.inflate(context, R.layout.dialog_premium, null);
        TextView message = dialogView.findViewById(R.id.dialog_premium_msg);
        message.setText(messageRes);

        // The negative button
        TextView negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.later);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The confirm button
        TextView confirmButton = dialogView.findViewById(R.id.dialog_button_positive);
        confirmButton.setText(R.string.check);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener is assigned in onAttach(), which throws when the host does not implement
                // ConfirmListener, so it is set once the fragment is attached.
                listener.onDialogPositiveClick(PremiumDialogFragment.this);
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);

        // Add the title
        ViewGroup title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        final TextView dialogTitle = title.findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.dialog_premium_title);
        title.findViewById(R.id.dialog_title_icon).setVisibility(View.VISIBLE);
        builder.setCustomTitle(title);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Cast the context to the listener so we can send events to the host
            listener = (ConfirmListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Saves the message resource id so that it can be restored when the dialog is re-created.
     *
     * @param state A saved state bundle
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Without this, a re-created dialog would fall back to the default message.
        state.putInt("msg", messageRes);
    }

}
