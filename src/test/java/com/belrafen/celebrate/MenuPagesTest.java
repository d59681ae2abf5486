/*
 * Walks the menu and the pages it opens under Robolectric: feedback, privacy, update history,
 * premium, related apps, plus the rating prompt the calendar shows. Host apps are faked by adding
 * activities and intent filters to the shadow package manager, so implicit intents resolve as they
 * would on a device, and each launched intent is then read from the shadow's started-activity
 * queue. Results are checked in the default shared preferences, AppSettings statics, the clipboard
 * and the last toast. share and mailTo pick up from whichever screen owns the dialog, so one
 * helper serves the feedback page, the rating prompt and the related-apps screen.
 */
package com.belrafen.celebrate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrafen.celebrate.utils.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/** Issue 13: menu, feedback/privacy/updates pages, related apps, contact, share and rating dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets the app's shared state before each test; tests that need another launch call it
        // again through calendarWithRatingPrompt.
        AppTestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A host app (mail, share, store, browser) taking the action with the scheme or type. */
    private void install(String pkg, String action, String scheme, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // Adds the component only if absent, so installing several filters for the same package is
        // allowed.
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(action);
        // Implicit starts resolve only to filters in the default category, so without it the fake
        // app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        pm.addIntentFilterForActivity(cn, filter);
    }

    private void installMail() throws Exception {
        install("org.mail", Intent.ACTION_SENDTO, "mailto", null);
        // Robolectric resolves the SEND itself, not its mailto selector: the mail app takes SEND too.
        install("org.mail", Intent.ACTION_SEND, null, null);
    }

    private <T extends Activity> T start(Class<T> cls, String action) {
        // A null action is allowed and gives a plain launch intent.
        T activity = Robolectric.buildActivity(cls, new Intent(app, cls).setAction(action)).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T v(Object screen, int id) {
        // Works for an activity or a dialog fragment; any other screen type throws
        // ClassCastException, and a view of the wrong type fails where the result is assigned.
        return (T) (screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : ((DialogFragment) screen).getDialog().findViewById(id));
    }

    private static void click(View view) {
        view.performClick();
        AppTestSupport.idle();
    }

    private static String text(Object screen, int id) {
        return ((TextView) v(screen, id)).getText().toString();
    }

    private String str(int res, Object... args) {
        return app.getString(res, args);
    }

    private static Intent next(Activity a) {
        // Pops the oldest intent not yet read, so each call returns a different launch.
        return shadowOf(a).getNextStartedActivity();
    }

    private static DialogFragment dialog(FragmentActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types a message in the open share dialog, taps Share and returns the text the host sent. */
    private String share(FragmentActivity host, String message) throws Exception {
        // The share host is registered on every call, so each test may share without setting it up
        // first.
        install("org.share", Intent.ACTION_SEND, null, "text/plain");
        DialogFragment share = dialog(host, "DialogOptions");
        ((EditText) v(share, R.id.feedback_share_msg)).setText(message);
        click(v(share, R.id.dialog_button_positive));
        Intent sent = next(host);
        assertEquals("text/plain", sent.getType());
        // The shared text is what the host received, including whatever the app adds after the
        // typed message.
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** OK in the contact dialog starts the prepared mail; returns its recipient. */
    private String mailTo(FragmentActivity host) {
        DialogFragment mail = dialog(host, "DialogEmailInstructions");
        assertNotNull("contact dialog shown", mail);
        click(v(mail, R.id.dialog_button_positive));
        // Only the first recipient is returned; an intent without EXTRA_EMAIL throws a
        // NullPointerException here.
        return next(host).getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
    }

    private String links() {
        return str(R.string.feedback_share_msg_links, app.getPackageName());
    }

    @Test
    public void menuEntriesOpenTheirScreensAndMarkerShowsUnreadUpdates() {
        // commit writes synchronously, so the menu reads the flag when it is created.
        prefs().edit().putBoolean("showUpdatesGreenWarning", true).commit();
        ActivityMenu menu = start(ActivityMenu.class, null);
        assertEquals(View.VISIBLE, v(menu, R.id.updates_warning).getVisibility()); // unread
        // Each row holds the button id, the activity it must start and the action that intent must
        // carry, where null means no action.
        Object[][] entries = {{R.id.config_config, ActivitySettings.class, null},
                {R.id.config_feedback, ActivityConfigFrame.class, "feedback"},
                {R.id.config_privpol, ActivityConfigFrame.class, "priv_pol"},
                {R.id.menu_updates, ActivityConfigFrame.class, "updates_history"},
                {R.id.config_premium, ActivityPremium.class, null},
                {R.id.menu_damapio, ActivityDamapio.class, null}};
        for (Object[] e : entries) {
            click(v(menu, (Integer) e[0]));
            Intent started = next(menu);
            assertEquals(((Class<?>) e[1]).getName(), started.getComponent().getClassName());
            assertEquals(e[2], started.getAction());
        }
    }

    @Test
    public void configFrameShowsFeedbackAndPrivacyPagesAndBackGoesToMenu() {
        ActivityConfigFrame feedback = start(ActivityConfigFrame.class, "feedback");
        assertTrue(feedback.currentFragment instanceof FeedbackFragment);
        assertEquals(str(R.string.config_feedback), text(feedback, R.id.header_title));
        click(v(feedback, R.id.back_button));
        assertEquals(ActivityMenu.class.getName(), next(feedback).getComponent().getClassName());
        assertTrue(feedback.isFinishing());

        ActivityConfigFrame privacy = start(ActivityConfigFrame.class, "priv_pol");
        assertTrue(privacy.currentFragment instanceof PrivacyPolicyFragment);
        TextView link = v(privacy, R.id.privacy_link);
        // The expected address is read from the first URLSpan in the text, so the test follows the
        // string resource.
        String url = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL();
        long t = SystemClock.uptimeMillis();
        // A tap two pixels inside the padding lands on the text's first characters, where the link
        // is expected to begin.
        float x = link.getPaddingLeft() + 2, y = link.getPaddingTop() + 2;
        link.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(url, next(privacy).getDataString());
    }

    @Test
    public void updatesPageClearsMarkerAndItsContactOpensFeedback() {
        prefs().edit().putBoolean("showUpdatesGreenWarning", true).commit();
        ActivityController<ActivityMenu> menu = Robolectric.buildActivity(ActivityMenu.class).setup();
        ActivityController<ActivityConfigFrame> frame = Robolectric.buildActivity(ActivityConfigFrame.class,
                new Intent(app, ActivityConfigFrame.class).setAction("updates_history")).setup();
        AppTestSupport.idle();
        assertTrue(frame.get().currentFragment instanceof UpdatesFragment);
        // Opening the update history clears the preference, and the menu only hides its marker
        // once it resumes and reads the preference again.
        assertFalse(prefs().getBoolean("showUpdatesGreenWarning", true));
        menu.pause().resume();
        assertEquals(View.GONE, v(menu.get(), R.id.updates_warning).getVisibility());

        click(v(frame.get(), R.id.updates_contact_button));
        Intent started = next(frame.get());
        assertEquals("feedback", started.getAction());
        frame.pause().newIntent(started).resume(); // REORDER_TO_FRONT: this screen gets the intent
        AppTestSupport.idle();
        // The intent arrived through newIntent, so the frame must swap the fragment in
        // frag_container rather than open another screen.
        assertTrue(frame.get().getSupportFragmentManager().findFragmentById(R.id.frag_container) instanceof FeedbackFragment);
    }

    @Test
    public void feedbackChoicesStoreRatingAndChangeTexts() {
        // Each row holds the rating button, the stored rating, the message text, the contact text
        // and the visibility of the love box.
        Object[][] choices = {
                {R.id.rate_expect_no, 1, R.string.rate_msg_no, R.string.contact_text_problem, View.GONE},
                {R.id.rate_expect_psha, 2, R.string.rate_msg_ok, R.string.contact_text, View.GONE},
                {R.id.rate_expect_love, 3, R.string.rate_msg_love, R.string.contact_text, View.VISIBLE}};
        for (Object[] c : choices) {
            // The rating is reset before every row so each page opens with no rating chosen.
            AppSettings.setLastRating(app, 0);
            ActivityConfigFrame frame = start(ActivityConfigFrame.class, "feedback");
            click(v(frame, (Integer) c[0]));
            assertEquals(c[1], prefs().getInt("lastRating", -1));
            assertEquals(str((Integer) c[2]), text(frame, R.id.rate_msg));
            assertEquals(str((Integer) c[3]), text(frame, R.id.contact));
            assertEquals(View.VISIBLE, v(frame, R.id.contact_button).getVisibility());
            // the contact code carries the rating just chosen
            assertEquals(str(R.string.contact_code, AppSettings.buildSerialCode(frame)), text(frame, R.id.contact_code));
            assertEquals(c[4], v(frame, R.id.rate_love_box).getVisibility());
        }
    }

    @Test
    public void feedbackContactCopiesCodeWithoutMailAppElseMailsCodedAddress() throws Exception {
        install("org.browser", Intent.ACTION_VIEW, "https", null);
        ActivityConfigFrame frame = start(ActivityConfigFrame.class, "feedback");
        // With only a browser installed, contact copies the code to the clipboard, opens the
        // contact link and shows the code on the page.
        click(v(frame, R.id.rate_expect_no));
        click(v(frame, R.id.contact_button));
        String code = AppSettings.buildSerialCode(frame);
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str(R.string.contact_link), next(frame).getDataString());
        assertEquals(View.VISIBLE, v(frame, R.id.contact_code).getVisibility());

        installMail();
        click(v(frame, R.id.contact_button));
        // Once a mail app exists, contact goes through the instructions dialog to a mail address
        // that embeds the same code.
        assertEquals("feedback+" + code + "@mail.example", mailTo(frame));

        // The mail app is gone when OK is tapped: starting the mail throws, as on a device; a message says so.
        click(v(frame, R.id.contact_button));
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.mail", "org.mail.Main"));
        // checkActivities(true) makes starting an intent with no matching app throw, as on a
        // device, so the app's catch and toast are exercised.
        shadowOf(app).checkActivities(true);
        click(v(dialog(frame, "DialogEmailInstructions"), R.id.dialog_button_positive));
        assertEquals(str(R.string.no_app_for_intent, "mailto:"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackShareSendsTextWithLinksAndRateOpensStorePage() throws Exception {
        ActivityConfigFrame frame = start(ActivityConfigFrame.class, "feedback");
        click(v(frame, R.id.rate_expect_love));
        click(v(frame, R.id.dialog_feedback_button_share));
        // The typed message is followed by a blank line and the links text built from the package
        // name.
        assertEquals("Try it\n\n" + links(), share(frame, "Try it"));

        install("org.store", Intent.ACTION_VIEW, "market", null);
        click(v(frame, R.id.dialog_feedback_button_rate));
        // With a handler for market URIs present, rate opens the store page by package id.
        assertEquals("market://details?id=" + app.getPackageName(), next(frame).getDataString());
    }

    @Test
    public void feedbackPageKeepsItsContactCodeOnReturnFromTheContactLink() throws Exception {
        install("org.browser", Intent.ACTION_VIEW, "https", null);
        ActivityController<ActivityConfigFrame> frame = Robolectric.buildActivity(ActivityConfigFrame.class,
                new Intent(app, ActivityConfigFrame.class).setAction("feedback")).setup();
        AppTestSupport.idle();
        click(v(frame.get(), R.id.rate_expect_no));
        click(v(frame.get(), R.id.contact_button));
        assertEquals(str(R.string.contact_link), next(frame.get()).getDataString());
        // The full stop-and-restart cycle stands for leaving to the browser and coming back; the
        // code and the problem contact text must survive it.
        frame.pause().stop().restart().start().resume(); // back from the browser
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, v(frame.get(), R.id.contact_code).getVisibility());
        assertEquals(str(R.string.contact_text_problem), text(frame.get(), R.id.contact));
    }

    /** Launches the app with a due rating date; the calendar shows the prompt on a later online resume. */
    private ActivityCalendar calendarWithRatingPrompt(boolean installedLongAgo) throws Exception {
        // Calls freshProcess again so a test can run two launches in sequence.
        AppTestSupport.freshProcess();
        // The rate date lies in the past, so the prompt is due; the long-ago install keys change
        // the prompt's wording, as the tests show.
        prefs().edit().putInt("rateDate", 20200101).commit();
        if (installedLongAgo) prefs().edit().putInt("installationDate", 20200101).putInt("lastUpDate", 11).commit();
        // Network-state access is granted so the calendar can check that it is online before
        // prompting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityController<ActivityCalendar> calendar = AppTestSupport.startCalendar();
        // The prompt is only checked after two pause and resume rounds with idling.
        for (int i = 0; i < 2; i++) {
            calendar.pause().resume();
            AppTestSupport.idle();
        }
        assertNotNull("rating prompt shown", dialog(calendar.get(), "DialogRateApp"));
        return calendar.get();
    }

    private long nextPromptInDays() {
        // The stored key is parsed as yyyyMMdd; a missing key reads as "0", which does not parse
        // and throws DateTimeParseException.
        String key = String.valueOf(prefs().getInt("rateDate", 0));
        // Counts days from today, so 20270101 read on 20261201 gives 31.
        return ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(key, DateTimeFormatter.BASIC_ISO_DATE));
    }

    @Test
    public void ratePromptLaterWithoutChoiceSchedulesNextPrompt() throws Exception {
        ActivityCalendar calendar = calendarWithRatingPrompt(true);
        DialogFragment rate = dialog(calendar, "DialogRateApp");
        assertEquals(str(R.string.dialog_rate_update), text(rate, R.id.rate_expectations));
        click(v(rate, R.id.dialog_button_negative));
        assertNull(dialog(calendar, "DialogRateApp"));
        long days = nextPromptInDays();
        // A window is checked rather than an exact count; declining without choosing also leaves
        // AppSettings.ratingPrompted false.
        assertTrue("days " + days, days >= 30 && days <= 34);
        assertFalse(AppSettings.ratingPrompted);
    }

    @Test
    public void ratePromptLoveThenRateOpensWebStorePageAndSchedulesLater() throws Exception {
        install("org.browser", Intent.ACTION_VIEW, "https", null);
        ActivityCalendar calendar = calendarWithRatingPrompt(false);
        DialogFragment rate = dialog(calendar, "DialogRateApp");
        assertEquals(str(R.string.rate_expectations), text(rate, R.id.rate_expectations));
        click(v(rate, R.id.rate_expect_love));
        assertEquals(3, prefs().getInt("lastRating", 0));
        // Choosing love stores rating 3 and switches the title, and the fight_fake view becomes
        // visible.
        assertEquals(str(R.string.your_opinion_counts), text(rate, R.id.dialog_title));
        assertEquals(View.VISIBLE, v(rate, R.id.fight_fake).getVisibility());
        click(v(rate, R.id.dialog_feedback_button_rate));
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next(calendar).getDataString());
        long days = nextPromptInDays();
        // After rating, the next prompt is scheduled later than after a plain decline.
        assertTrue("days " + days, days >= 66 && days <= 84);
        assertNull(dialog(calendar, "DialogRateApp"));
    }

    @Test
    public void ratePromptContactAndShare() throws Exception {
        installMail();
        ActivityCalendar calendar = calendarWithRatingPrompt(false);
        DialogFragment rate = dialog(calendar, "DialogRateApp");
        click(v(rate, R.id.rate_expect_no));
        assertEquals(1, prefs().getInt("lastRating", 0));
        assertEquals(str(R.string.rate_msg_no), text(rate, R.id.rate_msg));
        click(v(rate, R.id.contact_button));
        // The contact button closes the prompt and hands over to the instructions dialog on the
        // calendar, whose mail embeds the serial code.
        assertNull("the prompt closes after the mail hand-off", dialog(calendar, "DialogRateApp"));
        assertEquals("examplesoft.apps+" + AppSettings.buildSerialCode(calendar) + "@mail.example", mailTo(calendar));
        assertTrue(nextPromptInDays() >= 30);

        // The helper resets state and sets a due date again, so a second prompt can be tested in
        // the same run.
        calendar = calendarWithRatingPrompt(false); // a later launch, due again
        rate = dialog(calendar, "DialogRateApp");
        click(v(rate, R.id.rate_expect_love));
        click(v(rate, R.id.dialog_feedback_button_share));
        assertNull(dialog(calendar, "DialogRateApp"));
        // With an empty message only the links text is shared.
        assertEquals(links(), share(calendar, ""));
    }

    @Test
    public void relatedAppsGridPanelsStoreContactAndShare() throws Exception {
        installMail();
        install("org.browser", Intent.ACTION_VIEW, "https", null);
        ActivityDamapio damapio = start(ActivityDamapio.class, null);
        click(v(damapio, R.id.damapio_contact_button));
        assertEquals("support+" + AppSettings.buildSerialCode(damapio) + "@mail.example", mailTo(damapio));

        GridView grid = v(damapio, R.id.app_grid);
        // The fifth grid cell opens the app_sile panel and hides app0; its tagged entry then opens
        // the https store page by package id.
        click(grid.getChildAt(4));
        assertEquals(View.VISIBLE, v(damapio, R.id.app_sile).getVisibility());
        assertEquals(View.GONE, v(damapio, R.id.app0).getVisibility());
        click(v(damapio, R.id.app_sile).findViewWithTag("celebrate"));
        assertEquals("https://play.google.com/store/apps/details?id=com.belrafen.celebrate", next(damapio).getDataString());
        // Opening that store page leaves lastRating at 3.
        assertEquals(3, prefs().getInt("lastRating", 0));

        click(v(damapio, R.id.damapio_button_share));
        assertEquals("x\n\n" + links(), share(damapio, "x"));
    }
}
