/*
 * Lets the user delete all events of chosen categories, listing each category with its event count
 * and a check box. selectedIds holds the chosen category ids and is shared by the adapter, the
 * select-all toggle, the footer colours and the saved state. The footer opens a confirm dialog.
 * Its positive click resets the whole database when every category is selected, or deletes the
 * chosen categories one by one otherwise. It then reloads the categories, refreshes the list or
 * the empty view, and flags data for sync and widgets for update. Title and back behaviour depend
 * on a fromInside extra.
 */
package com.belrafen.celebrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.model.CategoryViewHolder;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CategoryPanel;
import com.belrafen.celebrate.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.List;

public class ActivityManageSpace extends ThemedActivity implements ConfirmDialog.ConfirmListener {

    CategoryAdapter categoryAdapter;
    View footer;
    ImageView okIcon;
    RecyclerView categoryList;
    CelebrateDatabase store;
    /**
     * Ids of categories to delete. It holds all categories by default, is restored from saved
     * state on recreation, and stays null when there were no events at creation.
     */
    ArrayList<Integer> selectedIds;
    /**
     * Set when opened from inside the app; the back action then returns to the calendar before
     * finishing.
     */
    boolean fromInside = false;

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (ConfirmDialog.class.equals(dialog.getClass())) {
            // Sizes alone decide whether everything is selected. With 5 categories and 5 ids,
            // purchased sku statuses are reset first, while the store can still list them, and
            // then the database is reset.
            if (this.selectedIds.size() == CategoryPanel.getCategoryIds().size()) {
                AppSettings.resetSkuStatuses(ActivityManageSpace.this, this.store.getPurchasedSkus());
                this.store.resetDatabase(ActivityManageSpace.this);
            } else {
                for (Integer id : this.selectedIds) {
                    int intValue = id;
                    // For a partial delete, each category's tags value is used as a sku; a
                    // non-empty one has its status set to 0 before the category is deleted.
                    String sku = CategoryPanel.getCategory(intValue).getTags();
                    if (!sku.isEmpty()) {
                        AppSettings.setSkuStatus(this, sku, 0);
                    }
                    this.store.deleteCategory(intValue);
                }
            }
            // Reloaded so CategoryPanel matches the database before the list or the empty view is
            // chosen.
            CategoryPanel.loadCategories(this.store);
            // The selection is cleared after deleting, which turns the footer back to its idle
            // colours.
            this.selectedIds = new ArrayList<>();
            if (this.store.countEvents() == 0) {
                findViewById(R.id.empty_db).setVisibility(View.VISIBLE);
                findViewById(R.id.select_all).setVisibility(View.GONE);
                findViewById(R.id.cat_list).setVisibility(View.GONE);
            } else {
                this.categoryAdapter.reload();
                // Swapping in the same adapter makes every row rebind with the reloaded items and
                // the cleared selection.
                this.categoryList.swapAdapter(this.categoryAdapter, true);
                this.categoryList.invalidate();
            }
            updateFooterColors();
            Toast.makeText(ActivityManageSpace.this, R.string.delete_done, Toast.LENGTH_SHORT).show();
            // needsSync and the widget update let other parts of the app know the data changed.
            AppSettings.needsSync = true;
            WidgetUpdater.updateAll(ActivityManageSpace.this);
        }
    }

    public void updateFooterColors() {
        // A null or empty selection gives the idle colours, with the icon tint chosen by dark
        // mode; any selection lights the footer and the icon.
        if (this.selectedIds == null || this.selectedIds.size() <= 0) {
            if (AppSettings.isDarkMode) {
                this.okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorAccentDark));
            } else {
                this.okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorHeaderButtonOn));
            }
            this.footer.setBackgroundColor(ContextCompat.getColor(this, R.color.footer));
            return;
        }
        this.okIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorFooterButton));
        this.footer.setBackgroundColor(ContextCompat.getColor(this, R.color.footerOn));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        View.OnClickListener onClickListener;
        super.onCreate(bundle);
        setContentView(R.layout.activity_manage_space);
        Intent intent = getIntent();
        int titleRes = R.string.app_name;
        // Without fromInside, back and cancel simply finish, and the title stays the app name.
        if (intent == null || !intent.hasExtra("fromInside")) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            };
        } else {
            titleRes = R.string.manage_space_title;
            // When opened from inside the app, the subtitle is hidden and the manage-space title
            // is used.
            findViewById(R.id.subtitle).setVisibility(View.GONE);
            this.fromInside = true;
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ActivityManageSpace.this.fromInside) {
                        Intent intent = new Intent(ActivityManageSpace.this.getBaseContext(), ActivityCalendar.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        ActivityManageSpace.this.startActivity(intent);
                    }
                    finish();
                }
            };
        }
        findViewById(R.id.back_button).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.header_title)).setText(titleRes);
        this.store = CelebrateDatabase.getInstance(this);
        // The counts shown come from numTotal: insertEvent and deleteEvent leave the cached ones behind.
        CategoryPanel.loadCategories(this.store);
        // With no events, the empty message replaces the list and the select-all button, and
        // categoryList and categoryAdapter stay null.
        if (this.store.countEvents() == 0) {
            findViewById(R.id.empty_db).setVisibility(View.VISIBLE);
            findViewById(R.id.select_all).setVisibility(View.GONE);
            findViewById(R.id.cat_list).setVisibility(View.GONE);
        } else {
            if (bundle != null) {
                this.selectedIds = bundle.getIntegerArrayList("selectedCats");
            } else {
                this.selectedIds = new ArrayList<>(CategoryPanel.getCategoryIds());
            }
            this.categoryList = (RecyclerView) findViewById(R.id.cat_list);
            this.categoryAdapter = new CategoryAdapter(ActivityManageSpace.this);
            this.categoryList.setAdapter(this.categoryAdapter);
            findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between everything and nothing. When all are selected the list is
                    // cleared; otherwise it becomes a new copy of all ids, then every row rebinds
                    // and the footer updates.
                    if (ActivityManageSpace.this.selectedIds.size() == CategoryPanel.getCategoryIds().size()) {
                        ActivityManageSpace.this.selectedIds = new ArrayList<>();
                    } else {
                        ActivityManageSpace.this.selectedIds = new ArrayList<>(CategoryPanel.getCategoryIds());
                    }
                    ActivityManageSpace.this.categoryList.swapAdapter(ActivityManageSpace.this.categoryAdapter, true);
                    ActivityManageSpace.this.categoryList.invalidate();
                    ActivityManageSpace.this.updateFooterColors();
                }
            });
        }
        // Cancel shares the back button's listener.
        findViewById(R.id.button_cancel).setOnClickListener(onClickListener);
        this.footer = findViewById(R.id.button_ok);
        this.okIcon = (ImageView) findViewById(R.id.icon_ok);
        this.footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog opens only when at least one category is selected, and its
                // positive click returns to onDialogPositiveClick.
                if (ActivityManageSpace.this.selectedIds != null && ActivityManageSpace.this.selectedIds.size() > 0) {
                    ConfirmDialog confirmDialog = new ConfirmDialog();
                    confirmDialog.setLabels(R.string.dialog_confirm_delete, R.string.delete_celebrations, R.string.delete);
                    confirmDialog.setCancelable(true);
                    confirmDialog.show(ActivityManageSpace.this.getSupportFragmentManager(), "DialogConfirm");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, which also covers a selection restored from saved state.
        updateFooterColors();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved for onCreate to restore after recreation, and may be null when the list was never
        // built.
        bundle.putIntegerArrayList("selectedCats", this.selectedIds);
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

        List<Category> items;

        CategoryAdapter(Context context) {
            reload();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Copies the current CategoryPanel list, so the rows change only when reload is called.
         */
        void reload() {
            this.items = new ArrayList<>(CategoryPanel.getCategories());
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder categoryViewHolder, int position) {
            final Category category = this.items.get(position);
            categoryViewHolder.icon.setImageResource(category.getIconResId());
            categoryViewHolder.icon.setColorFilter(category.getBackgroundColor());
            // The label is the name followed by the count, e.g. "Birthdays (12)".
            categoryViewHolder.name.setText(category.getName() + " (" + category.getCount() + ")");
            boolean contains = ActivityManageSpace.this.selectedIds.contains(category.getId());
            categoryViewHolder.checkBox.setChecked(contains);
            // The tag holds an Integer, so remove in the listener removes the id by value and not
            // by index.
            categoryViewHolder.view.setTag(Integer.valueOf(category.getId()));
            categoryViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer id = (Integer) view.getTag();
                    boolean checked;
                    if (ActivityManageSpace.this.selectedIds.contains(id)) {
                        ActivityManageSpace.this.selectedIds.remove(id);
                        checked = false;
                    } else {
                        ActivityManageSpace.this.selectedIds.add(id);
                        checked = true;
                    }
                    // Only the tapped row's check box and the footer are updated, without
                    // rebinding the list.
                    categoryViewHolder.checkBox.setChecked(checked);
                    ActivityManageSpace.this.updateFooterColors();
                }
            });
        }

        // The layout resource doubles as the view type
        @Override
        public int getItemViewType(int i) {
            return R.layout.cell_filter;
        }
    }
}
