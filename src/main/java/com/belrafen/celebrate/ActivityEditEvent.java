/*
 * Builds the form for creating a new event or editing a stored one, and writes the result back
 * through CelebrateDatabase. onCreate reads the intent through handleIncomingIntent, copies an
 * existing event into the fields with loadEventFields, and then wires the date, text, year and
 * age, photo, category and save controls. Three static fields (lastIntent, editingEvent,
 * pendingImagePath) carry state from one instance of the screen to the next. Picks from the photo
 * chooser and the text style screen return through onActivityResult, under request codes 3 and 5.
 * Category changes and photo copies run in AsyncTasks that hold the screen only through a
 * WeakReference.
 */
package com.belrafen.celebrate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.model.EventSummary;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.BitmapUtils;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.utils.CategoryPanel;
import com.belrafen.celebrate.utils.ColorPalette;
import com.belrafen.celebrate.utils.FileStorage;
import com.belrafen.celebrate.utils.ImageLoadTask;
import com.belrafen.celebrate.utils.MediaUriUtils;
import com.belrafen.celebrate.widget.WidgetUpdater;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for creating a new event or editing an existing one. Every dialog it opens reports back
 * through onDialogPositiveClick, which tells them apart by exact class, so a subclass of one of these
 * dialogs would match no branch.
 */
public class ActivityEditEvent extends BaseActivity implements DatePickerDialogFragment.DatePickerListener,
        DateInputDialog.DateListener, VariableDateDialog.DateDialogListener, EditCategoryDialog.EditListener,
        ConfirmDialog.ConfirmListener, OnlineMediaDialog.OnlineMediaListener, PremiumDialogFragment.ConfirmListener,
        CloneConfirmDialog.CloneListener {

    /**
     * The intent last read by handleIncomingIntent. onCreate and onNewIntent compare each new
     * intent with it through equals, and skip one that matches, so a repeated delivery does not
     * reload the form.
     */
    static Intent lastIntent;

    /**
     * The event shown in the form. handleIncomingIntent loads it from the database, and
     * onSaveInstanceState replaces it with a snapshot of the form. It is null for a new event.
     * Because it is static, it survives the activity being recreated. Saving and leaving both set
     * it back to null.
     */
    static Event editingEvent;
    /**
     * Where the camera should write its shot: a content uri string or a file path, set by
     * launchImagePicker before the chooser opens. onActivityResult reads it when a result carries
     * no data, and ClearTempTask deletes the gallery entry it names.
     */
    static String pendingImagePath;

    /**
     * Lets the anonymous listeners and tasks below reach the activity, where a bare this would
     * mean the listener itself.
     */
    ActivityEditEvent activity = this;

    // form fields
    View okButton;
    View yearAgeContainer;
    View showYearAge;
    View addYearLabel;
    View imgContainer;

    View cameraButton;
    View onlinePicButton;
    View lockedOverlay;
    EditText nameField;
    EditText notesField;
    EditText yearField;
    EditText ageField;
    EditText linkField;
    TextView dateText;
    TextView yearLabel;
    ViewGroup selectedCategoryView;
    ViewGroup longPressedCategoryView;
    ImageView calendarIcon;
    ImageView okIcon;
    ImageView colorIcon;
    ImageView yearAgeIcon;
    CheckBox reminderCheckbox;
    CheckBox yearAgeCheckbox;
    ConstraintLayout eventPhotoContainer;
    ScrollView scrollView;
    LinearLayout eventContainer;
    LinearLayout categoryContainer;
    /**
     * Chooses between the birthday icon with the "born in" label and the anniversary icon with the
     * "since" label. Tapping the icon flips it, and picking category 2 sets it.
     */
    boolean isBirthday = false;
    /**
     * True while the trimmed title is non-empty. The save button ignores clicks while it is false,
     * and updateFooterColors greys the button out.
     */
    boolean hasName = false;
    /**
     * The event date as an integer key from CalendarHelper.toDateKey. Zero means that neither the
     * intent nor an event supplied a date, and setupTextFields then picks a date and opens the
     * picker.
     */
    int eventDate = 0;
    /**
     * The year that the year and age fields are converted against. It stays the current year for
     * new events; loadEventFields replaces it with the edited event's year.
     */
    int referenceYear = AppSettings.currentYear;
    /**
     * The event's own color id. It is compared with Category.getColorIndex() and is
     * passed to the color dialog.
     */
    int colorIndex;
    /**
     * The reminder id taken from the edited event, where -1 means none. buildEventFromForm keeps
     * it while the checkbox is checked, and falls back to 0 when it was -1.
     */
    int reminderMinutes = -1;
    CategoryPanel categoryStore;
    /**
     * Whether the year and age inputs are shown instead of the "add year" label. It starts true
     * for events that already have a birth year.
     */
    boolean showYearAgeFlag = false;
    /**
     * Set while one of the year and age watchers writes into the other field, so the second
     * watcher returns at once instead of writing back.
     */
    boolean updatingFields = false;
    /**
     * The recurring date spec used while isVariableDate is true. It is empty until a spec is
     * picked or until updateDateText derives one from eventDate. A fixed date keeps it as long as
     * the day does not change.
     */
    String variableDate = "";
    /**
     * Style strings for the title and the notes. They are applied to the fields through
     * CalendarHelper.applyTextStyle, sent to ActivityTextStyle, and saved with the event.
     */
    String titleStyle = AppSettings.defaultTitleStyle;
    String notesStyle = AppSettings.defaultTextStyle;
    /**
     * The background given to the style buttons while text styles have not been purchased.
     */
    int lockedColor;

    /**
     * The provider picture whose persistable access savePickedPhoto took. On save it is recorded
     * against the event id, as long as it is still the current photo. Deleting the photo releases
     * its access when no stored event uses it.
     */
    EventSummary pendingAttachment = null;
    /**
     * A picked uri whose access could not be kept. onActivityResult then asks, through
     * CloneConfirmDialog, whether to copy it. startPhotoImport consumes it, and any negative
     * dialog answer clears it.
     */
    Uri pendingUri = null;

    /**
     * True when the form shows a stored event. It decides between updateEvent and insertEvent,
     * shows the delete button, and lets buildEventFromForm copy the id.
     */
    boolean editMode;

    /**
     * Set by category edits. Leaving the screen with it set raises AppSettings.needsSync.
     */
    boolean changed = false;
    /**
     * Set when the intent carried a fromWidget extra. Saving or leaving then brings
     * ActivityCalendar to the front before finishing.
     */
    boolean fromWidget = false;
    /**
     * Storage permission state, refreshed on resume and after a permission answer, and passed to
     * ImageLoadTask.
     */
    boolean hasPermission;
    InputMethodManager inputMethodManager;

    // photo
    String photoPath = "";
    /**
     * Kind of the current photo: -1 means none, 0 a file path, 10 a content or media uri, 3 a url
     * from OnlineMediaDialog. refreshPhotoPreview draws nothing while it is -1.
     */
    int photoType = -1;
    /**
     * Side of the photo preview in pixels, set by readScreenMetrics.
     */
    int imageSize;
    /**
     * Index of the pressed photo button, parsed from its tag, so that tag must hold an integer
     * string.
     */
    int pendingSlot;

    /**
     * The photo button whose click was held back by the first-use disclaimer. Confirming the
     * disclaimer replays it with performClick.
     */
    View pendingClickView = null;

    // display info
    int screenWidth;
    /**
     * Screen size in pixels. isPortrait is true when the width is smaller than the height. In
     * landscape, updateDisplayState takes the footer width off the category row.
     */
    int screenHeight;
    boolean isPortrait;
    /**
     * Whether the date is shown and saved as the recurring spec in variableDate, rather than as
     * the fixed eventDate.
     */
    boolean isVariableDate = false;

    /**
     * Reads each dialog's result through its getters. Date pickers set eventDate and variableDate,
     * and the category dialog changes either the event color or the category list. ConfirmDialog
     * is told apart first by event id and then by title resource. The media, premium and clone
     * dialogs set a url photo, open the premium screen, or start a photo import.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Fixed dates from either picker drop the variable-date code only when the day actually
        // changed. On the same day the code is kept, so toggling back to variable restores it.
        // The pickers open in fixed mode, so the check must not depend on isVariableDate.
        if (DatePickerDialogFragment.class.equals(dialog.getClass())) {
            int oldDate = eventDate;
            DatePickerDialogFragment picker = (DatePickerDialogFragment) dialog;
            // The picker's millis become the same integer key that eventDate uses everywhere, so
            // comparing it with oldDate tells whether the day moved.
            eventDate = CalendarHelper.toDateKey(picker.getSelectedMillis());
            if (oldDate != eventDate) {
                variableDate = "";
            }
            isVariableDate = false;
            updateDateText();

        } else if (DateInputDialog.class.equals(dialog.getClass())) {
            int oldDate = eventDate;
            DateInputDialog picker = (DateInputDialog) dialog;
            // Same handling as the calendar picker, for the typed date input used when
            // AppSettings.dateInputFormat is not 0.
            eventDate = CalendarHelper.toDateKey(picker.getTimeMillis());
            if (oldDate != eventDate) {
                variableDate = "";
            }
            isVariableDate = false;
            updateDateText();

        } else if (VariableDateDialog.class.equals(dialog.getClass())) {
            // The variable dialog supplies both the numeric date and its spec text. Both replace
            // the old values, so updateDateText formats the new spec instead of deriving one.
            isVariableDate = true;
            VariableDateDialog picker = (VariableDateDialog) dialog;
            eventDate = picker.getDateValue();
            variableDate = picker.getDateText();
            updateDateText();

        } else if (EditCategoryDialog.class.equals(dialog.getClass())) {
            EditCategoryDialog categoryDialog = (EditCategoryDialog) dialog;
            // Color-only mode is opened from colorIcon and changes just this event's colorIndex.
            // applyCategoryColor(null) repaints the icon from that index without touching any
            // category.
            if (categoryDialog.isColorOnly()) {
                colorIndex = categoryDialog.getSelectedColor();
                applyCategoryColor(null);

            } else {
                // insert, update or delete category
                Category category = categoryDialog.getCategory();
                // Every category change marks the screen changed, so leaving it raises needsSync
                // even if the event is not saved.
                changed = true;
                // Id -1 marks a category that is not stored yet. SaveCategoryTask later swaps that
                // id, and the view tag built from it, for the database id.
                if (category.getId() == -1) {
                    // insert category
                    if (!category.hasIcon()) {
                        // A new category without an icon borrows the icon resource and icon name
                        // of category 1.
                        Category defaultCategory = CategoryPanel.getCategory(1);
                        category.setIconResId(defaultCategory.getIconResId());
                        category.setIconName(defaultCategory.getIconName());
                    }
                    // Added and selected before the redraw, so updateDisplayState(true, false)
                    // draws the new button already selected.
                    CategoryPanel.addCategory(category);
                    categoryStore.selectId(category.getId());

                    updateDisplayState(true, false);
                    updateFooterColors();

                } else if (category.getName() == null) {
                    // delete category
                    longPressedCategoryView.setVisibility(View.GONE);
                    // Tested before removeCategory, while the category is still in the panel. When
                    // the removed category was the selected one, category 1 becomes the selection
                    // and the row is redrawn.
                    boolean selected = categoryStore.getSelectedCategory().getId() == category.getId();
                    CategoryPanel.removeCategory(category);
                    category.setName(null);
                    if (selected) {
                        categoryStore.setSelectedId(1);
                        updateDisplayState(true, false);
                    }

                } else {
                    // update category
                    boolean forceToSelect = categoryStore.isMultiSelection()
                            || categoryStore.getSelectedCategory().getId() != category.getId();
                    // When the edited category is the only selection, forceSelect keeps it
                    // selected across the redraw. With several selected, or with another category
                    // selected, the default selection rules apply instead.
                    updateDisplayState(forceToSelect, !forceToSelect);
                }
                // Runs for insert, update and delete alike. For a delete, the category reaches the
                // task with its name set to null.
                new SaveCategoryTask(this).execute(category);
            }

        } else if (ConfirmDialog.class.equals(dialog.getClass())) {
            ConfirmDialog confirmDialog = (ConfirmDialog) dialog;
            // A positive event id is set only by the delete button, which setupForm wires in edit
            // mode.
            if (confirmDialog.getEventId() > 0) {
                // confirm delete event
                CelebrateDatabase db = CelebrateDatabase.getInstance(this);
                // Deleting the row, then flagging a sync and refreshing the widgets, keeps the
                // widgets from still showing the removed event.
                db.deleteEventById(confirmDialog.getEventId());
                AppSettings.needsSync = true;
                WidgetUpdater.updateAll(this);
                // Leaves the screen, because the event being edited no longer exists. RESULT_OK
                // also closes ActivityShowEvent, which showed it. The focus is moved out of the
                // text fields first, so that exitOrHideKeyboard leaves rather than only hiding the
                // keyboard.
                setResult(RESULT_OK);
                eventContainer.requestFocus();
                exitOrHideKeyboard();
            } else if (confirmDialog.getTitleRes() == R.string.disclaimer_title) {
                // confirm photo functionality
                if (pendingClickView != null) {
                    // Replays the camera button click that the first-use disclaimer held back.
                    pendingClickView.performClick();
                }
            } else if (confirmDialog.getTitleRes() == R.string.dialog_permits_title) {
                // confirm storage permission. The answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            } else {
                // confirm delete category
                EditCategoryDialog categoryDialog = confirmDialog.getCallback();
                // The remaining case is the delete confirmation raised from a category dialog.
                // That dialog is the callback and is dismissed here. The removal then follows the
                // same steps as the delete branch above.
                Category category = categoryDialog.getCategory();
                categoryDialog.dismiss();
                category.setName(null);
                longPressedCategoryView.setVisibility(View.GONE);
                boolean selected = categoryStore.getSelectedCategory().getId() == category.getId();
                CategoryPanel.removeCategory(category);
                category.setName(null);
                if (selected) {
                    categoryStore.setSelectedId(1);
                    updateDisplayState(true, false);
                }
                // updates DB
                new SaveCategoryTask(this).execute(category);
            }

        } else if (OnlineMediaDialog.class.equals(dialog.getClass())) {
            OnlineMediaDialog mediaDialog = (OnlineMediaDialog) dialog;

            // Only one url field is requested, so only the first url is read. Saving an empty
            // field returns no url and leaves the photo as it was.
            if (!mediaDialog.getUrls().isEmpty()) {
                // The dialog asks for one url, so only index 0 exists. Type 3 tells
                // refreshPhotoPreview and the saved event that the photo is a url.
                photoPath = mediaDialog.getUrls().get(0);
                photoType = 3;

                refreshPhotoPreview();
            }

        } else if (PremiumDialogFragment.class.equals(dialog.getClass())) {
            // premium dialog
            Intent intent = new Intent(getBaseContext(), ActivityPremium.class);
            // FROM_DIALOG tells ActivityPremium that it was opened from a premium prompt.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("FROM_DIALOG", true);
            startActivity(intent);

        } else if (CloneConfirmDialog.class.equals(dialog.getClass())) {
            // Accepting the copy prompt imports pendingUri into app storage. Cancelling goes to
            // onNegative, which drops it.
            startPhotoImport();

        }
    }

    /**
     * Scrolls so that the category row sits at the top of the scroll view. The 100 ms delay lets a
     * layout pass give categoryContainer its position first.
     */
    @Override
    public void initLayout() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, categoryContainer.getTop());
            }
        }, 100);
    }

    /**
     * Any negative answer clears the uri waiting for import, so a later positive answer to another
     * dialog cannot copy it.
     */
    @Override
    public void onNegative(DialogFragment dialog) {
        pendingUri = null;
    }

    /**
     * Mirrors the fixed-date branches of onDialogPositiveClick for the date picker used on older
     * devices. The spec is cleared only when the day changes.
     */
    public void setDateFromMillis(long timeInMillis) {
        int oldDate = eventDate;
        eventDate = CalendarHelper.toDateKey(timeInMillis);
        if (oldDate != eventDate) {
            variableDate = "";
        }
        isVariableDate = false;
        updateDateText();
    }

    @Override
    public void updateDisplayState(boolean selectDefault, boolean forceSelect) {
        categoryContainer.removeAllViews();

        // In landscape the footer sits beside the categories, so its width is taken off the space
        // given to layoutCategories. Example: a 2000 px wide screen with a 200 px footer leaves
        // 1800 px.
        int catWidth = screenWidth;
        if (!isPortrait) {
            float footerWidth = getResources().getDimension(R.dimen.footer);
            catWidth -= footerWidth;
        }
        categoryStore.layoutCategories(this, categoryContainer, catWidth, true, selectDefault, forceSelect);
        for (final ViewGroup v : categoryStore.getCategoryViews()) {
            // Each button's tag is "cat" followed by the category id, so substring(3) yields the
            // id. Example: "cat12" gives 12, and the temporary "cat-1" gives -1.
            final Category category = CategoryPanel.getCategory(Integer.parseInt(v.getTag().toString().substring(3)));
            if (v.isActivated()) {
                // The view that layoutCategories left activated becomes selectedCategoryView, the
                // one that the next click deactivates.
                selectedCategoryView = v;
            }
            category.getId();
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    // toggleCategorySelection flips a view's state, so the first call turns the
                    // old selection off and the second turns the tapped view on and stores its id.
                    // Tapping the selected button turns it off and then on again, so it stays
                    // selected.
                    toggleCategorySelection(selectedCategoryView, categoryStore.getSelectedCategory());
                    toggleCategorySelection(v, category);
                    selectedCategoryView = v;
                    // Choosing a category resets the event color to that category's color.
                    applyCategoryColor(category);
                    // Category 2 switches the year row to birthday mode. Other categories leave
                    // isBirthday unchanged.
                    if (category.getId() == 2) {
                        isBirthday = true;
                        updateYearAgeIcon();
                    }
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    hideKeyboard();

                    // Kept so that both delete paths in onDialogPositiveClick can hide this
                    // button.
                    longPressedCategoryView = (ViewGroup) v;

                    EditCategoryDialog dialog = new EditCategoryDialog();
                    dialog.setCancelable(true);
                    dialog.setCategory(category);
                    dialog.show(getSupportFragmentManager(), "DialogEditCat");
                    // Runs the pending show at once, so the dialog is attached before the handler
                    // returns.
                    getSupportFragmentManager().executePendingTransactions();
                    return true;
                }
            });

        }
        FrameLayout addCategory = categoryStore.getAddCategoryButton();
        // The add button is wired only when the panel created one.
        if (addCategory != null) {
            addCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    EditCategoryDialog dialog = new EditCategoryDialog();
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogNewCat");
                    getSupportFragmentManager().executePendingTransactions();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3 is the photo chooser from launchImagePicker and request 5 is
        // ActivityTextStyle. Any other code only reaches the super call.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                // Gallery picks carry data or ClipData. A result with neither is treated as a
                // camera shot written to pendingImagePath.
                if (data != null && (data.getClipData() != null || data.getData() != null)) {
                    // On API 24 and up, launchImagePicker may have created a gallery entry for the
                    // camera. A gallery pick leaves it empty, so ClearTempTask deletes it.
                    if (Build.VERSION.SDK_INT >= 24) {
                        // discard the pending camera output
                        new ClearTempTask(activity).execute();
                    }
                    // The chooser allows several items, but only the first one is used.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        // only the first selected item is used
                        Uri pickedUri = clipData.getItemAt(0).getUri();
                        if (pickedUri != null) {
                            handlePickedUri(pickedUri, requestCode, data);
                        }
                        if (photoPath != null && !photoPath.isEmpty()) {
                            imgContainer.setVisibility(View.GONE);
                        }
                    } else {
                        Uri pickedUri = data.getData();
                        if (pickedUri != null) {
                            handlePickedUri(pickedUri, requestCode, data);
                            if (photoPath != null && !photoPath.isEmpty()) {
                                imgContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    // from camera
                    int photoSourceType = -1;
                    String photoFileName;
                    // Picks the photo type from the camera target: a content uri gives 10, an
                    // existing file gives 0. A missing file or an empty target leaves the current
                    // photo untouched.
                    if (pendingImagePath != null && !pendingImagePath.isEmpty()) {
                        if (CalendarHelper.isContentUri(pendingImagePath)) {
                            photoSourceType = 10;
                            photoFileName = pendingImagePath;
                        } else {
                            File imgFile = new File(pendingImagePath);
                            if (imgFile.exists()) {
                                photoSourceType = 0;
                                photoFileName = pendingImagePath;
                            } else {
                                photoFileName = null;
                            }
                        }
                    } else {
                        photoFileName = null;
                    }
                    if (photoFileName != null && !photoFileName.isEmpty()) {
                        // add last photo
                        photoPath = photoFileName;
                        photoType = photoSourceType;
                        // Asks the media scanner to index the new shot so that it shows in the
                        // gallery. A content uri is parsed as it is, and a path is turned into a
                        // file uri.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = AppSettings.isUriPhotoType(photoSourceType) ? Uri.parse(photoFileName) : Uri.fromFile(new File(photoFileName));
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                        pendingImagePath = null;
                    }
                }

                // savePickedPhoto sets pendingUri when it could not keep access to the picked
                // picture. The dialog asks whether to copy the picture into app storage. A show
                // after state loss throws IllegalStateException, which is ignored.
                if (pendingUri != null) {
                    // app needs access to import photos
                    try {
                        CloneConfirmDialog dialog = new CloneConfirmDialog();
                        dialog.refreshSeeMoreFlag();
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogContentClone");
                    } catch (IllegalStateException ignore) {

                    }
                }


                // Runs even when nothing was picked. refreshPhotoPreview draws only when photoType
                // is above -1.
                refreshPhotoPreview();

            } else if (requestCode == 5) {
                if (data == null) {
                    return;
                }
                // ActivityTextStyle returns the section it was opened for: -1 for the title and 1
                // for the notes. A missing style leaves both fields alone.
                int section = data.getIntExtra("section", 0);
                String textStyle = data.getStringExtra("textStyle");

                if (textStyle == null) {
                    return;
                }
                if (section == -1) {
                    titleStyle = textStyle;
                    CalendarHelper.applyTextStyle(activity, textStyle, nameField);
                } else {
                    // The notes style is reapplied only when it changed, while the title style is
                    // always reapplied.
                    if (!notesStyle.equals(textStyle)) {
                        notesStyle = textStyle;
                        CalendarHelper.applyTextStyle(activity, textStyle, notesField);
                    }
                }
            }

        } else if (requestCode == 3) {
            // A cancelled chooser or camera leaves the prepared camera entry empty, so it is
            // deleted the same way.
            if (Build.VERSION.SDK_INT >= 24) {
                // discard the pending camera output
                new ClearTempTask(activity).execute();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The focus is moved out of the name and notes fields first, so that exitOrHideKeyboard
        // leaves the screen the same way, before super.onBackPressed() runs.
        eventContainer.requestFocus();
        exitOrHideKeyboard();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below depend on their order. Screen metrics and categoryStore must exist
        // before loadEventFields, and the views must exist before any listener is set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_event);

        readScreenMetrics();

        // Read once here, and again on resume and after a permission answer, because ImageLoadTask
        // needs it.
        hasPermission = AppSettings.hasStoragePermission(activity);

        categoryStore = new CategoryPanel(activity);

        lockedColor = ContextCompat.getColor(this, R.color.colorBgLocked);

        // On recreation, editingEvent already holds the snapshot made by onSaveInstanceState, so
        // the intent is not read again and only editMode is restored.
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean("edit");
        } else {
            Intent intent = getIntent();
            if (intent != null && !intent.equals(lastIntent)) {
                // Must run before loadEventFields, because it sets editingEvent, editMode and
                // eventDate. A new intent starts from an empty form, not from a snapshot left by
                // an earlier screen that was left without clearing it.
                editingEvent = null;
                handleIncomingIntent(intent);
            }
        }

        // Binds the views before loadEventFields writes the stored event's text into them.
        findViews();

        // Must precede setupTextFields, which relies on eventDate, referenceYear, showYearAgeFlag and
        // isBirthday.
        loadEventFields();

        setupTextFields();

        setupPhotoButtons();

        setupForm();

        // A new event starts with the default selection. In edit mode, the id set by
        // loadEventFields is forced selected.
        updateDisplayState(!editMode, editMode);

        setupSaveButton();

    }

    /**
     * Wires cancel and save. Cancel leaves without saving, or only hides the keyboard while a text
     * field has focus. Save builds an Event from the form, stores it, records a kept picture
     * against it, sets RESULT_OK and finishes.
     */
    public void setupSaveButton() {

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitOrHideKeyboard();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank title makes the button do nothing. updateFooterColors shows it as
                // inactive.
                if (!hasName) {
                    return;
                }
                // An event needs a category, so category 1 is picked when none is selected.
                if (!categoryStore.hasSelection()) {
                    categoryStore.selectId(1);
                }
                Event event = buildEventFromForm();
                CelebrateDatabase db = CelebrateDatabase.getInstance(activity);
                if (editMode) {
                    db.updateEvent(activity, event);
                } else {
                    // A new event takes the id returned by insertEvent. The picture permission row
                    // below is filed under that id.
                    event.setId(db.insertEvent(activity, event));
                }
                // A picture whose access was kept is recorded with its event, so that
                // ActivityUriPermits lists it and isUriUnused sees it.
                if (pendingAttachment != null && pendingAttachment.getUriString().equals(photoPath)) {
                    // The check against photoPath skips the record when the kept picture was later
                    // replaced or deleted.
                    db.insertUriPermission(pendingAttachment.getUriString(), pendingAttachment.getTableId(), event.getId(), photoType);
                }

                // Marks the rating prompt as shown whenever a rating reminder is due at save time.
                if (AppSettings.rateReminderDue) {
                    AppSettings.ratingPrompted = true;
                }

                editMode = false;

                setResult(RESULT_OK, null);
                // Clears the static snapshot so that the next screen starts from its own intent,
                // and raises needsSync so other screens reload.
                editingEvent = null;
                AppSettings.needsSync = true;
                changed = false;
                if (fromWidget) {
                    Intent intent = new Intent(getBaseContext(), ActivityCalendar.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
                // Widgets are refreshed before finish(), after the database write has returned.
                WidgetUpdater.updateAll(activity);
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && !intent.equals(lastIntent)) {
            // The form was filled for the earlier intent, so a fresh screen is opened for this
            // one, whose onCreate reads it.
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        hasPermission = AppSettings.hasStoragePermission(activity);
        if (hasPermission) {
            launchImagePicker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        hasPermission = AppSettings.hasStoragePermission(activity);
        updateFooterColors();

        hideKeyboard();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        editingEvent = buildEventFromForm();
        outState.putBoolean("edit", editMode);
    }

    /**
     * Sets up the date line, the title and notes with their style buttons, the link field, and the
     * year and age row. It relies on eventDate, referenceYear, showYearAgeFlag, isBirthday and
     * editMode already being set.
     */
    void setupTextFields() {

        // No date came from the intent or from an event, so the key built from toDateKey(0L) is
        // used and the picker opens right away.
        if (eventDate == 0) {
            eventDate = CalendarHelper.toDateKey(0L);
            openDatePicker();
        }

        // Draws the date before any listener is attached, so the screen shows it even when no
        // picker opens.
        updateDateText();

        // date
        View.OnClickListener dateSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDatePicker();
            }
        };

        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon only switches between fixed and variable display. Switching to variable
                // with an empty spec makes updateDateText derive a spec from eventDate.
                isVariableDate = !isVariableDate;
                updateDateText();
            }
        });

        dateText.setOnClickListener(dateSelectListener);

        // title
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every edit. A title made only of spaces counts as empty, and
                // buildEventFromForm saves the trimmed text.
                hasName = nameField.getText().toString().trim().length() > 0;
                updateFooterColors();
            }
        });

        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Next on the title keyboard moves focus to the notes. Returning false lets the
                // default editor action run as well.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    notesField.requestFocus();
                }
                return false;
            }
        });

        // title style
        CalendarHelper.applyTextStyle(activity, titleStyle, nameField);
        // Both style buttons follow the same pattern: a locked background and a premium prompt
        // until text styles are purchased, then ActivityTextStyle for a result under request 5.
        View styleText = findViewById(R.id.title_style);
        if (!AppSettings.textStylesPurchased) {
            styleText.setBackgroundColor(lockedColor);
        }
        styleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppSettings.textStylesPurchased) {
                    // premium dialog
                    try {
                        PremiumDialogFragment dialog = new PremiumDialogFragment();
                        dialog.setMessageRes(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");

                    } catch (IllegalStateException ignore) {

                    }
                    return;
                }

                Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Section -1 tells onActivityResult to apply the returned style to the title. The
                // notes button sends 1.
                intent.putExtra("section", -1);
                intent.putExtra("textStyle", titleStyle);
                startActivityForResult(intent, 5);
            }
        });

        // notes
        notesField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // After focus arrives, the notes are scrolled to twice, at 200 and at 300 ms, each
                // time to the offset that accumulateTop computes at that moment. Losing focus
                // hides the keyboard.
                if (hasFocus) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollViewTo(notesField);
                        }
                    }, 200);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollViewTo(notesField);
                        }
                    }, 300);

                } else {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // scroll note text into view
        notesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit scrolls the notes back into view, so text typed at the bottom stays
                // visible.
                scrollViewTo(notesField);
            }
        });

        notesField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a drag moves inside the notes, the parent is told not to intercept
                // touches, so the field scrolls its own text instead of the ScrollView. Returning
                // false lets the field handle the event too.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;

            }
        });

        // note style
        CalendarHelper.applyTextStyle(activity, notesStyle, notesField);
        styleText = findViewById(R.id.text_style);
        if (!AppSettings.textStylesPurchased) {
            styleText.setBackgroundColor(lockedColor);
        }
        styleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppSettings.textStylesPurchased) {
                    // premium dialog
                    try {
                        PremiumDialogFragment dialog = new PremiumDialogFragment();
                        dialog.setMessageRes(R.string.dialog_premium_text_styles);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");

                    } catch (IllegalStateException ignore) {

                    }
                    return;
                }

                Intent intent = new Intent(getBaseContext(), ActivityTextStyle.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("section", 1);
                intent.putExtra("textStyle", notesStyle);
                startActivityForResult(intent, 5);
            }
        });

        // link
        linkField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same delayed double scroll and keyboard hiding as for the notes field.
                if (hasFocus) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollViewTo(linkField);
                        }
                    }, 200);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollViewTo(linkField);
                        }
                    }, 300);

                } else {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // scroll link text into view
        linkField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit of the link scrolls it back into view.
                scrollViewTo(linkField);
            }
        });

        // The year and age row is shown for a new event, or for an edited event that has a birth
        // year or is an anniversary. Otherwise it stays hidden. In edit mode, editingEvent is
        // non-null here, because editMode is set only after an event is loaded or its snapshot is
        // restored.
        if (!editMode || editingEvent.hasBirthYear() || editingEvent.getType() == Event.TYPE_ANNIVERSARY) {
            // make visible by default (new event or existing event for which category allows it)
            yearAgeContainer.setVisibility(View.VISIBLE);

            // birthday/anniversary
            updateYearAgeIcon();

            // Switches the icon and label between birthday and anniversary. The saved event takes
            // isBirthday.
            yearAgeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isBirthday = !isBirthday;
                    updateYearAgeIcon();

                }
            });

            updateYearAgeVisibility();

            // The checkbox shows or hides the year and age inputs without clearing them.
            // buildEventFromForm still reads the year field while it is hidden.
            yearAgeCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showYearAgeFlag = !showYearAgeFlag;
                    updateYearAgeVisibility();
                }
            });

            // The hint shows referenceYear, the reference the two fields are computed against.
            yearField.setHint(String.valueOf(referenceYear));
            // Each watcher converts its own field into the other one against referenceYear. An
            // emptied field empties the other one.
            yearField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    if (updatingFields) {
                        return;
                    }
                    // Both fields assume digits only and values that fit in an int. A year above
                    // referenceYear is clamped first, so the age is never negative. Example: with referenceYear
                    // 100 and year 60, the age shows 40.
                    if (yearField.getText().length() > 0) {
                        int year = Integer.parseInt(yearField.getText().toString());
                        if (year > referenceYear) {
                            year = referenceYear;
                        }
                        int age = referenceYear - year;
                        updatingFields = true;
                        ageField.setText(String.valueOf(age));
                        updatingFields = false;

                    } else {
                        updatingFields = true;
                        ageField.setText("");
                        updatingFields = false;
                    }
                }
            });

            ageField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    if (updatingFields) {
                        return;
                    }
                    if (ageField.getText().length() > 0) {
                        int age = Integer.parseInt(ageField.getText().toString());
                        // The inverse of the year watcher. With referenceYear 100 and age 40, the year
                        // becomes 60. No clamp is applied here.
                        int year = referenceYear - age;
                        updatingFields = true;
                        yearField.setText(String.valueOf(year));
                        updatingFields = false;

                    } else {
                        updatingFields = true;
                        yearField.setText("");
                        updatingFields = false;
                    }
                }
            });

            // Setting the year here runs the year watcher, which fills the age field. Example:
            // birth year 1990 with referenceYear 2020 shows an age of 30.
            if (editingEvent != null) {
                if (editingEvent.hasBirthYear()) {
                    yearField.setText(String.valueOf(editingEvent.getBirthYear()));
                }
            }

        } else {
            // hide if disabled
            yearAgeContainer.setVisibility(View.GONE);
        }

    }

    private void setupPhotoButtons() {

        // Until images are purchased, the overlay stays over the photo buttons and a tap on it
        // opens the premium prompt. Both photo buttons also ignore clicks in that state.
        if (AppSettings.imagesPurchased) {
            lockedOverlay.setVisibility(View.GONE);

        } else {
            lockedOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // premium dialog
                    try {
                        PremiumDialogFragment dialog = new PremiumDialogFragment();
                        dialog.setMessageRes(R.string.dialog_premium_pics);
                        dialog.setCancelable(true);
                        dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");

                    } catch (IllegalStateException ignore) {

                    }
                }
            });
        }

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppSettings.imagesPurchased) {
                    return;
                }
                // The first use shows a disclaimer and clears the flag. The held click is replayed
                // from onDialogPositiveClick.
                if (AppSettings.warningFirstImage) {
                    pendingClickView = view;
                    try {
                        ConfirmDialog dialog = new ConfirmDialog();
                        dialog.setLabels(R.string.disclaimer_title, R.string.warning_images, R.string.continue_);
                        dialog.show(getSupportFragmentManager(), "DialogInfo");
                        AppSettings.setBooleanPreference(activity, 9, false);

                    } catch (IllegalStateException ignore) {

                    }

                } else {

                    // index of grid button pressed
                    pendingSlot = Integer.parseInt((String) view.getTag());
                    // With storage access, the chooser opens at once. When the system suggests an
                    // explanation, a ConfirmDialog shows it and its confirmation asks for
                    // permission. Otherwise permission is asked for directly. Both requests use
                    // code 2, and onRequestPermissionsResult opens the picker once access is
                    // granted.
                    if (AppSettings.hasStoragePermission(activity)) {
                        launchImagePicker();

                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        try {
                            ConfirmDialog dialog = new ConfirmDialog();
                            dialog.setLabels(R.string.dialog_permits_title, R.string.dialog_permits_msg, R.string.continue_);
                            dialog.setCancelable(true);
                            dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");

                        } catch (IllegalStateException ignore) {

                        }

                    } else {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2);
                    }
                }

            }
        });

        onlinePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppSettings.imagesPurchased) {
                    return;
                }
                // The online picture button sets pendingClickView as well. The dialog asks for one
                // url, and its answer arrives in onDialogPositiveClick.
                pendingClickView = view;
                try {
                    OnlineMediaDialog dialog = new OnlineMediaDialog();
                    dialog.setUrlFieldCount(1);
                    dialog.setCancelable(true);
                    dialog.show(activity.getSupportFragmentManager(), "DialogOnlineMedia");

                } catch (IllegalStateException ignore) {

                }

            }
        });

        // Shows an existing photo when an edited event already has one.
        refreshPhotoPreview();
    }

    private void setupForm() {
        // Paints the color button from colorIndex, which loadEventFields has already set.
        applyCategoryColor(null);
        colorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditCategoryDialog dialog = new EditCategoryDialog();
                dialog.setCancelable(true);
                // Color-only mode hands over the current colorIndex. The answer comes back in the
                // isColorOnly branch of onDialogPositiveClick.
                dialog.setColorOnlyMode(colorIndex);
                dialog.show(getSupportFragmentManager(), "DialogEditCat");
                getSupportFragmentManager().executePendingTransactions();
            }
        });

        View deleteButton = findViewById(R.id.delete);
        if (editMode) {
            // delete event
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setLabels(R.string.dialog_confirm_delete, R.string.dialog_delete_event, R.string.delete);
                    // The dialog carries the event id, and that positive id is how
                    // onDialogPositiveClick tells an event delete from the other confirmations.
                    dialog.setEventId(editingEvent.getId());
                    dialog.setCancelable(true);
                    dialog.show(getSupportFragmentManager(), "DialogConfirmDelete");
                    getSupportFragmentManager().executePendingTransactions();
                }
            });

        } else {
            // hidden when creating a new event
            deleteButton.setVisibility(View.GONE);
        }

        // reminder
        reminderCheckbox.setChecked(true);
        // New events start with the reminder on. An edited event is checked only when its reminder
        // id is above -1.
        if (editingEvent != null) {
            reminderMinutes = editingEvent.getReminderId();
            reminderCheckbox.setChecked(reminderMinutes > -1);
        }
        findViewById(R.id.add_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole reminder row toggles the checkbox.
                reminderCheckbox.setChecked(!reminderCheckbox.isChecked());
            }
        });

        // move focus out of edit texts
        eventContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the empty background takes focus away from the text fields. This also
                // makes exitOrHideKeyboard leave instead of only hiding the keyboard.
                eventContainer.requestFocus();
            }
        });
    }

    public void updateFooterColors() {
        // The save button turns active only while the title is non-empty. The inactive icon color
        // depends on dark mode.
        if (hasName) {
            okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorFooterButton));
            okButton.setBackgroundColor(ContextCompat.getColor(this, R.color.footerOn));
        } else {
            if (AppSettings.isDarkMode) {
                okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorAccentDark));
            } else {
                okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorHeaderButtonOn));
            }
            okButton.setBackgroundColor(ContextCompat.getColor(this, R.color.footer));
        }
    }

    void findViews() {

        // Fetched here because later focus listeners and hideKeyboard use it.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        eventContainer = findViewById(R.id.event_container);
        scrollView = findViewById(R.id.scroll);

        calendarIcon = findViewById(R.id.calendar);
        dateText = findViewById(R.id.date);

        colorIcon = findViewById(R.id.color);

        categoryContainer = findViewById(R.id.cat_container);

        nameField = findViewById(R.id.name);
        notesField = findViewById(R.id.notes);

        reminderCheckbox = findViewById(R.id.reminder_checkbox);

        // year and age
        yearAgeContainer = findViewById(R.id.year_age_container);
        showYearAge = findViewById(R.id.show_year_age);
        yearAgeIcon = findViewById(R.id.year_age_icon);
        yearField = findViewById(R.id.year);
        ageField = findViewById(R.id.age_field);
        yearLabel = findViewById(R.id.year1);
        TextView ageLabel = findViewById(R.id.year2);
        TextView ageSuffixLabel = findViewById(R.id.year3);
        yearAgeCheckbox = findViewById(R.id.year_age_checkbox);
        addYearLabel = findViewById(R.id.add_year_label);

        // images
        imgContainer = findViewById(R.id.img_container);
        cameraButton = findViewById(R.id.folder_camera_button);
        onlinePicButton = findViewById(R.id.folder_onlinepic_button);
        lockedOverlay = findViewById(R.id.img_locked_bg);
        eventPhotoContainer = findViewById(R.id.event_photo_container);
        // The photo preview starts hidden. Its delete button hides it again and shows the empty
        // picture row.
        eventPhotoContainer.setVisibility(View.GONE);

        // link
        linkField = findViewById(R.id.link);

        okButton = findViewById(R.id.button_ok);
        okIcon = findViewById(R.id.icon_ok);
    }

    void loadEventFields() {
        // Copies the stored event, or the snapshot saved on recreation, into the fields and form
        // state. New events only get a random color index.
        if (editingEvent != null) {
            eventDate = editingEvent.getDateKey();
            isVariableDate = editingEvent.isRecurring();
            if (isVariableDate) {
                variableDate = editingEvent.getRecurringSpec();
            }

            // The selection is set before updateDisplayState, which onCreate calls with
            // forceSelect in edit mode.
            categoryStore.setSelectedId(editingEvent.getCategoryId());

            nameField.setText(editingEvent.getTitle());
            titleStyle = editingEvent.getTitleFont();
            // An event loaded here is treated as having a title, so the save button starts active.
            hasName = true;

            if (editingEvent.hasNotes()) {
                notesField.setText(editingEvent.getNotes());
            }
            notesStyle = editingEvent.getTextFont();

            if (editingEvent.hasUri()) {
                photoPath = editingEvent.getUri();
                photoType = editingEvent.getMediaType();
            }
            if (editingEvent.hasLink()) {
                linkField.setText(editingEvent.getLink());
            }

            colorIndex = editingEvent.getColorIndex();
            // -1 means the event has no color of its own. The category's color is used, or
            // category 1's color when the event has no category. buildEventFromForm writes a color
            // only when it differs from the selected category's color, so a color matching the
            // category is saved as unset.
            if (colorIndex == -1) {
                if (editingEvent.getCategory() != null) {
                    colorIndex = editingEvent.getCategory().getColorIndex();
                } else {
                    colorIndex = CategoryPanel.getCategory(1).getColorIndex();
                }
            }

            showYearAgeFlag = editingEvent.hasBirthYear();
            // Year and age are converted against the stored event's year rather than the current
            // year.
            referenceYear = editingEvent.getYear();
            isBirthday = editingEvent.isBirthday();

        } else {
            // A new event gets a random color index, which updateDisplayState keeps until a
            // category is tapped.
            colorIndex = ColorPalette.randomColorIndex();
        }
    }

    void readScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Read once at creation, so the sizes describe the orientation the screen was created in.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        isPortrait = screenWidth < screenHeight;

        // preview size: smaller screen dimension minus a margin
        imageSize = Math.min(screenWidth, screenHeight);
        // The preview takes the smaller screen side, minus ten times AppSettings.dp10Px. Example:
        // on 1080 × 1920 with dp10Px at 30, imageSize is 1080 − 300 = 780.
        imageSize -= AppSettings.dp10Px*10;
    }

    public void hideKeyboard() {
        // Only acts when some view has focus. Focus then moves to the container, so the field that
        // had it loses focus.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            eventContainer.requestFocus();
        }
    }

    void updateYearAgeIcon() {
        if (isBirthday) {
            yearAgeIcon.setImageResource(R.drawable.ic_bday);
            yearLabel.setText(R.string.born_in);
        } else {
            yearAgeIcon.setImageResource(R.drawable.ic_anniversary);
            yearLabel.setText(R.string.since);
        }
        yearAgeIcon.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
    }

    void updateDateText() {
        String dateString;
        if (isVariableDate) {
            // variable date
            calendarIcon.setImageResource(R.drawable.ic_date_vble);
            // A variable date without a spec derives one from eventDate and stores it in
            // variableDate. Later toggles and openDatePicker then reuse the same spec. A fixed
            // date leaves variableDate as it is.
            if (variableDate.isEmpty()) {
                dateString = CalendarHelper.formatWeekdayLabel(eventDate);
                variableDate = CalendarHelper.formatMonthWeekDay(eventDate);
            } else {
                dateString = CalendarHelper.formatDateSpec(variableDate);
            }
        } else {
            calendarIcon.setImageResource(R.drawable.ic_date_fix);
            dateString = CalendarHelper.formatShortDate(eventDate);
        }
        // The icon color is the same in both modes, and only the drawable changes.
        calendarIcon.setColorFilter(ContextCompat.getColor(activity, R.color.colorBlancoLight));
        dateText.setText(dateString);
    }

    void updateYearAgeVisibility() {
        // Keeps the checkbox in step with the flag, and shows either the inputs or the "add year"
        // label.
        yearAgeCheckbox.setChecked(showYearAgeFlag);
        if (showYearAgeFlag) {
            showYearAge.setVisibility(View.VISIBLE);
            addYearLabel.setVisibility(View.GONE);

        } else {
            showYearAge.setVisibility(View.GONE);
            addYearLabel.setVisibility(View.VISIBLE);
        }
    }

    void openDatePicker() {
        // A variable date opens the variable dialog, seeded with the spec when there is one and
        // otherwise with the numeric date. A fixed date opens a calendar picker when
        // AppSettings.dateInputFormat is 0, and the typed date input otherwise.
        if (isVariableDate) {
            VariableDateDialog dialog = new VariableDateDialog();
            dialog.setCancelable(true);
            if (!variableDate.isEmpty()) {
                dialog.setDateFromParts(eventDate, variableDate);
            } else {
                dialog.setDateFromValue(eventDate);
            }
            dialog.show(getSupportFragmentManager(), "DialogCalendar");
            getSupportFragmentManager().executePendingTransactions();

        } else if (AppSettings.dateInputFormat == 0) {
            // Devices up to API 22 use DatePickerFragment, which reports back through setListener
            // and setDateFromMillis.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                DatePickerDialogFragment datePickerFragment = new DatePickerDialogFragment();
                datePickerFragment.setCancelable(true);
                // A positive date key preselects the picker's date. Otherwise the picker keeps its
                // own default.
                if (eventDate > 0) {
                    datePickerFragment.setSelectedMillis(CalendarHelper.dateKeyToMillis(eventDate));
                }
                datePickerFragment.show(getSupportFragmentManager(), "DialogCalendar");
                getSupportFragmentManager().executePendingTransactions();

            } else {
                DatePickerFragment oldDatePicker = new DatePickerFragment();
                oldDatePicker.setCancelable(true);
                oldDatePicker.setListener(activity);
                if (eventDate > 0) {
                    oldDatePicker.setSelectedMillis(CalendarHelper.dateKeyToMillis(eventDate));
                }
                oldDatePicker.show(getSupportFragmentManager(), "DialogOldDatePicker");
                getSupportFragmentManager().executePendingTransactions();
            }

        } else {
            DateInputDialog dateInputDialog = new DateInputDialog();
            dateInputDialog.setCancelable(true);
            if (eventDate > 0) {
                dateInputDialog.setTimeMillis(CalendarHelper.dateKeyToMillis(eventDate));
            }
            dateInputDialog.show(getSupportFragmentManager(), "DialogDateInput");
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /* Reads the event or the date passed in the intent */
    private void handleIncomingIntent(Intent intent) {
        // Recording the intent first lets onCreate and onNewIntent skip it later. An eventId extra
        // loads that event, and editMode is set only when the event exists, so an unknown id opens
        // an empty new form. A date extra only presets eventDate for a new event.
        lastIntent = intent;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("eventId")) {
                // edit event
                int eventId = extras.getInt("eventId");
                CelebrateDatabase db = CelebrateDatabase.getInstance(this);
                editingEvent = db.getEvent(eventId);
                if (editingEvent != null) {
                    editMode = true;
                }
                // fromWidget is read only together with an eventId extra.
                fromWidget = extras.containsKey("fromWidget");

            } else if (extras.containsKey("date")) {
                eventDate = extras.getInt("date");
            }

        }
    }

    /**
     * Reads the file path and mime type of a picked uri from its provider. A failed query, missing
     * columns, or an empty path or type hands the uri to savePickedPhoto. An image with a real
     * path becomes a type 0 file photo, and anything else shows the empty data toast.
     */
    private void queryPickedUri(Uri pickedUri, int requestCode, Intent data) {

        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(pickedUri, projection, null, null, null);

        } catch (IllegalArgumentException | SecurityException ignore) {

        }
        if (cursor != null) {
            cursor.moveToFirst();
            int dataColumn = cursor.getColumnIndex(projection[0]);
            int mimeColumn = cursor.getColumnIndex(projection[1]);
            // The two columns must both be present and within the cursor's column count before
            // they are read.
            if (dataColumn <= -1 || mimeColumn <= -1 || cursor.getColumnCount() <= Math.max(dataColumn, mimeColumn)) {
                savePickedPhoto(pickedUri, requestCode, data);

            } else {
                String path = cursor.getString(dataColumn);
                String type = cursor.getString(mimeColumn);
                if (type == null) {
                    // A provider that gives no mime type falls back to the type on the returned
                    // intent.
                    type = data.getType();
                }
                if (path == null || path.isEmpty() || type == null || type.isEmpty()) {
                    savePickedPhoto(pickedUri, requestCode, data);

                } else {
                    // Only results from the photo chooser, request 3, with an image type are
                    // accepted.
                    if (requestCode == 3 && type.startsWith("image")) {
                        photoType = 0;
                        photoPath = path;

                    } else {
                        showEmptyDataToast();
                    }
                }
            }
            cursor.close();

        } else {
            savePickedPhoto(pickedUri, requestCode, data);
        }
    }

    /**
     * Routes a picked uri. On API 19 and up, a content uri is first unwrapped when it carries an
     * encoded media store uri. Its type is then asked from the resolver; an unknown type falls
     * through to the cursor query in queryPickedUri. Older versions and non-content uris always go
     * to the query.
     */
    private void handlePickedUri(Uri pickedUri, int requestCode, Intent data) {

        String pathSegment = pickedUri.toString();
        if (Build.VERSION.SDK_INT >= 19 && CalendarHelper.isContentUri(pathSegment)) {
            // unwrap an encoded media store uri
            if (pathSegment.contains("content%3A%2F%2Fmedia")) {
                int index = pathSegment.indexOf("content%3A%2F%2Fmedia");
                pathSegment = pathSegment.substring(index);
                try {
                    pathSegment = URLDecoder.decode(pathSegment, "UTF-8");
                    int ind = pathSegment.indexOf("external");
                    int mediaIndex = pathSegment.indexOf("media", ind);
                    int fileIndex = pathSegment.indexOf("file", ind);
                    ind = Math.max(mediaIndex, fileIndex);
                    if (ind > 0) {
                        ind = pathSegment.indexOf("/", pathSegment.indexOf("/", ind)+1);
                        if (ind > 0) {
                            pathSegment = pathSegment.substring(0, ind);
                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The type is asked for the original uri, not for the unwrapped one.
            String dataType = getContentResolver().getType(pickedUri);
            if (dataType != null) {
                // A content uri with a known type is kept only when it is an image. Other types
                // are dropped without a message. A media store image is kept as it is; another
                // provider's picture needs its access kept, or a copy (savePickedPhoto).
                if (dataType.startsWith("image")) {
                    if (CalendarHelper.isMediaUri(pathSegment)) {
                        photoType = 10;
                        photoPath = pathSegment;
                    } else {
                        savePickedPhoto(pickedUri, requestCode, data);
                    }
                }
            } else {
                queryPickedUri(pickedUri, requestCode, data);
            }

        } else {
            queryPickedUri(pickedUri, requestCode, data);
        }
    }

    private void showEmptyDataToast() {
        // Shown centered, for picks that yield no usable picture.
        Toast toast = Toast.makeText(this, R.string.error_empty_data, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /* Launches camera or image picker */
    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    private void launchImagePicker() {
        // Builds a chooser whose main choice is the gallery, with one explicit capture intent
        // added for each camera app. All capture intents write to the same output uri, and
        // pendingImagePath remembers it for onActivityResult. The result comes back under request
        // 3.
        List<Intent> cameraIntents = new ArrayList<>();
        PackageManager pm = getPackageManager();
        // FEATURE_CAMERA_ANY also counts front or external cameras; before API 17 only
        // FEATURE_CAMERA is checked.
        boolean hasCamera = Build.VERSION.SDK_INT > 16 ? pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) : pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // local image picker
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        if (hasCamera) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Several items may be returned, but onActivityResult uses only the first one.
                captureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            List<ResolveInfo> listCam = pm.queryIntentActivities(captureIntent, 0);
            Bundle bundle;
            Uri outputFileUri;
            // From API 24 the camera writes into a new MediaStore row, placed under Pictures and
            // the app name on API 29 and up. When inserting fails or returns null, a file from
            // BitmapUtils.createImageFile is used instead, whose bundle supplies "uri" and "path".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                outputFileUri = null;
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // photo will be in Pictures/app directory
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, BitmapUtils.createImageName(true));
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + File.separator + getString(R.string.app_name));

                        outputFileUri = getContentResolver().insert(MediaStore.Images.Media.getContentUri("external"), values);

                    } else {
                        outputFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }

                } catch (UnsupportedOperationException ignore) {

                }

                if (outputFileUri != null) {
                    pendingImagePath = outputFileUri.toString();

                } else {
                    bundle = BitmapUtils.createImageFile(activity);
                    outputFileUri = (Uri) bundle.get("uri");
                    pendingImagePath = bundle.getString("path");
                }

            } else {
                bundle = BitmapUtils.createImageFile(activity);
                outputFileUri = (Uri) bundle.get("uri");
                pendingImagePath = bundle.getString("path");
            }

            for (ResolveInfo res : listCam) {
                String packageName = res.activityInfo.packageName;
                Intent intent = new Intent(captureIntent);
                // Each camera app gets its own explicit intent, so each shows as a separate
                // chooser entry with the output extra.
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent picker = Intent.createChooser(galleryIntent, getString(R.string.add_picture));
        /* Add the camera options. */
        picker.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

        // The chooser opens with the gallery as its main choice and the camera intents as extra
        // entries.
        startActivityForResult(picker, 3);
    }

    /* Record last relevant content */
    private Event buildEventFromForm() {
        // Reads every form field into a fresh Event, used both for saving and for the recreation
        // snapshot.
        Event event = new Event();
        event.setDateKey(eventDate);
        if (isVariableDate) {
            event.setRecurringSpec(variableDate);
        } else {
            event.setRecurringSpec("");
        }
        // An empty year field is stored as 99999. The field takes digits only, since anything else
        // would make parseInt throw.
        event.setBirthYear(yearField.getText().length() > 0 ? Integer.parseInt(yearField.getText().toString()) : 99999);
        event.setBirthday(isBirthday);
        event.setCategoryId(categoryStore.getSelectedCategory().getId());
        // The color is written only when it differs from the selected category's color. Otherwise
        // the event keeps no color of its own, and loadEventFields later resolves it from the
        // category.
        if (colorIndex != categoryStore.getSelectedCategory().getColorIndex()) {
            event.setColorIndex(colorIndex);
        }
        event.setTitle(nameField.getText().toString().trim());
        event.setTitleFont(titleStyle);

        String notesContent = notesField.getText().toString().trim();
        // Empty notes are left unset rather than stored as an empty string.
        if (!notesContent.isEmpty()) {
            event.setNotes(notesContent);
        }
        event.setTextFont(notesStyle);

        event.setUri(photoPath);
        event.setMediaType(photoType);
        event.setLink(linkField.getText().toString().trim());

        int reminder = -1;
        if (reminderCheckbox.isChecked()) {
            // Unchecked saves -1. Checked keeps the loaded reminder id, or uses 0 when there was
            // none.
            reminder = reminderMinutes > -1 ? reminderMinutes : 0;
        }
        event.setReminderId(reminder);

        // The id is copied only in edit mode, so a new event gets its id from insertEvent.
        if (editMode && editingEvent != null && editingEvent.getId() > -1) {
            // keep the id of the edited event
            event.setId(editingEvent.getId());
        }
        return event;
    }

    private void startPhotoImport() {
        // Clearing the uri after starting the copy keeps a second confirmation from importing it
        // twice.
        if (pendingUri != null) {
            // copy the picked content into app storage
            new ImportPhotoTask(this, pendingUri).execute();
            pendingUri = null;
        }
    }

    private void refreshPhotoPreview() {
        // Draws only when there is a photo. ImageLoadTask loads it into the photo container in the
        // background, and the empty picture row is hidden meanwhile.
        if (photoPath != null && photoType > -1) {
            imgContainer.setVisibility(View.GONE);
            new ImageLoadTask(activity, eventPhotoContainer, photoPath, photoType, imageSize, hasPermission).execute();
            // The delete button hides the preview, brings back the empty row and the locked
            // overlay when needed, and clears the photo fields.
            eventPhotoContainer.findViewById(R.id.note_pic_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    eventPhotoContainer.setVisibility(View.GONE);
                    imgContainer.setVisibility(View.VISIBLE);
                    if (!AppSettings.imagesPurchased) {
                        lockedOverlay.setVisibility(View.VISIBLE);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Releases read and write access only for the picture whose access this
                        // screen kept, and only when isUriUnused finds no stored event using it.
                        if (pendingAttachment != null && photoPath.equals(pendingAttachment.getUriString())) {
                            /* release persistable perms */
                            CelebrateDatabase db = CelebrateDatabase.getInstance(activity);
                            if (db.isUriUnused(photoPath)) {
                                getContentResolver().releasePersistableUriPermission(pendingAttachment.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            pendingAttachment = null;
                        }
                    }
                    // remove photo
                    photoPath = null;
                    // Resetting the type to -1 keeps refreshPhotoPreview from drawing the removed
                    // photo.
                    photoType = -1;
                }
            });
        }
    }

    /**
     * On API 19 and up, keeps long-term access to an image picked from a content provider and uses
     * the uri itself as the photo, with type 10. A non-image type, a non-chooser result, or an
     * older API version shows the empty data toast instead.
     */
    private void savePickedPhoto(Uri pickedUri, int requestCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String mimeType = getContentResolver().getType(pickedUri);
            int type = (requestCode == 3 && mimeType != null
                    && mimeType.startsWith("image")) ?
                    10 : -1;
            if (type > -1) {
                try {
                    // Pictures from the downloads provider are used without keeping access or
                    // recording an attachment.
                    if (!pickedUri.toString().startsWith("content://com.android.providers.downloads")) {
                        // Only the read and write grants that the result intent actually carries
                        // are asked to persist.
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        String uri = pickedUri.toString();
                        CelebrateDatabase db = CelebrateDatabase.getInstance(activity);
                        // Access is taken only when no stored event uses this uri yet. Otherwise
                        // the grant already kept is reused.
                        if (db.isUriUnused(uri)) {
                            // first time this file is used, set persistable permissions
                            getContentResolver().takePersistableUriPermission(pickedUri, takeFlags);
                        }
                        // A new event passes -1 here. The save button files the record under
                        // event.getId() instead.
                        long eventId = -1;
                        if (editingEvent != null) {
                            eventId = editingEvent.getId();
                        }
                        pendingAttachment = new EventSummary(pickedUri.toString(), EventSummary.TYPE_EVENT,
                                eventId, type);
                    }
                    // Set only when no SecurityException was thrown. On failure, pendingUri takes
                    // the uri, and onActivityResult offers to copy the picture.
                    photoPath = pickedUri.toString();
                    photoType = type;

                } catch (SecurityException ignore) {
                    // import to internal storage
                    pendingUri = pickedUri;
                }

            } else {
                showEmptyDataToast();
            }
        } else {
            showEmptyDataToast();
        }
    }

    private void applyCategoryColor(Category category) {
        // Null means "show colorIndex as it is": a throwaway Category is built around it. A real
        // category instead makes its color the event's color.
        if (category == null) {
            category = new Category("", colorIndex, 0);
        } else {
            colorIndex = category.getColorIndex();
        }
        // mutate() gives this view its own drawable, so recoloring it leaves other users of the
        // same drawable unchanged.
        GradientDrawable drawable = (GradientDrawable) colorIcon.getBackground().getCurrent().mutate();
        drawable.setColor(category.getBackgroundColor());
        drawable.setStroke(AppSettings.strokeWidth, category.getAccentColor());
        colorIcon.setBackground(drawable);
    }

    private void toggleCategorySelection(ViewGroup categoryView, Category category) {
        // Flips one category button between selected and unselected, recoloring its fill,
        // elevation and label background. Only turning a button on writes the id into
        // categoryStore.
        TextView buttonText = categoryView.findViewById(R.id.button_text);
        // The background is reset to the full icon shape first, so the drawable cast below always
        // works on a GradientDrawable.
        categoryView.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_icon_full));
        GradientDrawable drawable = (GradientDrawable) categoryView.getBackground().getCurrent().mutate();
        if (categoryView.isActivated()) {
            categoryView.setActivated(false);
            drawable.setColor(category.getFillColor());
            androidx.core.view.ViewCompat.setElevation(categoryView, AppSettings.buttonElevation);
        } else {
            categoryView.setActivated(true);
            drawable.setColor(category.getAccentColor());
            androidx.core.view.ViewCompat.setElevation(categoryView, AppSettings.buttonElevationSelected);
            categoryStore.setSelectedId(category.getId());
        }
        categoryView.setBackground(drawable);

        // label background follows the selection state
        GradientDrawable textDrawable = (GradientDrawable) buttonText.getBackground().getCurrent().mutate();
        // The label follows the new state: the category's background color when selected, and the
        // plain color otherwise.
        if (categoryView.isActivated()) {
            textDrawable.setColor(category.getBackgroundColor());
        } else {
            textDrawable.setColor(ContextCompat.getColor(activity, R.color.colorBlanco));
        }
        buttonText.setBackground(textDrawable);
    }

    private void scrollViewTo(View view) {
        // Scrolls to the view's offset inside the scroll content. A null view is ignored.
        if (view != null) {
            Point offset = new Point();
            accumulateTop(view.getParent(), view, offset);
            scrollView.smoothScrollTo(0, offset.y);
        }
    }

    /* Adds the top positions of the view and its parents up to the scroll view */
    private void accumulateTop(ViewParent parent, View child, Point offset) {
        // The sum stops at the direct child of scrollView, so the view must sit inside scrollView.
        // Example: a field at top 40, inside a layout at top 300 that is the scroll view's child,
        // gives 340.
        ViewGroup group = (ViewGroup) parent;
        offset.y += child.getTop();
        if (!group.equals(scrollView)) {
            accumulateTop(group.getParent(), group, offset);
        }
    }

    /* ========================== Auxiliary methods ============================================== */

    private void exitOrHideKeyboard() {

        // With focus in the title or the notes, only the keyboard closes, so a first back press or
        // cancel does not leave. Leaving does not save. It clears the static snapshot, raises
        // needsSync after category changes, and returns to the calendar when the screen was opened
        // from a widget.
        if (nameField.hasFocus() || notesField.hasFocus()) {
            hideKeyboard();
            return;
        }
        if (changed) {
            AppSettings.needsSync = true;
        }
        editingEvent = null;
        changed = false;
        if (fromWidget) {
            Intent intent = new Intent(getBaseContext(), ActivityCalendar.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Deletes the gallery entry that launchImagePicker created for the camera, off the main
     * thread. The WeakReference keeps the task from holding a closed screen, and nothing runs once
     * the screen is finishing.
     */
    private static class ClearTempTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ActivityEditEvent> activityRef;

        ClearTempTask(ActivityEditEvent activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final ActivityEditEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // The static path is cleared after deletion, so a later camera result finds no target
            // and leaves the photo as it was.
            if (pendingImagePath != null) {
                MediaUriUtils.deleteGalleryEntry(activity, pendingImagePath);
                pendingImagePath = null;
            }
            return null;
        }
    }

    /**
     * Copies a picked uri whose access could not be kept into app storage. The photo fields and
     * the preview are set on the main thread once the copy ends.
     */
    private static class ImportPhotoTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityEditEvent> activityRef;
        Uri pickedUri;
        String savedPath = null;
        boolean isImage = false;

        ImportPhotoTask(ActivityEditEvent activity, Uri pickedUri) {
            activityRef = new WeakReference<>(activity);
            this.pickedUri = pickedUri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final ActivityEditEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            final ContentResolver contentResolver = activity.getContentResolver();
            if (pickedUri != null) {
                String mimeType;
                InputStream fileStream;
                String fileName;
                try {
                    fileStream = contentResolver.openInputStream(pickedUri);
                    if (fileStream != null) {
                        mimeType = contentResolver.getType(pickedUri);
                        // A missing mime type is taken as text, so isImage stays false and the
                        // copy keeps the current photoType.
                        if (mimeType == null) {
                            mimeType = "text/plain";
                        }
                        fileName = pickedUri.getLastPathSegment();
                        // The uri's last segment is used as the file name when it holds a dot, as
                        // in "IMG_1.jpg". A segment without one, such as "1234", asks
                        // BitmapUtils.getFileName to build a name from the mime type.
                        fileName = (fileName == null || !fileName.contains(".")) ? BitmapUtils.getFileName(contentResolver, pickedUri, mimeType) : fileName;
                        savedPath = FileStorage.saveToStorage(activity, fileStream, fileName);
                        // The photo fields are set in onPostExecute, on the UI thread.
                        isImage = mimeType.startsWith("image");
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            final ActivityEditEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // A null savedPath means the stream could not be opened, or the copy did not return a
            // path.
            if (savedPath != null) {
                activity.photoPath = savedPath;
                // Only an image sets type 0. Other content keeps the previous photoType, so it may
                // stay -1, and then the preview draws nothing.
                if (isImage) {
                    activity.photoType = 0;
                }
                // show preview
                activity.refreshPhotoPreview();

                // make photo available in gallery
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The copy is a plain file, so it is scanned through a file uri.
                Uri contentUri = Uri.fromFile(new File(savedPath));
                mediaScanIntent.setData(contentUri);
                activity.sendBroadcast(mediaScanIntent);

            } else {
                // the picked content could not be read or copied
                activity.showEmptyDataToast();
            }
        }

    }

    /**
     * Writes a category insert, update or delete in the background. It then retags a new
     * category's button with the database id, reloads the categories, and fixes the selection.
     */
    private static class SaveCategoryTask extends AsyncTask<Category, Void, Integer> {

        Category category;
        CelebrateDatabase database;
        boolean isNewCategory;
        private final WeakReference<ActivityEditEvent> activityRef;

        SaveCategoryTask(ActivityEditEvent activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Category... params) {
            category = params[0];
            // Read before the activity check, so onPostExecute knows the case even when no write
            // happened.
            isNewCategory = category.getId() == -1;

            final ActivityEditEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return -1;
            }
            // either insert or update
            database = CelebrateDatabase.getInstance(activity);
            // upsertCategory's result comes back as the new id. A result of -1 skips the
            // retagging.
            return (int) database.upsertCategory(category);
        }

        @Override
        protected void onPostExecute(final Integer newCategoryId) {
            super.onPostExecute(newCategoryId);
            final ActivityEditEvent activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The category still has id -1 at this point, so its button is tagged "cat-1". When
            // the button is not laid out yet, one more attempt runs after one second.
            if (isNewCategory && newCategoryId > -1) {
                ViewGroup categoryContainer = activity.findViewById(R.id.cat_container);
                View newView = categoryContainer.findViewWithTag("cat" + category.getId());
                if (newView != null) {
                    newView.setTag("cat" + newCategoryId);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup categoryContainer = activity.findViewById(R.id.cat_container);
                            // The id is already the stored one here, so the temporary tag is
                            // looked up.
                            View newView = categoryContainer.findViewWithTag("cat-1");
                            if (newView != null) {
                                newView.setTag("cat" + String.valueOf(newCategoryId));
                            }
                        }
                    }, 1000);
                }
                // The id is swapped only after the tag lookup above, which relies on the -1 id.
                category.setId(newCategoryId);
            }

            // Reloads the static category list from the database, so CategoryPanel.getCategory
            // sees the stored ids.
            CategoryPanel.loadCategories(database);

            if (isNewCategory) {
                // The temporary -1 leaves the selection, and the stored id takes its place.
                activity.categoryStore.deselectId(Integer.valueOf(-1));    // drop the temporary id
                activity.categoryStore.selectId(newCategoryId);
            } else {
                // Same rule as in the update branch of onDialogPositiveClick: the edited category
                // stays forced selected only while it is the single selection.
                boolean forceToSelect = activity.categoryStore.isMultiSelection() || activity.categoryStore.getSelectedCategory().getId() != category.getId();
                activity.updateDisplayState(forceToSelect, !forceToSelect);
            }
        }
    }
}
