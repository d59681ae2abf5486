/*
 * Dialog with a grid of colour swatches. The host activity must implement ColorPickerListener,
 * which onAttach enforces. The caller sets the starting position with setSelectedColorId before
 * showing the dialog. Each tap stores the swatch's grid position in selectedColorId and redraws
 * the grid so only that cell carries the accent stroke. Save calls the listener, which can read
 * the position through getSelectedColorId, and then dismisses. The flags folderColors and
 * notesBgColor choose between the two palettes and set the stroke colour of unselected swatches,
 * and they survive recreation through saved state.
 */
package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.celebrate.utils.AppSettings;
import com.belrafen.celebrate.utils.ColorPalette;

public class ColorPickerDialogFragment extends DialogFragment {

    /**
     * Set in onAttach from the host activity, so Save always has a receiver.
     */
    private ColorPickerListener listener;
    private Dialog dialog = null;
    /**
     * Points to the swatch view last drawn or tapped as selected. While it is null, the first tap
     * is always accepted, even on the swatch that is already selected.
     */
    private View selectedView = null;
    private Context context;
    private GridView gridView;
    /**
     * Either flag switches the grid to the colors100 palette. notesBgColor also switches the
     * stroke colour of unselected swatches to depend on dark mode.
     */
    private boolean folderColors = false;
    private boolean notesBgColor = false;
    /**
     * Position preselected when the grid is first drawn, then the position of each tapped swatch.
     * It is restored from saved state after recreation.
     */
    private int selectedColorId;
    private int accentColor;
    /**
     * Stroke colour of unselected swatches, chosen in onCreateDialog before the adapter draws any
     * cell.
     */
    private int strokeColor;

    // Interface that must be implemented by the host activity ---------- ---------- ---------- ----------

    public interface ColorPickerListener { void onColorSelected(DialogFragment fragment); }

    // ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ----------

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance()){ getDialog().setDismissMessage(null); }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cancel and save handlers dismiss through this field, so they rely on onStart having
        // run before any tap.
        dialog = getDialog();
        if(dialog != null && dialog.getWindow() != null){
            // A tap outside the dialog does not close it, so only Cancel, Save or the back key end
            // the choice.
            dialog.setCanceledOnTouchOutside(false);
            // Clearing these flags lets the dialog window take focus and input-method focus.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The values restored here override the ones set before show, and the adapter below is
        // built from the restored position.
        if(savedInstanceState!=null){
            selectedColorId = savedInstanceState.getInt("selectedColorId", 0);
            folderColors = savedInstanceState.getBoolean("isFolderColors", false);
            notesBgColor = savedInstanceState.getBoolean("isNotesBgColor", false);
        }
        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        if(notesBgColor){
            if(AppSettings.isDarkMode) {
                strokeColor = ContextCompat.getColor(context, R.color.textDarkGray);
            }else{
                strokeColor = ContextCompat.getColor(context, R.color.colorGris);
            }
        } else {
            strokeColor = ContextCompat.getColor(context, R.color.textHint);
        }

        // Reuses the category edit layout with its edit part hidden, leaving only the colour grid
        // and buttons.
        View view = View.inflate(context, R.layout.dialog_edit_cat, null);
        view.findViewById(R.id.cat_edit_container).setVisibility(View.GONE);

        gridView = view.findViewById(R.id.dialog_edit_cat_color_picker);
        final ColorAdapter adapter = new ColorAdapter(selectedColorId);
        gridView.setAdapter(adapter);
        gridView.setVisibility(View.VISIBLE);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // The cell passed in is the FrameLayout that getView returned, and its first child
                // carries the position tag.
                View childView = ((FrameLayout) v).getChildAt(0);
                // Tapping the swatch that is already selected changes nothing. For example, with 2
                // selected, a tap on 5 sets 5 and the grid is redrawn, so cell 2 drops its accent
                // stroke.
                if(selectedView==null || !childView.getTag().equals(selectedColorId)) {
                    selectedColorId = (Integer) childView.getTag();
                    adapter.setSelectedIndex(selectedColorId);
                    selectedView = childView;
                    // invalidateViews redraws every visible cell, which is how the previous
                    // selection loses its highlight.
                    gridView.invalidateViews();
                }
            }
        });

        TextView cancelButton = view.findViewById(R.id.dialog_button_negative);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dialog.dismiss(); }
        });

        TextView saveButton = view.findViewById(R.id.dialog_button_positive);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, while this fragment still holds the chosen
                // position.
                listener.onColorSelected(ColorPickerDialogFragment.this);
                dialog.dismiss();
            }
        });

        builder.setView(view);
        ViewGroup dialogTitle = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView titleText = dialogTitle.findViewById(R.id.dialog_title);
        titleText.setText(R.string.pick_color);
        builder.setCustomTitle(dialogTitle);

        return builder.create();
    }

    // ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ----------

    int getSelectedColorId(){
        // Returns the grid position of the selected swatch. A drawn cell is recycled for other
        // positions as the grid scrolls, so its tag can't tell.
        return selectedColorId;
    }
    /**
     * Must be called before the dialog is built, because onCreateDialog passes this value to the
     * adapter.
     */
    void setSelectedColorId(int selectedColorId){ this.selectedColorId = selectedColorId; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // The host context must implement ColorPickerListener. Any other host fails here, at
            // attach time, rather than later at Save.
            listener = (ColorPickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here match the keys read in onCreateDialog.
        outState.putBoolean("isFolderColors", folderColors);
        outState.putBoolean("isNotesBgColor", notesBgColor);
        outState.putInt("selectedColorId", selectedColorId);
    }

    // ---------- ---------- ---------- ---------- ---------- ---------- ---------- ---------- ----------

    private class ColorAdapter extends BaseAdapter {

        /**
         * Grid position that is drawn with the accent stroke, kept in step with selectedColorId by
         * the click handler.
         */
        int selectedIndex;

        ColorAdapter(int selectedIndex){
            this.selectedIndex = selectedIndex;
        }

        void setSelectedIndex(int selectedIndex){
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            // The palette length sets how many swatches exist. Either flag selects the colors100
            // array, otherwise the customColors list.
            if( folderColors || notesBgColor ) {
                return ColorPalette.colors100.length;
            } else {
                return ColorPalette.customColors.size();
            }
        }

        @Override
        public Object getItem(int i) {
            // Items carry no data, because clicks identify a swatch only through the position tag
            // set in getView.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int pos, View cell, ViewGroup parent) {

            // A recycled cell is reused, so every property below is reset on each call, including
            // the tag.
            if (cell == null) {
                cell = View.inflate(context, R.layout.btn_colorpicker, null);
            }
            FrameLayout frameLayout = (FrameLayout) cell;
            TextView colorButton = (TextView)frameLayout.getChildAt(0);
            // The tag is rewritten every time because a recycled cell may have shown another
            // position.
            colorButton.setTag(pos);

            GradientDrawable currentBackground = (GradientDrawable)
                    ((GradientDrawable) colorButton.getBackground().getCurrent()).mutate();
            currentBackground.setColor(ColorPalette.getCustomColor(pos));

            // the selected color gets the accent stroke and is raised
            if (pos == selectedIndex){
                currentBackground.setStroke(AppSettings.dp4Px, accentColor);
                androidx.core.view.ViewCompat.setElevation(colorButton, AppSettings.dp3Px);
                // Drawing the selected cell also records it as selectedView, which the click
                // handler checks.
                selectedView = colorButton;
            } else {
                currentBackground.setStroke(AppSettings.dp2Px, strokeColor);
                androidx.core.view.ViewCompat.setElevation(colorButton, 0.0F);
            }
            colorButton.setBackground(currentBackground);

            View darkCircle = frameLayout.findViewById(R.id.daynight);
            // The day/night circle shows for the colors100 palettes and for custom positions below
            // customColorCount, and is hidden for the rest.
            if(folderColors || notesBgColor || pos<ColorPalette.customColorCount) {
                darkCircle.setVisibility(View.VISIBLE);
            }else{
                darkCircle.setVisibility(View.GONE);
            }

            return frameLayout;
        }
    }

}
