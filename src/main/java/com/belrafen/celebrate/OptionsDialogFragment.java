package com.belrafen.celebrate;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrafen.celebrate.utils.AppSettings;

/**
 * Fragment class for a dialog fragment that must display and handle a list of options.
 */
public class OptionsDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Interface containing methods that are called on events caused by user interaction with the dialog.
     */
    public interface OptionListener {
        /**
         * Called from an option click only when neither a selection listener nor a target view is
         * set. It receives this fragment, so the host can read getSelectedIndex(), which is
         * already updated at that point.
         */
        void onDialogPositiveClick(androidx.fragment.app.DialogFragment dialog);
    }

    /**
     * Receives the index of the clicked option together with the id given to setSelectionListener().
     */
    public interface SelectionListener {
        void setOption(int selectionId, int index);
    }

    // The reference to the dialog, i. e. the container all other components contained within.
    // It is initialized in onStart(), once the dialog has been created in onCreateDialog().
    private Dialog dialog = null;

    /**
     * Only used together with selectionListener. It stays 0 unless setSelectionListener() supplies
     * another value.
     */
    private int selectionId = 0;    // Identifier to be passed back as first argument to a SelectionListener
    private String[] options;    // Options to be displayed (or actual options in a preference-related implementation)
    private String[] optionValues;    // Texts shown in the target view for the above options
    private OptionListener listener;    // Host listener notified when neither a target view nor a selection listener is set
    private SelectionListener selectionListener;  // Listener that is only passed a value but does not update any view
    private TextView targetView;    // The view in which the list selection must be displayed
    private RadioButton selectedButton;    // The option that was selected as default
    private ScrollView scrollView;    // Scoller for reaching all options
    /**
     * -1 means no preference is involved. A click stores the index only when this is greater than
     * 0, so 0 also skips storing.
     */
    private int prefKey = -1;    // If the dialog is opened for setting a preference, this holds the shared preference key
    /**
     * -1 means no explicit selection, and onCreateDialog() then falls back to
     * AppSettings.resolveColorScheme(prefKey). Every click overwrites this before any listener
     * runs.
     */
    private int selectedIndex = -1;    // The index of the selected radio button
    private int titleRes;    // String resource id for displaying a title above the options

    @Override
    public void onDestroyView() {
        // The DismissMessage object should be set to null when possible, so that onDismiss() is called by the system
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // selectedButton stays null when the resolved index matches no option, for example when it
        // is outside 0..options.length-1. No scrolling happens then.
        if (selectedButton != null) {
            // Posted so the scroll runs after layout. Before layout getTop() still returns 0, so
            // scrolling at once would not reach the checked option.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, selectedButton.getTop());
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clear the not focusable and alt focusable IM flags from the window
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context dialogContext = requireContext();

        View dialogView = View.inflate(dialogContext, R.layout.dialog_options, null);
        scrollView = dialogView.findViewById(R.id.dialog_options_scroll);
        RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);

        Resources res = getResources();
        int dp16Px = AppSettings.dp16Px, dp6Px = AppSettings.dp6Px;
        int fixedTextSize = AppSettings.textSp17Px;
        int paddingLeft = dp6Px;    // Below API level 17 a dedicated left padding is used
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paddingLeft = (int) res.getDimension(R.dimen.rbPaddingLeftAPI16);
        }

        int selIndex = selectedIndex;    // Without a set index, the stored preference value is used
        if (selIndex == -1)
            selIndex = AppSettings.resolveColorScheme(prefKey);

        // setOptions() must have been called before the dialog is created. An empty array gives a
        // dialog with only the cancel button.
        int numberOfOptions = options.length;
        int textDialogColor = androidx.core.content.ContextCompat.getColor(dialogContext, R.color.textDialog);
        for (int i = 0; i < numberOfOptions; ++i) {
            String optionText = options[i];
            RadioButton rb = new RadioButton(getContext());
            rb.setPadding(paddingLeft, dp16Px, dp6Px, dp16Px);    // Space text out from circle
            rb.setGravity(Gravity.CENTER_VERTICAL);    // Centre the text vertically

            // The single-argument setTextAppearance() exists only from API 23 (M), so older
            // versions need the Context overload.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                rb.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            } else {
                rb.setTextAppearance(android.R.style.TextAppearance_Medium);
            }
            rb.setText(optionText);
            // Must come after setTextAppearance(), which also sets a text size. The value is
            // already in pixels, hence COMPLEX_UNIT_PX, so it is not scaled a second time.
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, fixedTextSize);
            rb.setTextColor(textDialogColor);
            // The tag carries the option index to the shared click logic, and the Integer cast in
            // onClick relies on it.
            rb.setTag(i);
            if (i == selIndex) {
                rb.setChecked(true);
                selectedButton = rb;
            }
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The preference is written before any listener or view is updated.
                    selectedIndex = (Integer) view.getTag();
                    if (prefKey > 0)
                        AppSettings.setIntPreference(getContext(), prefKey, selectedIndex);
                    // Precedence is selectionListener, then targetView, then the host listener.
                    // With a target view, optionValues must have at least as many entries as
                    // options.
                    if (selectionListener != null)
                        selectionListener.setOption(selectionId, selectedIndex);
                    else if (targetView != null) {
                        String resultText = optionValues[selectedIndex];
                        targetView.setText(resultText);
                    } else
                        listener.onDialogPositiveClick(OptionsDialogFragment.this);
                    dialog.dismiss();
                }
            });
            radioGroup.addView(rb);
        }

        TextView dialogButton = dialogView.findViewById(R.id.dialog_button_negative);
        dialogButton.setText(android.R.string.cancel);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // There is no confirm step. Clicking an option commits and dismisses immediately, and only
        // cancel remains.
        dialogView.findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(dialogContext);
        builder.setView(dialogView);

        // Add the title
        ViewGroup title = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView dialogTitle = title.findViewById(R.id.dialog_title);
        dialogTitle.setText(titleRes);
        builder.setCustomTitle(title);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Returns -1 until an index is set or an option is clicked.
     */
    int getSelectedIndex() {
        return selectedIndex;
    }

    void setOptionValues(String[] values) {
        optionValues = values;
    }

    void setPrefKey(int pref) {
        prefKey = pref;
    }

    void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    void setOptions(String[] opt) {
        options = opt;
    }

    void setTargetView(TextView view) {
        targetView = view;
    }

    void setSelectionListener(SelectionListener listener, int selectionId) {
        selectionListener = listener;
        this.selectionId = selectionId;
    }

    /**
     * Override for sanity checking
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is required to implement OptionListener only when neither setTargetView() nor
        // setSelectionListener() was called before attaching. Otherwise listener stays null.
        if (targetView == null && selectionListener == null) {
            // Verify that the host activity implements the callback interface
            try {
                // Cast the context to the listener so we can send events to the host
                listener = (OptionListener) context;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement NoticeDialogListener");
            }
        }
    }

}
