package com.belrafen.celebrate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

import java.util.List;

/**
 * Dialog asking the user to rate the app or to give feedback
 */
public class RateAppDialogFragment extends androidx.fragment.app.DialogFragment {

    // The reference to the dialog, i. e. the container all other components contained within.
    // It is initialized in onStart(), once the dialog has been created in onCreateDialog().
    private Dialog dialog = null;
    /**
     * Built lazily and reused, so the shown code, the e-mail recipient and the clipboard all carry
     * the same value. It is not saved with the instance state.
     */
    private String contactCode = null;    // A feedback/contact code shown to the user
    private View contentView;    // The content view
    private TextView titleView;    // The title view, which needs to be modified in a method
    /**
     * Decides whether the "Later" button schedules a new rating prompt.
     */
    private boolean opinionGiven = false;    // Set once the user chose any of the rating options
    /**
     * Set only by the "no" and "OK" choices. A later e-mail hand-off then closes this dialog.
     */
    private boolean feedbackSent = false;    // Set when the user chose an option that asks for feedback
    private Context dialogContext;    // A reference to the dialog context

    // Build a contact code once and remember it
    private String getContactCode() {
        // AppSettings.buildSerialCode() runs at most once per fragment instance.
        if (contactCode == null)
            contactCode = AppSettings.buildSerialCode(getActivity());
        return contactCode;
    }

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
        // Clear the not focusable and alt focusable IM flags from the window
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogContext = requireContext();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(dialogContext);

        // Inflate the layout to use as dialog or embedded fragment
        contentView = View.inflate(dialogContext, R.layout.dialog_rate_app, null);

        // Define the text shown when a user is asked to rate
        if (AppSettings.currentDay >= CalendarHelper.addDateKeyOffset(AppSettings.installationDate, 10, 2)) {
            // Applied only once currentDay has reached the date key that addDateKeyOffset derives
            // from installationDate.
            TextView expectations = contentView.findViewById(R.id.rate_expectations);
            expectations.setText(R.string.dialog_rate_update);
        }

        // Reset the rating prompt flag
        AppSettings.ratingPrompted = false;

        // Prepare all relevant views, declaring some of them final to involve them in listeners
        final View chooserBox = contentView.findViewById(R.id.dialog_rate_chooserbox);
        View expectationsNo = contentView.findViewById(R.id.rate_expect_no), expectationsOK = contentView.findViewById(R.id.rate_expect_psha),
                expectationsLove = contentView.findViewById(R.id.rate_expect_love);
        final TextView rateMessage = contentView.findViewById(R.id.rate_msg), contactText = contentView.findViewById(R.id.contact);
        final TextView codeText = contentView.findViewById(R.id.contact_code);
        final View contact = contentView.findViewById(R.id.contact_button), loveBox = contentView.findViewById(R.id.rate_love_box);

        // Switch texts and offer contact if the user is not satisfied and declared so
        expectationsNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // titleView is assigned further down in onCreateDialog(). This works because a click can only
                // happen after onCreateDialog() has returned.
                titleView.setText(R.string.your_opinion_counts);

                // Switch text to one asking for feedback
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_no);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text_problem);
                contact.setVisibility(View.VISIBLE);

                // Remember the chosen rating
                AppSettings.setLastRating(dialogContext, 1);

                // The code is written here but codeText stays hidden until the no-e-mail path
                // makes it visible.
                codeText.setText(getString(R.string.contact_code, new Object[]{getContactCode()}));
                opinionGiven = true;
                feedbackSent = true;
            }
        });
        expectationsOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleView.setText(R.string.your_opinion_counts);

                // Switch text to one asking for feedback
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_ok);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text);
                contact.setVisibility(View.VISIBLE);

                // Remember the chosen rating
                AppSettings.setLastRating(dialogContext, 2);

                codeText.setText(getString(R.string.contact_code, new Object[]{getContactCode()}));
                opinionGiven = true;
                feedbackSent = true;
            }
        });
        expectationsLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleView.setText(R.string.your_opinion_counts);

                // Switch text to one asking for stars
                chooserBox.setVisibility(View.GONE);
                rateMessage.setVisibility(View.VISIBLE);
                rateMessage.setText(R.string.rate_msg_love);
                loveBox.setVisibility(View.VISIBLE);

                contentView.findViewById(R.id.fight_fake).setVisibility(View.VISIBLE);

                // Remember the chosen rating
                AppSettings.setLastRating(dialogContext, 3);

                // feedbackSent stays false for this choice, and the contact views are not shown.
                opinionGiven = true;
            }
        });

        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = requireActivity();

                // Each action button reschedules the prompt with the last stored rating. Only
                // "Later" without a choice uses 0.
                AppSettings.scheduleRatingPrompt(dialogContext, AppSettings.lastRating);

                String[] addresses = {"examplesoft.apps+" + getContactCode() + "@mail.example"};
                String subject = "Examplesoft " + activity.getString(R.string.app_name) + " 1.3.1", text = activity.getString(R.string.contact_email_body);

                // Used as the selector so that only mail apps resolve the intent, while the
                // ACTION_SEND intent carries the recipient, subject and body extras.
                Intent intent = new Intent(Intent.ACTION_SENDTO);  // It's not ACTION_SEND
                intent.setData(Uri.parse("mailto:"));

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                emailIntent.setSelector(intent);

                // The system fallback activity counts as no handler, just like a null result.
                ComponentName intentHandler = emailIntent.resolveActivity(activity.getPackageManager());
                boolean haveIntentHandler = intentHandler != null
                        && !intentHandler.getClassName().equals("com.android.fallback.Fallback");

                // Without a mail app, the code goes to the clipboard, the contact page is opened
                // if anything can view it, and the code is shown in the dialog.
                if (!haveIntentHandler) {
                    // Copy the feedback code to clipboard
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), getContactCode());
                        clipboard.setPrimaryClip(clip);
                    }

                    Intent openAppPage = new Intent(Intent.ACTION_VIEW);
                    openAppPage.setData(Uri.parse(getString(R.string.contact_link)));

                    // Try to open the browser
                    if (openAppPage.resolveActivity(activity.getPackageManager()) != null)
                        activity.startActivity(openAppPage);
                    else
                        Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, getString(R.string.contact_link)), Toast.LENGTH_LONG).show();

                    codeText.setVisibility(View.VISIBLE);
                } else {
                    // Show the e-mail instructions dialog with the prepared intent
                    ContactEmailDialog dialogFragment = new ContactEmailDialog();
                    dialogFragment.setEmailIntent(emailIntent);
                    dialogFragment.setCancelable(true);
                    dialogFragment.show(requireActivity().getSupportFragmentManager(), "DialogEmailInstructions");

                    // Close this dialog if the user chose an option asking for feedback
                    if (feedbackSent)
                        dismiss();
                }
            }
        });

        contentView.findViewById(R.id.dialog_feedback_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.scheduleRatingPrompt(dialogContext, AppSettings.lastRating);

                // If showing the share dialog throws IllegalStateException, it is skipped. This
                // dialog is dismissed either way.
                try {
                    FeedbackShareDialog shareDialog = new FeedbackShareDialog();
                    shareDialog.setCancelable(true);
                    shareDialog.show(requireActivity().getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException e) {
                    // Ignored, the share dialog is simply not shown
                }

                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.dialog_feedback_button_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.scheduleRatingPrompt(dialogContext, AppSettings.lastRating);

                // Web link used when no app handles the market link
                final String PLAY_LINK = "https://play.google.com/store/apps/details?id=";

                String pName = dialogContext.getPackageName();    // Package name obtained from the very app itself
                Intent openAppPage = new Intent(Intent.ACTION_VIEW);
                openAppPage.setData(Uri.parse("market://details?id=" + pName));
                // The market scheme is tried first. When nothing handles it, the web store URL
                // with the same package name is used instead.
                List<ResolveInfo> linkHandlers = dialogContext.getPackageManager().queryIntentActivities(openAppPage, 0);
                if (linkHandlers == null || linkHandlers.isEmpty())
                    openAppPage.setData(Uri.parse(PLAY_LINK + pName));
                openAppPage.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // Queried again so that startActivity() runs only when some app handles the final
                // link. Otherwise the dialog just closes.
                linkHandlers = dialogContext.getPackageManager().queryIntentActivities(openAppPage, 0);
                if (linkHandlers != null && !linkHandlers.isEmpty())
                    dialogContext.startActivity(openAppPage);

                dialog.dismiss();
            }
        });

        // Negative button ("Later")
        TextView dialogButton = contentView.findViewById(R.id.dialog_button_negative);
        dialogButton.setText(R.string.later);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After any rating choice, "Later" schedules nothing, because the choice already
                // recorded a rating.
                if (!opinionGiven)
                    AppSettings.scheduleRatingPrompt(getContext(), 0);
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);

        // Set the dialog content view
        builder.setView(contentView);

        // Add the title, referencing it for later text changes
        ViewGroup title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        // Kept as a field because the rating choice handlers replace the title text.
        titleView = title.findViewById(R.id.dialog_title);
        titleView.setText(R.string.dialog_rate_app_title);
        ImageView icon = title.findViewById(R.id.dialog_title_icon);
        icon.setImageResource(R.drawable.ic_feedback);
        icon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(title);

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
