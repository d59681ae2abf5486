/*
 * Shows a screen of related apps as a grid of icons. Tapping an icon reveals its detail view, and
 * buttons let the user contact support or share the app. onCreate inflates the body, works out how
 * many grid rows the screen width needs, restores the selected cell and then wires up the views.
 * onResume applies the grid height and re-applies the selection. selectedIndex is the state shared
 * by the grid adapter, showSection and the saved instance state. Detail views call seeMore to open
 * a store page, and the share dialog reports back through onDialogPositiveClick.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.utils.AppSettings;

import java.util.List;

public class ActivityDamapio extends ThemedActivity implements FeedbackShareDialog.ShareListener {

    AppGridAdapter gridAdapter;
    GridView appGrid;
    View rateLoveBox;

    /**
     * Cell size in pixels, used both as the column width when counting columns and as the row
     * height of the grid.
     */
    int cellHeightPx;
    /**
     * Rows the grid needs, computed once in onCreate and applied in onResume.
     */
    int rowCount;
    /**
     * Detail view ids in the same order as cellIcons, so grid position i reveals cellIds[i].
     */
    int[] cellIds = {R.id.app0, R.id.app_notes, R.id.app1, R.id.app_travelness, R.id.app_sile, R.id.app_notemanager, R.id.app4, R.id.app5};
    int[] cellIcons = {R.drawable.ic_app_jar, R.drawable.ic_app_notes, R.drawable.ic_app_travex, R.drawable.ic_app_travelness, R.mipmap.ic_launcher_round, R.drawable.ic_app_notemanager, R.drawable.ic_app_quotepad, R.drawable.ic_app_names};
    // Aligned with cellIcons; -1 means the icon gets no background
    int[] cellBackgrounds = {R.drawable.bg_app_jar, -1, R.drawable.bg_app_travex, R.drawable.bg_app_travelness, -1, -1, -1, -1};


    /**
     * Index of the detail view currently visible; showSection hides the view at this index before
     * showing the new one, so it has to match what the layout shows.
     */
    int selectedIndex = 0;

    private void setupViews() {
        this.appGrid = (GridView) findViewById(R.id.app_grid);
        this.gridAdapter = new AppGridAdapter(this);
        this.appGrid.setAdapter(this.gridAdapter);
        this.rateLoveBox = findViewById(R.id.damapio_rate_love_box);
        View contactButton = findViewById(R.id.damapio_contact_button);
        final TextView contactCodeView = (TextView) findViewById(R.id.damapio_contact_code);
        // The contact code stays hidden until the no-mail-app path runs.
        contactCodeView.setVisibility(View.GONE);
        // Computed once and captured by both the contact click listener and the contact-code text.
        final String buildSerialCode = AppSettings.buildSerialCode(this);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recipient address carries the serial code in its local part.
                String emailAddress = "support+" + buildSerialCode + "@mail.example";
                String emailSubject = "Appstudio " + ActivityDamapio.this.getString(R.string.app_name) + " 1.3.1";
                String emailBody = ActivityDamapio.this.getString(R.string.contact_email_body);
                // The SENDTO selector with a bare mailto URI limits matching to mail apps, while
                // the ACTION_SEND intent carries the recipient, subject and body extras.
                Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                selectorIntent.setData(Uri.parse("mailto:"));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                emailIntent.setSelector(selectorIntent);
                ComponentName mailApp = emailIntent.resolveActivity(ActivityDamapio.this.getPackageManager());
                // A missing resolver and the system fallback activity both count as having no mail
                // app.
                if (mailApp == null || mailApp.getClassName().equals("com.android.fallback.Fallback")) {
                    // No mail app: copy the code and open the contact link instead
                    ClipboardManager clipboardManager = (ClipboardManager) ActivityDamapio.this.getSystemService("clipboard");
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(ActivityDamapio.this.getString(R.string.app_name), buildSerialCode));
                    }
                    Intent contactIntent = new Intent(Intent.ACTION_VIEW);
                    contactIntent.setData(Uri.parse(ActivityDamapio.this.getString(R.string.contact_link)));
                    if (contactIntent.resolveActivity(ActivityDamapio.this.getPackageManager()) != null) {
                        ActivityDamapio.this.startActivity(contactIntent);
                    } else {
                        // When nothing can open the contact link either, a long toast shows the
                        // link text instead.
                        Toast.makeText(ActivityDamapio.this, ActivityDamapio.this.getString(R.string.no_app_for_intent, new Object[]{ActivityDamapio.this.getString(R.string.contact_link)}), Toast.LENGTH_LONG).show();
                    }
                    // The code is revealed in both fallback outcomes, and return skips the email
                    // dialog.
                    contactCodeView.setVisibility(View.VISIBLE);
                    return;
                }
                // With a mail app available, the prepared intent is handed to a dialog rather than
                // started here.
                ContactEmailDialog contactEmailDialog = new ContactEmailDialog();
                contactEmailDialog.setEmailIntent(emailIntent);
                contactEmailDialog.setCancelable(true);
                contactEmailDialog.show(ActivityDamapio.this.getSupportFragmentManager(), "DialogEmailInstructions");
            }
        });
        contactCodeView.setText(getString(R.string.contact_code, buildSerialCode));
        findViewById(R.id.damapio_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show throws IllegalStateException once the fragment manager has saved its state;
                // the tap is then simply ignored.
                try {
                    FeedbackShareDialog feedbackShareDialog = new FeedbackShareDialog();
                    feedbackShareDialog.setCancelable(true);
                    feedbackShareDialog.show(ActivityDamapio.this.getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException unused) {
                }
            }
        });
        ((TextView) findViewById(R.id.header_title)).setText(R.string.config_myapps);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityDamapio.this.onBackPressed();
            }
        });
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            // Unlike the same handler in ActivityConfigFrame, confirming here also calls
            // scheduleRatingPrompt with 3; the share intent built afterwards is identical.
            AppSettings.scheduleRatingPrompt(this, 3);
            String message = ((FeedbackShareDialog) dialog).getMessage();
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
            if (intent.resolveActivity(getPackageManager()) != null) {
                if (AppSettings.isAndroid11OrLater) {
                    startActivity(intent);
                } else {
                    startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
                }
            }
        }
    }

    /**
     * Swaps visibility between the old and the new detail view, and asking for the current index
     * does nothing; the index must lie within cellIds, 0 to 7.
     */
    public void showSection(int index) {
        int previousIndex = this.selectedIndex;
        if (index != previousIndex) {
            findViewById(this.cellIds[previousIndex]).setVisibility(View.GONE);
            findViewById(this.cellIds[index]).setVisibility(View.VISIBLE);
            this.selectedIndex = index;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_with_header);
        ((ViewStub) findViewById(R.id.body_stub)).setLayoutResource(R.layout.activity_damapio);
        ((ViewStub) findViewById(R.id.body_stub)).inflate();
        // getDimension returns the dp72 dimension already converted to pixels.
        this.cellHeightPx = (int) getResources().getDimension(R.dimen.dp72);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Rows needed to show every icon at the current screen width
        int columnCount = (displayMetrics.widthPixels - (AppSettings.dp12Px * 2)) / this.cellHeightPx;
        this.rowCount = this.cellIcons.length / columnCount;
        // A remainder needs one more, partly filled row. For example, width 1080 px, dp12Px 36 and
        // a cell of 216 give (1080-72)/216 = 4 columns and 8/4 = 2 rows. With 3 columns, 8/3 = 2
        // plus remainder 2 gives 3 rows.
        if (this.cellIcons.length % columnCount > 0) {
            this.rowCount++;
        }
        // On recreation the saved index is restored before setupViews, because showSection only
        // needs the inflated layout and not the grid.
        if (bundle != null) {
            showSection(bundle.getInt("activeIndex", 0));
        }
        setupViews();
        // The rate-and-love box shows only when the stored last rating is 3, the value seeMore
        // records when the app's own entry is opened.
        if (AppSettings.lastRating == 3) {
            this.rateLoveBox.setVisibility(View.VISIBLE);
        } else {
            this.rateLoveBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewGroup.LayoutParams layoutParams = this.appGrid.getLayoutParams();
        // The grid gets an explicit height so all rows show at once, e.g. 216 × 2 = 432 px.
        layoutParams.height = this.cellHeightPx * this.rowCount;
        this.appGrid.setLayoutParams(layoutParams);
        showSection(this.selectedIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("activeIndex", this.selectedIndex);
    }

    public void seeMore(View view) {
        if (view != null && view.getTag() != null) {
            String appSuffix = (String) view.getTag();
            // The tag names the app. The "celebrate" entry also stores rating 3, so the love box
            // appears the next time this screen is created.
            if (appSuffix.equals("celebrate")) {
                AppSettings.setLastRating(this, 3);
            }
            String packageName;
            // One tag gets its own full package name, and every other tag is appended to the
            // com.belrafen prefix.
            if (appSuffix.equals("travelness_travel_diary")) {
                packageName = "com.damapio.travelness_travel_diary";
            } else {
                packageName = "com.belrafen." + appSuffix;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            // The store-app scheme is tried first; if no activity resolves it, the web details URL
            // for the same package replaces it.
            intent.setData(Uri.parse("market://details?id=" + packageName));
            List<ResolveInfo> marketApps = getPackageManager().queryIntentActivities(intent, 0);
            if (marketApps == null || marketApps.isEmpty()) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            }
            // NO_HISTORY keeps the store page off the back stack once it is left, and NEW_DOCUMENT
            // with MULTIPLE_TASK opens it as a separate task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The final intent is queried again, so nothing starts when neither the store scheme
            // nor the web URL has a handler.
            List<ResolveInfo> storeApps = getPackageManager().queryIntentActivities(intent, 0);
            if (storeApps != null && !storeApps.isEmpty()) {
                startActivity(intent);
            }
        }
    }


    /**
     * Cells depend only on their position: getItem and getItemId return fixed values, and the
     * icon, background and badge come from the arrays by index.
     */
    public class AppGridAdapter extends BaseAdapter {
        AppGridAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return ActivityDamapio.this.cellIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            LayoutInflater layoutInflater = ActivityDamapio.this.getLayoutInflater();
            // A recycled view is reused, and every property is set again below, so it never keeps
            // the previous position's icon, background, click target or badge.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.cell_damapio, viewGroup, false);
            }
            FrameLayout frameLayout = (FrameLayout) view;
            frameLayout.setTag(Integer.valueOf(i));
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener captures the final position, so each cell reveals its own
                    // detail view.
                    ActivityDamapio.this.showSection(i);
                }
            });
            // The cell layout must hold the icon at child 0 and a second view at child 1.
            ImageView imageView = (ImageView) frameLayout.getChildAt(0);
            imageView.setImageResource(ActivityDamapio.this.cellIcons[i]);
            int backgroundRes = ActivityDamapio.this.cellBackgrounds[i];
            if (backgroundRes == -1) {
                imageView.setBackground(null);
            } else {
                imageView.setBackgroundResource(backgroundRes);
            }
            // Only position 4 shows the second child; every other cell hides it.
            if (i == 4) {
                frameLayout.getChildAt(1).setVisibility(View.VISIBLE);
            } else {
                frameLayout.getChildAt(1).setVisibility(View.GONE);
            }
            return view;
        }
    }
}
