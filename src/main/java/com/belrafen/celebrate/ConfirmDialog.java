package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Confirmation dialog built from resource ids set by the caller: title, message, positive label
 * and an optional icon. Only the positive button reports to the host; the negative one just
 * dismisses.
 */
public class ConfirmDialog extends androidx.fragment.app.DialogFragment {

	private Dialog dialog = null;
	private ConfirmListener listener;
	private int eventId = -1;
	private EditCategoryDialog callback;
	private int titleRes;
	private int msgRes;
	private int posButtonRes;
	private int iconRes;
	private boolean hasIcon = false;

	public ConfirmDialog() {
	}

	public interface ConfirmListener {
		void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog);
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();

		if (dialog != null && dialog.getWindow() != null) {
			// Tapping outside cancels the dialog without calling the listener.
			dialog.setCanceledOnTouchOutside(true);

			// Clear the not focusable and the alternate input method flags from the window
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
	}

	void setEventId(int eventId) {
		this.eventId = eventId;
	}

	void setIcon(int iconRes) {
		this.iconRes = iconRes;
		this.hasIcon = true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = requireContext();
		// Restored values replace anything set through the setters. These keys must match the ones
		// written in onSaveInstanceState().
		if (null != savedInstanceState) {
			eventId = savedInstanceState.getInt("eventId");
			titleRes = savedInstanceState.getInt("title");
			msgRes = savedInstanceState.getInt("msg");
			posButtonRes = savedInstanceState.getInt("posButton");
			iconRes = savedInstanceState.getInt("icon");
			hasIcon = savedInstanceState.getBoolean("hasIcon");
		}

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

		// Set the main view of the dialog.
		View view = View.inflate(context, R.layout.dialog_confirm, null);
		TextView dialogMsg = (TextView) view.findViewById(R.id.dialog_confirm_msg);
		// msgRes, titleRes and posButtonRes must be real resource ids, set by setLabels() or
		// restored here. The default 0 is not a valid string resource.
		dialogMsg.setText(msgRes);

		// Set the onClick event for the NEGATIVE button
		TextView negativeButton = (TextView) view.findViewById(R.id.dialog_button_negative);
		negativeButton.setText(android.R.string.cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Set the onClick event for the POSITIVE button
		TextView positiveButton = (TextView) view.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(posButtonRes);
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The listener runs before dismiss(), so it can still read getEventId() and
				// getTitleRes() from this instance.
				listener.onDialogPositiveClick(ConfirmDialog.this);
				dialog.dismiss();
			}

		});

		builder.setView(view);

		// Set the title bar.
		ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
		TextView dialogTitle = (TextView) titleView.findViewById(R.id.dialog_title);
		dialogTitle.setText(titleRes);
		builder.setCustomTitle(titleView);

		// The icon is applied only after setIcon(). Otherwise the layout's own visibility for the
		// icon stays.
		if (hasIcon) {
			ImageView dialogIcon = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
			dialogIcon.setImageResource(iconRes);
			dialogIcon.setVisibility(View.VISIBLE);
		}

		return builder.create();
	}

	/**
	 * callback is held only in memory. onSaveInstanceState() does not write it, so it is null after the fragment is
	 * recreated.
	 */
	EditCategoryDialog getCallback() {
		return callback;
	}

	int getEventId() {
		return eventId;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public void setLabels(int title, int msg, int posButton) {
		this.titleRes = title;
		this.msgRes = msg;
		this.posButtonRes = posButton;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putInt("eventId", eventId);
		out.putInt("title", titleRes);
		out.putInt("msg", msgRes);
		out.putInt("posButton", posButtonRes);
		out.putInt("icon", iconRes);
		out.putBoolean("hasIcon", hasIcon);
	}

	void setCallback(EditCategoryDialog callback) {
		this.callback = callback;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Verify that the host activity/fragment implements the callback interface
		try {
			// Keep the host as listener so we can send events to it.
			listener = (ConfirmListener) activity;
		} catch (ClassCastException e) {
			// The activity/fragment doesn't implement the interface, throw exception.
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

}
