/*
 * Shows a message dialog with a single OK button. Its title, message and optional icon are
 * resource ids that callers set through setMessageAndTitle and setIconRes before showing.
 * onCreateDialog builds the view from those fields, or from the saved bundle after recreation, and
 * onSaveInstanceState writes the same fields back out. onStart keeps the Dialog in a field, and
 * both the OK button and onDestroyView dismiss through it.
 */
package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Message dialog with a title, an optional title icon and a single OK button.
 */
public class InfoDialogFragment extends androidx.fragment.app.DialogFragment {
	private int message;
	/**
	 * Assigned in onStart; the OK button and onDestroyView dismiss through this field, not through
	 * getDialog.
	 */
	private Dialog dialog = null;
	private int title;
	private boolean hasIcon = false;
	private int iconRes;

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
		dialog.dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			dialog.setCanceledOnTouchOutside(true);
			// With these flags cleared, the dialog window can take focus and bring up the soft
			// keyboard.
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
	}

    /**
     * Also marks the icon as present. Without this call the title icon stays hidden.
     */
    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
        hasIcon = true;
    }

    @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context= requireContext();
		AlertDialog.Builder builder= new AlertDialog.Builder(context);

		// Restore state
		if (savedInstanceState != null) {
			message = savedInstanceState.getInt("msg");
			title = savedInstanceState.getInt("title");
			// The icon key is only written when hasIcon is true, so its presence alone restores
			// the flag.
			hasIcon = savedInstanceState.containsKey("icon");
			if (hasIcon)
				iconRes = savedInstanceState.getInt("icon");
		}

        View confirmDialogView= View.inflate(context, R.layout.dialog_confirm, null);

		TextView textView = confirmDialogView.findViewById(R.id.dialog_confirm_msg);
		// setText with an int resolves a string resource, so message must hold a valid string id
		// by this point.
		textView.setText(message);
		// getDimension already returns pixels, so the size is given in px to avoid scaling it a
		// second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_sp17));

		// Cancel button
		confirmDialogView.findViewById(R.id.dialog_button_negative).setVisibility(View.GONE);

        TextView actionButton = confirmDialogView.findViewById(R.id.dialog_button_positive);
        actionButton.setText(android.R.string.ok);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the dialog; no listener is told about the click.
                dialog.dismiss();
            }
        });

		builder.setView(confirmDialogView);

        ConstraintLayout dialogTitleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView title = dialogTitleLayout.findViewById(R.id.dialog_title);
        // The local TextView named title hides the field, so this.title is needed to reach the
        // string id.
        title.setText(this.title);
		if (hasIcon) {
			ImageView titleIcon = dialogTitleLayout.findViewById(R.id.dialog_title_icon);
			titleIcon.setImageResource(iconRes);
			titleIcon.setVisibility(View.VISIBLE);
		}
        builder.setCustomTitle(dialogTitleLayout);

		return builder.create();
 	}

	/**
	 * Both values are string resource ids. Set them before the dialog is built when there is no
	 * saved state.
	 */
	public void setMessageAndTitle(int title, int message) {
		this.title = title;
		this.message = message;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the ids are saved; onCreateDialog restores them before it inflates anything.
		outState.putInt("msg", message);
		outState.putInt("title", title);
		if (hasIcon)
			outState.putInt("icon", iconRes);
	}

}
