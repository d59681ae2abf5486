/*
 * Drives the settings screen and the file-access screen through Robolectric. Each test checks that
 * a choice is written to preferences or the database, then reads it back after
 * AppTestSupport.freshProcess() and a new screen. Every activity is opened through start(), which
 * records its controller so tearDown can destroy it before the static night mode is reset.
 * restart() chains freshProcess with a fresh settings screen. Paid features are unlocked with
 * AppTestSupport.buyThroughRestore before the screen opens, and unpaid paths must lead to the
 * premium screen instead. Dialogs are found by fragment tag once the main looper has been idled.
 */
package com.belrafen.celebrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.model.EventSummary;
import com.belrafen.celebrate.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Issue 12: the settings screen (each choice stored, in force after a restart) and the file permissions screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Closed after each test, so that a later night-mode change recreates none of them. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Pause, stop and destroy follow the order Android uses on a real exit, so each
            // screen's own lifecycle callbacks run before the next test.
            controller.pause().stop().destroy();
        }
        // Idling runs any work posted during the destroy calls before the global mode below
        // changes.
        AppTestSupport.idle();
        // AppCompatDelegate keeps the default night mode in static state, so the dark scheme set
        // by colorSchemeIsStoredAndAppliedAfterRestart would otherwise leak into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity and makes its window visible, so views
        // are laid out and clickable straight away.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Runs work the screen posts while starting, before the test reads its views.
        AppTestSupport.idle();
        return controller;
    }

    private ActivitySettings open() {
        // A null intent opens the screen as a plain launch with no extras.
        return start(ActivitySettings.class, null).get();
    }

    /** A restart: a new process, then the settings screen again. */
    private ActivitySettings restart() throws Exception {
        // The new screen can only show what the previous one persisted, which is what makes
        // restart() a check on storage.
        AppTestSupport.freshProcess();
        return open();
    }

    private static Dialog dialog(AppCompatActivity activity, String tag) {
        AppTestSupport.idle();
        // The idle above lets a pending fragment transaction commit, otherwise findFragmentByTag
        // would not yet see a dialog shown a moment ago.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the assertion message, so a failure names the missing dialog.
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener synchronously; the idle after it lets posted work such as
        // dialog commits finish before the caller asserts.
        activity.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view lets activity callers and list-row callers share the one
        // lookup below.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // read successive started screens.
        return Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Stores an event through the app's database; with a uri, its picture holds access as the editor records it. */
    private static int event(String name, String titleStyle, String uri) {
        Context app = RuntimeEnvironment.getApplication();
        Event event = new Event();
        event.setTitle(name);
        // Fixed date key and category 1; the tests here only look at the title, the style and the
        // uri.
        event.setDateKey(20240105);
        event.setCategoryId(1);
        event.setTitleFont(titleStyle);
        CelebrateDatabase db = CelebrateDatabase.getInstance(app);
        // The id returned here is what the permit tests compare with the editor's eventId extra.
        int id = db.insertEvent(app, event);
        if (uri != null) {
            // Robolectric's resolver records the persisted read grant, so
            // getPersistedUriPermissions lists it until the long-press test releases it.
            app.getContentResolver().takePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // This row links the uri to the event id, which lets the permit list show the event's
            // title and open that event in the editor.
            db.insertUriPermission(uri, EventSummary.TYPE_EVENT, id, 10);
        }
        return id;
    }

    @Test
    public void reminderAndShareSectionsFoldOpenAndShut() {
        ActivitySettings settings = open();
        // Each pair is a header row and its body container; the body starts hidden and each tap on
        // the header toggles it.
        int[][] sections = {{R.id.config_reminder_options, R.id.config_reminder_options_container},
                {R.id.config_share_options, R.id.config_share_options_container}};
        for (int[] section : sections) {
            View body = settings.findViewById(section[1]);
            assertEquals(View.GONE, body.getVisibility());
            click(settings, section[0]);
            assertEquals(View.VISIBLE, body.getVisibility());
            click(settings, section[0]);
            assertEquals(View.GONE, body.getVisibility());
        }
    }

    @Test
    public void colorSchemeIsStoredAndAppliedAfterRestart() throws Exception {
        // The controller is kept, not just the activity, because the scheme change recreates the
        // screen, and controller.get() then returns the new instance.
        ActivityController<ActivitySettings> controller = start(ActivitySettings.class, null);
        ActivitySettings settings = controller.get();
        assertEquals("Light", text(settings, R.id.config_color_theme_option));
        click(settings, R.id.config_color_theme);
        RadioGroup options = dialog(settings, "DialogOptions").findViewById(R.id.radio_group);
        // The option at index 2 is the one stored as 2 and labelled "Dark" below.
        options.getChildAt(2).performClick();
        AppTestSupport.idle();
        // With -9 as the default, a missing key cannot pass as the stored 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(settings).getInt("colorScheme", -9));
        assertTrue(controller.get() != settings);
        assertEquals("Dark", text(controller.get(), R.id.config_color_theme_option));
        // The title preview takes its palette grey from the dark scheme.
        assertEquals(0xff676767, ((TextView) controller.get().findViewById(R.id.default_style_title)).getCurrentTextColor());

        // On restart the stored scheme is applied at startup: the label, the global night mode and
        // AppSettings.isDarkMode all follow it.
        ActivitySettings again = restart();
        assertEquals("Dark", text(again, R.id.config_color_theme_option));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(AppSettings.isDarkMode);
    }

    @Test
    public void unpaidTextStylesLeadToThePremiumScreen() {
        ActivitySettings settings = open();
        // Without the text-styles purchase, each of these three rows shows a confirm dialog whose
        // positive button opens the premium screen.
        for (int row : new int[]{R.id.default_style_title_container, R.id.default_style_title_list_container,
                R.id.default_style_text_container}) {
            click(settings, row);
            dialog(settings, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
            AppTestSupport.idle();
            Intent started = Shadows.shadowOf(settings).getNextStartedActivity();
            assertEquals(ActivityPremium.class.getName(), started.getComponent().getClassName());
            // FROM_DIALOG marks the premium screen as reached through that dialog.
            assertTrue(started.getBooleanExtra("FROM_DIALOG", false));
        }
    }

    @Test
    public void paidTitleStyleIsConfirmedAndReplacesTheEventsOwnStyles() throws Exception {
        // Bought before the screen opens, so tapping the title row starts the style editor for a
        // result instead of showing the premium dialog.
        AppTestSupport.buyThroughRestore("p_clb_text_styles");
        // The event starts with a style of its own, which the new default must overwrite.
        event("Ann", "3|2|4|5|1|0|0", null);

        ActivitySettings settings = open();
        click(settings, R.id.default_style_title_container);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ActivityTextStyle.class.getName(), request.intent.getComponent().getClassName());

        // The editor is built from the very intent settings sent, so its result can be routed back
        // with that same intent at the receiveResult call.
        ActivityTextStyle editor = start(ActivityTextStyle.class, request.intent).get();
        click(editor, R.id.text_style_italic);
        click(editor, R.id.text_style_color);
        Dialog colors = dialog(editor, "DialogColorPicker");
        GridView grid = colors.findViewById(R.id.dialog_edit_cat_color_picker);
        // Picking grid position 5 shows as 5 in the third field of the result string. The scroll
        // test below finds 1 there after picking position 1.
        grid.performItemClick(grid.getChildAt(5), 5, 0);
        colors.findViewById(R.id.dialog_button_positive).performClick();
        click(editor, R.id.text_style_save);
        // Save only asks for confirmation; the editor stays open until the confirm dialog's
        // positive button is pressed.
        assertFalse(editor.isFinishing());
        dialog(editor, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
        Intent result = Shadows.shadowOf(editor).getResultIntent();
        String style = result.getStringExtra("textStyle");
        assertEquals("0|1|5|5|3|0|0", style);

        // Handing the editor's result code and intent to the settings screen makes it apply the
        // style, so every stored event then carries it in place of its own.
        Shadows.shadowOf(settings).receiveResult(request.intent, Shadows.shadowOf(editor).getResultCode(), result);
        for (Event stored : CelebrateDatabase.getInstance(settings).queryEvents(null, 0, 0, "ASC")) {
            assertEquals(style, stored.getTitleFont());
        }
        restart();
        // The style reached AppSettings only through storage, since restart began a new process.
        assertEquals(style, AppSettings.defaultTitleStyle);
    }

    /** A small screen, where the colour grid scrolls and its cells are reused for other colours. */
    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void aPickedColourStaysPickedWhenItsSwatchScrollsAway() {
        AppTestSupport.buyThroughRestore("p_clb_text_styles");
        ActivitySettings settings = open();
        click(settings, R.id.default_style_title_container);
        ActivityTextStyle editor = start(ActivityTextStyle.class, Shadows.shadowOf(settings).getNextStartedActivityForResult().intent).get();
        click(editor, R.id.text_style_color);
        Dialog colors = dialog(editor, "DialogColorPicker");
        GridView grid = colors.findViewById(R.id.dialog_edit_cat_color_picker);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // Scrolling to position 28 takes position 1's cell off screen, where the grid may reuse it
        // for another colour. The pick must therefore survive apart from that cell.
        grid.setSelection(28);
        AppTestSupport.idle();
        colors.findViewById(R.id.dialog_button_positive).performClick();
        click(editor, R.id.text_style_save);
        dialog(editor, "DialogConfirm").findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
        // The third field still holds the picked position 1 after the scroll.
        assertEquals("1", Shadows.shadowOf(editor).getResultIntent().getStringExtra("textStyle").split("\\|")[2]);
    }

    @Test
    public void shareOptionsArePaidAndEachIsStoredUnderTheKeyReadBack() throws Exception {
        // Each option row is paired with its checkbox.
        int[][] rows = {{R.id.config_share_link, R.id.config_share_link_checkbox},
                {R.id.config_share_folder, R.id.config_share_folder_checkbox},
                {R.id.config_share_watermark, R.id.config_share_watermark_checkbox}};
        ActivitySettings settings = open();
        // Without the share purchase a tap only opens the confirm dialog, and the box keeps its
        // initial ticked state.
        click(settings, R.id.config_share_link);
        assertNotNull(dialog(settings, "DialogConfirm"));
        assertTrue(checked(settings, R.id.config_share_link_checkbox));

        AppTestSupport.buyThroughRestore("p_clb_share");
        // Reopened after the purchase so the screen reads the new entitlement; each tap now
        // unticks its box.
        settings = open();
        for (int[] row : rows) {
            click(settings, row[0]);
            assertFalse(checked(settings, row[1]));
        }
        // After restart all boxes read unticked and the three AppSettings flags are false. This
        // shows each option is stored under the key that startup reads.
        ActivitySettings again = restart();
        for (int[] row : rows) {
            assertFalse(checked(again, row[1]));
        }
        assertFalse(AppSettings.shareLink || AppSettings.shareTags || AppSettings.shareWatermark);
    }

    @Test
    public void defaultReminderTimeAnd24HourClockSurviveRestart() throws Exception {
        ActivitySettings settings = open();
        assertEquals("7:30", text(settings, R.id.config_reminder_time_value));
        click(settings, R.id.config_reminder_time);
        Dialog timeDialog = dialog(settings, "DialogReminderTime");
        ((EditText) timeDialog.findViewById(R.id.hours)).setText("21");
        ((EditText) timeDialog.findViewById(R.id.mins)).setText("5");
        timeDialog.findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
        // The minutes typed as 5 are shown zero-padded as 05.
        assertEquals("21:05", text(settings, R.id.config_reminder_time_value));

        // Turning the 24-hour clock off re-renders the stored 21:05 as 9:05 PM; the time itself is
        // unchanged, as the restart confirms.
        click(settings, R.id.config_reminder_24h);
        assertFalse(checked(settings, R.id.config_reminder_24_checkbox));
        assertEquals("9:05 PM", text(settings, R.id.config_reminder_time_value));

        ActivitySettings again = restart();
        assertFalse(checked(again, R.id.config_reminder_24_checkbox));
        assertEquals("9:05 PM", text(again, R.id.config_reminder_time_value));
    }

    @Test
    public void entriesOpenTheirScreensAndBackReturnsToTheCalendar() {
        ActivitySettings settings = open();
        // Each entry row is paired with the screen it must start.
        Object[][] entries = {{R.id.config_edit_cats, ActivityConfigFrame.class},
                {R.id.config_delete_all, ActivityManageSpace.class},
                {R.id.config_uri_permits, ActivityUriPermits.class}};
        for (Object[] entry : entries) {
            click(settings, (Integer) entry[0]);
            // peek leaves the intent queued so started() can consume it, which keeps the next
            // iteration from reading this row's intent again.
            Intent started = Shadows.shadowOf(settings).peekNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started(settings));
            // Written as implications: the action check applies only to the categories entry, and
            // the extra check at the next line only to the manage-space entry.
            assertTrue(entry[1] != ActivityConfigFrame.class || "edit_cats".equals(started.getAction()));
            assertTrue(entry[1] != ActivityManageSpace.class || started.getBooleanExtra("fromInside", false));
        }
        // The date input row is offered only below API 23.
        assertEquals(View.GONE, settings.findViewById(R.id.config_date_input).getVisibility());
        // Both system back and the on-screen back button start the calendar; the button also
        // finishes the screen.
        settings.onBackPressed();
        assertEquals(ActivityCalendar.class.getName(), started(settings));
        click(settings, R.id.back_button);
        assertEquals(ActivityCalendar.class.getName(), started(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void uriPermitsCountAndListOpenTheEventInTheEditor() {
        int id = event("Ann", "", "content://com.example.docs/document/ann.jpg");
        ActivityUriPermits permits = start(ActivityUriPermits.class, null).get();
        // The count reflects the one grant taken in event().
        assertEquals("Files the app may open: 1", text(permits, R.id.uri_count));
        click(permits, R.id.see_permits);
        RecyclerView list = permits.findViewById(R.id.uri_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // The row exists as a view only because setup() made the activity visible and the list was
        // laid out.
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Ann", text(row, R.id.note_title));
        // The file name shown is the last path segment of the uri.
        assertEquals("ann.jpg", text(row, R.id.file_name));
        // The preview opens the editor for the event that holds the file, identified by the id
        // event() returned.
        row.findViewById(R.id.uri_preview).performClick();
        assertEquals(id, Shadows.shadowOf(permits).peekNextStartedActivity().getIntExtra("eventId", -1));
        assertEquals(ActivityEditEvent.class.getName(), started(permits));
    }

    @Test
    public void uriPermitsExplanationFoldsAndShowsFirstOnlyOnce() throws Exception {
        event("Ann", "", "content://com.example.docs/document/ann.jpg");
        ActivityUriPermits permits = start(ActivityUriPermits.class, null).get();
        View explanation = permits.findViewById(R.id.explanation_container);
        assertEquals(View.VISIBLE, explanation.getVisibility());
        // The action button swaps the explanation for the list, and a second tap swaps them back.
        click(permits, R.id.action_button);
        assertEquals(View.GONE, explanation.getVisibility());
        assertEquals(View.VISIBLE, permits.findViewById(R.id.uri_list).getVisibility());
        click(permits, R.id.action_button);
        assertEquals(View.VISIBLE, explanation.getVisibility());

        // In a new process, with the explanation already seen, the screen opens on the list. So
        // that state is stored, not held in memory.
        AppTestSupport.freshProcess();
        ActivityUriPermits again = start(ActivityUriPermits.class, null).get();
        assertEquals(View.GONE, again.findViewById(R.id.explanation_container).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.uri_list).getVisibility());
    }

    @Test
    public void uriPermitsLongPressReleasesEveryAccessAndEmptiesTheList() {
        event("Ann", "", "content://com.example.docs/document/ann.jpg");
        event("Bob", "", "content://com.example.docs/document/bob.jpg");
        ActivityUriPermits permits = start(ActivityUriPermits.class, null).get();
        click(permits, R.id.see_permits);
        RecyclerView list = permits.findViewById(R.id.uri_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // A long press on the count releases every persisted grant, deletes the database links and
        // hides the emptied list. performLongClick returns true only when a listener handled it.
        assertTrue(permits.findViewById(R.id.uri_count).performLongClick());
        AppTestSupport.idle();
        assertTrue(permits.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertEquals("Files the app may open: 0", text(permits, R.id.uri_count));
        assertTrue(CelebrateDatabase.getInstance(permits).getUriEventSummaries("", "").isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, list.getVisibility());
    }
}
