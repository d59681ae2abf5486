/*
 * Shows the updates page. onCreateView hides the title in portrait, sizes the inner scroll view to
 * the window height minus reserved space, wires the contact button to reopen ActivityConfigFrame
 * with the "feedback" action, and clears the updates flag. onResume stops the activity's outer
 * scroll view from intercepting touches so the inner one can scroll.
 */
package com.belrafen.celebrate;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.belrafen.celebrate.utils.AppSettings;

public class UpdatesFragment extends Fragment {

    @Override
    public void onResume (){
        super.onResume();
        ScrollView scroller = requireActivity().findViewById(R.id.scroll);
        if (scroller!=null){
            // Sets the no-intercept flag on the outer scroll view and its parents; skipped when
            // the activity has no view with that id.
            scroller.requestDisallowInterceptTouchEvent(true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root =inflater.inflate(R.layout.frag_updates, container, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int windowheight = displaymetrics.heightPixels;
        int windowwidth = displaymetrics.widthPixels;
        // Portrait only when strictly taller than wide, so a square window counts as landscape and
        // keeps the title.
        boolean portrait = windowheight>windowwidth;
        if (portrait) {
            root.findViewById(R.id.frag_title).setVisibility(View.GONE);
        }

        NestedScrollView scroll = root.findViewById(R.id.inner_scroll);
        // Space reserved in dp10Px units is 20, plus 7 in portrait, plus 1 below API 23. For
        // example, dp10Px 40 (4x density) in portrait on API 23 reserves 27*40 = 1080 px, which leaves 840 px
        // of a 1920 px window.
        int innerHeight = 20* AppSettings.dp10Px;
        if (portrait) innerHeight +=7* AppSettings.dp10Px;
        if (Build.VERSION.SDK_INT <23) innerHeight += AppSettings.dp10Px;
        ViewGroup.LayoutParams lp = scroll.getLayoutParams();
        // Window height minus the reserved space becomes the fixed height of the inner scroll
        // view.
        lp.height = windowheight-innerHeight;
        scroll.setLayoutParams(lp);

        root.findViewById(R.id.updates_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent feedbackIntent = new Intent(requireActivity(),ActivityConfigFrame.class);
                feedbackIntent.setAction("feedback");
                // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
                // stacking a new one; NO_ANIMATION skips the transition.
                feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(feedbackIntent);
            }
        });

        // Opening this page switches the updates flag off. The preference is written only while the flag
        // is set.
        if (AppSettings.showUpdatesGreenWarning) AppSettings.setBooleanPreference(requireActivity(),5,false);

        return root;
    }
}
