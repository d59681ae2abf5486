/*
 * Shows the privacy policy page: onCreateView inflates its layout and gives the link text view a
 * LinkMovementMethod so links in its text respond to taps.
 */
package com.belrafen.celebrate;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class PrivacyPolicyFragment extends Fragment {

    /**
     * Package-private; filled from getActivity in onCreateView only while still null.
     */
    ActivityConfigFrame configFrame = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (configFrame==null){
            configFrame = (ActivityConfigFrame) getActivity();
        }
        View view = inflater.inflate(R.layout.frag_config_privacy_policy, container, false);

        TextView visitLink = view.findViewById(R.id.privacy_link);
        // Without a movement method, link spans in a TextView are drawn but taps on them do
        // nothing.
        visitLink.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
