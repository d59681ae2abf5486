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
public class PremiumDialogFragment extends androidx.fragment.app.c {

    /**
     * Interface containing methods that are called on events caused by user interaction with the dialog.
     */
    public interface ConfirmListener {
        /**
         * Called when the confirm button is pressed, before this dialog is dismissed.
         */
        void onDateSelected(androidx.fragment.app.c dialog);
    }

    // The reference to the dialog, i. e. the container all other components contained within.
    // It is initialised in T(), once the dialog has been created in n().
    private Dialog dialog = null;

    private ConfirmListener listener;    // Host listener notified when the user confirms
    /**
     * Used when neither setMessageRes() nor a saved "msg" entry supplies another id.
     */
    private int messageRes = R.string.dialog_premium_search;    // String resource id for the message shown

    @Override
    public void P() {
        // The DismissMessage object should be set to null when possible, so that onDismiss() is called by the system
        if (k0() != null && y())
            k0().setDismissMessage(null);
        super.P();
    }

    @Override
    public void T() {
        super.T();
        dialog = k0();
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
    public Dialog n(Bundle savedInstanceState) {
        Context context = g0();
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(context);

        // The "msg" key must match the one written in e(). The value is restored here, before the
        // message text is set from it.
        if (savedInstanceState != null && savedInstanceState.containsKey("msg"))
            messageRes = savedInstanceState.getInt("msg");

        // Inflate the layout to use as dialog or embedded fragment
        View myView = View.inflate(context, R.layout.dialog_premium, null);
        TextView message = myView.findViewById(R.id.dialog_premium_msg);
        message.setText(messageRes);

        // The negative button
        TextView negativeButton = myView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.later);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The confirm button
        TextView confirmButton = myView.findViewById(R.id.dialog_button_positive);
        confirmButton.setText(R.string.check);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener is assigned in a(), which throws when the host does not implement
                // ConfirmListener, so it is set once the fragment is attached.
                listener.onDateSelected(PremiumDialogFragment.this);
                dialog.dismiss();
            }
        });

        builder.b(myView);

        // Add the title
        ViewGroup title = (ConstraintLayout) View.inflate(l(), R.layout.dialog_title, null);
        final TextView dialogTitle = title.findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.dialog_premium_title);
        title.findViewById(R.id.dialog_title_icon).setVisibility(View.VISIBLE);
        builder.a(title);

        // Create the AlertDialog object and return it
        return builder.a();
    }

    @Override
    public void a(Context context) {
        super.a(context);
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
    public void e(Bundle state) {
        super.e(state);
        // Without this, a re-created dialog would fall back to the default message.
        state.putInt("msg", messageRes);
    }

}
