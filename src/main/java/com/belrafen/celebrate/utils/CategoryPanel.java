/*
 * Keeps a process-wide cache of categories loaded from the database, with lookups by id, name and
 * tag string, plus a map from icon names to drawable resource ids; initialize fills both, and
 * every static lookup assumes it or loadCategories has already run. Each instance holds its own
 * selection, as one selectedId and as a list of selectedIds. layoutCategories turns the categories
 * into buttons, wraps them into horizontal rows by measured width, and puts the first rows in the
 * given container and the rest in a collapsible moreContainer with show-more and show-less
 * buttons. The tag index is built once, on first use, and later loads, adds or removes leave it
 * unchanged.
 */
package com.belrafen.celebrate.utils;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.celebrate.ActivityConfigFrame;
import com.belrafen.celebrate.ActivityEditEvent;
import com.belrafen.celebrate.BaseActivity;
import com.belrafen.celebrate.CelebrateDatabase;
import com.belrafen.celebrate.R;
import com.belrafen.celebrate.model.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryPanel {
    /**
     * Icon name to drawable resource id, filled by loadIconIds from the default_cats_icon_names
     * string array.
     */
    private static HashMap<String, Integer> iconResIds = new HashMap<>();
    /**
     * Categories in the order the database returned them; addCategory appends and removeCategory
     * deletes, so this list, categoriesById and categoryIds change together.
     */
    private static List<Category> categories;
    private static SparseArray<Category> categoriesById = new SparseArray<>();
    /**
     * Filled only by loadCategories, which adds to this map without clearing it first.
     */
    private static HashMap<String, Integer> categoryIdsByName = new HashMap<>();
    /**
     * Null until hasTags or getTagId first builds it from categories.
     */
    private static HashMap<String, Integer> tagToId = null;
    private static ArrayList<Integer> categoryIds;
    private Context context;
    private Resources resources;
    /**
     * Defaults to 1, the same id getCategory falls back to for unknown ids.
     */
    private int selectedId = 1;
    private List<ViewGroup> categoryViews;
    /**
     * Multi-selection in order of first selection; selectId keeps it free of duplicates, and
     * layoutCategories lists these categories first.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    /**
     * Holds the rows past the first two, hidden while collapsed; layoutCategories rebuilds it on
     * each call and sets it to null when it would stay empty.
     */
    private LinearLayout moreContainer = null;
    private FrameLayout addCategoryButton = null;
    private FrameLayout showMoreButton = null;
    FrameLayout showLessButton = null;
    /**
     * Last value passed to layoutCategories; the click listeners use the captured parameter rather
     * than this field.
     */
    private boolean expanded = true;

    public CategoryPanel(Context context){
        this.context = context;
        resources = context.getResources();
    }

    /**
     * Unknown ids map to category 1, so the result is null only when id 1 is missing as well.
     */
    public static Category getCategory(int id){
        if (categoriesById.indexOfKey(id) < 0){
                id = 1;
        }
        return categoriesById.get(id);
    }
    /**
     * No fallback here: an unknown id makes get return null and getName throw a
     * NullPointerException.
     */
    public static String getCategoryName(int id){
        return categoriesById.get(id).getName();
    }
    public static List<Category> getCategories(){
        return categories;
    }
    public static ArrayList<Integer> getCategoryIds(){
        return categoryIds;
    }
    private FrameLayout createUnfoldButton(){
        return (FrameLayout) View.inflate(context, R.layout.btn_unfold, null);
    }
    /**
     * Builds the tag index lazily, so categories must already be loaded when this is first called.
     */
    static boolean hasTags(){
        if (tagToId == null){
            buildTagIndex();
        }
        return tagToId.size() > 0;
    }
    /**
     * Keys are each category's whole tags string; when two categories share the same string, the
     * later one in list order wins.
     */
    private static void buildTagIndex(){
        tagToId = new HashMap<>();
        for (Category cat: categories){
            if (cat.hasTags()){
                tagToId.put(cat.getTags(), cat.getId());
            }
        }
    }
    public Category getSelectedCategory(){
        return CategoryPanel.getCategory(selectedId);
    }
    public boolean isExpanded(){
        return expanded;
    }
    /**
     * Static synchronized, like loadCategories, so both lock the class and a reload cannot
     * interleave with initialization.
     */
    public static synchronized void initialize(Context context){
        loadIconIds(context);
        loadCategories(CelebrateDatabase.getInstance(context));
    }

    private static void loadIconIds(Context context){
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String[] catIconNames = resources.getStringArray(R.array.default_cats_icon_names);
        for (String name: catIconNames){
            // getIdentifier returns 0 when no drawable has that name, so such a name is stored
            // with 0 rather than skipped.
            iconResIds.put(name, resources.getIdentifier(name, "drawable", packageName));
        }
    }

    /**
     * Clamps at zero, so decrementing a category whose count is already 0 leaves it at 0; unknown
     * ids are ignored.
     */
    public static void decrementCount(int id){
        Category category = categoriesById.get(id);
        if (category != null){
            int count = category.getCount();
            if (count > 0){
                category.setCount(--count);
            }
        }
    }

    public static void incrementCount(int id){
        Category category = categoriesById.get(id);
        if (category != null){
            category.setCount(category.getCount() + 1);
        }
    }
    public boolean isMultiSelection(){
        return selectedIds.size() > 1;
    }
    public boolean hasSelection(){
        return selectedIds != null && !selectedIds.isEmpty();
    }

    /**
     * Because getCategory maps unknown ids to category 1, an id only counts as orphaned when
     * category 1 is also absent; otherwise it yields category 1.
     */
    public List<Category> getSelectedCategories(){
        List<Category> selectedCategories = new ArrayList<>(selectedIds.size());
        List<Integer> orphanIds = new ArrayList<>();
        for (int id: selectedIds){
            Category cat = getCategory(id);
            if (cat == null) {
                orphanIds.add(id);
            } else {
                selectedCategories.add(cat);
            }
        }
        if (!orphanIds.isEmpty()){
            // Pruning the orphans keeps isMultiSelection and hasSelection from counting ids that
            // no longer resolve.
            selectedIds.removeAll(orphanIds);
        }
        return selectedCategories;
    }
    public synchronized static void loadCategories(CelebrateDatabase db){
        // The raw List cast picks the getCategories overload that takes a List when passing null.
        List<Category> catList = db.getCategories((List) null);
        SparseArray<Category> catStore = new SparseArray<>();
        // categoryIds is replaced at the start, while the list and id index are only swapped in
        // after the loop finishes.
        categoryIds = new ArrayList<>(catList.size());
        for (Category cat: catList){
            catStore.put(cat.getId(), cat);
            categoryIdsByName.put(cat.getName(), cat.getId());
            categoryIds.add(cat.getId());
        }
        categories = catList;
        categoriesById = catStore;
    }
    public static void removeCategory(Category cat){
        // Looks up the cached instance by id, so a different Category object with the same id
        // still removes the stored entry.
        categories.remove(categoriesById.get(cat.getId()));
        categoriesById.remove(cat.getId());
        // Integer.valueOf forces remove(Object), removing the id value rather than the element at
        // that index.
        categoryIds.remove(Integer.valueOf(cat.getId()));
    }

    public static int getIconResId(String iconName){
        if (iconName == null || iconName.isEmpty() || iconResIds == null || iconResIds.isEmpty()){
            return -1;
        }
        // Returns -1 for a null or empty name or before loadIconIds has run; a name missing from
        // the map gets the id stored for "ic_date".
        return iconResIds.containsKey(iconName) ? iconResIds.get(iconName) : iconResIds.get("ic_date");
    }

    public List<ViewGroup> getCategoryViews(){
        return categoryViews;
    }

    /**
     * No duplicate check: adding a category whose id is already present appends a second list
     * entry and replaces the index entry.
     */
    public static void addCategory(Category category){
        categories.add(category);
        categoriesById.put(category.getId(), category);
        categoryIds.add(category.getId());
    }

    /**
     * Builds one inflated button: selected gets the accent fill, 3dp elevation and the category
     * background behind its text, unselected gets the fill color, 1dp and white. Its tag is "cat"
     * plus the id, so id 7 gives "cat7".
     */
    public ViewGroup createCategoryButton(final Category cat, boolean selected) {
        ViewGroup catIcoBtn = (ViewGroup) View.inflate(context, R.layout.btn_cat_icon, null);
        catIcoBtn.setId(CalendarHelper.generateViewId());
        catIcoBtn.setTag("cat" + cat.getId());
        catIcoBtn.setActivated(selected);

        final ImageView catIcoImg = catIcoBtn.findViewById(R.id.button_icon);
        catIcoImg.setImageResource(cat.getIconResId());

        final TextView catIcoText = catIcoBtn.findViewById(R.id.button_text);
        catIcoText.setText(cat.getName());

        catIcoBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.button_icon_full));
        // mutate gives this button its own drawable state, so setting the color does not recolor
        // other views that share the same drawable.
        GradientDrawable bg = (GradientDrawable) ((GradientDrawable) catIcoBtn.getBackground().getCurrent()).mutate();
        if (selected){
            bg.setColor(cat.getAccentColor());
            ViewCompat.setElevation(catIcoBtn, AppSettings.dp3Px);
        } else {
            bg.setColor(cat.getFillColor());
            ViewCompat.setElevation(catIcoBtn, AppSettings.dp1Px);
        }

        catIcoBtn.setBackground(bg);

        catIcoText.setBackground(ContextCompat.getDrawable(context, R.drawable.button_icon_border));
        GradientDrawable catTextBg = (GradientDrawable) ((GradientDrawable) catIcoText.getBackground().getCurrent()).mutate();
        if (selected) {
            catTextBg.setColor(cat.getBackgroundColor());
        } else {
            catTextBg.setColor(ContextCompat.getColor(context, R.color.colorBlanco));
        }

        catIcoText.setBackground(catTextBg);

        return catIcoBtn;
    }

    /**
     * Selected categories are laid out first, then the rest. Rows fill greedily by measured width,
     * and each button adds 12dp of gap to its row's running width. The first two completed rows go
     * into the container, and later ones go into moreContainer.
     */
    public void layoutCategories(final BaseActivity activity,
                                 final LinearLayout container,
                                 final int screenWidth,
                                 boolean enableExpansion,
                                 final boolean expanded,
                                 boolean selectedOnly){
        this.expanded = expanded;
        container.removeAllViews();

        categoryViews = new ArrayList<>();
        moreContainer = new LinearLayout(context);
        moreContainer.setOrientation(LinearLayout.VERTICAL);
        moreContainer.setTag("moreCatsContainer");
        // For example, a 360px screen with a 20px dp20 dimension leaves 340px per row.
        int rowWidthLimit = screenWidth - (int) resources.getDimension(R.dimen.dp20);
        LinearLayout firstRow = new LinearLayout(context);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);

        List<Category> categoryList = new ArrayList<>(getSelectedCategories());
        // With no multi-selection, the single selectedId category still comes first.
        if (categoryList.isEmpty() && getSelectedCategory() != null){
            categoryList.add(getSelectedCategory());
        }

        // With selectedOnly set, only the selected categories are laid out.
        if (!selectedOnly){
            // Only ActivityConfigFrame or a null activity shows every category. Other screens skip
            // those with sortOrder at or above SKU_TYPE.
            boolean isMainWin = activity != null && activity.getClass().equals(ActivityConfigFrame.class);
            for (Category category : categories) {
                if (!(categoryList.contains(category)) &&
                        (activity == null || isMainWin || category.getSortOrder() < Category.SKU_TYPE)) {
                    categoryList.add(category);
                }
            }
        }
        int totalRowsUsed = 0;
        // row2 is the row before firstRow; new buttons go to row2 first if they still fit there
        LinearLayout row2 = null;
        int curRowWidth = 0;
        int row2Width = 0;
        for (int i = 0; i < categoryList.size(); i++) {

            Category cat = categoryList.get(i);
            // With a null activity, categories whose count is 0 get no button.
            if (cat != null && (cat.getCount() > 0 || activity != null)) {
                ViewGroup catButton;
                if (activity != null){
                    // Only ActivityEditEvent marks just the selectedId button as selected; other
                    // activities mark every button as selected, and a null activity uses
                    // selectedIds.
                    catButton = createCategoryButton(cat, !activity.getClass().equals(ActivityEditEvent.class) || this.selectedId == cat.getId());
                } else {
                    catButton = createCategoryButton(cat, selectedIds.contains(cat.getId()));
                }

                // measure(0,0) is UNSPECIFIED in both directions, which yields the button's
                // natural width.
                catButton.measure(0,0);
                int curCatWidth = catButton.getMeasuredWidth();
                // The older row gets first pick. With a 300px limit and 100px buttons: the first
                // row reaches 112, then 224; the third button gives 324, which is not below 300,
                // so a new row starts. The full row moves into row2 at 224, and firstRow restarts
                // at 112. The next button fails row2 (324) but fits firstRow (212), making it 224.
                if (row2 != null && (row2Width + curCatWidth < rowWidthLimit)){
                    row2Width += curCatWidth + AppSettings.dp12Px;
                    row2.addView(catButton);
                } else if (curRowWidth + curCatWidth < rowWidthLimit) {
                    curRowWidth += curCatWidth + AppSettings.dp12Px;
                    firstRow.addView(catButton);
                } else {
                    // Opening a third row flushes the pending row2: the first two flushed rows go
                    // into the container, and any later ones go into moreContainer.
                    if (row2 != null){
                        if (totalRowsUsed < 2){
                            container.addView(row2);
                        } else {
                            moreContainer.addView(row2);
                        }
                        totalRowsUsed++;
                    }
                    LinearLayout curRow = new LinearLayout(context);
                    curRow.setOrientation(LinearLayout.HORIZONTAL);
                    // The row being displaced becomes row2 and keeps its width, so later narrow
                    // buttons can still back-fill it.
                    row2Width = curRowWidth;
                    row2 = firstRow;
                    firstRow = curRow;
                    curRow.addView(catButton);
                    curRowWidth = curCatWidth + AppSettings.dp12Px;
                }
                categoryViews.add(catButton);
                // Layout params are read after addView, because the button was inflated without a
                // parent and only gets LinearLayout margin params once added.
                if (cat.hasIcon()) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) catButton.getLayoutParams();
                    marginParams.setMargins(AppSettings.dp3Px, AppSettings.dp4Px, AppSettings.dp3Px, AppSettings.dp4Px);
                    catButton.setLayoutParams(marginParams);
                }

            }
        }

        // There is overflow when rows already went into moreContainer, or when two rows were
        // flushed and a pending row2 would be a third.
        boolean hasMoreCats = moreContainer.getChildCount() > 0 || (totalRowsUsed >= 2 && row2 != null);
        // A collapsed panel always takes the show-more path. Its pending row2 comes before
        // firstRow.
        if (!expanded){
            if (row2 != null){
                container.addView(row2);
            }
            container.addView(firstRow);
            hasMoreCats = true;
        }

        // The add button goes at the end of firstRow when firstRow plus the button stays under the
        // limit minus 10dp. enableExpansion is then cleared so the button is not placed a second
        // time in its own row below.
        if (expanded && enableExpansion){
            addCategoryButton = (FrameLayout) View.inflate(context, R.layout.btn_cat, null);
            TextView newCatBtn = (TextView) addCategoryButton.getChildAt(0);
            newCatBtn.setId(CalendarHelper.generateViewId());
            newCatBtn.setText("+");
            newCatBtn.setTypeface(null, Typeface.BOLD);
            int textSize = (int) resources.getDimension(R.dimen.text_sp27);
            newCatBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            newCatBtn.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            newCatBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.button_cat));
            GradientDrawable newCatBtnBg = (GradientDrawable) ((GradientDrawable) newCatBtn.getBackground().getCurrent()).mutate();
            newCatBtnBg.setColor(ContextCompat.getColor(context, R.color.colorGrayPurpleLight));
            newCatBtnBg.setStroke(AppSettings.dp4Px, ContextCompat.getColor(context, R.color.colorGrayPurple));
            newCatBtn.setBackground(newCatBtnBg);
            newCatBtn.setPadding(AppSettings.dp15Px, AppSettings.dp2Px, AppSettings.dp15Px, AppSettings.dp3Px);
            ViewCompat.setElevation(newCatBtn, AppSettings.dp1Px);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) newCatBtn.setElevation(3);

            firstRow.measure(0,0);
            addCategoryButton.measure(0, 0);
            if (firstRow.getMeasuredWidth() + addCategoryButton.getMeasuredWidth() < rowWidthLimit - AppSettings.dp10Px){
                firstRow.addView(addCategoryButton);
                enableExpansion = false;
            }
        }

        // In this branch, when expanded, the pending rows and, when it did not fit inline, the add
        // button go into moreContainer. The show-more button is always added.
        if (hasMoreCats) {
            if (expanded) {
                if (row2 != null) {
                    moreContainer.addView(row2);
                }
                if (firstRow.getChildCount() > 0) {
                    moreContainer.addView(firstRow);
                }
                if (enableExpansion){
                    LinearLayout newCatLayout = new LinearLayout(context);
                    newCatLayout.setOrientation(LinearLayout.HORIZONTAL);
                    newCatLayout.addView(addCategoryButton);
                    moreContainer.addView(newCatLayout);
                }
            }

            // The show-more button goes at the end of the container's second row, or its first
            // when there is only one.
            LinearLayout lastContainer = (LinearLayout) container.getChildAt(1);
            if (lastContainer == null) {
                lastContainer = (LinearLayout) container.getChildAt(0);
            }

            View alignGuide = lastContainer.getChildAt(lastContainer.getChildCount() - 1);
            // Exact class match, so subclasses of these layouts fall through to the second-to-last
            // child. An empty row (no category has events) has no guide, and keeps null.
            if (alignGuide == null || alignGuide.getClass().equals(FrameLayout.class) || alignGuide.getClass().equals(ConstraintLayout.class)) {
                alignGuide = lastContainer.getChildAt(lastContainer.getChildCount() - 1);
            } else {
                alignGuide = lastContainer.getChildAt(lastContainer.getChildCount() - 2);
            }

            final View finalAlignGuide = alignGuide;
            final boolean widthLimitMet;
            showMoreButton = createUnfoldButton();
            showMoreButton.setTag("show more");
            lastContainer.measure(0, 0);
            showMoreButton.measure(0, 0);
            int totalRowWidth = lastContainer.getMeasuredWidth();
            int showBtnWidth = showMoreButton.getMeasuredWidth();
            // When the row plus show-more plus 10dp exceeds the limit, the guide view is hidden to
            // make room; widthLimitMet remembers this so show-less can hide it again.
            if (totalRowWidth + showBtnWidth + AppSettings.dp10Px > rowWidthLimit) {
                finalAlignGuide.setVisibility(View.GONE);
                widthLimitMet = false;
            } else {
                widthLimitMet = true;
            }

            // Expanded panels reveal moreContainer in place and call initLayout; collapsed panels
            // leave the change to updateDisplayState(true, false).
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expanded) {
                        hideKeyboard(activity);
                        v.setVisibility(View.GONE);
                        finalAlignGuide.setVisibility(View.VISIBLE);
                        moreContainer.setVisibility(View.VISIBLE);
                        if (activity != null) {
                            activity.initLayout();
                        }
                    } else {
                        if (activity != null) {
                            activity.updateDisplayState(true, false);
                        }
                    }
                }
            });

            lastContainer.addView(showMoreButton);
            // A show-less button is only added when moreContainer has more than one row.
            if (moreContainer.getChildCount() > 1) {
                showLessButton = createUnfoldButton();
                ImageView btnIcon = (ImageView) showLessButton.getChildAt(0);
                btnIcon.setImageResource(R.drawable.ic_less);
                showLessButton.setTag("show less");
                showLessButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(activity);
                        showMoreButton.setVisibility(View.VISIBLE);
                        if (!widthLimitMet) {
                            finalAlignGuide.setVisibility(View.GONE);
                        }
                        moreContainer.setVisibility(View.GONE);
                        if (activity != null) {
                            activity.updateDisplayState(false, true);
                        }
                    }
                });
                LinearLayout lastMoreRow = (LinearLayout) moreContainer.getChildAt(moreContainer.getChildCount() - 1);
                boolean added = false;
                lastMoreRow.measure(0, 0);
                showLessButton.measure(0, 0);
                // Show-less joins the last overflow row if it fits with 10dp to spare; otherwise
                // it gets a new row, which is appended after it is filled.
                if (lastMoreRow.getMeasuredWidth() + showLessButton.getMeasuredWidth() + AppSettings.dp10Px > rowWidthLimit) {
                    lastMoreRow = new LinearLayout(context);
                    lastMoreRow.setOrientation(LinearLayout.HORIZONTAL);
                    added = true;
                }

                lastMoreRow.addView(showLessButton);
                if (added){
                    moreContainer.addView(lastMoreRow);
                }
            }

            container.addView(moreContainer);
            // An expanded layout starts with the overflow visible and show-more hidden; a
            // collapsed one starts with the overflow hidden.
            if (expanded) {
                showMoreButton.setVisibility(View.GONE);
                finalAlignGuide.setVisibility(View.VISIBLE);
                moreContainer.setVisibility(View.VISIBLE);
            } else {
                moreContainer.setVisibility(View.GONE);
            }

        } else {
            // Without overflow, every row goes straight into the container, and moreContainer is
            // kept only to hold an add button that did not fit inline.
            if (row2 != null){
                container.addView(row2);
            }
            if (firstRow.getChildCount() > 0){
                container.addView(firstRow);
            }

            if (enableExpansion) {
                LinearLayout newCatLayout = new LinearLayout(context);
                newCatLayout.setOrientation(LinearLayout.HORIZONTAL);
                newCatLayout.addView(addCategoryButton);
                moreContainer.addView(newCatLayout);
                container.addView(moreContainer);
            } else{
                moreContainer = null;
            }
        }
    }

    /**
     * Hiding the keyboard needs the focused view's window token, so nothing happens when no view
     * has focus.
     */
    public void hideKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Linear scan; an id already present is ignored, so each id appears once and keeps its
     * first-selection position.
     */
    public void selectId(int id){
        boolean alreadySelected = false;
        for (int selectedId: selectedIds){
            if (selectedId == id){
                alreadySelected = true;
            }
        }
        if (!alreadySelected){

            selectedIds.add(id);
        }
    }

    /**
     * The Integer parameter makes remove(Object) remove the id value rather than the element at
     * that index.
     */
    public void deselectId(Integer id){
        selectedIds.remove(id);
    }

    public FrameLayout getAddCategoryButton() {
        return addCategoryButton;
    }

    /**
     * Changes only the single selection; selectedIds is left as it was.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    /**
     * Matches only a category's whole tags string; returns -1 when no category has exactly that
     * string.
     */
    public static int getTagId(String tag){
        if (tagToId == null){
            buildTagIndex();
        }
        return tagToId.containsKey(tag) ? tagToId.get(tag) : -1;
    }
}
