package com.belrafen.celebrate;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.model.EventReminder;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Issue 7: creating, editing and deleting an event in ActivityEditEvent, opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditEventTest {

    private ActivityCalendar calendar;
    private CelebrateDatabase db;
    private ActivityEditEvent editor;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        calendar = AppTestSupport.startCalendar().get();
        db = CelebrateDatabase.getInstance(calendar);
    }

    /** The calendar's "+" button: a new event, whose date dialog opens by itself. */
    private ActivityEditEvent openNew() {
        calendar.findViewById(R.id.button_add).performClick();
        started = Shadows.shadowOf(calendar).getNextStartedActivity();
        editor = Robolectric.buildActivity(ActivityEditEvent.class, started).setup().get();
        AppTestSupport.idle();
        return editor;
    }

    /** An existing event, opened with its id as the calendar's list opens it. */
    private ActivityEditEvent openEvent(int id) {
        Intent intent = new Intent(calendar, ActivityEditEvent.class).putExtra("eventId", id);
        editor = Robolectric.buildActivity(ActivityEditEvent.class, intent).setup().get();
        AppTestSupport.idle();
        return editor;
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private void type(int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T dialog(String tag) {
        AppTestSupport.idle();
        T d = (T) editor.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, d);
        return d;
    }

    private static void press(DialogFragment d, int buttonId) {
        d.getDialog().findViewById(buttonId).performClick();
        AppTestSupport.idle();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private WorkInfo job(int eventId) {
        try {
            return WorkManager.getInstance(calendar).getWorkInfoById(db.getReminderForEvent(eventId).getUuid()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (View) view.getParent();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static final Uri PICTURE = Uri.parse("content://org.example.pictures/cake.png");

    /** Another app's picture provider. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** As Android answers a grant that was not made persistable. */
    @Implements(ContentResolver.class)
    public static class NoPersistableGrants extends ShadowContentResolver {
        @Implementation
        protected void takePersistableUriPermission(Uri uri, int modeFlags) {
            throw new SecurityException("No persistable permission grants found for " + uri);
        }
    }

    /** Answers the picture chooser with a picture of another app's provider. */
    private void pick(Uri picture) {
        Robolectric.buildContentProvider(Pictures.class).create(picture.getAuthority());
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        Shadows.shadowOf(editor.getContentResolver()).registerInputStreamSupplier(picture, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(3, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent data = new Intent().setData(picture).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        Shadows.shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, data);
        AppTestSupport.idle();
    }

    private List<Event> events() {
        return db.queryEvents(null, 0, 0, "ASC");
    }

    private Event saved() {
        assertEquals(1, events().size());
        return events().get(0);
    }

    /** A new event named and saved with the date it opened on. */
    private int createEvent(String name) {
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        type(R.id.name, name);
        click(R.id.button_ok);
        return saved().getId();
    }

    @Test
    public void newEventIsSavedOnlyWithANameAndShownByTheCalendar() {
        openNew();
        assertEquals(View.GONE, editor.findViewById(R.id.delete).getVisibility());
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        type(R.id.notes, "Cake");
        click(R.id.button_ok);
        type(R.id.name, "   ");
        click(R.id.button_ok);
        assertFalse(editor.isFinishing());
        assertTrue(events().isEmpty());

        type(R.id.name, " Ana ");
        type(R.id.link, "https://example.org");
        editor.findViewById(R.id.cat_container).findViewWithTag("cat3").performClick();
        click(R.id.button_ok);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        Event event = saved();
        assertEquals("Ana", event.getTitle());
        assertEquals("Cake", event.getNotes());
        assertEquals("https://example.org", event.getLink());
        assertEquals(3, event.getCategoryId());
        assertEquals(CalendarHelper.toDateKey(0L), event.getDateKey());
        // The reminder is on by default: a Reminders row and a queued job.
        assertEquals(WorkInfo.State.ENQUEUED, job(event.getId()).getState());

        Shadows.shadowOf(calendar).receiveResult(started, Activity.RESULT_OK, null);
        AppTestSupport.idle();
        assertTrue(shows(calendar.findViewById(R.id.event_list), "Ana"));
    }

    @Test
    public void yearAndAgeFollowEachOtherAndAnEditIsSavedInPlace() {
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        type(R.id.name, "Ana");
        click(R.id.year_age_checkbox);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.show_year_age).getVisibility());
        click(R.id.year_age_icon);
        assertEquals(editor.getString(R.string.born_in), text(R.id.year1));
        type(R.id.year, "1990");
        assertEquals(String.valueOf(AppSettings.currentYear - 1990), text(R.id.age_field));
        type(R.id.age_field, "40");
        assertEquals(String.valueOf(AppSettings.currentYear - 40), text(R.id.year));
        click(R.id.button_ok);
        int id = saved().getId();
        EventReminder reminder = db.getReminderForEvent(id);

        openEvent(id);
        assertEquals(String.valueOf(AppSettings.currentYear - 40), text(R.id.year));
        type(R.id.name, "Ana B");
        click(R.id.add_reminder);
        click(R.id.button_ok);
        Event event = saved();
        assertEquals(id, event.getId());
        assertEquals("Ana B", event.getTitle());
        assertEquals(AppSettings.currentYear - 40, event.getBirthYear());
        assertTrue(event.isEnabled());
        assertFalse(event.hasReminder());
        assertNull(db.getReminder(reminder.getId()));

        openEvent(id);
        assertEquals("Ana B", text(R.id.name));
        assertEquals(String.valueOf(AppSettings.currentYear - 40), text(R.id.year));
        assertTrue(((android.widget.CheckBox) editor.findViewById(R.id.year_age_checkbox)).isChecked());
        assertFalse(((android.widget.CheckBox) editor.findViewById(R.id.reminder_checkbox)).isChecked());
    }

    @Test
    public void deleteAsksThenRemovesTheEventItsReminderAndItsJob() throws Exception {
        int id = createEvent("Ana");
        EventReminder reminder = db.getReminderForEvent(id);
        openEvent(id);
        click(R.id.delete);
        press(dialog("DialogConfirmDelete"), R.id.dialog_button_positive);
        assertTrue(events().isEmpty());
        assertNull(db.getReminder(reminder.getId()));
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(calendar).getWorkInfoById(reminder.getUuid()).get().getState());
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
    }

    @Test
    public void datePickersSwitchRefuseMissingDaysAndSaveTheChosenDate() {
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_neutral);
        assertEquals(1, AppSettings.dateInputFormat);
        DialogFragment input = dialog("DialogDateInput");
        ((EditText) input.getDialog().findViewById(R.id.input_year)).setText("2027");
        ((EditText) input.getDialog().findViewById(R.id.input_month)).setText("02");
        ((EditText) input.getDialog().findViewById(R.id.input_day)).setText("30");
        assertEquals(editor.getString(R.string.error_date_nonexistent, "Feb", 30), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) input.getDialog().findViewById(R.id.input_day)).getText().toString());
        ((EditText) input.getDialog().findViewById(R.id.input_day)).setText("28");
        press(input, R.id.dialog_button_positive);
        assertEquals(CalendarHelper.formatShortDate(20270228), text(R.id.date));

        // The setting now opens the typed dialog; its "Calendar" button goes back to the picker,
        // whose OK keeps the preset day.
        click(R.id.date);
        press(dialog("DialogDateInput"), R.id.dialog_button_neutral);
        assertEquals(0, AppSettings.dateInputFormat);
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        type(R.id.name, "Ana");
        click(R.id.button_ok);
        assertEquals(20270228, saved().getDateKey());
    }

    @Test
    public void variableDateIsPickedFromThreeListsAndFollowsANewFixedDay() {
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        click(R.id.calendar);
        click(R.id.calendar);
        click(R.id.date);
        press(dialog("DialogCalendar"), R.id.dialog_button_neutral);
        DialogFragment input = dialog("DialogDateInput");
        ((EditText) input.getDialog().findViewById(R.id.input_year)).setText("2027");
        ((EditText) input.getDialog().findViewById(R.id.input_month)).setText("01");
        ((EditText) input.getDialog().findViewById(R.id.input_day)).setText("05");
        press(input, R.id.dialog_button_positive);
        click(R.id.calendar);
        assertEquals(CalendarHelper.formatWeekdayLabel(20270105), text(R.id.date));

        click(R.id.date);
        DialogFragment variable = dialog("DialogCalendar");
        assertTrue(variable instanceof VariableDateDialog);
        int[] choices = {R.id.ordinal, 4, R.id.weekday, 1, R.id.month, 4};
        for (int i = 0; i < choices.length; i += 2) {
            press(variable, choices[i]);
            DialogFragment options = dialog("DialogOptions");
            options.getDialog().findViewById(R.id.radio_group).findViewWithTag(choices[i + 1]).performClick();
            AppTestSupport.idle();
        }
        press(variable, R.id.dialog_button_positive);
        assertEquals(CalendarHelper.formatDateSpec("5-5-1"), text(R.id.date));
        type(R.id.name, "Ana");
        click(R.id.button_ok);
        assertEquals("5-5-1", saved().getRecurringSpec());
        assertEquals(Integer.parseInt(CalendarHelper.resolveRecurringDate("5", "", "5-5-1")), saved().getDateKey());
    }

    @Test
    public void categoriesAreSelectedEditedAddedAndTheEventGetsItsOwnColour() {
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        View sports = editor.findViewById(R.id.cat_container).findViewWithTag("cat3");
        sports.performClick();
        sports.performLongClick();
        EditCategoryDialog edit = dialog("DialogEditCat");
        assertEquals(3, edit.getCategory().getId());
        edit.dismiss();
        find(editor.findViewById(R.id.cat_container), "+").performClick();
        assertEquals(-1, ((EditCategoryDialog) dialog("DialogNewCat")).getCategory().getId());
        ((DialogFragment) dialog("DialogNewCat")).dismiss();

        int colour = (com.belrafen.celebrate.utils.CategoryPanel.getCategory(3).getColorIndex() + 1) % 10;
        click(R.id.color);
        EditCategoryDialog colours = dialog("DialogEditCat");
        assertTrue(colours.isColorOnly());
        android.widget.GridView grid = colours.getDialog().findViewById(R.id.dialog_edit_cat_color_picker);
        grid.performItemClick(grid.getChildAt(colour), colour, colour);
        press(colours, R.id.dialog_button_positive);
        type(R.id.name, "Ana");
        click(R.id.button_ok);
        assertEquals(3, saved().getCategoryId());
        assertEquals(colour, saved().getColorIndex());
    }

    @Test
    public void unpaidPictureAndStyleButtonsLeadToThePremiumScreen() {
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        click(R.id.folder_camera_button);
        click(R.id.title_style);
        press(dialog("DialogConfirm"), R.id.dialog_button_negative);
        click(R.id.text_style);
        press(dialog("DialogConfirm"), R.id.dialog_button_negative);
        assertNull(Shadows.shadowOf(editor).getNextStartedActivity());
        click(R.id.img_locked_bg);
        press(dialog("DialogConfirm"), R.id.dialog_button_positive);
        Intent premium = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityPremium.class.getName(), premium.getComponent().getClassName());
        assertTrue(premium.getBooleanExtra("FROM_DIALOG", false));
    }

    @Test
    public void aPictureWhoseAccessIsKeptIsRecordedWithItsEventAndListed() {
        AppTestSupport.buyThroughRestore("p_clb_images");
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        click(R.id.folder_camera_button);
        press(dialog("DialogInfo"), R.id.dialog_button_positive);
        pick(PICTURE);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.event_photo_container).getVisibility());
        assertEquals(PICTURE, editor.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        type(R.id.name, "Ana");
        click(R.id.button_ok);
        Event event = saved();
        assertEquals(PICTURE.toString(), event.getUri());
        assertFalse(db.isUriUnused(PICTURE.toString()));
        ActivityUriPermits permits = Robolectric.buildActivity(ActivityUriPermits.class).setup().get();
        AppTestSupport.idle();
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) permits.findViewById(R.id.uri_list)).getAdapter().getItemCount());
        assertEquals(event.getId(), (int) db.getUriEventSummaries("", "").get(0).getTimestamp());

        // Another event takes the same picture and then drops it: the first one keeps its access.
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        click(R.id.folder_camera_button);
        pick(PICTURE);
        click(R.id.note_pic_delete);
        assertEquals(View.GONE, editor.findViewById(R.id.event_photo_container).getVisibility());
        assertEquals(1, editor.getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    @Config(shadows = NoPersistableGrants.class)
    public void aPictureWhoseAccessCannotBeKeptIsCopiedInAfterAsking() {
        AppTestSupport.buyThroughRestore("p_clb_images");
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        click(R.id.folder_camera_button);
        press(dialog("DialogInfo"), R.id.dialog_button_positive);
        pick(PICTURE);
        press(dialog("DialogContentClone"), R.id.dialog_button_positive);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.event_photo_container).getVisibility());
        type(R.id.name, "Ana");
        click(R.id.button_ok);
        Event event = saved();
        assertEquals(0, event.getUriRowId());
        assertTrue(new File(event.getUri()).isFile());
    }

    @Test
    public void onlinePictureTakesAnImageAddress() {
        AppTestSupport.buyThroughRestore("p_clb_images");
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        click(R.id.folder_onlinepic_button);
        press(dialog("DialogOnlineMedia"), R.id.dialog_button_positive);
        assertEquals(View.GONE, editor.findViewById(R.id.event_photo_container).getVisibility());
        click(R.id.folder_onlinepic_button);
        DialogFragment online = dialog("DialogOnlineMedia");
        ((EditText) online.getDialog().findViewById(R.id.dialog_url_edit)).setText("https://example.org/cake.png");
        press(online, R.id.dialog_button_positive);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.event_photo_container).getVisibility());
        type(R.id.name, "Ana");
        click(R.id.button_ok);
        assertEquals("https://example.org/cake.png", saved().getUri());
        assertEquals(3, saved().getUriRowId());
    }

    @Test
    public void paidTextStylesComeBackFromTheStyleScreen() {
        AppTestSupport.buyThroughRestore("p_clb_text_styles");
        openNew();
        press(dialog("DialogCalendar"), R.id.dialog_button_positive);
        type(R.id.name, "Ana");
        String[] styles = new String[2];
        int[] buttons = {R.id.title_style, R.id.text_style};
        for (int i = 0; i < 2; i++) {
            click(buttons[i]);
            ShadowActivity.IntentForResult request = Shadows.shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(5, request.requestCode);
            ActivityTextStyle style = Robolectric.buildActivity(ActivityTextStyle.class, request.intent).setup().get();
            android.widget.SeekBar size = style.findViewById(R.id.text_style_size);
            size.setProgress(size.getProgress() + 3);
            style.findViewById(R.id.text_style_save).performClick();
            styles[i] = Shadows.shadowOf(style).getResultIntent().getStringExtra("textStyle");
            Shadows.shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(style).getResultIntent());
        }
        float notesSize = ((TextView) editor.findViewById(R.id.notes)).getTextSize();
        click(R.id.button_ok);
        assertEquals(styles[0], saved().getTitleFont());
        assertEquals(styles[1], saved().getTextFont());
        assertNotEquals(AppSettings.defaultTitleStyle, styles[0]);
        assertEquals(AppSettings.textSizeUnit * (Integer.parseInt(styles[1].split("\\|")[1]) + 17), notesSize, 0.01);
    }
}
