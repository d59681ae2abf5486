/*
 * Builds the feedback settings page: a three-way rating chooser, contact widgets, and share and
 * store-rating buttons. onCreateView inflates the layout, stores the widget references in fields
 * and wires every click handler. onResume later sets visibility from the saved rating, so it
 * depends on onCreateView having filled those fields. Each chooser click hides the chooser, shows
 * a message and the contact widgets, saves a rating and shows the contact code. The code is built
 * once through getContactCode and reused by the label, the email address and the clipboard.
 * configFrame is the host activity and serves as the Context for settings, resources, package
 * manager, clipboard and fragment manager.
 */
package com.belrafen.celebrate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrafen.celebrate.utils.AppSettings;

import java.util.List;

/**
 * Settings page for rating the app and contacting support. Which widgets show depends on
 * AppSettings.lastRating: 0 means no choice yet, and 1 to 3 are saved by the three choice handlers
 * below.
 */
public class FeedbackFragment extends Fragment {

    /**
     * Assigned by setConfigFrame, or taken from getActivity in onCreateView when still null; the
     * handlers need it non-null.
     */
    private ActivityConfigFrame configFrame = null;

    /**
     * Null until the first getContactCode call; after that it holds the built code.
     */
    private String contactCode = null;

    /**
     * Builds the code from configFrame on the first call and returns the same string afterwards,
     * so a rating saved after that first call does not change the code shown, mailed or copied.
     */
    private String getContactCode (){
        if (contactCode==null){
            contactCode = AppSettings.buildSerialCode(configFrame);
        }
        return contactCode;
    }

    /**
     * Filled in onCreateView; onResume and the click handlers dereference them, so neither may run
     * before the view is inflated.
     */
    private View chooserBox;
    private View contactButton;
    private View loveBox;
    private TextView rateMsgView;
    private TextView contactText;
    private TextView contactCodeView;


    @Override
    public void onResume (){
        super.onResume();
        // No rating saved yet: only the chooser is visible, and the message, love box and contact
        // widgets stay hidden.
        if (AppSettings.lastRating ==0){
            chooserBox.setVisibility(View.VISIBLE);
            rateMsgView.setVisibility(View.GONE);
            loveBox.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
            contactButton.setVisibility(View.GONE);
            contactCodeView.setVisibility(View.GONE);
        } else {
            // Any saved rating hides the chooser and the message shown by the click, shows the
            // contact widgets, and shows the love box only for rating 3; the code label gets its
            // text here but its visibility is not changed.
            chooserBox.setVisibility(View.GONE);
            rateMsgView.setVisibility(View.GONE);
            contactText.setVisibility(View.VISIBLE);
            contactButton.setVisibility(View.VISIBLE);
            contactCodeView.setText(getString(R.string.contact_code,getContactCode()));
            if (AppSettings.lastRating == 3){
                loveBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lets a caller supply the host before the view exists; onCreateView then skips the
     * getActivity lookup.
     */
    public void setConfigFrame(ActivityConfigFrame frame) {
        configFrame = frame;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (configFrame==null){
            // The cast assumes the host activity is an ActivityConfigFrame; any other host throws
            // ClassCastException here.
            configFrame = (ActivityConfigFrame) getActivity();
        }

        View view = inflater.inflate(R.layout.frag_config_feedback, container, false);

        ((TextView)view.findViewById(R.id.app_version)).setText(getString(R.string.app_version,"1.3.1"));

        chooserBox=view.findViewById(R.id.feedback_rate_chooserbox);
        View expect_no = view.findViewById(R.id.rate_expect_no);
        View expect_psha = view.findViewById(R.id.rate_expect_psha);
        View expect_love = view.findViewById(R.id.rate_expect_love);
        rateMsgView = view.findViewById(R.id.rate_msg);
        contactText = view.findViewById(R.id.contact);
        contactCodeView = view.findViewById(R.id.contact_code);
        contactButton = view.findViewById(R.id.contact_button);
        loveBox = view.findViewById(R.id.rate_love_box);

        // Shared by the "no" choice and the report-bug link, so both save rating 1 and show the
        // problem contact text.
        View.OnClickListener reportListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooserBox.setVisibility(View.GONE);
                rateMsgView.setVisibility(View.VISIBLE);
                rateMsgView.setText(R.string.rate_msg_no);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text_problem);
                contactButton.setVisibility(View.VISIBLE);
                AppSettings.setLastRating(configFrame,1);
                contactCodeView.setText(getString(R.string.contact_code,getContactCode()));
            }
        };

        expect_no.setOnClickListener(reportListener);

        TextView reportBugLink = view.findViewById(R.id.rate_report_bug);
        reportBugLink.setOnClickListener(reportListener);
        // Reads the accent color through configFrame, which must already be set at this point.
        reportBugLink.setTextColor(ContextCompat.getColor(configFrame, R.color.colorAccent));

        // Middle choice: saves rating 2 and shows the neutral message with the general contact
        // text.
        expect_psha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooserBox.setVisibility(View.GONE);
                rateMsgView.setVisibility(View.VISIBLE);
                rateMsgView.setText(R.string.rate_msg_ok);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                AppSettings.setLastRating(configFrame,2);
                contactCodeView.setText(getString(R.string.contact_code,getContactCode()));
            }
        });

        // Top choice: like the middle one, but saves rating 3 and also shows the love box.
        expect_love.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooserBox.setVisibility(View.GONE);
                rateMsgView.setVisibility(View.VISIBLE);
                rateMsgView.setText(R.string.rate_msg_love);
                loveBox.setVisibility(View.VISIBLE);
                contactText.setVisibility(View.VISIBLE);
                contactText.setText(R.string.contact_text);
                contactButton.setVisibility(View.VISIBLE);
                // Saved before the code is built, as in the other two choices, so the code carries it.
                AppSettings.setLastRating(configFrame,3);
                contactCodeView.setText(getString(R.string.contact_code,getContactCode()));
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (configFrame != null){
                    // The contact code is placed after the plus sign of the recipient address, so
                    // it reaches support with the message.
                    String emailAddress = "feedback+" + getContactCode() + "@mail.example";
                    String emailSubject = "Lumenfield " + configFrame.getString(R.string.app_name) + " 1.3.1";
                    String emailBody = configFrame.getString(R.string.contact_email_body);

                    // The mailto selector limits resolution to apps that handle mailto, while the
                    // ACTION_SEND intent carries the address, subject and body extras.
                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                    selectorIntent.setData(Uri.parse("mailto:"));

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    emailIntent.setSelector(selectorIntent);

                    //if no email app defined
                    ComponentName mailApp = emailIntent.resolveActivity(configFrame.getPackageManager());

                    // No resolved activity, or only the platform fallback activity, is treated as
                    // having no mail app.
                    if (mailApp == null || mailApp.getClassName().equals("com.android.fallback.Fallback")) {
                        //copy contact code in clipboard
                        ClipboardManager clip = (ClipboardManager) configFrame.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clip != null) {
                            clip.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), getContactCode()));
                        }
                        //ask for contact link
                        Intent contactIntent = new Intent(Intent.ACTION_VIEW);
                        contactIntent.setData(Uri.parse(getString(R.string.contact_link)));
                        // Opens the contact link only if some app resolves it; otherwise a long
                        // toast names the link.
                        if (contactIntent.resolveActivity(configFrame.getPackageManager()) != null) {
                            configFrame.startActivity(contactIntent);
                        } else {
                            Toast.makeText(configFrame, configFrame.getString(R.string.no_app_for_intent,getString(R.string.contact_link)), Toast.LENGTH_LONG).show();
                        }
                        // The code label is made visible only on this no-mail-app path.
                        contactCodeView.setVisibility(View.VISIBLE);
                    } else {
                        // With a mail app present, the prepared intent is handed to
                        // ContactEmailDialog rather than started here.
                        ContactEmailDialog emailDialog = new ContactEmailDialog();
                        emailDialog.setEmailIntent(emailIntent);
                        emailDialog.setCancelable(true);
                        emailDialog.show(configFrame.getSupportFragmentManager(), "DialogEmailInstructions");
                    }
                }
            }
        });

        View shareButton = view.findViewById(R.id.dialog_feedback_button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment fragment = new FeedbackShareDialog();
                fragment.setCancelable(true);
                fragment.show(configFrame.getSupportFragmentManager(), "DialogOptions");
            }
        });

        View rateButton = view.findViewById(R.id.dialog_feedback_button_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current saved rating to scheduleRatingPrompt before leaving for the
                // store.
                AppSettings.scheduleRatingPrompt(configFrame,AppSettings.lastRating);
                Intent checkIntent = new Intent(Intent.ACTION_VIEW);
                final String marketPrefix = "market://details?id=";
                String appPackageName = configFrame.getPackageName();
                checkIntent.setData(Uri.parse(marketPrefix + appPackageName));
                List<ResolveInfo> activities = configFrame.getPackageManager().queryIntentActivities(checkIntent, 0);
                // The market scheme is tried first; if nothing handles it, the data switches to
                // the web store page.
                if (activities == null || activities.isEmpty()) {
                    checkIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                }
                // NO_HISTORY keeps the store activity out of the history stack once the user
                // leaves it.
                checkIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                List<ResolveInfo> activitiesToRate = configFrame.getPackageManager().queryIntentActivities(checkIntent, 0);
                // Checked again with the final data; if nothing handles the web link either, the
                // click does nothing.
                if (activitiesToRate != null && !activitiesToRate.isEmpty()) {
                    configFrame.startActivity(checkIntent);
                }
            }
        });

        return view;
    }



}
