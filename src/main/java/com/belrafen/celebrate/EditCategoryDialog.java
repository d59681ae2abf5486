/*
 * Edits a category's name and color, creates a new one, or in color-only mode just picks a color
 * index. The caller sets the mode with setCategory or setColorOnlyMode before the dialog is built,
 * as onCreateDialog reads both. A grid of palette swatches from ColorAdapter lets the user pick.
 * selectedView, lastColor and the adapter's selectedColor together track which swatch is
 * highlighted, and colorButton's tag holds the chosen index. Save writes the name and that index
 * into the category and notifies the host, which then reads getCategory, getSelectedColor or
 * isColorOnly. Delete hands this fragment to a ConfirmDialog and closes.
 */
package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.model.Category;
import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.ColorPalette;

public class EditCategoryDialog extends DialogFragment {

    /**
     * Set in onAttach from the host context; every save calls it.
     */
    private EditListener listener;
    /**
     * Lets the anonymous delete listener pass this fragment to ConfirmDialog as its callback.
     */
    private EditCategoryDialog self = this;
    private Category category;
    /**
     * Color index picked in the grid. In color-only mode it starts at the value given to
     * setColorOnlyMode; otherwise it stays 0 until a swatch is clicked.
     */
    private int selectedColor;
    /**
     * Index of the swatch currently drawn as selected, used to find its view and restore its
     * normal look when another is picked.
     */
    private int lastColor;
    private EditText nameField;
    private GridView colorPicker;
    private TextView saveButton;
    /**
     * Null means no swatch has been highlighted yet, and both highlightSelectedColor and the
     * scroll listener act only while it is null.
     */
    private View selectedView = null;
    private Dialog dialog = null;
    private int accentColor;
    private int greyColor;
    /**
     * Read by the save button. It is set only by updateSaveButton and, in color-only mode, by
     * onCreateDialog.
     */
    private boolean canSave = false;
    private boolean colorOnly = false;

    public EditCategoryDialog() { }

    private void updateSaveButton() {
        // A name of only spaces trims to empty, so canSave is false and the button turns grey;
        // color-only mode is always savable.
        canSave = (colorOnly || !nameField.getText().toString().trim().isEmpty());

        if (canSave)
            saveButton.setTextColor(accentColor);
        else
            saveButton.setTextColor(greyColor);
    }

    private void highlightSelectedColor() {
        // If the tagged view is not on screen when the delayed task runs, nothing changes and
        // selectedView stays null, so a later scroll tries again.
        if (selectedView == null) {
            // Highlight the selected color after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cells are tagged with their boxed position in getView, so the boxed color
                    // index matches the cell for that index.
                    View cv = colorPicker.findViewWithTag(category.getColorIndex());
                    if (cv != null) {
                        // mutate gives this view its own drawable state, so recoloring it leaves
                        // other views that share the same drawable unchanged.
                        GradientDrawable cb = (GradientDrawable) ((GradientDrawable) cv.getBackground().getCurrent()).mutate();
                        cb.setColor(ColorPalette.getColor100(category.getColorIndex(), AppSettings.isDarkMode));
                        cb.setStroke(AppSettings.dp4Px, ColorPalette.getColor400(category.getColorIndex(), AppSettings.isDarkMode));
                        cv.setBackground(cb);
                        androidx.core.view.ViewCompat.setElevation(cv, AppSettings.dp5Px);
                        selectedView = cv;
                    }
                }
            }, 100);
        }
    }

    // Keep a retained dialog from sending its dismiss message
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The color button is hidden in color-only mode, so the grid is shown at once. In the
        // other modes the text set in onCreateDialog came before the watcher was added, so the
        // button color is set here.
        if (colorOnly) {
            colorPicker.setVisibility(View.VISIBLE);
            highlightSelectedColor();
        }
        else
            updateSaveButton();
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Unlike the contact dialog, a touch outside cancels this one without saving.
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = requireContext();
        // Cached for updateSaveButton, which switches the save text between these two colors.
        accentColor = ContextCompat.getColor(ctx, R.color.colorAccent);
        greyColor = ContextCompat.getColor(ctx, R.color.colorGris);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        View v = View.inflate(ctx, R.layout.dialog_edit_cat, null);
        // Cat name
        nameField = v.findViewById(R.id.dialog_edit_cat_name);
        // Color picker
        ImageButton colorButton = v.findViewById(R.id.dialog_edit_cat_color);
        colorPicker = v.findViewById(R.id.dialog_edit_cat_color_picker);
        // Dialog title
        int resTitle;
        // A placeholder category carries selectedColor, so the color button, the adapter and the
        // delayed highlight all start from the preset index.
        if (colorOnly) {
            resTitle = R.string.pick_color;
            colorButton.setVisibility(View.GONE);
            nameField.setVisibility(View.GONE);
            category = new Category("", selectedColor, 0);
            canSave = true;
        } else {
            // No category was set, so this is a new one with a random color; lastColor is synced
            // here because setCategory never ran.
            if (category == null) {
                category = new Category("", ColorPalette.randomColorIndex(), 0);
                lastColor = category.getColorIndex();
                resTitle = R.string.dialog_edit_cat_title_new;
                nameField.setHint(R.string.dialog_edit_cat_name);
                nameField.setHintTextColor(ContextCompat.getColor(ctx, R.color.textHintDialog));
            } else {
                // Set before the text watcher is added, so it does not call updateSaveButton.
                nameField.setText(category.getName());
                resTitle = R.string.dialog_edit_cat_title_edit;
            }
        }

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        });

        View clearButton = v.findViewById(R.id.dialog_edit_clear);
        if (colorOnly)
            clearButton.setVisibility(View.GONE);
        else
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameField.setText("");
                }
            });

        // The color button shows the current color. Its tag holds the index that save later writes
        // into the category.
        GradientDrawable cb = (GradientDrawable) ((GradientDrawable) colorButton.getBackground().getCurrent()).mutate();
        cb.setColor(category.getBackgroundColor());
        cb.setStroke(AppSettings.dp4Px, category.getAccentColor());
        colorButton.setBackground(cb);
        colorButton.setTag(category.getColorIndex());
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activated state records whether the grid is open, so each click toggles it.
                boolean isActive = v.isActivated();
                if (isActive)
                    colorPicker.setVisibility(View.GONE);
                else {
                    colorPicker.setVisibility(View.VISIBLE);
                    highlightSelectedColor();
                }

                v.setActivated(!isActive);
            }
        });

        // The adapter starts with the category's index, so the first drawn cells outline that
        // swatch as selected.
        ColorAdapter adapter = new ColorAdapter(category.getColorIndex());
        colorPicker.setAdapter(adapter);
        // Hidden at first even in color-only mode; onResume() then makes it visible.
        colorPicker.setVisibility(View.GONE);

        colorPicker.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replace view (Parent is FrameLayout)
                view = ((FrameLayout) view).getChildAt(0);

                // A click on the swatch that is already highlighted does nothing. lastColor tells
                // it, as selectedView may since have been reused for another color.
                if (selectedView == null || !view.getTag().equals(lastColor)) {
                    // A selected swatch gets the 100 fill, the 400 stroke and the raised
                    // elevation, matching how getView draws the adapter's selected cell.
                    GradientDrawable cb = (GradientDrawable) ((GradientDrawable) view.getBackground().getCurrent()).mutate();
                    cb.setColor(ColorPalette.getColor100(position, AppSettings.isDarkMode));
                    cb.setStroke(AppSettings.dp4Px, ColorPalette.getColor400(position, AppSettings.isDarkMode));
                    view.setBackground(cb);
                    androidx.core.view.ViewCompat.setElevation(view, AppSettings.dp5Px);
                    selectedColor = position;
                    // Cells the grid draws again, as it scrolls, highlight the new color.
                    adapter.selectedColor = position;

                    // The button's tag, not selectedColor, is what save stores. For example,
                    // clicking position 3 sets the tag to 3, and save calls setColorIndex(3).
                    cb = (GradientDrawable) ((GradientDrawable) colorButton.getBackground().getCurrent()).mutate();
                    cb.setColor(ColorPalette.getColor100(position, AppSettings.isDarkMode));
                    cb.setStroke(AppSettings.dp4Px, ColorPalette.getColor400(position, AppSettings.isDarkMode));
                    colorButton.setBackground(cb);
                    colorButton.setTag(position);

                    // Update last selected
                    View cv = colorPicker.findViewWithTag(lastColor);
                    // If the previous swatch has no view on screen, or is the one just picked
                    // again, nothing is reset and only lastColor moves on.
                    if (cv != null && cv != view) {
                        // Restores the unselected look, with the 50 fill, the 150 stroke and no
                        // elevation, exactly as getView draws other cells.
                        cb = (GradientDrawable) ((GradientDrawable) cv.getBackground().getCurrent()).mutate();
                        cb.setColor(ColorPalette.getColor50(lastColor, AppSettings.isDarkMode));
                        cb.setStroke(AppSettings.dp4Px, ColorPalette.getStrokeColor150(lastColor, AppSettings.isDarkMode));
                        cv.setBackground(cb);
                        androidx.core.view.ViewCompat.setElevation(cv, 0.0F);
                        selectedView = cv;
                    }

                    // Example: with lastColor 2, clicking cell 5 resets cell 2, then selectedView
                    // becomes cell 5 and lastColor becomes 5.
                    selectedView = view;
                    lastColor = position;
                }
            }
        });
        colorPicker.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Retry highlighting until the selected color view exists
                if (selectedView == null)
                    highlightSelectedColor();
            }
        });

        // Dialog buttons

        TextView cancelButton = v.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        saveButton = v.findViewById(R.id.dialog_button_positive);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While canSave is false the press is ignored and the dialog stays open.
                if (canSave) {
                    // Color-only mode leaves the placeholder category untouched; the host reads
                    // the result from getSelectedColor.
                    if (!colorOnly) {
                        category.setName(nameField.getText().toString().trim());
                        category.setColorIndex((int) colorButton.getTag());
                    }

                    // The host is notified before dismissal and reads the values through the
                    // getters.
                    listener.onDialogPositiveClick(EditCategoryDialog.this);
                    dialog.dismiss();
                }
            }
        });

        // Delete button
        if (!colorOnly && category.getId() > 1) {
            TextView trashButton = v.findViewById(R.id.dialog_button_neutral);
            trashButton.setVisibility(View.VISIBLE);
            trashButton.setText(R.string.delete);
            trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm deletion
                    ConfirmDialog cd = new ConfirmDialog();
                    cd.setLabels(R.string.dialog_confirm_delete, R.string.delete_celebrations, R.string.delete);
                    // This dialog closes right after showing the confirmation, so the confirmation
                    // calls back into a fragment that is no longer shown.
                    cd.setCallback(self);
                    cd.setCancelable(true);
                    cd.show(requireActivity().getSupportFragmentManager(),"DialogConfirm");

                    dialog.dismiss();
                }
            });
        }

        builder.setView(v);

        ConstraintLayout title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        ((TextView) title.findViewById(R.id.dialog_title)).setText(resTitle);

        builder.setCustomTitle(title);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * After save, holds the trimmed name and the chosen index, except in color-only mode.
     */
    public Category getCategory() {
        return category;
    }

    int getSelectedColor() {
        return selectedColor;
    }

    boolean isColorOnly() {
        return colorOnly;
    }

    /**
     * Must run before the dialog is created. It sets selectedColor and lastColor to the same
     * index, so the grid opens with that swatch highlighted.
     */
    public void setColorOnlyMode(int clrIndex) {
        selectedColor = clrIndex;
        lastColor = clrIndex;
        colorOnly = true;
    }

    /**
     * Must run before the dialog is created, and cat must be non-null. Save writes the name and
     * color into this same object.
     */
    public void setCategory(Category cat) {
        category = cat;
        lastColor = cat.getColorIndex();
    }

    /**
     * Draws one swatch per palette entry. Its selectedColor is the starting color index, and then
     * the color each click picks.
     */
    private class ColorAdapter extends BaseAdapter {

        /**
         * Position drawn as selected. The grid's click handler updates it, so cells drawn again
         * while scrolling follow the latest pick.
         */
        int selectedColor;

        ColorAdapter(int selectedColor) {
            this.selectedColor = selectedColor;
        }

        @Override
        public int getCount() {
            // One cell per palette entry, so a position is also a color index.
            return ColorPalette.colors100.length;
        }

        @Override
        public Object getItem(int position) {
            // Clicks use only the position, so item objects and ids are never needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout fl;
            // Recycled cells are reused, and every branch below resets tag, fill, stroke and
            // elevation so no cell keeps an earlier position's look.
            if (convertView == null) {
                fl = (FrameLayout) (requireActivity().getLayoutInflater().inflate(R.layout.btn_colorpicker, parent, false));
            } else
                fl = (FrameLayout) convertView;

            TextView tv = (TextView) fl.getChildAt(0);
            tv.setTag(position);
            GradientDrawable cb = (GradientDrawable) ((GradientDrawable) tv.getBackground().getCurrent()).mutate();
            cb.setColor(ColorPalette.getColor50(position, AppSettings.isDarkMode));
            // Only the cell equal to selectedColor is drawn raised with the darker stroke.
            if (position == selectedColor) {
                cb.setStroke(AppSettings.dp4Px, ColorPalette.getColor400(position, AppSettings.isDarkMode));
                androidx.core.view.ViewCompat.setElevation(tv, AppSettings.dp5Px);
            } else {
                cb.setStroke(AppSettings.dp4Px, ColorPalette.getStrokeColor150(position, AppSettings.isDarkMode));
                androidx.core.view.ViewCompat.setElevation(tv, 0.0F);
            }
            tv.setBackground(cb);

            return fl;
        }
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface EditListener {
        void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        // Casting at attach time makes a host without EditListener fail as soon as the fragment
        // attaches, not later at the first save.
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (EditListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
