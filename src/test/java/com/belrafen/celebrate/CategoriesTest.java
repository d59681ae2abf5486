/*
 * Robolectric tests that drive the category editor, the event editor and the delete-data screen
 * through their real buttons and dialogs, then read the results back from CelebrateDatabase. setUp
 * gives every test a fresh process and a started calendar, and the helpers share that calendar's
 * database. Helpers find dialogs by fragment tag and idle the main looper after each click, so a
 * dialog's effects land before the next lookup or assertion. A dialog must already be open before
 * save or a dialog button click acts on it.
 */
package com.belrafen.celebrate;

import static org.junit.Assert.*;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.model.Event;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CalendarHelper;
import com.belrafen.celebrate.utils.CategoryPanel;
import com.belrafen.celebrate.utils.ColorPalette;
import com.belrafen.celebrate.widget.WidgetEventList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 9: the category editor (ActivityConfigFrame, action edit_cats) and the delete-data screen (ActivityManageSpace). */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * Kept so tests can pause, stop, restart and resume the calendar, as happens when the user
     * leaves it for settings and comes back.
     */
    private ActivityController<ActivityCalendar> calendarCtl;
    private ActivityCalendar calendar;
    /**
     * The one database instance the helpers read and write, so rows written by the screens show up
     * in counts and rows here.
     */
    private CelebrateDatabase db;

    @Before
    public void setUp() throws Exception {
        // Runs before startCalendar, so the calendar and the database taken from it start from
        // this test's state.
        AppTestSupport.freshProcess();
        calendarCtl = AppTestSupport.startCalendar();
        calendar = calendarCtl.get();
        db = CelebrateDatabase.getInstance(calendar);
    }

    /**
     * Adds one event to a category, bypassing the UI, dated a day ahead.
     */
    private void insert(String title, int catId, boolean reminder) {
        Event e = new Event();
        // 86,400,000 ms is 24 hours, so the event's date key is tomorrow's.
        e.setDateKey(CalendarHelper.toDateKey(System.currentTimeMillis() + 86400000L));
        e.setTitle(title);
        e.setCategoryId(catId);
        // A reminder is flagged by id 0 and its absence by -1; the first test relies on the flag
        // giving a Reminders row, since two flagged events minus one deleted leave one Reminders
        // row.
        e.setReminderId(reminder ? 0 : -1);
        db.insertEvent(calendar, e);
    }

    private long count(String table, String where) {
        // A null where clause counts every row of the table.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table, where);
    }

    /** The Cats row read back, by id or by name. */
    private Category row(Object key) {
        // Matches on either the id or the name; an int key is boxed to Integer, so it equals only
        // an id. Returns null once the row is gone, which the delete assertions rely on.
        for (Category c : db.getCategories(null)) if (key.equals(c.getId()) || key.equals(c.getName())) return c;
        return null;
    }

    /** Opens a screen from the settings button, as the user does. */
    private <T extends FragmentActivity> ActivityController<T> fromSettings(int button, Class<T> screen) {
        // The click's started intent is replayed to build the target screen, so it receives
        // exactly what the settings button sends.
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(button).performClick();
        ActivityController<T> c = Robolectric.buildActivity(screen, Shadows.shadowOf(settings).getNextStartedActivity()).setup();
        // Lets work posted during setup run before the caller looks at the screen.
        AppTestSupport.idle();
        return c;
    }

    private static View dialog(FragmentActivity a, String tag) {
        AppTestSupport.idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        // Null both when no fragment has the tag and when its dialog is no longer showing, so
        // callers can assert a dialog stayed open or never appeared.
        return d != null && d.getDialog().isShowing() ? d.getDialog().getWindow().getDecorView() : null;
    }

    private static void click(View v) {
        v.performClick();
        AppTestSupport.idle();
    }

    /** Texts of the shown category buttons (tagged "cat<id>") under a view. */
    private static List<String> buttons(View v) {
        List<String> out = new ArrayList<>();
        // Only visible views tagged "cat…" count, but hidden ones are still walked for children;
        // the depth-first walk keeps layout order, which the list comparisons depend on.
        if (v.getTag() != null && v.getTag().toString().startsWith("cat") && v.getVisibility() == View.VISIBLE)
            out.add(((TextView) v.findViewById(R.id.button_text)).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(buttons(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static View cat(FragmentActivity a, int id) {
        // findViewWithTag compares with equals, so the button's tag must be this exact String.
        return a.getWindow().getDecorView().findViewWithTag("cat" + id);
    }

    /** In the open edit dialog: a name, a palette colour, Save. */
    private static void save(FragmentActivity a, String tag, String name, int color) {
        View d = dialog(a, tag);
        ((EditText) d.findViewById(R.id.dialog_edit_cat_name)).setText(name);
        // The colour button opens the palette grid inside the same dialog.
        click(d.findViewById(R.id.dialog_edit_cat_color));
        GridView grid = d.findViewById(R.id.dialog_edit_cat_color_picker);
        // The grid position doubles as the colour index, which is why saving with 6 later reads
        // back colorIndex 6.
        grid.performItemClick(grid.getChildAt(color), color, 0);
        int raised = 0;
        // The picked swatch is marked by raising its first child, so exactly one child with
        // elevation above zero means one selection.
        for (int i = 0; i < grid.getChildCount(); i++) if (((ViewGroup) grid.getChildAt(i)).getChildAt(0).getElevation() > 0) raised++;
        assertEquals("one swatch stands out", 1, raised);
        click(d.findViewById(R.id.dialog_button_positive));
    }

    private static void deleteConfirmed(FragmentActivity a, int id) {
        // A long click opens the edit dialog; its neutral button asks for confirmation, and only
        // the confirmation's positive button deletes.
        cat(a, id).performLongClick();
        click(dialog(a, "DialogEditCat").findViewById(R.id.dialog_button_neutral));
        click(dialog(a, "DialogConfirm").findViewById(R.id.dialog_button_positive));
    }

    @Test
    public void editorAddsEditsAndDeletesCategories() {
        ActivityConfigFrame f = fromSettings(R.id.config_edit_cats, ActivityConfigFrame.class).get();
        ArrayList<View> plus = new ArrayList<>();
        // The add button is found through its "+" text; the clickable view is that text's parent.
        f.findViewById(R.id.config_cat_container).findViewsWithText(plus, "+", View.FIND_VIEWS_WITH_TEXT);
        click((View) plus.get(0).getParent());
        click(dialog(f, "DialogNewCat").findViewById(R.id.dialog_button_positive));
        // Saving with no name keeps the dialog open and adds nothing: the database still holds its
        // 4 categories.
        assertNotNull("a blank name is refused", dialog(f, "DialogNewCat"));
        assertEquals(4, db.getCategories(null).size());

        save(f, "DialogNewCat", " Work ", 6);
        // Padded " Work " is found as "Work", so the name is stored trimmed.
        int work = row("Work").getId();
        assertEquals(6, row(work).getColorIndex());
        assertTrue(buttons(f.findViewById(R.id.config_cat_container)).contains("Work"));

        cat(f, work).performLongClick();
        save(f, "DialogEditCat", "Job", 9);
        assertEquals("Job 9", row(work).getName() + " " + row(work).getColorIndex());
        // The renamed category keeps its place, second in the panel.
        assertEquals("[Personal, Job, Birthdays, Anniversaries, Holidays]", buttons(f.findViewById(R.id.config_cat_container)).toString());
        // Its own colour picked again stays the one that stands out.
        cat(f, work).performLongClick();
        // Re-picking the colour the category already has must still leave just one raised swatch,
        // which save asserts.
        save(f, "DialogEditCat", "Job", 9);

        insert("Meeting", work, true);
        // Both events carry reminders, so deleting the category must take one event and its
        // reminder with it.
        insert("Party", 3, true);
        deleteConfirmed(f, work);
        assertNull(row(work));
        assertEquals(1, count("Events", null));
        assertEquals(1, count("Reminders", null));
        assertEquals("[Personal, Anniversaries, Birthdays, Holidays]", buttons(f.findViewById(R.id.config_cat_container)).toString());
    }

    @Test
    public void changesReachCalendarWidgetsAndEventEditorWhichDeletesThroughTheSameDialogs() {
        insert("Party", 3, false);
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(calendar));
        int widget = widgets.createWidget(WidgetEventList.class, R.layout.widget_list);
        // Forces a new view object on every update, so a redraw can be detected by identity.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Ten seconds of looper time lets the widget's first update run before its view is
        // snapshotted.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        View widgetView = widgets.getViewFor(widget);
        calendarCtl.pause().stop();

        ActivityConfigFrame f = fromSettings(R.id.config_edit_cats, ActivityConfigFrame.class).get();
        cat(f, 3).performLongClick();
        save(f, "DialogEditCat", "Dates", 7);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // A different view object means the category edit reached the widget and redrew it.
        assertNotSame("widgets redrawn", widgetView, widgets.getViewFor(widget));
        // The stored event's plain colour is the light palette colour of the newly picked index 7.
        assertEquals("colour of the widget rows", ColorPalette.getColor400(7, false), db.queryEvents(null, 0, 0, "ASC").get(0).getPlainColor());

        calendarCtl.restart().resume();
        // Lets the restarted calendar rebind its list before the Party row's icon tint is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        RecyclerView list = calendar.findViewById(R.id.event_list);
        ImageView icon = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Party".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.cell_name)).getText()))
                icon = list.getChildAt(i).findViewById(R.id.cell_icon);
        // The list tints with the palette colour for the current dark-mode setting, applied with
        // SRC_ATOP.
        int color = ColorPalette.getColor400(7, AppSettings.isDarkMode);
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());

        ActivityEditEvent edit = Robolectric.buildActivity(ActivityEditEvent.class, new Intent(calendar, ActivityEditEvent.class)).setup().get();
        AppTestSupport.idle();
        assertTrue(buttons(edit.findViewById(R.id.cat_container)).contains("Dates"));
        // Same long-click, neutral, confirm path as in the category editor; category 3's one event
        // goes with it.
        deleteConfirmed(edit, 3);
        assertNull(row(3));
        assertEquals(0, count("Events", null));
        assertFalse(buttons(edit.findViewById(R.id.cat_container)).contains("Dates"));
    }

    @Test
    public void backGoesToSettingsAndOneEditorStaysHoweverOftenResumed() {
        ActivityController<ActivityConfigFrame> c = fromSettings(R.id.config_edit_cats, ActivityConfigFrame.class);
        ActivityConfigFrame f = c.get();
        cat(f, 4).performLongClick();
        click(dialog(f, "DialogEditCat").findViewById(R.id.dialog_button_neutral));
        // Three pause/resume rounds with a confirmation open must not stack further editors in
        // frag_container.
        for (int i = 0; i < 3; i++) c.pause().resume();
        AppTestSupport.idle();
        assertEquals(1, ((ViewGroup) f.findViewById(R.id.frag_container)).getChildCount());
        // the open confirmation still deletes, through the editor that now stands
        click(dialog(f, "DialogConfirm").findViewById(R.id.dialog_button_positive));
        assertNull(row(4));
        assertEquals("[Personal, Birthdays, Anniversaries]", buttons(f.findViewById(R.id.config_cat_container)).toString());

        f.findViewById(R.id.back_button).performClick();
        // Back from the editor starts the settings screen and finishes the editor.
        assertEquals(ActivitySettings.class.getName(), Shadows.shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        assertTrue(f.isFinishing());
    }

    /** The delete-data rows as "name (count)" plus "+" when ticked. */
    private static String rows(ActivityManageSpace m) {
        RecyclerView list = m.findViewById(R.id.cat_list);
        // The RecyclerView creates no children until it is measured and laid out, here on a fixed
        // 1000×3000 area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Each row adds "name (count)" then "+ " if ticked or " " if not; the final trim
            // removes the trailing space, e.g. "Personal (2)+ Anniversaries (1)+".
            b.append(((TextView) r.findViewById(R.id.name)).getText()).append(((CheckBox) r.findViewById(R.id.checkbox)).isChecked() ? "+ " : " ");
        }
        return b.toString().trim();
    }

    private static void okConfirmed(ActivityManageSpace m) {
        click(m.findViewById(R.id.button_ok));
        click(dialog(m, "DialogConfirm").findViewById(R.id.dialog_button_positive));
    }

    @Test
    public void deleteDataShowsRealCountsAndDeletesTheTickedCategories() {
        // Buying the pack adds the "Food days" category with its events, so it must have at least
        // one.
        AppTestSupport.buyThroughRestore("c_clb_food");
        Category pack = row("Food days");
        long packEvents = count("Events", "catId = " + pack.getId());
        assertTrue(packEvents > 0);
        insert("a", 1, false);
        insert("b", 1, false);
        insert("c", 3, false);
        ActivityManageSpace m = fromSettings(R.id.config_delete_all, ActivityManageSpace.class).get();
        // Every row starts ticked, with real event counts: categories 1 and 3 got 2 and 1 events
        // here.
        assertEquals("Personal (2)+ Anniversaries (1)+ Birthdays (0)+ Holidays (0)+ Food days (" + packEvents + ")+", rows(m));

        // Rows are tagged with boxed Integer ids; clicking 2, 3 and 4 unticks them, leaving
        // category 1 and the pack ticked.
        for (int id : new int[]{2, 3, 4}) m.findViewById(R.id.cat_list).findViewWithTag(id).performClick();
        okConfirmed(m);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // The first category survives deletion with no events, while the pack's row goes entirely.
        assertEquals("the first category stays, emptied", 0, row(1).getCount());
        assertNull(row(pack.getId()));
        // Only the event in the unticked category 3 remains.
        assertEquals(1, count("Events", null));
        assertTrue("the bought pack can be imported again for free", AppSettings.isSkuFree("c_clb_food"));
        assertEquals("Anniversaries (1) Personal (0) Birthdays (0) Holidays (0)", rows(m));
    }

    @Test
    public void deleteDataWithEverythingTickedResetsToTheDefaultsKeepingBoughtPacks() {
        AppTestSupport.buyThroughRestore("c_clb_food");
        insert("a", 2, false);
        ActivityManageSpace m = fromSettings(R.id.config_delete_all, ActivityManageSpace.class).get();
        // All rows start ticked, so the first select-all unticks everything and the second ticks
        // everything again.
        click(m.findViewById(R.id.select_all));
        assertFalse(rows(m).contains("+"));
        click(m.findViewById(R.id.select_all));
        okConfirmed(m);
        assertEquals(0, count("Events", null));
        List<String> cats = new ArrayList<>();
        for (Category c : db.getCategories(null)) cats.add(c.getId() + c.getName());
        // Deleting everything rebuilds the four default categories with ids 1–4 in this order.
        assertEquals("[1Personal, 2Birthdays, 3Anniversaries, 4Holidays]", cats.toString());
        assertEquals(View.VISIBLE, m.findViewById(R.id.empty_db).getVisibility());
        click(m.findViewById(R.id.button_ok));
        assertNull("nothing is selected any more, so Delete asks nothing", dialog(m, "DialogConfirm"));
        assertTrue(AppSettings.isPurchased("c_clb_food") && AppSettings.isSkuFree("c_clb_food"));
        click(m.findViewById(R.id.back_button));
        // Opened from settings, back leads to the calendar.
        assertEquals(ActivityCalendar.class.getName(), Shadows.shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        // as Android's manage-space screen: the empty database shows, back just finishes
        ActivityManageSpace system = Robolectric.buildActivity(ActivityManageSpace.class).setup().get();
        assertEquals(View.VISIBLE, system.findViewById(R.id.empty_db).getVisibility());
        click(system.findViewById(R.id.back_button));
        assertTrue(system.isFinishing());
        assertNull(Shadows.shadowOf(system).getNextStartedActivity());
    }

    @Test
    public void catsRowsReadBackColumnByColumnAndUpsertUpdatesOrDeletes() {
        Category pack = new Category("Pack", 5, Category.SKU_TYPE);
        pack.setTags("c_pack");
        pack.setIconName("ic_holiday");
        int id = db.saveCategory(pack);
        int mine = db.saveCategory(new Category("Mine", 2, 0));
        insert("x", id, false);
        insert("y", 1, false);

        Category r = row(id);
        // Every column is read back: name, icon, an event count of 1 from the insert above, colour
        // 5, type and SKU.
        assertEquals("name, icon, numTotal, colorId, type, sku", "Pack ic_holiday 1 5 3 c_pack", r.getName() + " "
                + r.getIconName() + " " + r.getCount() + " " + r.getColorIndex() + " " + r.getSortOrder() + " " + r.getTags());
        assertEquals(R.drawable.ic_holiday, r.getIconResId());
        assertEquals("only pack rows are bought packs", "[c_pack]", db.getPurchasedSkus().toString());
        // A category saved without an icon takes the first category's icon name.
        assertEquals("a new category takes the first one's icon", "ic_date", row(mine).getIconName());

        r.setName("Renamed");
        r.setColorIndex(8);
        // Upserting an existing row updates it in place and returns the same id, keeping its event
        // count of 1.
        assertEquals(id, db.upsertCategory(r));
        assertEquals("Renamed 8 1", row(id).getName() + " " + row(id).getColorIndex() + " " + row(id).getCount());
        // Upserting with a null name deletes the row instead of updating it.
        r.setName(null);
        db.upsertCategory(r);
        assertNull(row(id));
        // Deleting the first category keeps its row but empties it; with the pack's event already
        // gone, no events remain.
        db.deleteCategory(1);
        assertEquals(0, row(1).getCount());
        assertEquals(0, count("Events", null));
    }

    @Test
    public void savingAStoredCategoryAgainRaisesItsCount() {
        insert("x", 3, false);
        // Saving a category that is already stored returns -1 and only raises its count, from 1 to
        // 2.
        assertEquals(-1, db.saveCategory(row(3)));
        assertEquals(2, row(3).getCount());
    }

    @Test
    public void collapsedPanelKeepsEveryRowAndMayStandEmpty() {
        // Two picked categories that take a row each: both stay on screen.
        ActivityEditEvent editor = Robolectric.buildActivity(ActivityEditEvent.class).setup().get();
        CategoryPanel panel = new CategoryPanel(editor);
        panel.selectId(1);
        panel.selectId(2);
        int[] w = new int[3];
        View[] views = {panel.createCategoryButton(CategoryPanel.getCategory(1), true),
                panel.createCategoryButton(CategoryPanel.getCategory(2), true), View.inflate(editor, R.layout.btn_unfold, null)};
        for (int i = 0; i < 3; i++) {
            // MeasureSpec 0 is UNSPECIFIED, so each view reports its natural width.
            views[i].measure(0, 0);
            w[i] = views[i].getMeasuredWidth();
        }
        // One button (with its margins) and "show more" fit a row; two buttons don't.
        int limit = Math.max(w[0], w[1]) + 2 * AppSettings.dp3Px + w[2] + AppSettings.dp10Px + 1;
        // Two buttons with 12 dp between them exceed that width, so each picked category needs a
        // row of its own.
        assertTrue(w[0] + AppSettings.dp12Px + w[1] >= limit);
        LinearLayout container = new LinearLayout(editor);
        // The dp20 dimension is added on top of the computed limit to give the container's width.
        int width = (int) editor.getResources().getDimension(R.dimen.dp20) + limit;
        panel.layoutCategories(editor, container, width, true, false, true);
        List<String> both = new ArrayList<>();
        both.add(CategoryPanel.getCategoryName(1));
        both.add(CategoryPanel.getCategoryName(2));
        // Even collapsed, both picked categories stay on screen, in id order.
        assertEquals(both, buttons(container));

        // Without a screen, only categories with events show; with none, the panel holds just "show more".
        for (Category c : CategoryPanel.getCategories()) c.setCount(0);
        container = new LinearLayout(calendar);
        // A null activity is the no-screen case, where only categories with events would show.
        new CategoryPanel(calendar).layoutCategories(null, container, 1000, true, false, false);
        assertTrue(buttons(container).isEmpty());
        // The panel still holds the "show more" button even with no category buttons.
        assertNotNull(container.findViewWithTag("show more"));
    }
}
