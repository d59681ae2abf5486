/*
 * Drives ActivityEditEvent under Robolectric the way the app reaches it: either through the
 * calendar's add button or through an eventId extra, followed by real clicks on its views and
 * dialogs. Results are checked in CelebrateDatabase and WorkManager as well as on screen. Every
 * test starts from AppTestSupport.freshProcess and a freshly started calendar, so the database
 * singleton, purchases and AppSettings statics begin the same way each time. The helpers rely on a
 * fixed order: open or begin sets the editor field, dialog idles the looper before looking a
 * fragment up by tag, and click and press idle again so posted work has landed before the next
 * assertion.
 */
package com.belrafen.celebrate;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.model.EventReminder;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.utils.CategoryPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/** Issue 7: creating, editing and deleting an event in ActivityEditEvent, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditEventTest {

    /**
     * A content URI under an authority that pick registers its own provider for, so the editor
     * sees a picture owned by another app.
     */
    private static final Uri PICTURE = Uri.parse("content://org.example.pictures/cake.png");
    /**
     * The calendar stays alive for the whole test, because it launched the editor and is the
     * context used for the database and WorkManager.
     */
    private ActivityCalendar calendar;
    private CelebrateDatabase db;
    /**
     * Replaced on every open, so helpers always act on the most recently opened editor; a test
     * that reopens an event loses the previous instance.
     */
    private ActivityEditEvent editor;
    /**
     * Kept by openNew so the first test can hand the editor's result back to the calendar with the
     * same intent.
     */
    private Intent started;

    /** As Android answers a grant that was not made persistable. */
    @Implements(ContentResolver.class)
    public static class NoPersistableGrants extends ShadowContentResolver {
        /**
         * Every call throws, whatever the URI or flags, so any attempt to keep a grant fails and
         * the editor must take its other path.
         */
        @Implementation
        protected void takePersistableUriPermission(Uri uri, int modeFlags) {
            throw new SecurityException("No persistable permission grants found for " + uri);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the calendar starts, so the calendar is built on reset state.
        AppTestSupport.freshProcess();
        calendar = AppTestSupport.startCalendar().get();
        // Taken from the calendar context so tests read the same store the editor writes to.
        db = CelebrateDatabase.getInstance(calendar);
    }

    private void open(Intent intent) {
        // setup runs create, start, resume and makes the activity visible; the idle afterwards
        // lets dialogs that the editor shows by itself attach before any lookup.
        editor = Robolectric.buildActivity(ActivityEditEvent.class, intent).setup().get();
        AppTestSupport.idle();
    }

    /** The calendar's "+" button: a new event, whose date dialog opens by itself. */
    private void openNew() {
        calendar.findViewById(R.id.button_add).performClick();
        // The intent is read from the calendar's started-activity queue, so the editor opens with
        // exactly the extras the app puts on it.
        open(started = Shadows.shadowOf(calendar).getNextStartedActivity());
    }

    /** A new event on today's date, as the date dialog's OK gives it. */
    private void begin() {
        openNew();
        // Pressing OK without changing the picker keeps its preset day, so begin leaves the editor
        // on its starting date.
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
    }

    private void openEvent(int id) {
        // Unlike openNew, this builds the intent here, so no result is routed back to the
        // calendar.
        open(new Intent(calendar, ActivityEditEvent.class).putExtra("eventId", id));
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    /**
     * Sets the text without idling, so watchers fire synchronously but posted work waits for the
     * next click or press.
     */
    private void type(int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return editor.findViewById(id).getVisibility();
    }

    private void saveAs(String name) {
        type(R.id.name, name);
        click(R.id.button_ok);
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T dialog(String tag) {
        AppTestSupport.idle();
        // The unchecked cast means a tag bound to a different dialog class fails at the caller's
        // assignment, not here.
        T d = (T) editor.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is used as the message, so a missing dialog names itself in the failure.
        assertNotNull(tag, d);
        return d;
    }

    private static void press(DialogFragment d, int buttonId) {
        d.getDialog().findViewById(buttonId).performClick();
        AppTestSupport.idle();
    }

    /**
     * Takes id and value pairs and writes each value as its decimal text; an odd-length array
     * throws on the last missing value.
     */
    private static void fill(DialogFragment d, int... idsAndTexts) {
        // Each setText runs the dialog's watchers immediately, which is why tests read the toast
        // straight after a fill with no press.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) d.getDialog().findViewById(idsAndTexts[i])).setText(String.valueOf(idsAndTexts[i + 1]));
    }

    /** The view that holds a text, or its parent button. */
    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, including styled text, and the parent
        // is returned so a caller clicks the button around the label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (View) view.getParent();
        // Depth-first over children; the loop guard stops at leaves, and the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        // Null when no TextView in the subtree has that exact text.
        return null;
    }

    private List<Event> events() {
        // Read straight from the database, so checks do not depend on what the editor shows; two
        // tests index into this list by position.
        return db.queryEvents(null, 0, 0, "ASC");
    }

    private Event saved() {
        // Asserts exactly one stored event before returning it, so a duplicate insert fails here;
        // each call queries twice.
        assertEquals(1, events().size());
        return events().get(0);
    }

    private WorkInfo.State job(EventReminder reminder) throws Exception {
        // Blocks on the future for the work item recorded under the reminder's UUID and returns
        // its state.
        return WorkManager.getInstance(calendar).getWorkInfoById(reminder.getUuid()).get().getState();
    }

    /** Answers the picture chooser with a picture of another app's provider. */
    private void pick() {
        // The provider is created under the picture's authority so the URI resolves as another
        // app's content.
        Robolectric.buildContentProvider(AppTestSupport.PictureProvider.class).create(PICTURE.getAuthority());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is encoded once; the supplier below hands out a new stream over the same
        // bytes on every open, so repeated reads all succeed.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Shadows.shadowOf(editor.getContentResolver()).registerInputStreamSupplier(PICTURE, () -> new ByteArrayInputStream(png.toByteArray()));
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        // The chooser must be the newest activity started for a result, and its request code must
        // match, or the editor's result handler would ignore the answer.
        assertEquals(3, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The result carries both read and persistable flags, so the editor may try to keep
        // access; NoPersistableGrants makes that attempt fail.
        Intent data = new Intent().setData(PICTURE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        Shadows.shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, data);
        AppTestSupport.idle();
    }

    /** Pictures bought; a new event; the camera button after its one-time disclaimer; a picture picked. */
    private void pickFirstPicture() {
        // The purchase is restored before the editor opens, so the camera button opens the chooser
        // instead of the locked path.
        AppTestSupport.buyThroughRestore("p_clb_images");
        begin();
        click(R.id.folder_camera_button);
        // The disclaimer appears only on the first use, so pick must follow its OK; later picks in
        // the same test skip it.
        press(dialog("DialogInfo"), R.id.dialog_button_positive);
        pick();
    }

    @Test
    public void newEventIsSavedOnlyWithANameAndShownByTheCalendar() throws Exception {
        // A new event has no delete button.
        openNew();
        assertEquals(View.GONE, visibility(R.id.delete));
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        type(R.id.notes, "Cake");
        // Saving with no name, and then with only spaces, must leave the editor open and store
        // nothing.
        click(R.id.button_ok);
        saveAs("   ");
        assertFalse(editor.isFinishing());
        assertTrue(events().isEmpty());

        type(R.id.link, "https://example.org");
        // Category chips are found by tag within the container; tag cat3 is expected back as
        // category id 3.
        editor.findViewById(R.id.cat_container).findViewWithTag("cat3").performClick();
        // The surrounding spaces are trimmed before saving, so the title is stored as "Ana".
        saveAs(" Ana ");
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        Event event = saved();
        assertEquals("Ana", event.getTitle());
        assertEquals("Cake", event.getNotes());
        assertEquals("https://example.org", event.getLink());
        assertEquals(3, event.getCategoryId());
        // The date key is compared with CalendarHelper.toDateKey(0L), which is what begin's
        // untouched picker yields under this test setup.
        assertEquals(CalendarHelper.toDateKey(0L), event.getDateKey());
        // The reminder is on by default: a Reminders row and a queued job.
        assertEquals(WorkInfo.State.ENQUEUED, job(db.getReminderForEvent(event.getId())));

        // Returning the result through the intent the calendar launched makes the calendar
        // refresh, after which the new title appears in its event list.
        Shadows.shadowOf(calendar).receiveResult(started, Activity.RESULT_OK, null);
        AppTestSupport.idle();
        assertNotNull(find(calendar.findViewById(R.id.event_list), "Ana"));
    }

    @Test
    public void yearAndAgeFollowEachOtherAndAnEditIsSavedInPlace() throws Exception {
        begin();
        // Ticking the box shows the year and age row; the icon click then changes the label to the
        // born_in text.
        click(R.id.year_age_checkbox);
        assertEquals(View.VISIBLE, visibility(R.id.show_year_age));
        click(R.id.year_age_icon);
        assertEquals(editor.getString(R.string.born_in), text(R.id.year1));
        type(R.id.year, "1990");
        // Year and age fill each other in: with currentYear 2025, typing 1990 shows age 35, and
        // typing age 40 then sets the year to 1985.
        assertEquals(String.valueOf(AppSettings.currentYear - 1990), text(R.id.age_field));
        type(R.id.age_field, "40");
        String birthYear = String.valueOf(AppSettings.currentYear - 40);
        assertEquals(birthYear, text(R.id.year));
        saveAs("Ana");
        int id = saved().getId();
        // The reminder is fetched before the edit because the edit deletes its row, and its UUID
        // is still needed to check the job.
        EventReminder reminder = db.getReminderForEvent(id);

        openEvent(id);
        assertEquals(birthYear, text(R.id.year));
        // On an event that already has a reminder, add_reminder turns it off, as the assertions
        // after the save show.
        click(R.id.add_reminder);
        saveAs("Ana B");
        Event event = saved();
        // The same id proves the save updated the row instead of inserting a second one, which
        // saved would also reject.
        assertEquals(id, event.getId());
        assertEquals("Ana B", event.getTitle());
        assertEquals(birthYear, String.valueOf(event.getBirthYear()));
        assertTrue(event.isBirthday());
        assertFalse(event.hasReminder());
        assertNull(db.getReminder(reminder.getId()));
        assertEquals(WorkInfo.State.CANCELLED, job(reminder));

        // Reopening checks that the name, year, birthday box and reminder box all load from the
        // stored row.
        openEvent(id);
        assertEquals("Ana B", text(R.id.name));
        assertEquals(birthYear, text(R.id.year));
        assertTrue(((CheckBox) editor.findViewById(R.id.year_age_checkbox)).isChecked());
        assertFalse(((CheckBox) editor.findViewById(R.id.reminder_checkbox)).isChecked());
    }

    @Test
    public void birthdaysPickedBeforeAddYearReadsBornIn() {
        begin();
        // The category is chosen before the year box is ticked, and the label still reads born_in.
        editor.findViewById(R.id.cat_container).findViewWithTag("cat2").performClick();
        click(R.id.year_age_checkbox);
        assertEquals(editor.getString(R.string.born_in), text(R.id.year1));
    }

    @Test
    public void deleteAsksThenRemovesTheEventItsReminderAndItsJob() throws Exception {
        begin();
        saveAs("Ana");
        // The reminder is read before deleting so its row and job can be checked after the event
        // is gone.
        EventReminder reminder = db.getReminderForEvent(saved().getId());
        openEvent(saved().getId());
        click(R.id.delete);
        press(dialog("DialogConfirmDelete"), R.id.dialog_button_positive);
        assertTrue(events().isEmpty());
        assertNull(db.getReminder(reminder.getId()));
        assertEquals(WorkInfo.State.CANCELLED, job(reminder));
        assertTrue(editor.isFinishing());
        // RESULT_OK also closes the detail screen that opened the editor.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
    }

    @Test
    public void datePickersSwitchRefuseMissingDaysAndSaveTheChosenDate() {
        openNew();
        // The neutral button switches to the typed dialog and stores that choice as
        // dateInputFormat 1.
        press(dialog("DialogCalendar"), R.id.dialog_button_neutral);
        assertEquals(1, AppSettings.dateInputFormat);
        DialogFragment input = dialog("DialogDateInput");
        fill(input, R.id.input_year, 2027, R.id.input_month, 2, R.id.input_day, 30);
        // Filling February 30 raises the toast and clears the day field straight away, before OK,
        // so only the day must be retyped.
        assertEquals(editor.getString(R.string.error_date_nonexistent, "Feb", 30), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) input.getDialog().findViewById(R.id.input_day)).getText().toString());
        fill(input, R.id.input_day, 28);
        press(input, R.id.dialog_button_positive);
        assertEquals(CalendarHelper.formatShortDate(20270228), text(R.id.date));

        // The setting now opens the typed dialog; its "Calendar" button goes back to the picker,
        // whose OK keeps the preset day.
        click(R.id.date);
        press(dialog("DialogDateInput"), R.id.dialog_button_neutral);
        assertEquals(0, AppSettings.dateInputFormat);
        // The picker opens on the typed date, so its OK saves 20270228 unchanged.
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        saveAs("Ana");
        assertEquals(20270228, saved().getDateKey());
    }

    @Test
    public void aTypedMonthWithoutThePresetDayAsksForADay() {
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_neutral);
        DialogFragment input = dialog("DialogDateInput");
        fill(input, R.id.input_year, 2027, R.id.input_month, 1, R.id.input_day, 31);
        // January 31 is valid, so OK closes and sets the date.
        press(input, R.id.dialog_button_positive);
        click(R.id.date);
        input = dialog("DialogDateInput");
        // Changing only the month to April keeps day 31, which April lacks, so the dialog warns
        // and asks for another day.
        fill(input, R.id.input_month, 4);
        assertEquals(editor.getString(R.string.error_date_nonexistent, "Apr", 31), ShadowToast.getTextOfLatestToast());
        fill(input, R.id.input_day, 30);
        press(input, R.id.dialog_button_positive);
        assertEquals(CalendarHelper.formatShortDate(20270430), text(R.id.date));
    }

    /** The picker of devices up to Android 5.1, opened as the editor opens it there. */
    @Test
    public void oldDatePickerOffersTheTypedDialog() {
        begin();
        // The fragment is shown by hand with the editor as its listener, standing in for the
        // editor's own path on old devices.
        DatePickerFragment old = new DatePickerFragment();
        old.setListener(editor);
        old.show(editor.getSupportFragmentManager(), "DialogOldDatePicker");
        AppTestSupport.idle();
        // The neutral button of the platform dialog carries the R.string.text label and opens the
        // typed dialog, setting dateInputFormat to 1.
        Button text = ((android.app.AlertDialog) old.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(editor.getString(R.string.text), text.getText().toString());
        text.performClick();
        assertNotNull(dialog("DialogDateInput"));
        assertEquals(1, AppSettings.dateInputFormat);
    }

    /** The old picker is recreated with its screen, as on rotation; its OK then reports to the new screen. */
    @Test
    public void oldDatePickerRecreatedWithItsScreenStillSetsTheDate() {
        calendar.findViewById(R.id.button_add).performClick();
        // A controller is kept, unlike open, so the same screen can be recreated later.
        ActivityController<ActivityEditEvent> screen = Robolectric.buildActivity(ActivityEditEvent.class,
                Shadows.shadowOf(calendar).getNextStartedActivity()).setup();
        editor = screen.get();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        DatePickerFragment old = new DatePickerFragment();
        old.setListener(editor);
        old.show(editor.getSupportFragmentManager(), "DialogOldDatePicker");
        AppTestSupport.idle();
        // recreate destroys and rebuilds the activity, and the fragment manager restores the
        // picker under its tag without setListener being called again.
        editor = screen.recreate().get();
        DatePickerFragment again = dialog("DialogOldDatePicker");
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) again.getDialog();
        // DatePicker months run from 0, so month 3 is April and the expected key is 20270409.
        picker.getDatePicker().updateDate(2027, 3, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(CalendarHelper.formatShortDate(20270409), text(R.id.date));
    }

    @Test
    public void variableDateIsPickedFromThreeListsAndFollowsANewFixedDay() {
        begin();
        // Varying, back to fixed, then another day: the varying code must follow that day.
        click(R.id.calendar);
        // The first click makes the date varying and the second makes it fixed again; the next
        // date change must then feed the varying code.
        click(R.id.calendar);
        click(R.id.date);
        press(dialog("DialogCalendar"), R.id.dialog_button_neutral);
        DialogFragment input = dialog("DialogDateInput");
        fill(input, R.id.input_year, 2027, R.id.input_month, 1, R.id.input_day, 5);
        press(input, R.id.dialog_button_positive);
        // A third click converts the new fixed day, 2027-01-05, so the label comes from
        // formatWeekdayLabel for that day.
        click(R.id.calendar);
        assertEquals(CalendarHelper.formatWeekdayLabel(20270105), text(R.id.date));

        click(R.id.date);
        // In varying mode the dialog under the DialogCalendar tag is a VariableDateDialog.
        VariableDateDialog variable = dialog("DialogCalendar");
        // Pairs of list button id and the option tag to tap in DialogOptions; the three choices
        // together must produce the spec "5-5-1".
        int[] choices = {R.id.ordinal, 4, R.id.weekday, 1, R.id.month, 4};
        for (int i = 0; i < choices.length; i += 2) {
            press(variable, choices[i]);
            dialog("DialogOptions").getDialog().findViewById(R.id.radio_group).findViewWithTag(choices[i + 1]).performClick();
        }
        press(variable, R.id.dialog_button_positive);
        assertEquals(CalendarHelper.formatDateSpec("5-5-1"), text(R.id.date));
        saveAs("Ana");
        assertEquals("5-5-1", saved().getRecurringSpec());
        // The stored date key must equal the date CalendarHelper resolves for the same spec.
        assertEquals(Integer.parseInt(CalendarHelper.resolveRecurringDate("5", "", "5-5-1")), saved().getDateKey());
    }

    @Test
    public void categoriesAreSelectedEditedAddedAndTheEventGetsItsOwnColour() {
        begin();
        View holidays = editor.findViewById(R.id.cat_container).findViewWithTag("cat3");
        holidays.performClick();
        // A long press opens the edit dialog for the category that was pressed, here id 3.
        holidays.performLongClick();
        EditCategoryDialog edit = dialog("DialogEditCat");
        assertEquals(3, edit.getCategory().getId());
        edit.dismiss();
        // The add chip is found through its "+" label; its dialog carries a category with id -1.
        find(editor.findViewById(R.id.cat_container), "+").performClick();
        EditCategoryDialog added = dialog("DialogNewCat");
        assertEquals(-1, added.getCategory().getId());
        added.dismiss();

        // Picks the category's colour index plus one, wrapping at 12: index 4 gives 5, index 11
        // gives 0, so it always differs from the category's own colour.
        int colour = (CategoryPanel.getCategory(3).getColorIndex() + 1) % 12;
        click(R.id.color);
        EditCategoryDialog colours = dialog("DialogEditCat");
        // The colour button reuses the category dialog in colour-only mode, and the choice is
        // stored on the event while the category stays 3.
        assertTrue(colours.isColorOnly());
        GridView grid = colours.getDialog().findViewById(R.id.dialog_edit_cat_color_picker);
        // performItemClick passes the index as both position and id, so the grid listener receives
        // the chosen index either way.
        grid.performItemClick(grid.getChildAt(colour), colour, colour);
        press(colours, R.id.dialog_button_positive);
        saveAs("Ana");
        assertEquals(3, saved().getCategoryId());
        assertEquals(colour, saved().getColorIndex());
    }

    @Test
    public void unpaidPictureAndStyleButtonsLeadToThePremiumScreen() {
        begin();
        // Without a purchase none of these buttons may start an activity; the null check after the
        // loop covers all of them, since started activities stay queued until read.
        click(R.id.folder_camera_button);
        for (int button : new int[]{R.id.title_style, R.id.text_style}) {
            click(button);
            press(dialog("DialogConfirm"), R.id.dialog_button_negative);
        }
        assertNull(Shadows.shadowOf(editor).getNextStartedActivity());
        click(R.id.img_locked_bg);
        // Only the locked background's confirm leads to ActivityPremium, flagged as coming from a
        // dialog.
        press(dialog("DialogConfirm"), R.id.dialog_button_positive);
        Intent premium = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityPremium.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("FROM_DIALOG", false));
    }

    @Test
    public void aPictureWhoseAccessIsKeptIsRecordedWithItsEventAndListed() {
        pickFirstPicture();
        assertEquals(View.VISIBLE, visibility(R.id.event_photo_container));
        // The grant is kept as a persisted permission as soon as the picture is picked, before the
        // event is saved.
        assertEquals(PICTURE, editor.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        saveAs("Ana");
        Event event = saved();
        assertEquals(PICTURE.toString(), event.getUri());
        // The URI counts as in use once an event refers to it, and the permits screen lists it
        // against that event's id.
        assertFalse(db.isUriUnused(PICTURE.toString()));
        ActivityUriPermits permits = Robolectric.buildActivity(ActivityUriPermits.class).setup().get();
        AppTestSupport.idle();
        assertEquals(1, ((RecyclerView) permits.findViewById(R.id.uri_list)).getAdapter().getItemCount());
        assertEquals(event.getId(), (int) db.getUriEventSummaries("", "").get(0).getNoteId());

        // Another event takes the same picture and then drops it: the first one keeps its access.
        begin();
        click(R.id.folder_camera_button);
        pick();
        // Removing the picture from the second, unsaved event must not release the grant the first
        // event relies on, so one persisted permission remains.
        click(R.id.note_pic_delete);
        assertEquals(View.GONE, visibility(R.id.event_photo_container));
        assertEquals(1, editor.getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    @Config(shadows = NoPersistableGrants.class)
    public void aPictureWhoseAccessCannotBeKeptIsCopiedInAfterAsking() {
        pickFirstPicture();
        // With persisting refused, the editor asks whether to copy the picture; confirming stores
        // a local file path with media type 0.
        press(dialog("DialogContentClone"), R.id.dialog_button_positive);
        assertEquals(View.VISIBLE, visibility(R.id.event_photo_container));
        saveAs("Ana");
        assertEquals(0, saved().getMediaType());
        assertTrue(new File(saved().getUri()).isFile());
    }

    @Test
    public void onlinePictureTakesAnImageAddressAndShowsAgainOnReopening() {
        AppTestSupport.buyThroughRestore("p_clb_images");
        begin();
        // Saved with the field left empty: nothing changes.
        click(R.id.folder_onlinepic_button);
        // OK with the URL field left empty leaves the photo area hidden.
        press(dialog("DialogOnlineMedia"), R.id.dialog_button_positive);
        assertEquals(View.GONE, visibility(R.id.event_photo_container));
        click(R.id.folder_onlinepic_button);
        DialogFragment online = dialog("DialogOnlineMedia");
        ((EditText) online.getDialog().findViewById(R.id.dialog_url_edit)).setText("https://example.org/cake.png");
        press(online, R.id.dialog_button_positive);
        assertEquals(View.VISIBLE, visibility(R.id.event_photo_container));
        saveAs("Ana");
        assertEquals("https://example.org/cake.png", saved().getUri());
        // An online picture is stored as the address itself with media type 3, and reopening the
        // event shows it again.
        assertEquals(3, saved().getMediaType());
        openEvent(saved().getId());
        assertEquals(View.VISIBLE, visibility(R.id.event_photo_container));
    }

    @Test
    public void paidTextStylesComeBackFromTheStyleScreen() {
        AppTestSupport.buyThroughRestore("p_clb_text_styles");
        begin();
        String[] styles = new String[2];
        int[] buttons = {R.id.title_style, R.id.text_style};
        for (int i = 0; i < 2; i++) {
            click(buttons[i]);
            ShadowActivity.IntentForResult request = Shadows.shadowOf(editor).getNextStartedActivityForResult();
            // Each style button starts ActivityTextStyle for a result, and the request code must
            // match for the editor to accept the answer.
            assertEquals(5, request.requestCode);
            ActivityTextStyle style = Robolectric.buildActivity(ActivityTextStyle.class, request.intent).setup().get();
            SeekBar size = style.findViewById(R.id.text_style_size);
            // Raising the size by three makes the returned style differ from the default, which
            // the final assertions rely on.
            size.setProgress(size.getProgress() + 3);
            style.findViewById(R.id.text_style_save).performClick();
            styles[i] = Shadows.shadowOf(style).getResultIntent().getStringExtra("textStyle");
            // The style activity's own result intent is handed back unchanged, just as the system
            // would deliver it.
            Shadows.shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(style).getResultIntent());
        }
        float notesSize = ((TextView) editor.findViewById(R.id.notes)).getTextSize();
        // The notes size follows the second "|"-separated field of the text style: a field of 3
        // gives textSizeUnit times 20.
        assertEquals(AppSettings.textSizeUnit * (Integer.parseInt(styles[1].split("\\|")[1]) + 17), notesSize, 0.01);
        saveAs("Ana");
        assertNotEquals(AppSettings.defaultTitleStyle, styles[0]);
        assertEquals(styles[0], saved().getTitleFont());
        assertEquals(styles[1], saved().getTextFont());
    }

    @Test
    public void storagePermissionAskedAgainAfterItsReasonIsConfirmed() {
        // A device before Android 10, where the first answer was a refusal.
        AppSettings.isAndroid10OrLater = false;
        Shadows.shadowOf(calendar.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        AppTestSupport.buyThroughRestore("p_clb_images");
        begin();
        click(R.id.folder_camera_button);
        press(dialog("DialogInfo"), R.id.dialog_button_positive);
        // The permission is requested only after both the disclaimer and the reason dialog are
        // confirmed.
        press(dialog("DialogConfirm"), R.id.dialog_button_positive);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(editor).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void backOrDeleteWithTheCursorInATextFieldStillLeavesTheScreen() {
        begin();
        saveAs("Ana");
        int id = saved().getId();
        // Opened from the widget: back brings the calendar forward and forgets the form.
        open(new Intent(calendar, ActivityEditEvent.class).putExtra("eventId", id).putExtra("fromWidget", true));
        // Focus sits in a text field so back must still leave the screen rather than only drop
        // focus.
        assertTrue(editor.findViewById(R.id.name).requestFocus());
        editor.onBackPressed();
        // Back from a widget launch clears the static editingEvent and brings ActivityCalendar
        // forward.
        assertNull(ActivityEditEvent.editingEvent);
        assertEquals(ActivityCalendar.class.getName(), Shadows.shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        openEvent(id);
        assertTrue(editor.findViewById(R.id.notes).requestFocus());
        // The same holds for delete while notes has focus: the event is removed and the editor
        // finishes.
        click(R.id.delete);
        press(dialog("DialogConfirmDelete"), R.id.dialog_button_positive);
        assertTrue(events().isEmpty());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anotherEventSentToAnOpenEditorIsShownAndTheFirstIsLeftAlone() {
        begin();
        saveAs("Ana");
        int ana = saved().getId();
        begin();
        saveAs("Leo");
        // Leo is the second row of the result, matching the insertion order.
        int leo = events().get(1).getId();
        ActivityController<ActivityEditEvent> first = Robolectric.buildActivity(ActivityEditEvent.class,
                new Intent(calendar, ActivityEditEvent.class).putExtra("eventId", ana)).setup();
        // As the widget sends it, to the editor already open.
        first.newIntent(new Intent(calendar, ActivityEditEvent.class).putExtra("eventId", leo)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        // The open editor does not switch events in place; it finishes and starts a new editor for
        // the other event.
        assertTrue(first.get().isFinishing());
        open(Shadows.shadowOf(first.get()).getNextStartedActivity());
        assertEquals("Leo", text(R.id.name));
        saveAs("Leo B");
        // Only Leo's row changes, so Ana's event is left as it was.
        assertEquals("Ana", db.getEvent(ana).getTitle());
        assertEquals("Leo B", db.getEvent(leo).getTitle());
    }
}
