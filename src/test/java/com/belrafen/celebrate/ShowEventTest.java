/*
 * Opens the event detail screen over a running calendar, the way the calendar opens it. The tests
 * check what the screen shows, how its buttons edit, delete and share the event, and that paid
 * features follow purchases made with AppTestSupport.buyThroughRestore. setUp gives each test a
 * fresh process, a calendar and a database handle, and registers outside activities so share and
 * web intents resolve. Events are built by event(), stored through the app database, and shown
 * with open(), which pauses the calendar first. Native graphics mode makes the bitmaps drawn,
 * compressed and decoded here hold real pixels and sizes.
 */
package com.belrafen.celebrate;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.utils.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** Issue 8: the event detail screen, opened as the calendar opens it (extra eventId). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowEventTest {

    /**
     * A media-store style uri; galleryHasPicture makes it readable, and events store it as their
     * picture.
     */
    private static final String GALLERY_PIC = "content://media/external/images/media/7";
    /**
     * Kept so open() can pause the calendar and the edit test can resume it to see the change.
     */
    private ActivityController<ActivityCalendar> calendarController;
    private ActivityCalendar calendar;
    private CelebrateDatabase db;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        calendarController = AppTestSupport.startCalendar();
        calendar = calendarController.get();
        db = CelebrateDatabase.getInstance(calendar);
        // Other apps: one takes ACTION_SEND, one views web pages.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        for (IntentFilter filter : new IntentFilter[]{send, web}) {
            // The class name is built from the filter's action, so each filter gets its own
            // component.
            ComponentName app = new ComponentName("org.example", "org.example.A" + filter.getAction(0));
            // Implicit intents passed to startActivity only match filters that carry
            // CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Shadows.shadowOf(calendar.getPackageManager()).addActivityIfNotPresent(app);
            Shadows.shadowOf(calendar.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
    }

    private static Event event(int date, String picture, int pictureMode) {
        Event event = new Event();
        // Every event gets the same title, notes, link and category, which the display and share
        // tests compare against. Only the date and the picture with its mode vary.
        event.setDateKey(date);
        event.setTitle("Party");
        event.setNotes("Cake");
        event.setLink("https://example.org/party");
        event.setCategoryId(1);
        event.setUri(picture);
        event.setMediaType(pictureMode);
        return event;
    }

    private int insert(Event event) {
        db.insertEvent(calendar, event);
        // The id is read back from the first row of a DESC query instead of from insertEvent's
        // return value.
        return db.queryEvents(null, 1, 0, "DESC").get(0).getId();
    }

    private int insert(String picture, int pictureMode) {
        return insert(event(20250610, picture, pictureMode));
    }

    private static byte[] png() {
        // A 64 by 48 bitmap in one colour, so a decoded pixel and the width 64 can be checked
        // later.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc3366);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void galleryHasPicture() {
        byte[] png = png();
        // Registers the test provider under the "media" authority, so GALLERY_PIC resolves to a
        // provider.
        Robolectric.setupContentProvider(AppTestSupport.PictureProvider.class, "media");
        // The supplier answers openInputStream for GALLERY_PIC with a new stream over the PNG
        // bytes each time, so the picture can be read more than once.
        Shadows.shadowOf(calendar.getContentResolver())
                .registerInputStreamSupplier(Uri.parse(GALLERY_PIC), () -> new ByteArrayInputStream(png));
    }

    private ActivityShowEvent open(int id) {
        Intent intent = new Intent(calendar, ActivityShowEvent.class).putExtra("eventId", id);
        // Pausing mirrors the real hand-off from the calendar; the edit test later resumes it to
        // refresh its list.
        calendarController.pause();
        // visible() attaches the window so views get measured widths, which the image-share tests
        // compare against.
        ActivityShowEvent show = Robolectric.buildActivity(ActivityShowEvent.class, intent).setup().visible().get();
        AppTestSupport.idle();
        return show;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tapShare(ActivityShowEvent show, String tag) {
        // The send button reveals the share container. Its options are found by tag: "0" shares
        // text, "1" shares the card as an image and "2" saves it as an image.
        show.findViewById(R.id.button_send).performClick();
        AppTestSupport.idle();
        show.findViewById(R.id.share_container).findViewWithTag(tag).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // share() captures the card after 50 ms
        AppTestSupport.idle();
    }

    private static void confirm(ActivityShowEvent show) {
        DialogFragment dialog = (DialogFragment) show.getSupportFragmentManager().findFragmentByTag("DialogConfirm");
        dialog.getDialog().findViewById(R.id.dialog_button_positive).performClick();
        AppTestSupport.idle();
    }

    private static long size(Activity a, Uri uri) {
        // Reads the size column the provider reports for the shared uri, to compare with the
        // file's length.
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    private static int width(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length).getWidth();
    }

    @Test
    public void showsTheEventWithItsTitleStyleAndCategoryButNoUnpaidPicture() {
        // The picture is readable, so its absence on screen comes from the missing purchase, not
        // from a missing file.
        galleryHasPicture();
        Event e = event(20250610, GALLERY_PIC, 10);
        e.setTitleFont("2|3|0|5|2|0|0");
        ActivityShowEvent show = open(insert(e));
        assertEquals("June 10 (2025)", text(show, R.id.event_date));
        TextView title = show.findViewById(R.id.event_title);
        assertEquals("Party", title.getText().toString());
        assertEquals(Typeface.ITALIC, title.getTypeface().getStyle());
        // A text size of textSizeUnit times 20 is what the stored style string yields here.
        assertEquals(AppSettings.textSizeUnit * 20, title.getTextSize(), 0.01);
        assertEquals("Cake", text(show, R.id.event_text));
        assertEquals("https://example.org/party", text(show, R.id.event_link));
        assertEquals(CategoryPanel.getCategoryName(1), text(show, R.id.folder_name));
        ImageView pic = show.findViewById(R.id.event_pic);
        assertNull(((BitmapDrawable) pic.getDrawable()).getBitmap());
        pic.performClick();
        // A tap on the empty picture only shows a toast naming the uri, and no screen is started.
        assertEquals("Image not found: " + GALLERY_PIC, ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(show).getNextStartedActivity());
    }

    @Test
    public void withoutAStoredEventTheScreenCloses() {
        // An id with no stored event closes the screen; a launch with no extra at all closes it
        // and starts the settings screen.
        assertTrue(open(999).isFinishing());
        ActivityShowEvent bare = Robolectric.buildActivity(ActivityShowEvent.class).setup().get();
        assertTrue(bare.isFinishing());
        assertEquals(ActivitySettings.class.getName(),
                Shadows.shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidPictureShowsAndATapOpensItFullScreen() {
        AppTestSupport.buyThroughRestore("p_clb_images");
        galleryHasPicture();
        ActivityShowEvent show = open(insert(GALLERY_PIC, 10));
        ImageView pic = show.findViewById(R.id.event_pic);
        // The pixel at (5,5) matches png()'s fill colour, so the real bytes were decoded and
        // shown.
        assertEquals(0xffcc3366, ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(5, 5));
        pic.performClick();
        Intent full = Shadows.shadowOf(show).getNextStartedActivity();
        assertEquals(FullscreenImageActivity.class.getName(), full.getComponent().getClassName());
        FullscreenImageActivity viewer = Robolectric.buildActivity(FullscreenImageActivity.class, full).setup().get();
        ImageView image = viewer.findViewById(R.id.fullscreen_img);
        // The viewer holds the full 64-pixel-wide bitmap, and a tap on it closes the viewer.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void paidOnlinePictureLoadsThroughGlideAndATapOpensTheBrowser() {
        AppTestSupport.buyThroughRestore("p_clb_images");
        String url = "https://example.invalid/cake.png";
        ActivityShowEvent show = open(insert(url, 3));
        ImageView pic = show.findViewById(R.id.event_pic);
        assertEquals(View.VISIBLE, pic.getVisibility());
        // Glide's view-target tag on the ImageView shows the https picture went through Glide
        // rather than the content resolver.
        assertNotNull(pic.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        pic.performClick();
        // The web filter registered in setUp lets this ACTION_VIEW resolve.
        Intent browse = Shadows.shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(url, browse.getDataString());
    }

    @Test
    public void editOpensTheEditorAndTheChangeShowsInTheCalendar() {
        // Dated one day (86400000 ms) after now, with no picture: an empty uri and mode -1.
        int id = insert(event(CalendarHelper.toDateKey(System.currentTimeMillis() + 86400000L), "", -1));
        ActivityShowEvent show = open(id);
        show.findViewById(R.id.button_edit).performClick();
        IntentForResult edit = Shadows.shadowOf(show).getNextStartedActivityForResult();
        assertEquals(id, edit.intent.getIntExtra("eventId", -1));
        ActivityEditEvent editor = Robolectric.buildActivity(ActivityEditEvent.class, edit.intent).setup().get();
        AppTestSupport.idle();
        ((EditText) editor.findViewById(R.id.name)).setText("Garden party");
        editor.findViewById(R.id.button_ok).performClick();
        AppTestSupport.idle();
        // The editor's result code is passed back with no data intent. The detail screen then
        // finishes, and the resumed calendar shows the new title.
        Shadows.shadowOf(show).receiveResult(edit.intent, Shadows.shadowOf(editor).getResultCode(), null);
        AppTestSupport.idle();
        assertTrue(show.isFinishing());
        calendarController.resume();
        AppTestSupport.idle();
        ArrayList<View> found = new ArrayList<>();
        calendar.getWindow().getDecorView().findViewsWithText(found, "Garden party", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }

    @Test
    public void deleteAsksThenRemovesTheEventAndItsReminder() {
        Event e = event(20250610, "", -1);
        // A reminder id of 0 makes the insert create a reminder, as the next assertion checks.
        e.setReminderId(0);
        int id = insert(e);
        assertNotNull(db.getReminderForEvent(id));
        ActivityShowEvent show = open(id);
        show.findViewById(R.id.button_delete).performClick();
        AppTestSupport.idle();
        // The delete button only asks; the event stays stored until the dialog is confirmed.
        assertNotNull(db.getEvent(id));
        confirm(show);
        assertNull(db.getEvent(id));
        assertNull(db.getReminderForEvent(id));
        // RESULT_OK tells the calendar the event has gone.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(show).getResultCode());
        assertTrue(show.isFinishing());
    }

    @Test
    public void shareAsTextFollowsTheShareSettingsAfterARestart() throws Exception {
        // Turns three stored preferences off, then restarts so they are read at startup. The
        // shared text then holds only title, date and notes; the next test, with defaults, also
        // gets link, category and a closing line.
        for (int key : new int[]{14, 15, 16}) AppSettings.setBooleanPreference(calendar, key, false);
        AppTestSupport.freshProcess();
        calendarController = AppTestSupport.startCalendar();
        calendar = calendarController.get();
        ActivityShowEvent show = open(insert("", -1));
        tapShare(show, "0");
        Intent send = Shadows.shadowOf(show).getNextStartedActivity();
        assertEquals("Party\nJune 10 (2025)\n\nCake", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Party", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareAsTextSendsTitleDateNotesLinkCategoryAndTheLocalPicture() throws Exception {
        // The picture is a real file in the app's media directory, stored with mode 0.
        File file = new File(FileStorage.getMediaDir(calendar), "cake.png");
        Files.write(file.toPath(), png());
        ActivityShowEvent show = open(insert(file.getPath(), 0));
        tapShare(show, "0");
        Intent send = Shadows.shadowOf(show).getNextStartedActivity();
        String category = CategoryPanel.getCategoryName(1);
        assertEquals("Party\nJune 10 (2025)\n\nCake\n\nhttps://example.org/party\n\n" + category
                + "\n\nShared from Celebrate", send.getStringExtra(Intent.EXTRA_TEXT));
        // With default settings the subject is prefixed with the category name.
        assertEquals(category + ": Party", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("image/*", send.getType());
        // The stream extra's uri reports the same size as the file, so the file itself is
        // attached.
        assertEquals(file.length(), size(show, send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void shareAndSaveAsImageUnpaidLeadToPremium() {
        ActivityShowEvent show = open(insert("", -1));
        for (String tag : new String[]{"1", "2"}) {
            tapShare(show, tag);
            // Without the share purchase, both image share and save hand over a
            // PremiumDialogFragment whose positive button opens the premium screen.
            assertTrue(show.getSupportFragmentManager().findFragmentByTag("DialogConfirm") instanceof PremiumDialogFragment);
            confirm(show);
            Intent premium = Shadows.shadowOf(show).getNextStartedActivity();
            assertEquals(ActivityPremium.class.getName(), premium.getComponent().getClassName());
            assertTrue(premium.getBooleanExtra("FROM_DIALOG", false));
        }
    }

    @Test
    public void paidShareAsImageSendsTheCardAsPngAndBackCleansItUp() throws Exception {
        AppTestSupport.buyThroughRestore("p_clb_share");
        ActivityShowEvent show = open(insert("", -1));
        tapShare(show, "1");
        Intent send = Shadows.shadowOf(show).getNextStartedActivity();
        assertEquals("image/*", send.getType());
        // The card is written to temp.png in the "temp" storage directory, and the shared uri
        // reports its size.
        File temp = new File(FileStorage.getStorageDir(show, "temp"), "temp.png");
        assertEquals(temp.length(), size(show, send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The PNG is as wide as the event container, so the card is captured at its on-screen
        // size.
        assertEquals(show.findViewById(R.id.event_container).getWidth(), width(Files.readAllBytes(temp.toPath())));
        show.findViewById(R.id.button_back).performClick();
        AppTestSupport.idle();
        // Leaving through the back button deletes the temporary card.
        assertFalse(temp.exists());
    }

    @Test
    public void paidSaveAsImageWritesTheDocumentTheUserPicks() {
        AppTestSupport.buyThroughRestore("p_clb_share");
        ActivityShowEvent show = open(insert("", -1));
        tapShare(show, "2");
        IntentForResult pick = Shadows.shadowOf(show).getNextStartedActivityForResult();
        // Saving asks the user for a document named after the event title.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("Party.png", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AParty.png");
        ByteArrayOutputStream document = new ByteArrayOutputStream(); // the document provider's side
        // Writes to the picked uri go into this buffer, so the test can decode what was saved.
        Shadows.shadowOf(show.getContentResolver()).registerOutputStream(picked, document);
        Shadows.shadowOf(show).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Waits past the delayed card capture, as tapShare does.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AppTestSupport.idle();
        assertEquals("Image saved: " + picked.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(show.findViewById(R.id.event_container).getWidth(), width(document.toByteArray()));
    }

    @Test
    public void aPictureWhoseViewWasCollectedIsDroppedQuietly() throws Exception {
        ActivityShowEvent show = open(insert("", -1));
        ImageLoadTask task = new ImageLoadTask(show, new ImageView(show), "/nowhere.png", 0, 100, true);
        // imageViewRef is private; reflection reaches the reference so the test can clear it.
        Field view = ImageLoadTask.class.getDeclaredField("imageViewRef");
        view.setAccessible(true);
        ((java.lang.ref.Reference<?>) view.get(task)).clear(); // as the collector does once the view is gone
        // With the view's reference cleared, the task must finish without using it, and the screen
        // stays open.
        task.execute();
        AppTestSupport.idle();
        assertFalse(show.isFinishing());
    }
}
