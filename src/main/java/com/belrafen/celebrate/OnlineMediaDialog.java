/*
 * Collects up to six image URLs in text fields and passes them to the host activity when the user
 * saves. setUrlFieldCount must be called before the dialog is built, because onCreateDialog hides
 * the fields beyond that count. Each edit reruns the validation, which sets canSave and the save
 * button's colour. Save gathers the non-empty trimmed fields into urls, calls the host's
 * OnlineMediaListener, and the host reads the list through getUrls. Field text is saved with the
 * instance state and put back when the dialog is recreated.
 */
package com.belrafen.celebrate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

public class OnlineMediaDialog extends androidx.fragment.app.DialogFragment {

	private Dialog dialog = null;
	private EditText urlField0;
	private EditText urlField1;
	private EditText urlField2;
	private EditText urlField3;
	private EditText urlField4;
	private EditText urlField5;

	/**
	 * How many URL fields stay visible. Values from 1 to 5 hide the rest. 0, the default, or any
	 * other value leaves all six shown.
	 */
	private int urlFieldCount;

	/**
	 * While false, isValidUrl accepts only .jpg, .jpeg, .png and .gif endings.
	 */
	private boolean allowAnyExtension = false;

	/**
	 * Set only by updateSaveButton. The save click does nothing while this is false.
	 */
	private boolean canSave = false;
	private int accentColor;
	private int grayColor;

	private TextView saveButton;
	private InputMethodManager inputMethodManager;

	// Calling activity
	private OnlineMediaListener listener;
	/**
	 * Scratch holder for each field's trimmed text during the save click.
	 */
	private String currentUrl;
	/**
	 * Filled by the save click in field order, and returned as this same list by getUrls.
	 */
	private List<String> urls = new ArrayList<>();

	/**
	 * Every field must pass, and an empty field passes, so six empty fields still enable save.
	 * Hidden fields are checked too. This needs the fields, saveButton and both colours assigned
	 * in onCreateDialog.
	 */
	private void updateSaveButton() {
		if (isValidUrl(urlField0.getText().toString().trim()) &&
				isValidUrl(urlField1.getText().toString().trim()) &&
				isValidUrl(urlField2.getText().toString().trim()) &&
				isValidUrl(urlField3.getText().toString().trim()) &&
				isValidUrl(urlField4.getText().toString().trim()) &&
				isValidUrl(urlField5.getText().toString().trim())) {
			canSave = true;
			saveButton.setTextColor(accentColor);
		} else {
			canSave = false;
			saveButton.setTextColor(grayColor);
		}
	}


	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		// Restored text is set before the watchers are attached, so no watcher fires for it. This
		// call gives the save button its first correct state.
		updateSaveButton();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context= requireContext();
		// Resolved once here, because updateSaveButton switches the save button between these two
		// colours.
		accentColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorAccent);
		grayColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorGris);

		AlertDialog.Builder builder= new AlertDialog.Builder(context);
		@SuppressLint("InflateParams")
		View dialogView = View.inflate(getActivity(), R.layout.dialog_online_media, null);

		inputMethodManager = (InputMethodManager)
				context.getSystemService(Context.INPUT_METHOD_SERVICE);

		TextView cancelButton = dialogView.findViewById(R.id.dialog_button_negative);
		saveButton = dialogView.findViewById(R.id.dialog_button_positive);

		urlField0 = dialogView.findViewById(R.id.dialog_url_edit);
		urlField1 = dialogView.findViewById(R.id.dialog_url_edit1);
		urlField2 = dialogView.findViewById(R.id.dialog_url_edit2);
		urlField3 = dialogView.findViewById(R.id.dialog_url_edit3);
		urlField4 = dialogView.findViewById(R.id.dialog_url_edit4);
		urlField5 = dialogView.findViewById(R.id.dialog_url_edit5);

		builder.setView(dialogView);

		ConstraintLayout dialogTitleLayout = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
		TextView title = dialogTitleLayout.findViewById(R.id.dialog_title);
        ImageView dialogIcon = dialogTitleLayout.findViewById(R.id.dialog_title_icon);
        dialogIcon.setVisibility(View.VISIBLE);
		builder.setCustomTitle(dialogTitleLayout);

		title.setText(R.string.online_media_title);
        dialogIcon.setImageResource(R.drawable.ic_media_online_pic);

		// Runs before the watchers are attached, so restoring text does not call updateSaveButton
		// while views are still being set up.
		if (savedInstanceState != null) {
			urlField0.setText(savedInstanceState.getString("url0"));
			urlField1.setText(savedInstanceState.getString("url1"));
			urlField2.setText(savedInstanceState.getString("url2"));
			urlField3.setText(savedInstanceState.getString("url3"));
			urlField4.setText(savedInstanceState.getString("url4"));
			urlField5.setText(savedInstanceState.getString("url5"));
		}

		// Fields are hidden from the end. A count of 3 leaves fields 0 to 2 visible. Hidden fields
		// keep any restored text, are still validated and are still collected on save.
		switch (urlFieldCount) {
			case 1:
				urlField1.setVisibility(View.GONE);
				urlField2.setVisibility(View.GONE);
				urlField3.setVisibility(View.GONE);
				urlField4.setVisibility(View.GONE);
				urlField5.setVisibility(View.GONE);
				break;
			case 2:
				urlField2.setVisibility(View.GONE);
				urlField3.setVisibility(View.GONE);
				urlField4.setVisibility(View.GONE);
				urlField5.setVisibility(View.GONE);
				break;
			case 3:
				urlField3.setVisibility(View.GONE);
				urlField4.setVisibility(View.GONE);
				urlField5.setVisibility(View.GONE);
				break;
			case 4:
				urlField4.setVisibility(View.GONE);
				urlField5.setVisibility(View.GONE);
				break;
			case 5:
				urlField5.setVisibility(View.GONE);
		}

		// One watcher serves all six fields. Any change rechecks every field, not only the one
		// that was edited.
		TextWatcher urlWatcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {
				updateSaveButton();
			}

			public void beforeTextChanged(CharSequence s,
										  int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) { }

		};

		urlField0.addTextChangedListener(urlWatcher);
		urlField1.addTextChangedListener(urlWatcher);
		urlField2.addTextChangedListener(urlWatcher);
		urlField3.addTextChangedListener(urlWatcher);
		urlField4.addTextChangedListener(urlWatcher);
		urlField5.addTextChangedListener(urlWatcher);

		// On the keyboard's Done action the keyboard is hidden, focus is cleared and the event is
		// consumed. Other actions return false so they get their default handling. The same
		// handler follows for each field.
		urlField0.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					return true;
				}
				return false;
			}
		});

		urlField1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					return true;
				}
				return false;
			}
		});

		urlField2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					return true;
				}
				return false;
			}
		});

		urlField3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					return true;
				}
				return false;
			}
		});

		urlField4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					return true;
				}
				return false;
			}
		});

		urlField5.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					return true;
				}
				return false;
			}
		});

		// Cancel button
		cancelButton.setText(R.string.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		saveButton.setText(R.string.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// While any field is invalid, the click leaves the dialog open and does nothing.
				if (canSave) {
					// Empty fields are skipped, so the list keeps the order of the filled fields.
					// For example, text only in fields 1 and 4 gives two entries, field 1 first.
					currentUrl = urlField0.getText().toString().trim();
					if (!currentUrl.isEmpty())
						urls.add(currentUrl);
					currentUrl = urlField1.getText().toString().trim();
					if (!currentUrl.isEmpty())
						urls.add(currentUrl);
					currentUrl = urlField2.getText().toString().trim();
					if (!currentUrl.isEmpty())
						urls.add(currentUrl);
					currentUrl = urlField3.getText().toString().trim();
					if (!currentUrl.isEmpty())
						urls.add(currentUrl);
					currentUrl = urlField4.getText().toString().trim();
					if (!currentUrl.isEmpty())
						urls.add(currentUrl);
					currentUrl = urlField5.getText().toString().trim();
					if (!currentUrl.isEmpty())
						urls.add(currentUrl);

					// The keyboard is hidden while the view still has a window token, before the
					// dialog goes away.
					inputMethodManager.
							hideSoftInputFromWindow(view.getWindowToken(), 0);
					// The host is called before the dismiss, so it reads the filled list through
					// getUrls while the dialog still exists.
					listener.onDialogPositiveClick(OnlineMediaDialog.this);
					dialog.dismiss();
				}
			}
		});

		return builder.create();
	}

	/**
	 * Returns the live list, not a copy. It is empty until a successful save.
	 */
	List<String> getUrls() {
		return urls;
	}

	private boolean isValidUrl(String url) {
		// An empty string passes, so blank fields never block saving. Otherwise the text needs
		// more than 12 characters, a dot and a slash. A 12-character text fails even with a .png
		// ending. Ending checks are lowercased, so .PNG also passes.
		return url.isEmpty() || (url.length() > 12 &&
				url.contains(".") &&
				url.contains("/") &&
				(allowAnyExtension ||
						(url.toLowerCase().endsWith(".jpg") ||
						url.toLowerCase().endsWith(".jpeg") ||
						url.toLowerCase().endsWith(".png") ||
						url.toLowerCase().endsWith(".gif"))));
	}

	/**
	 * Read only in onCreateDialog, so it must be called before the dialog is built.
	 */
	void setUrlFieldCount(int count) {
		this.urlFieldCount = count;
	}

	@Override
	public void onAttach( Context context) {
		super.onAttach(context 	);

		// Verify that the host activity implements the callback interface
		try {
			// The host must implement OnlineMediaListener. Otherwise attaching fails with a
			// ClassCastException that names the host.
			listener = (OnlineMediaListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved trimmed under url0 to url5, the keys onCreateDialog reads back.
		outState.putString("url0", urlField0.getText().toString().trim());
		outState.putString("url1", urlField1.getText().toString().trim());
		outState.putString("url2", urlField2.getText().toString().trim());
		outState.putString("url3", urlField3.getText().toString().trim());
		outState.putString("url4", urlField4.getText().toString().trim());
		outState.putString("url5", urlField5.getText().toString().trim());
	}

	/**
	 * The host activity implements this interface to receive the saved URLs.
	 */
	public interface OnlineMediaListener {
		void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog);
	}
}
