/*
 * Shows one stored event and lets the user share it as text or media, capture it as a PNG to share
 * or save, edit it, or delete it. onCreate reads eventId and binds views; onResume starts
 * LoadEventTask, whose result goes to showEvent, which fills the views and clears the loading
 * flag. share() picks a path by mode: modes 1 and 2 lock orientation, adjust which parts of
 * eventContainer are shown, then a delayed task captures the picture, shares or saves it, and
 * restores the views. Confirm and premium dialogs report back through onDialogPositiveClick, and
 * permission or document-picker results run share() again with pendingShareType. The static
 * tempImageUri is shared across instances and handed to UriCleanupTask on create, on a new intent
 * and on back.
 */
package com.belrafen.celebrate;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.BitmapUtils;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.utils.FileStorage;
import com.belrafen.celebrate.utils.ImageLoadTask;
import com.belrafen.celebrate.utils.UriCleanupTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one event, loaded by the "eventId" extra. It can share, save, edit and delete the
 * event. Both dialog listener interfaces call back into onDialogPositiveClick, which tells them apart by
 * dialog class.
 */
public class ActivityShowEvent extends ThemedActivity implements ConfirmDialog.ConfirmListener, PremiumDialogFragment.ConfirmListener {

    /**
     * Views found once in bindViews; eventContainer is the area captured into a bitmap, and
     * linkView and folderContainer are shown or hidden around each capture.
     */
    TextView dateView;
    View starView;
    TextView titleView;
    TextView linkView;
    View eventContainer;
    View folderContainer;
    View shareContainer;

    /**
     * Finishes this screen on a local "finishActivity" broadcast; registered in onCreate and
     * removed in onDestroy.
     */
    BroadcastReceiver finishReceiver;
    /**
     * -1 means no event chosen; onResume then looks for the extra again, or opens
     * ActivitySettings.
     */
    int eventId = -1;
    Event currentEvent = null;
    /**
     * Set by loadEvent and cleared at the end of showEvent, so repeated onResume calls while a
     * load runs don't start another one.
     */
    private boolean loading = false;
    /**
     * Only written to and read from the "navPos" instance state key here.
     */
    int navPosition = -1;
    private int screenHeight;
    /**
     * Shortest screen side minus ten dp10Px; it is passed to ImageLoadTask as the width for the
     * event picture.
     */
    private int contentWidth;
    /**
     * True only when height exceeds width, so a square display counts as landscape.
     */
    private boolean portrait;
    private boolean hasStoragePermission;
    /**
     * Share mode remembered while a permission request, permission dialog or document picker is
     * open, so share() can run again with it when the answer comes back.
     */
    private int pendingShareType;
    /**
     * Static, so the last temporary share image outlives this instance and a later instance can
     * hand it to UriCleanupTask.
     */
    static Uri tempImageUri;
    /**
     * Document Uri from the ACTION_CREATE_DOCUMENT picker; shareEvent clears it first so an
     * earlier pick is not reused.
     */
    Uri pickedUri;
    /**
     * Lets anonymous listeners and the static tasks reach this instance by a plain name.
     */
    private ActivityShowEvent activity = this;

    /**
     * Reads the event by id on a background thread and hands it to showEvent on the main thread.
     * The weak reference keeps the task from holding a closed activity; a null event from the
     * database makes showEvent finish the screen.
     */
    private static class LoadEventTask extends AsyncTask<Void, Void, Event> {
        private final WeakReference<ActivityShowEvent> activityRef;
        int eventId;

        LoadEventTask(ActivityShowEvent context, int eventId) {
            activityRef = new WeakReference<>(context);
            this.eventId = eventId;
        }

        @Override
        protected Event doInBackground(Void... voids) {
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return null;
            return CelebrateDatabase.getInstance(activity).getEvent(eventId);
        }

        @Override
        protected void onPostExecute(Event event) {
            super.onPostExecute(event);
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            activity.showEvent(event);
        }
    }

    /**
     * Deletes by id in the background, then marks AppSettings.needsSync, returns RESULT_OK to the
     * caller and closes the screen. When the activity is gone or finishing before the delete
     * starts, nothing is deleted; when it is gone afterwards, the result steps are skipped.
     */
    private static class DeleteEventTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowEvent> activityRef;
        int eventId;

        DeleteEventTask(ActivityShowEvent activity, int eventId) {
            activityRef = new WeakReference<>(activity);
            this.eventId = eventId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return null;

            CelebrateDatabase.getInstance(activity).deleteEventById(eventId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            AppSettings.needsSync = true;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * Captures eventContainer into temp/temp.png and sends it with ACTION_SEND, then restores the
     * views share() changed for the capture and unlocks orientation.
     */
    private static class ShareTempImageTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowEvent> activityRef;
        private final WeakReference<View> linkViewRef;
        private final WeakReference<View> folderViewRef;
        private final WeakReference<View> watermarkViewRef;
        boolean saved = false;
        Event event;

        ShareTempImageTask(ActivityShowEvent context, Event event, View linkView, View folderView, View watermarkView) {
            activityRef = new WeakReference<>(context);
            this.event = event;
            linkViewRef = new WeakReference<>(linkView);
            folderViewRef = new WeakReference<>(folderView);
            watermarkViewRef = new WeakReference<>(watermarkView);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return null;
            if (event == null) {
                return null;
            }
            Bitmap eventShareBitmap = BitmapUtils.captureView(activity, activity.eventContainer);
            // Cleared before the capture so a failed capture or save leaves null instead of the
            // previous file's Uri, which sends onPostExecute to the error toast.
            tempImageUri = null;
            if (eventShareBitmap != null) {
                // saved only means a bitmap was captured; the toast uses it to tell a capture
                // failure ("no memory") from a write failure, which names the temp directory or
                // "path error" when that directory is null.
                saved = true;
                tempImageUri = BitmapUtils.saveBitmap(activity, eventShareBitmap, "temp",
                        "temp.png");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");

            String shareTitle;
            // With shareTags on, the title reads category name, colon, title, for example "Family:
            // Picnic".
            if (AppSettings.shareTags) {
                shareTitle = event.getCategory().getName() + ": " + event.getTitle();
            } else {
                shareTitle = event.getTitle();
            }
            intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);

            if (tempImageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, tempImageUri);
                // Nothing is started when no installed app can take the intent.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    // On Android 11 or later the intent is started directly and the system picks
                    // the target; older versions get an explicit chooser titled send_to.
                    if (AppSettings.isAndroid11OrLater) {
                        activity.startActivity(intent);
                    } else {
                        activity.startActivity(Intent.createChooser(
                                intent, activity.getString(R.string.send_to)));
                    }
                }
            } else {
                File appDir = FileStorage.getStorageDir(activity, "temp");
                Toast savedToast = Toast.makeText(activity, activity.getString(R.string.msg_save_error,
                        saved ? appDir != null ? appDir.getPath() : "path error" : "no memory"),
                        Toast.LENGTH_LONG);
                savedToast.show();
            }

            // share() passes linkView, folderContainer and shareBody as the link, folder and
            // watermark views. So this shows the link again only if the event has one, shows the folder
            // again and hides the watermark body.
            if (activity.currentEvent.hasLink()) {
                linkViewRef.get().setVisibility(View.VISIBLE);
            }
            folderViewRef.get().setVisibility(View.VISIBLE);
            watermarkViewRef.get().setVisibility(View.INVISIBLE);
            activity.unlockOrientation();
        }
    }

    /**
     * Copies a file downloaded by Glide into the media directory under the event's Uri file name,
     * wraps the copy in a FileProvider Uri and sends it with the event's title, notes and category
     * as text.
     */
    private static class ShareImageTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityShowEvent> activityRef;
        Event event;
        File imageFile;
        Uri sharedUri = null;

        ShareImageTask(ActivityShowEvent context, Event event, File imageFile) {
            activityRef = new WeakReference<>(context);
            this.event = event;
            this.imageFile = imageFile;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return null;
            if (event == null) {
                return null;
            }
            String fileName = event.getUriFileName();
            // The shared Uri points at this copy in the media directory, not at Glide's downloaded
            // file.
            File copyDst = new File(FileStorage.getMediaDir(activity), fileName);
            FileStorage.copyFile(imageFile, copyDst);
            // The authority here is built from the package name, while share() uses a fixed
            // string. Both name the same provider only while the package name is
            // com.belrafen.celebrate.
            sharedUri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    copyDst);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");

            intent.putExtra(Intent.EXTRA_STREAM, sharedUri);

            // Title is the category name plus ": " and the title when there is one; without
            // shareTags it is only the title, or empty when there is none.
            String shareTitle = "";
            if (AppSettings.shareTags) {
                shareTitle = activity.currentEvent.getCategoryName();
                if (activity.currentEvent.hasTitle())
                    shareTitle += ": " + activity.currentEvent.getTitle();
            } else if (activity.currentEvent.hasTitle()) {
                shareTitle = activity.currentEvent.getTitle();
            }
            intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            // Text joins title, notes and, with shareTags, the category, one per line, skipping
            // the newline when nothing comes before; title "Picnic" and notes "Bring food" give
            // "Picnic\nBring food".
            String shareText = "";
            if (activity.currentEvent.hasTitle())
                shareText = activity.currentEvent.getTitle();
            if (activity.currentEvent.hasNotes()) {
                if (!shareText.isEmpty())
                    shareText += "\n";
                shareText += activity.currentEvent.getNotes();
            }
            if (AppSettings.shareTags) {
                if (!shareText.isEmpty())
                    shareText += "\n";
                shareText += activity.currentEvent.getCategoryName();
            }
            // With shareWatermark the text is placed into the shared_from string resource.
            intent.putExtra(Intent.EXTRA_TEXT, AppSettings.shareWatermark
                    ? activity.getString(R.string.shared_from, shareText)
                    : shareText);

            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                if (AppSettings.isAndroid11OrLater) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(Intent.createChooser(
                            intent, activity.getString(R.string.send_to)));
                }
            }
        }
    }

    /**
     * Captures eventContainer and saves it. With a document Uri picked through the system file
     * picker it writes there. Otherwise it writes under saved_events_dir as getSafeFileName() +
     * ".png".
     */
    private static class SaveBitmapTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<View> linkViewRef;
        private final WeakReference<View> folderViewRef;
        private final WeakReference<View> watermarkViewRef;
        private final WeakReference<ActivityShowEvent> activityRef;
        Event event;
        boolean saved = false;
        Uri savedUri = null;
        /**
         * When non-null, the capture is written to this picked document instead of
         * saved_events_dir.
         */
        Uri targetUri;

        SaveBitmapTask(ActivityShowEvent context, Event event, View linkView,
                       View folderView, View watermarkView,
                       Uri targetUri) {
            activityRef = new WeakReference<>(context);
            this.event = event;
            linkViewRef = new WeakReference<>(linkView);
            folderViewRef = new WeakReference<>(folderView);
            this.watermarkViewRef = new WeakReference<>(watermarkView);
            this.targetUri = targetUri;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return null;
            if (event == null) {
                return null;
            }

            Bitmap eventSaveBitmap = BitmapUtils.captureView(activity, activity.eventContainer);
            // saved records only that the capture worked; savedUri stays null when the write
            // fails.
            if (eventSaveBitmap != null) {
                saved = true;
                if (targetUri != null)
                    savedUri = BitmapUtils.saveBitmapToUri(activity, eventSaveBitmap, targetUri);
                else
                    savedUri = BitmapUtils.saveBitmap(activity, eventSaveBitmap,
                        activity.getString(R.string.saved_events_dir), event.getSafeFileName() + ".png");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ActivityShowEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            String toastText;
            // The error toast names the target directory when capture worked but writing failed,
            // "path error" if that directory is null, and "no memory" when no bitmap was captured.
            if (savedUri == null) {
                File appDir = FileStorage.getStorageDir(activity,
                        activity.getString(R.string.saved_events_dir));
                toastText = activity.getString(R.string.msg_save_error,
                        saved ? appDir != null ? appDir.getPath() : "path error" : "no memory");
            } else {
                toastText = activity.getString(R.string.msg_save_ok, savedUri.getPath());
            }
            Toast savedToast = Toast.makeText(activity, toastText, Toast.LENGTH_LONG);
            savedToast.show();

            // Restores the views share() changed for the capture, as ShareTempImageTask does, then
            // releases the orientation lock taken in share().
            if (activity.currentEvent.hasLink()) {
                linkViewRef.get().setVisibility(View.VISIBLE);
            }
            folderViewRef.get().setVisibility(View.VISIBLE);
            watermarkViewRef.get().setVisibility(View.INVISIBLE);
            activity.unlockOrientation();
        }
    }

    /**
     * Screen metrics are read before bindViews and setupClickListeners because both size the share
     * panel from screenHeight and portrait. The event itself is not loaded here; onResume does
     * that once eventId is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_event);

        updateScreenMetrics();

        hasStoragePermission = AppSettings.hasStoragePermission(activity);

        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either the action or a "finishActivity" extra triggers finish; the filter
                // registered below matches on the action.
                if (intent.hasExtra("finishActivity") ||
                        "finishActivity".equals(intent.getAction())) {
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                finishReceiver, new IntentFilter("finishActivity"));

        // A temp image left by an earlier share is handed to cleanup as soon as a new screen
        // opens.
        if (ActivityShowEvent.tempImageUri != null) {
            new UriCleanupTask(activity, ActivityShowEvent.tempImageUri).execute();
        }

        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            intent.getAction();
            if (bundle != null) {
                // eventId stays -1 without the extra, which makes onResume fall back to the launch
                // intent or ActivitySettings.
                if (bundle.containsKey("eventId")) {
                    eventId = bundle.getInt("eventId");
                }
            }
        }

        if (savedInstanceState != null) {
            navPosition = savedInstanceState.getInt("navPos");
        }

        bindViews();
        setupClickListeners();

        // Marks AppSettings.ratingPrompted whenever the rate reminder is due when this screen
        // opens.
        if (AppSettings.rateReminderDue) {
            AppSettings.ratingPrompted = true;
        }
    }

    /**
     * Wires the back, delete, send and edit buttons. It runs after bindViews, so shareContainer is
     * already bound, and the landscape width set here replaces the one bindViews set.
     */
    private void setupClickListeners() {
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share panel is closed before the delete prompt. The event id travels in the
                // dialog and comes back through onDialogPositiveClick.
                if (shareContainer.getVisibility() == View.VISIBLE) {
                    shareContainer.setVisibility(View.GONE);
                }
                if (currentEvent != null) {
                    // DialogFragment.show throws IllegalStateException once the activity state is
                    // saved; the dialog is then skipped without notice.
                    try {
                        ConfirmDialog confirmDialog = new ConfirmDialog();
                        confirmDialog.setLabels(R.string.dialog_confirm_delete,
                                R.string.dialog_delete_event, R.string.delete);
                        confirmDialog.setIcon(R.drawable.ic_delete);
                        confirmDialog.setEventId(currentEvent.getId());
                        confirmDialog.setCancelable(true);
                        confirmDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e) {
                    }
                }
            }
        });

        // In landscape the panel is as wide as the screen height; on a 1920x1080 landscape display
        // that is 1080 px.
        if (!portrait) {
            ViewGroup.LayoutParams shareLayout = shareContainer.getLayoutParams();
            shareLayout.width = screenHeight;
            shareContainer.setLayoutParams(shareLayout);
        }

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until an event is loaded.
                if (currentEvent == null)
                    return;
                if (shareContainer.getVisibility() == View.VISIBLE) {
                    hideShareContainer();
                } else {
                    TranslateAnimation anim;
                    // Portrait slides the panel up from one own height below; landscape slides it
                    // in from one own width to the right, both over 300 ms.
                    if (portrait) {
                        anim = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0f,
                                Animation.RELATIVE_TO_SELF, 0f,
                                Animation.RELATIVE_TO_SELF, 1f,
                                Animation.RELATIVE_TO_SELF, 0f);
                    } else {
                        anim = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 1f,
                                Animation.RELATIVE_TO_SELF, 0f,
                                Animation.RELATIVE_TO_SELF, 0f,
                                Animation.RELATIVE_TO_SELF, 0f);
                    }
                    anim.setDuration(300);
                    shareContainer.setVisibility(View.VISIBLE);
                    shareContainer.startAnimation(anim);
                }
            }
        });

        findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityEditEvent.class);
                intent.putExtra("eventId", eventId);
                // Request code 1: a RESULT_OK from the editor makes onActivityResult close this
                // screen through onBackPressed.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Slides the share panel out the way it came in, down in portrait or right in landscape, and
     * sets it GONE. Before Lollipop it is hidden at once with no animation.
     */
    private void hideShareContainer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shareContainer.setVisibility(View.GONE);
        } else {
            TranslateAnimation anim;
            if (portrait) {
                anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1f);
            } else {
                anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 1f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f);
            }
            anim.setDuration(300);
            shareContainer.startAnimation(anim);
            shareContainer.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    shareContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Looks up the views used elsewhere. In landscape it sets the share panel to screenHeight
     * minus two dp15Px margins; for screenHeight 1080 and dp15Px 45 that is 990, which
     * setupClickListeners then replaces with screenHeight.
     */
    private void bindViews() {
        findViewById(R.id.tab_show_event);
        eventContainer = findViewById(R.id.event_container);
        dateView = findViewById(R.id.event_date);
        starView = findViewById(R.id.event_star);
        titleView = findViewById(R.id.event_title);
        linkView = findViewById(R.id.event_link);
        findViewById(R.id.show_event_footer);
        folderContainer = findViewById(R.id.folder_container);
        shareContainer = findViewById(R.id.share_container);
        findViewById(R.id.date_container);
        if (!portrait) {
            ViewGroup.LayoutParams shareLayout = shareContainer.getLayoutParams();
            shareLayout.width = screenHeight - AppSettings.dp15Px * 2;
            shareContainer.setLayoutParams(shareLayout);
        }
        findViewById(R.id.inner_top_padding).setVisibility(View.VISIBLE);
    }

    /**
     * Marks a load in progress and starts LoadEventTask for the current eventId; showEvent clears
     * the flag when the result arrives.
     */
    private void loadEvent() {
        loading = true;
        new LoadEventTask(activity, eventId).execute();
    }

    /**
     * Reads the default display size to set screenHeight, portrait and contentWidth. For 1080x1920
     * with dp10Px 30, portrait is true and contentWidth is 1080 - 300 = 780. onResume calls it
     * again so the values follow a rotation.
     */
    public void updateScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        portrait = screenHeight > width;
        int shortestSide = Math.min(width, screenHeight);
        contentWidth = shortestSide - AppSettings.dp10Px * 10;
        Math.min(width, screenHeight);
        getResources().getDimension(R.dimen.dp60);
    }

    /**
     * Pins the current orientation so the layout does not change while share() captures
     * eventContainer; unlockOrientation releases it when the capture task ends.
     */
    void lockOrientation() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(WINDOW_SERVICE);
        if (windowManager == null)
            return;

        // note: getRotation() returns Surface.ROTATION_[0,90,180,270]
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;

        // Rotation tells normal from reversed: portrait with ROTATION_180 gives REVERSE_PORTRAIT,
        // landscape with ROTATION_270 gives REVERSE_LANDSCAPE, and an undefined orientation falls
        // back to LANDSCAPE.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
                        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }

        activity.setRequestedOrientation(orientation);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        // Links are clickable again once the action mode ends.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // During an action mode, such as text selection, the link text uses arrow-key movement
        // instead of link clicks.
        linkView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the editor; a saved edit closes this screen. Request 30 is the document
        // picker opened by shareEvent, from API 19 on; its Uri is kept in pickedUri and the
        // pending share runs again, so SaveBitmapTask writes to that document.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            onBackPressed();
        } else if (requestCode == 30 && resultCode == Activity.RESULT_OK &&
                data != null && Build.VERSION.SDK_INT >= 19) {
            pickedUri = data.getData();
            // A result with no Uri only shows a centered toast; nothing is saved.
            if (pickedUri == null) {
                Toast saveToast = Toast.makeText(activity, "SAF error", Toast.LENGTH_LONG);
                saveToast.setGravity(Gravity.CENTER, 0, 0);
                saveToast.show();
            } else {
                share(pendingShareType);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Also hands any temp share image to UriCleanupTask, then calls finish.
        super.onBackPressed();
        if (ActivityShowEvent.tempImageUri != null) {
            new UriCleanupTask(activity, tempImageUri).execute();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    /**
     * A reused instance takes the new eventId and drops currentEvent, so onResume loads the new
     * event; the receiver is registered again and any temp image is handed to cleanup.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter("finishActivity"));
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("eventId")) {
                eventId = bundle.getInt("eventId");
                currentEvent = null;
            }
        }
        if (tempImageUri != null) {
            new UriCleanupTask(activity, tempImageUri).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode and the result arrays are not read: the permission is checked again through
        // AppSettings, and the pending share runs again or the share panel closes.
        hasStoragePermission = AppSettings.hasStoragePermission(activity);
        if (hasStoragePermission) {
            share(pendingShareType);
        } else {
            hideShareContainer();
        }
    }

    @Override
    protected void onResume() {
        // The transition animation is turned off before super. Nothing more happens when the
        // inherited resumable flag is false.
        overridePendingTransition(0, 0);
        super.onResume();
        if (!resumable)
            return;
        hasStoragePermission = AppSettings.hasStoragePermission(activity);
        updateScreenMetrics();
        // Loads only when no event is shown and no load is running. With eventId unset it reads
        // the launch intent again; without an eventId extra it opens ActivitySettings and
        // finishes, and with no intent at all it just finishes.
        if (currentEvent == null && !loading) {
            if (eventId > -1) {
                loadEvent();
            } else {
                if (getIntent() != null) {
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null && bundle.containsKey("eventId")) {
                        eventId = bundle.getInt("eventId");
                        currentEvent = null;
                        loadEvent();
                    } else {
                        Intent intent = new Intent(getBaseContext(), ActivitySettings.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // navPos is the only value saved here; onCreate reads it back.
        savedInstanceState.putInt("navPos", navPosition);
    }

    public void unlockOrientation() {
        // Gives rotation back to the user's setting on API 18 and later, and to UNSPECIFIED below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Called with a view whose tag must be a numeric string naming the share mode, since parseInt
     * throws otherwise: 1 captures and shares, 2 captures and saves, other values share text or
     * media.
     */
    public void shareEvent(View v) {
        pickedUri = null;
        int shareMode = Integer.parseInt((String) v.getTag());
        // On Android 10 and later a premium save first asks where to write through
        // ACTION_CREATE_DOCUMENT, suggesting getSafeFileName() + ".png"; share(2) then runs from
        // onActivityResult with the picked Uri. Other cases share at once with pickedUri null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && shareMode == 2 && AppSettings.sharePurchased) {
            pendingShareType = shareMode;
            Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/png");
            saveIntent.putExtra(Intent.EXTRA_TITLE, currentEvent.getSafeFileName() + ".png");
            startActivityForResult(saveIntent, 30);
        } else {
            share(shareMode);
        }
    }

    /**
     * Runs one share mode for currentEvent and then starts closing the share panel on every path,
     * even while an async task or Glide download is still working. Modes 1 and 2 need
     * sharePurchased and storage permission; otherwise they show PremiumDialogFragment or ask for
     * permission, and control comes back through onDialogPositiveClick or
     * onRequestPermissionsResult.
     */
    private void share(int shareMode) {
        if (currentEvent == null) {
            hideShareContainer();
            return;
        }

        if (shareMode == 2) {
            // save cel pic
            if (!AppSettings.sharePurchased) {
                try {
                    PremiumDialogFragment confirmDialogFragment = new PremiumDialogFragment();
                    confirmDialogFragment.setMessageRes(R.string.dialog_premium_share);
                    confirmDialogFragment.setCancelable(true);
                    confirmDialogFragment.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e) {
                }
            } else if (!hasStoragePermission) {
                // The mode is remembered for onRequestPermissionsResult, and
                // WRITE_EXTERNAL_STORAGE is requested with code 2.
                pendingShareType = shareMode;
                if (hasStoragePermission) {
                    try {
                        ConfirmDialog confirmDialog = new ConfirmDialog();
                        confirmDialog.setLabels(R.string.dialog_permits_title,
                                R.string.dialog_permits_msg, R.string.continue_);
                        confirmDialog.setCancelable(true);
                        confirmDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e) {
                    }

                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            } else {
                // Orientation is locked and the link, folder and watermark views are set from the
                // share settings before capture, so the PNG matches those settings.
                lockOrientation();
                final View shareBody = findViewById(R.id.shared_from_body);
                if (AppSettings.shareLink) {
                    linkView.setVisibility(View.VISIBLE);
                } else {
                    linkView.setVisibility(View.GONE);
                }
                if (AppSettings.shareTags) {
                    folderContainer.setVisibility(View.VISIBLE);
                } else {
                    folderContainer.setVisibility(View.GONE);
                }
                if (AppSettings.shareWatermark) {
                    shareBody.setVisibility(View.VISIBLE);
                } else {
                    shareBody.setVisibility(View.GONE);
                }

                // The 50 ms delay lets the visibility changes reach a layout pass before
                // SaveBitmapTask captures eventContainer; the task restores the views afterwards.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SaveBitmapTask(activity, currentEvent, linkView, folderContainer,
                                shareBody, pickedUri).execute();
                    }
                }, 50);

            }
        } else if (shareMode == 1) {
            // save & share cel pic
            if (!AppSettings.sharePurchased) {
                try {
                    PremiumDialogFragment confirmDialogFragment = new PremiumDialogFragment();
                    confirmDialogFragment.setMessageRes(R.string.dialog_premium_share);
                    confirmDialogFragment.setCancelable(true);
                    confirmDialogFragment.show(activity.getSupportFragmentManager(), "DialogConfirm");
                } catch (IllegalStateException e) {
                }
            } else if (!hasStoragePermission) {
                pendingShareType = shareMode;
                // When the system says a rationale should be shown, a ConfirmDialog with the
                // permits title comes first, and its positive click requests the permission in
                // onDialogPositiveClick.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    try {
                        ConfirmDialog confirmDialog = new ConfirmDialog();
                        confirmDialog.setLabels(R.string.dialog_permits_title,
                                R.string.dialog_permits_msg, R.string.continue_);
                        confirmDialog.setCancelable(true);
                        confirmDialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    } catch (IllegalStateException e) {
                    }
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
            } else {
                lockOrientation();
                final View shareBody = findViewById(R.id.shared_from_body);
                if (AppSettings.shareLink) {
                    linkView.setVisibility(View.VISIBLE);
                } else {
                    linkView.setVisibility(View.GONE);
                }
                if (AppSettings.shareTags) {
                    folderContainer.setVisibility(View.VISIBLE);
                } else {
                    folderContainer.setVisibility(View.GONE);
                }
                if (AppSettings.shareWatermark) {
                    shareBody.setVisibility(View.VISIBLE);
                } else {
                    shareBody.setVisibility(View.GONE);
                }

                // Same capture steps as mode 2, but ShareTempImageTask writes temp.png and sends
                // it instead of saving it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ShareTempImageTask(activity, currentEvent, linkView, folderContainer,
                                shareBody).execute();
                    }
                }, 50);

            }
        } else if (shareMode == 0 && currentEvent.hasUri() &&
                currentEvent.getMediaType() == 3) {
            // fetch the picture as a file first, then share a copy of it
            Glide.with(activity).download(activity.currentEvent.getUri()).listener(new RequestListener<File>() {
                // A failed download returns false and shares nothing; the panel still closes at
                // the end of share().
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<File> target,
                                            boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    // ShareImageTask starts only if the screen is still open; returning false lets
                    // Glide finish the request as usual.
                    if (activity != null && !activity.isFinishing()) {
                        new ShareImageTask(activity, currentEvent, resource).execute();
                    }
                    return false;
                }
            }).submit();
        } else {
            Intent intent;
            // Collects http media strings so they are sent as text links instead of attachments.
            final List<String> links = new ArrayList<>();
            if (currentEvent.hasUri()) {
                intent = new Intent(Intent.ACTION_SEND);
                String mediaUri = currentEvent.getUri();
                // A media string starting with "http" becomes a text link; content Uris are used
                // as they are, and plain paths go through the FileProvider, whose
                // IllegalArgumentException for a file outside its roots leaves contentUri null.
                if (mediaUri.startsWith("http")) {
                    links.add(mediaUri);
                    intent.setType("text/plain");
                } else {
                    Uri contentUri = null;
                    if (CalendarHelper.isContentUri(mediaUri)) {
                        contentUri = Uri.parse(mediaUri);
                    } else {
                        try {
                            contentUri = FileProvider.getUriForFile(activity,
                                    "com.belrafen.celebrate.provider", new File(mediaUri));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    // Without a usable Uri the share falls back to text only and shows the "Error
                    // 43" toast.
                    if (contentUri == null) {
                        intent.setType("text/plain");
                        Toast errorToast = Toast.makeText(activity, "Error 43", Toast.LENGTH_SHORT);
                        errorToast.setGravity(Gravity.CENTER, 0, 0);
                        errorToast.show();
                    } else {
                        if (currentEvent.getMediaType() == 0 || currentEvent.getMediaType() == 10) {
                            intent.setType("image/*");
                        } else {
                            intent.setType(activity.getContentResolver().getType(contentUri));
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    }
                }
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
            }

            String shareTitle;
            if (AppSettings.shareTags) {
                shareTitle = currentEvent.getCategory().getName() + ": " + currentEvent.getTitle();
            } else {
                shareTitle = currentEvent.getTitle();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            // Text starts with title and display date on two lines, then notes after a blank line,
            // the event link when shareLink is on, each http media link on its own line, and the
            // category with shareTags; title "Picnic" with notes "Bring food" gives
            // "Picnic\n<date>\n\nBring food".
            StringBuilder shareText = new StringBuilder(currentEvent.getTitle() + "\n" + currentEvent.getDisplayDate());

            if (currentEvent.hasNotes()) {
                if (shareText.length() > 0)
                    shareText.append("\n\n");
                shareText.append(currentEvent.getNotes());
            }
            if (AppSettings.shareLink && currentEvent.hasLink()) {
                if (shareText.length() > 0)
                    shareText.append("\n\n");
                shareText.append(currentEvent.getLink());
            }
            if (!links.isEmpty()) {
                for (String link : links) {
                    if (shareText.length() > 0)
                        shareText.append("\n");
                    shareText.append(link);
                }
            }
            if (AppSettings.shareTags) {
                if (shareText.length() > 0)
                    shareText.append("\n\n");
                shareText.append(currentEvent.getCategory().getName());
            }
            String shareString = AppSettings.shareWatermark
                    ? activity.getString(R.string.shared_from, shareText.toString())
                    : shareText.toString();
            intent.putExtra(Intent.EXTRA_TEXT, shareString);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                if (AppSettings.isAndroid11OrLater) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(Intent.createChooser(
                            intent, activity.getString(R.string.send_to)));
                }
            }
        }

        hideShareContainer();
    }

    /**
     * Fills the screen from a loaded event, or finishes when it is null. It takes eventId from the
     * event, starts ImageLoadTask when there is a media Uri, shows notes and link only when
     * present, and styles the folder button with the category's icon and color. loading is cleared
     * only when the event is not null.
     */
    public void showEvent(Event event) {
        currentEvent = event;
        if (currentEvent == null) {
            finish();
            return;
        }

        eventId = currentEvent.getId();

        dateView.setText(currentEvent.getDisplayDate());

        if (currentEvent.isSpecial()) {
            starView.setVisibility(View.VISIBLE);
        } else {
            starView.setVisibility(View.GONE);
        }

        titleView.setText(currentEvent.getTitle());
        CalendarHelper.applyTextStyle(activity, currentEvent.getTitleFont(), titleView);

        ImageView imgView = findViewById(R.id.event_pic);

        if (currentEvent.hasUri()) {
            // Passes the target view, media Uri and type, contentWidth and the permission state to
            // ImageLoadTask.
            new ImageLoadTask(activity, imgView, currentEvent.getUri(),
                    currentEvent.getMediaType(), contentWidth, hasStoragePermission).execute();
        } else {
            imgView.setVisibility(View.GONE);
        }

        TextView notesView = findViewById(R.id.event_text);
        if (currentEvent.hasNotes()) {
            notesView.setText(currentEvent.getNotes());
            notesView.setVisibility(View.VISIBLE);
            CalendarHelper.applyTextStyle(activity, currentEvent.getTextFont(), notesView);
        } else {
            notesView.setVisibility(View.GONE);
        }

        if (currentEvent.hasLink()) {
            linkView.setText(currentEvent.getLink());
            linkView.setVisibility(View.VISIBLE);
        } else {
            linkView.setVisibility(View.GONE);
        }

        Category category = currentEvent.getCategory();
        ConstraintLayout folderContainerView = findViewById(R.id.button_container);
        ImageView folderImg = folderContainerView.findViewById(R.id.button_icon);
        folderImg.setImageResource(category.getIconResId());
        // The background is set again and its current GradientDrawable mutated before tinting, so
        // the category color does not reach other views that share the drawable's state; the cast
        // needs button_icon_full's current drawable to be a GradientDrawable.
        folderContainerView.setBackground(
                ContextCompat.getDrawable(activity, R.drawable.button_icon_full));
        ((GradientDrawable) ((GradientDrawable)
                folderContainerView.getBackground().getCurrent()).mutate())
                    .setColor(category.getBackgroundColor());
        TextView folderText = findViewById(R.id.folder_name);
        folderText.setText(category.getName());

        loading = false;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment) {
        // Classes are compared for equality, not with instanceof, so subclasses of either dialog
        // match neither branch. A ConfirmDialog titled dialog_permits_title requests storage
        // permission with code 2, any other ConfirmDialog is taken as the delete prompt and
        // deletes its stored event id, and the premium dialog opens ActivityPremium with
        // FROM_DIALOG set.
        if (ConfirmDialog.class.equals(dialogFragment.getClass())) {
            ConfirmDialog dialog = (ConfirmDialog) dialogFragment;
            if (dialog.getTitleRes() == R.string.dialog_permits_title) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else {
                new DeleteEventTask(activity, dialog.getEventId()).execute();
            }
        } else if (PremiumDialogFragment.class.equals(dialogFragment.getClass())) {
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);
        }
    }
}
