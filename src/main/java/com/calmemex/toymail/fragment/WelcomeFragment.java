/*
 * Inflates the welcome layout and forwards taps on its two buttons to the host activity through
 * OnUserSelectionListener, which onAttach takes from the activity.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmemex.toymail.R;

/**
 * First screen of a logged-out user: log in or sign up. The host activity must implement
 * OnUserSelectionListener.
 */
public class WelcomeFragment extends Fragment {

    private OnUserSelectionListener listener;

    public interface OnUserSelectionListener {
        /**
         * @param option 0 to log in, 1 to sign up
         */
        void onUserSelection(int option);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes a host without the interface fail with ClassCastException as soon as the
        // fragment attaches; onAttach runs before onCreateView, so listener is set before either
        // button can be tapped.
        listener = (OnUserSelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_welcome, container, false);
        // Both buttons hand the decision to the activity; the fragment keeps no state about which
        // was chosen.
        contentView.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserSelection(0);
            }
        });
        contentView.findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserSelection(1);
            }
        });
        return contentView;
    }
}
