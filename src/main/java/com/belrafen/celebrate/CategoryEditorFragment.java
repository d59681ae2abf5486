package com.belrafen.celebrate;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CategoryPanel;
import com.belrafen.celebrate.widget.WidgetUpdater;

import java.lang.ref.WeakReference;

/**
 * Lists categories for editing. A long press edits a category and the more button adds one. The
 * dialog results return through handleDialogResult.
 */
public class CategoryEditorFragment extends Fragment {

	ActivityConfigFrame configFrame;
	LinearLayout categoryContainer;
	CategoryPanel categoryLayout;
	int columnWidth;
	View lastLongPressedView = null;


	@Override
	public void onResume() {
		// Width is recomputed on every resume so the columns follow the current screen width.
		super.onResume();

		// Re-compute category column width
		computeColumnWidth();

		// Lazily instantiate layout and categories
		if (configFrame == null) {
			configFrame = (ActivityConfigFrame) getActivity();
		}
		if (categoryLayout == null) {
			categoryLayout = new CategoryPanel(configFrame);
		}

		rebuildCategoryList();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_edit_cats, container, false);
		categoryContainer = layout.findViewById(R.id.config_cat_container);

		return layout;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set category column width to screen width minus padding
		computeColumnWidth();

		// Instantiate layout and categories
		categoryLayout = new CategoryPanel(getActivity());
	}


	/** Re-builds category list whenever categories change */
	public void rebuildCategoryList() {
		// Initiate category layout
		if (categoryContainer == null) categoryContainer = (LinearLayout) configFrame.findViewById(R.id.config_cat_container);
		categoryContainer.removeAllViews();

		// Build the category layout
		categoryLayout.layoutCategories(configFrame, categoryContainer, columnWidth, true, true, false);

        // Add category edit listeners
        for (ViewGroup catView: categoryLayout.getCategoryViews()) {
			// View tags have the form "cat<id>", so "cat12" yields 12.
			int categoryId = Integer.parseInt(catView.getTag().toString().substring(3));
			final Category category = CategoryPanel.getCategory(categoryId);

			catView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Store this view to hide it later, if necessary
					lastLongPressedView = v;

					// Launch edit popup
					EditCategoryDialog dialog = new EditCategoryDialog();
					dialog.setCancelable(true);
					dialog.setCategory(category);
					dialog.show(configFrame.getSupportFragmentManager(), "DialogEditCat");
					configFrame.getSupportFragmentManager().executePendingTransactions();
					return true;
				}
			});
        }

		// Add category add listener
		categoryLayout.getAddCategoryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditCategoryDialog dialog = new EditCategoryDialog();
				dialog.setCancelable(true);
				dialog.show(configFrame.getSupportFragmentManager(), "DialogNewCat");
				configFrame.getSupportFragmentManager().executePendingTransactions();
			}
		});

		// Hide more/less button, show all custom categories
		View moreLessText = categoryContainer.findViewWithTag("show less");
		if (moreLessText != null) moreLessText.setVisibility(View.GONE);
	}


	public void computeColumnWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Column width is the screen width minus the dp36 dimension.
		columnWidth = metrics.widthPixels - (int) getResources().getDimension(R.dimen.dp36);
	}


	/** Updates categories and category layout based on dialog result */
	public void handleDialogResult(DialogFragment dialog) {

		ActivityConfigFrame configActivity = (ActivityConfigFrame) getActivity();
		if (EditCategoryDialog.class.equals(dialog.getClass())) {
			boolean shouldDelete = false;

			Category category = ((EditCategoryDialog) dialog).getCategory();
			// An id of -1 marks a category not yet stored. A null name marks one to delete.
			if (category.getId() == -1) { // New category to add
				CategoryPanel.addCategory(category);
				rebuildCategoryList();
			} else if (category.getName() == null) { // Category to delete
				lastLongPressedView.setVisibility(View.GONE);
				CategoryPanel.removeCategory(category);
				// shouldDelete makes the task delete instead of upsert.
				shouldDelete = true;
				AppSettings.needsSync = true;
			} else { // Category to modify
				rebuildCategoryList();
				AppSettings.needsSync = true;
			}

			CategoryUpdateTask updateTask = new CategoryUpdateTask(configActivity, shouldDelete);
			updateTask.execute(category);

		} else if (ConfirmDialog.class.equals(dialog.getClass())) {

			EditCategoryDialog callbackDialog = ((ConfirmDialog) dialog).getCallback();
			Category category = callbackDialog.getCategory();
			callbackDialog.dismiss();
			// A null name marks the category as deleted, the same convention as the delete branch
			// above.
			category.setName(null);
			// A fragment rebuilt on a recreate while the dialog was open has no pressed view to hide.
			if (lastLongPressedView != null) lastLongPressedView.setVisibility(View.GONE);
			CategoryPanel.removeCategory(category);
			AppSettings.needsSync = true;
			CategoryUpdateTask updateTask = new CategoryUpdateTask(configActivity, true);
			updateTask.execute(category);
		}
	}


	/** Saves or deletes a category in the background, then refreshes the category views */
	private static class CategoryUpdateTask extends AsyncTask<Category, Void, Integer> {

		private final WeakReference<BaseActivity> activityRef;
		Category category;
		boolean shouldDelete;
		CelebrateDatabase store;

		CategoryUpdateTask(BaseActivity context, boolean shouldDelete) {
			activityRef = new WeakReference<>(context);
			this.shouldDelete = shouldDelete;
		}

		@Override
		protected Integer doInBackground(Category... cats) {
			category = cats[0];
			int catId = category.getId();
			int newCatId = catId;

			BaseActivity activity = activityRef.get();
			if (activity != null && ! activity.isFinishing()) {
				store = CelebrateDatabase.getInstance(activity);
				// Deletes only a stored category (id above -1). Every other case upserts, and the
				// id it returns is used.
				if (shouldDelete && catId > -1) {
					store.deleteCategory(catId);
				} else {
					store = CelebrateDatabase.getInstance(activity);
					newCatId = (int) store.upsertCategory(category);
				}
			}

			// If the activity is gone, the original id comes back unchanged.
			return newCatId;
		}


        @Override
        protected void onPostExecute(final Integer newCatId) {
            super.onPostExecute(newCatId);

            final BaseActivity activity = activityRef.get();
			// Nothing is refreshed when the activity is finishing or the id is negative.
			if (activity != null && ! activity.isFinishing() && newCatId > -1) {
				// Try to find the category and set new id
				View categoryView;
				LinearLayout categoryContainer = activity.findViewById(R.id.config_cat_container);
				// The view still carries the old id, for example "cat-1" for a new category, so it
				// is retagged with the stored id. If the view isn't found yet, one retry runs
				// after a second.
				final int oldCatId = category.getId();
				categoryView = categoryContainer.findViewWithTag("cat" + category.getId());
				if (categoryView != null) {
					categoryView.setTag("cat" + newCatId);
				} else {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LinearLayout categoryContainer = activity.findViewById(R.id.config_cat_container);
							View view = categoryContainer.findViewWithTag("cat" + oldCatId);
							if (view != null) view.setTag("cat" + String.valueOf(newCatId));
						}
					}, 1000L);
				}
				// This must follow the tag lookup above, which searches by the old id; the retry
				// keeps that id in oldCatId.
				category.setId(newCatId);

				CategoryPanel.loadCategories(store);

				activity.updateDisplayState(true, false);

				WidgetUpdater.updateAll(activity);
			}
        }
	}

}
