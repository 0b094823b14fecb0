package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calmemex.toymail.R;

/**
 * Asks the user the following questions:</br>
 * 1) Yes i got my mailman</br>
 * 2) I don't have my mailman but i know someone who does</br>
 */
public class GetSetupFragment extends Fragment {

    /**
     * Option codes passed to GetSetupCallbackListener.optionChosen, so callers compare against
     * these values.
     */
    public static final int OPTION_GOT_MAILMAN = 0;
    public static final int OPTION_I_KNOW_KID = 1;
    public static final int OPTION_EXIT_SETUP = 2;

    private GetSetupCallbackListener listener;

    /**
     * Interface used for the communication between the caller and this fragment.<br>
     * This interface contains only a method called when the user has select an option in the main setup view.<br>
     * If the user presses the back button, the <i>optionChosen()</i> method will not be called.
     */
    public interface GetSetupCallbackListener {
        /**
         * Called automatically when the user presses on one of the 2 buttons
         *
         * @param option one of {@link #OPTION_GOT_MAILMAN}, {@link #OPTION_I_KNOW_KID}, {@link #OPTION_EXIT_SETUP}
         */
        void optionChosen(int option);
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so it must
     * stay.
     */
    public GetSetupFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new {@link GetSetupFragment} instance
     *
     * @return a newly created {@link GetSetupFragment}
     */
    public static Fragment newInstance() {
        // No argument Bundle is set, so a re-created instance has no arguments to restore.
        GetSetupFragment fragment = new GetSetupFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement GetSetupCallbackListener; any other host fails here
            // with a ClassCastException naming the activity.
            listener = (GetSetupCallbackListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GetSetupCallbackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_get_setup_main, container, false);
        // Setup views
        Button iGotMailManBtn = (Button) contentView.findViewById(R.id.btn_ive_got_mailman);
        // onAttach runs before onCreateView, so listener is already set by the time either button
        // can be clicked.
        Button iKnowKidButton = (Button) contentView.findViewById(R.id.btn_i_know_kids);
        // Setup listener
        iGotMailManBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iGotMailBtnPressed();
            }
        });
        iKnowKidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iKnowKidBtnPressed();
            }
        });
        return contentView;
    }

    /**
     * Method called internally when the user press on <i>I got my mailman</i>
     */
    private void iGotMailBtnPressed() {
        listener.optionChosen(OPTION_GOT_MAILMAN);
    }

    /**
     * Method called internally when the user press on <i>I don't have my mailman but i know someone who does</i>
     */
    private void iKnowKidBtnPressed() {
        listener.optionChosen(OPTION_I_KNOW_KID);
    }
}
