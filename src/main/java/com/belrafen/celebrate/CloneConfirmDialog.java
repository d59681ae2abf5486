package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Fixed-text confirmation for cloning. Both buttons report to the host, and an optional "see more"
 * button opens ActivityUriPermits.
 */
public class CloneConfirmDialog extends androidx.fragment.app.DialogFragment {

	private Dialog dialog = null;
	private CloneListener listener;
	private boolean showSeeMore = false;

	public CloneConfirmDialog() {
	}

	public interface CloneListener {
		void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog);

		void onNegative(androidx.fragment.app.DialogFragment dialog);
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();
		
		if (dialog != null && dialog.getWindow() != null) {
			// Outside taps do not cancel, so a tap-driven choice always goes through onNegative or
			// onDialogPositiveClick.
			dialog.setCanceledOnTouchOutside(false);

			// Clear the not focusable and the alternate input method flags from the window
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = requireContext();
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

		// Obtain the view of the dialog.
		View view = View.inflate(context, R.layout.dialog_confirm, null);

		// Set the main message.
		TextView dialogMsg = (TextView) view.findViewById(R.id.dialog_confirm_msg);
		dialogMsg.setText(R.string.confirm_clone_msg);

		// Set the onClick event for the NEGATIVE button.
		TextView negativeButton = (TextView) view.findViewById(R.id.dialog_button_negative);
		negativeButton.setText(R.string.cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host is told before the dialog is dismissed.
				listener.onNegative(CloneConfirmDialog.this);
				dialog.dismiss();
			}
		});

		// Set the onClick event for the POSITIVE button.
		TextView positiveButton = (TextView) view.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(R.string.continue_);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onDialogPositiveClick(CloneConfirmDialog.this);
				dialog.dismiss();
			}
		});

		// Set the onClick event for the NEUTRAL button.
		if (showSeeMore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			TextView seeMoreButton = (TextView) view.findViewById(R.id.dialog_button_neutral);
			seeMoreButton.setVisibility(View.VISIBLE);
			seeMoreButton.setText(R.string.button_see_more);
			seeMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(requireActivity(), ActivityUriPermits.class);
					// REORDER_TO_FRONT brings an existing ActivityUriPermits instance forward
					// instead of stacking a new one. This button leaves the dialog open.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					requireActivity().startActivity(intent);
				}
			});
		}

		// Set the main view.
		builder.setView(view);

		// Set the title bar.
		ConstraintLayout titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
		TextView dialogTitle = (TextView) titleView.findViewById(R.id.dialog_title);
		dialogTitle.setText(R.string.confirm_clone_title);
		builder.setCustomTitle(titleView);

		return builder.create();
	}

	/**
	 * Must be called before onCreateDialog() builds the view. A later call does not change a dialog that is
	 * already built.
	 */
	void refreshSeeMoreFlag() {
		showSeeMore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Verify that the host activity/fragment implements the callback interface
		try {
			// Keep the host as listener so we can send events to it.
			listener = (CloneListener) activity;
		} catch (ClassCastException e) {
			// The activity/fragment doesn't implement the interface, throw exception.
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
}
