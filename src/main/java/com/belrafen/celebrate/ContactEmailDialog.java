/*
 * Shows a one-button notice whose text carries the app name and a version string, and whose OK
 * button opens an e-mail app. OK sends either an intent handed in through setEmailIntent or a
 * SENDTO intent it builds once, with a serial code from AppSettings in the recipient, then
 * dismisses. The OK handler dismisses through the dialog field that onStart fills, so it relies on
 * onStart having run first.
 */
package com.belrafen.celebrate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.utils.AppSettings;

public class ContactEmailDialog extends DialogFragment {

    /**
     * Filled in onStart and used by the OK handler to dismiss; it stays null until onStart runs.
     */
    private Dialog dialog = null;
    /**
     * Built on the first OK press unless setEmailIntent set it first, then reused by later
     * presses.
     */
    private Intent emailIntent = null;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ContactEmailDialog() { }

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
        // Outside touches do not close this dialog, and clearing both flags makes the window
        // focusable and lets it work with the soft keyboard.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = requireContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        View v = View.inflate(ctx, R.layout.dialog_confirm, null);
        TextView message = v.findViewById(R.id.dialog_confirm_msg);
        // The message string takes two format arguments: the app name, then a version string.
        message.setText(getString(R.string.dialog_contact_email_text,
                new Object[]{getString(R.string.app_name), "1.3.1"}));

        // Hide negative button
        v.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);

        // Ok opens the e-mail app
        TextView okButton = v.findViewById(R.id.dialog_button_positive);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = requireActivity();

                // An intent set through setEmailIntent skips this block entirely and is sent as
                // given.
                if (emailIntent == null) {
                    String serialCode = AppSettings.buildSerialCode(activity);
                    // The serial code is put after a plus sign in the local part of the recipient.
                    String emailTo = "contact" + "+" + serialCode + "@mail.example";
                    Uri uri = Uri.parse("mailto:" + emailTo);

                    emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Example" + " " + activity.getString(R.string.app_name) + " " + "1.3.1");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.contact_email_body));
                }

                // From Android 11 the intent starts directly, and that throws
                // ActivityNotFoundException when no app handles mailto; a message then says so.
                // Earlier versions show a chooser that has the same title as this dialog.
                try {
                    if (AppSettings.isAndroid11OrLater)
                        activity.startActivity(emailIntent);
                    else
                        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.contact_email_chooser)));
                } catch (ActivityNotFoundException e) {
                    // The no_app_for_intent string gets the scheme as its one argument.
                    Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, "mailto:"), Toast.LENGTH_LONG).show();
                }

                // Runs whether or not an e-mail activity could be started.
                dialog.dismiss();
            }
        });

        builder.setView(v);

        // The title reuses the chooser's string and turns on the feedback icon, which the shared
        // title layout otherwise leaves hidden.
        ConstraintLayout title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) title.findViewById(R.id.dialog_title)).setText(R.string.contact_email_chooser);
        ImageView iv = title.findViewById(R.id.dialog_title_icon);
        iv.setImageResource(R.drawable.ic_feedback);
        iv.setVisibility(View.VISIBLE);

        builder.setCustomTitle(title);

        return builder.create();
    }

    /**
     * Package-private; must be called before OK is pressed to take effect.
     */
    void setEmailIntent(Intent intent) {
        emailIntent = intent;
    }
}
