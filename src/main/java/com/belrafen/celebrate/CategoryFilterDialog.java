/*
 * Shows a dialog with a checkable list of categories and turns the user's choice into the app-wide
 * category filter kept in AppSettings. onCreateDialog builds the starting selection, binds it to
 * the list through the inner adapter and wires the select-all, premium, cancel and apply buttons.
 * Every row toggle and the select-all button change selectedCategories, and the adapter reads that
 * list whenever a row is bound. Apply writes the result to AppSettings and then calls the host
 * activity, which onAttach requires to implement FilterDialogListener. Unsaved ticks are saved in
 * the instance bundle and restored when the dialog is recreated.
 */
package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.model.CategoryViewHolder;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.CategoryPanel;

import java.util.ArrayList;
import java.util.List;

public class CategoryFilterDialog extends androidx.fragment.app.DialogFragment {
	private Dialog dialog = null;
	private RecyclerView categoryList;
	private CategoryAdapter categoryAdapter;

	/**
	 * Ids of the ticked categories. Select-all replaces this list, row clicks add and remove ids
	 * in place, and each bind checks membership here.
	 */
	private ArrayList<Integer> selectedCategories;
	private FilterDialogListener listener;

	@Override
	public void onDestroyView() {
		// For a retained instance the dismiss message is cleared before the view is torn down, so
		// recreating the dialog does not fire it.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();
		// The button handlers dismiss through this field, so it must be set here before any click
		// can arrive.
		dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			dialog.setCanceledOnTouchOutside(true);
			// Clearing these flags lets the dialog window take focus and show the soft keyboard.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		}
	}

	@Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = requireContext();
		AlertDialog.Builder builder= new AlertDialog.Builder(context);
		View filterView = View.inflate(context, R.layout.dialog_filter, null);

		// A recreated dialog restores the user's unapplied ticks, which take priority over the
		// stored filter.
		if (savedInstanceState != null)
			selectedCategories = savedInstanceState.getIntegerArrayList("selectedCats");
		else if (AppSettings.filterByCategories)
			selectedCategories = new ArrayList<>(AppSettings.categoryIds);
		else
			// No preference: select all by default
			selectedCategories = new ArrayList<>(CategoryPanel.getCategoryIds());

		filterView.findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Compares only sizes. With 5 categories, 3 ticked becomes all 5 and 5 ticked
				// becomes none.
				if (selectedCategories.size() == CategoryPanel.getCategoryIds().size())
					// All selected, unselect
					selectedCategories = new ArrayList<>();
				else
					selectedCategories = new ArrayList<>(CategoryPanel.getCategoryIds());
				// Swapping in the same adapter with recycling on makes every visible row bind
				// again, so the checkboxes follow the replaced list.
				categoryList.swapAdapter(categoryAdapter, true);
				categoryList.invalidate();
			}
		});

		categoryList = filterView.findViewById(R.id.cat_list);
		categoryAdapter = new CategoryAdapter(getContext());
		categoryList.setAdapter(categoryAdapter);

		// The premium button is either hidden or given a click handler, never both.
		if (AppSettings.hasPurchases()) {
			// Already premium: hide the unlock button
			filterView.findViewById(R.id.get_more_celebrations).setVisibility(View.GONE);
		} else // Not premium: the button opens the premium screen
			filterView.findViewById(R.id.get_more_celebrations).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent iLaunchPremium= new Intent(getActivity(), ActivityPremium.class);
					// Brings an existing premium activity to the front instead of stacking a new
					// one, and opens it without a transition.
					iLaunchPremium.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					iLaunchPremium.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(iLaunchPremium);

					dialog.dismiss();
				}
			});

		// Buttons

		TextView cancelBtn = filterView.findViewById(R.id.dialog_button_negative);
		cancelBtn.setText(android.R.string.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

        TextView okBtn = filterView.findViewById(R.id.dialog_button_positive);
        okBtn.setText(R.string.apply);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// With 6 categories and 4 ticked, those 4 are stored and filtering is enabled.
				// With all 6 ticked, the filter is cleared and disabled. With none ticked, an
				// empty filter is stored with filtering on.
				if (selectedCategories.size() < CategoryPanel.getCategoryIds().size()) {
					// User did not select all categories
					AppSettings.categoryIds = selectedCategories;
					AppSettings.filterByCategories = true;
				} else {
					AppSettings.categoryIds = new ArrayList<>(0);
					AppSettings.filterByCategories = false;
				}

                // AppSettings is updated before the host is told, so the host can read the new
                // filter.
                listener.onDialogPositiveClick(CategoryFilterDialog.this);
                dialog.dismiss();
            }
        });

		builder.setView(filterView);

        ConstraintLayout dialogTitleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = dialogTitleLayout.findViewById(R.id.dialog_title);
		title.setText(R.string.title_filter);
        builder.setCustomTitle(dialogTitleLayout);

		return builder.create();
 	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back under the same key when onCreateDialog receives a non-null bundle.
		outState.putIntegerArrayList("selectedCats", selectedCategories);
	}

	private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
		/**
		 * Snapshot of the categories taken when the adapter is created. Later changes to the panel
		 * are not seen.
		 */
		List<Category> categories = new ArrayList<>(CategoryPanel.getCategories());

		CategoryAdapter(Context context) {	}

		@Override
		public int getItemViewType(int position) {
			return R.layout.cell_filter;
		}

		@Override
		public int getItemCount() {
			return categories.size();
		}

		@Override
		public void onBindViewHolder(CategoryViewHolder holder, int position) {
			final Category category = categories.get(position);

			holder.icon.setImageResource(category.getIconResId());
			holder.icon.setColorFilter(category.getAccentColor());
			holder.name.setText(category.getName());

			boolean selected = selectedCategories.contains(category.getId());
			holder.checkBox.setChecked(selected);

			// The id travels on the row view, so the click handler uses the category that is bound
			// now, not the one captured when the listener was set.
			holder.view.setTag(category.getId());
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer id = (Integer) v.getTag();
					boolean selected;
					if (selectedCategories.contains(id)) {
						// id is an Integer, so this removes the matching value, not the element at
						// that index.
						selectedCategories.remove(id);
						selected = false;
					} else {
						selectedCategories.add(id);
						selected = true;
					}

					// Only this checkbox is updated. The adapter is not notified, because the list
					// already matches what is on screen.
					holder.checkBox.setChecked(selected);

				}
			});
		}

		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// viewType is inflated as a layout resource, so it must be a layout id like the one
			// getItemViewType returns.
			View view = LayoutInflater.from(parent.getContext())
					.inflate(viewType, parent, false);
			return new CategoryViewHolder(view);
		}


	}

    /**
     * The host activity implements this interface to learn that a filter was applied.
     */
    public interface FilterDialogListener {
        void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // The host must implement the callback. Otherwise attaching fails with a
            // ClassCastException that names the host.
            listener = (FilterDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
