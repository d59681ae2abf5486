/*
 * Hosts one settings page at a time inside a header layout, choosing the fragment from the action
 * string of the intent that started or re-delivered the activity. onCreate and onNewIntent only
 * store that intent, and onResume passes it to showFragment once and then clears it. The activity
 * also receives dialog callbacks. The feedback-share dialog's positive click builds a plain-text
 * share intent, and any other dialog is forwarded to the category editor fragment. Back navigation
 * returns to the settings screen from the category editor and to the menu screen from every other
 * page.
 */
package com.belrafen.celebrate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrafen.celebrate.utils.AppSettings;

public class ActivityConfigFrame extends BaseActivity implements FeedbackShareDialog.ShareListener, EditCategoryDialog.EditListener, ConfirmDialog.ConfirmListener {

    /**
     * Intent waiting to be shown on the next resume; it is null once consumed or when the intent
     * had no action.
     */
    Intent launchIntent;
    TextView titleView;
    /**
     * Fragment put into frag_container by the last showFragment call, or null for an unrecognised
     * action; onBackPressed treats null like any page other than the editor.
     */
    Fragment currentFragment = null;

    private void showFragment(Intent intent) {
        String title;
        // Cleared first so that an unknown action leaves it null rather than pointing at an
        // earlier page, while the container itself is left as it was.
        this.currentFragment = null;
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            int section = -1;
            // Each action string maps to a section number, and anything else gives -1. For example
            // "priv_pol" gives 1, which picks the privacy policy fragment and its title.
            switch (action) {
                case "edit_cats":
                    section = 3;
                    break;
                case "priv_pol":
                    section = 1;
                    break;
                case "feedback":
                    section = 0;
                    break;
                case "updates_history":
                    section = 2;
                    break;
                default:
                    break;
            }
            if (section == 0) {
                this.currentFragment = new FeedbackFragment();
                ((FeedbackFragment) this.currentFragment).setConfigFrame(this);
                title = getString(R.string.config_feedback);
            } else if (section == 1) {
                this.currentFragment = new PrivacyPolicyFragment();
                title = getString(R.string.privacy_title);
            } else if (section == 2) {
                this.currentFragment = new UpdatesFragment();
                title = getString(R.string.config_app_updates);
            } else if (section == 3) {
                this.currentFragment = new CategoryEditorFragment();
                title = getString(R.string.config_edit_cats);
            } else {
                title = "";
            }
            // Only a recognised action swaps the container and sets the header title, so the empty
            // title chosen for -1 is never shown.
            if (this.currentFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frag_container, this.currentFragment);
                transaction.commit();
                this.titleView.setText(title);
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The exact class is compared rather than using instanceof, so any other dialog class
        // falls to the category editor branch.
        if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            String message = ((FeedbackShareDialog) dialog).getMessage();
            // Two newlines separate a typed message from the links text; an empty message adds
            // nothing, so the share text is just the links string formatted with this package
            // name.
            if (!message.isEmpty()) {
                message = message + "\n\n";
            }
            String shareText = message + getString(R.string.feedback_share_msg_links, getPackageName());
            String subject = getString(R.string.feedback_share_subject);
            Intent intent = new Intent("android.intent.action.SEND");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Nothing is started when no activity can handle a plain-text send.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // On Android 11 or later the intent starts directly; earlier versions wrap it in a
                // chooser titled with share_with.
                if (AppSettings.isAndroid11OrLater) {
                    startActivity(intent);
                } else {
                    startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
                }
            }
        } else {
            ((CategoryEditorFragment) this.currentFragment).handleDialogResult(dialog);
        }
    }

    @Override
    public void onBackPressed() {
        Class<?> cls;
        Fragment fragment = this.currentFragment;
        if (fragment == null || !(fragment instanceof CategoryEditorFragment)) {
            cls = ActivityMenu.class;
        } else {
            cls = ActivitySettings.class;
        }
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one, and finish removes this frame.
        Intent intent = new Intent(getBaseContext(), cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Left empty; the layout is built in onCreate.
     */
    @Override
    public void initLayout() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The header layout's body is a ViewStub, and setting its layout resource before inflate
        // puts the frame layout holding frag_container in its place.
        setContentView(R.layout.activity_with_header);
        ((ViewStub) findViewById(R.id.body_stub)).setLayoutResource(R.layout.activity_frame);
        ((ViewStub) findViewById(R.id.body_stub)).inflate();
        this.titleView = (TextView) findViewById(R.id.header_title);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityConfigFrame.this.onBackPressed();
            }
        });
        // Only stored here; onResume attaches the fragment.
        this.launchIntent = getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A newer intent replaces one not yet shown, and the following onResume displays it.
        this.launchIntent = intent;
    }

    @Override
    protected void onResume() {
        // Zero animation resources suppress the transition when this activity comes to the front.
        overridePendingTransition(0, 0);
        super.onResume();
        Intent intent = this.launchIntent;
        // Each stored intent is shown once. Later resumes keep the fragment and what it shows.
        if (intent != null && intent.getAction() != null) {
            showFragment(this.launchIntent);
            this.launchIntent = null;
        }
    }

    public void openLink(View view) {
        // The URL comes from the clicked view's tag, so each link view in the fragments must carry
        // its address as a String tag.
        String url = (String) view.getTag();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        startActivityForResult(intent, 0);
    }

    /**
     * A display change rebuilds the category editor's list.
     */
    @Override
    public void updateDisplayState(boolean darkMode, boolean drawerVisible) {
        ((CategoryEditorFragment) this.currentFragment).rebuildCategoryList();
    }
}
