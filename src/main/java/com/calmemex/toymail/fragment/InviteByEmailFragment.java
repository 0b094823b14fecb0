/*
 * Collects an email address, sends an invitation through RequestController and reports the outcome
 * to the hosting activity through InvitationSendListener. onAttach captures the activity as the
 * listener and onCreateView wires the button to goButtonPressed. goButtonPressed disables the
 * button, shows the progress dialog and starts the request. The success and error callbacks then
 * dismiss that dialog, re-enable the button and forward a message to the listener. The error path
 * also logs to Crashlytics and waits 700 ms before reporting.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.calmemex.toymail.R;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.response.GenericResponse;
import com.calmemex.toymail.server.NetworkErrorHandler;
import com.calmemex.toymail.server.RequestController;

/**
 * Allows the user to send an invitation by email
 */
public class InviteByEmailFragment extends Fragment {

    private Button goButton;
    private EditText emailEditText;

    /**
     * Created lazily on the first non-empty submit and reused on later submits, so one dialog
     * instance serves this fragment.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Callback interface used to notify the sending
     */
    public interface InvitationSendListener {
        /**
         * Interface method called when the submit has done
         * @param success <true> if succed
         * @param message message to show to the user
         */
        void onInvitationSent(boolean success, String message);
    }

    /**
     * Assigned in onAttach; the callbacks below check it for null before calling it.
     */
    private InvitationSendListener listener;

    public InviteByEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_invite_by_mail, container, false);
        // Setup views
        goButton = (Button) contentView.findViewById(R.id.btn_go_invite);
        emailEditText = (EditText) contentView.findViewById(R.id.editTextEmailInvite);
        // Setup listeners
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goButtonPressed();
            }
        });
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any failure of this cast is rethrown as a ClassCastException naming the activity, so
            // a host that lacks InvitationSendListener fails at attach time instead of at the
            // first click.
            listener = (InvitationSendListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + " must implement InvitationSendListener");
        }
    }

    /**
     * Method called internally when the user press on <i>Submit</i>
     */
    private void goButtonPressed() {
        Utils.dismissKeyboard(getActivity(), emailEditText);

        // Disabled before anything else so repeated taps cannot start a second request; the
        // response and error callbacks re-enable it.
        goButton.setEnabled(false);

        // Starting from an empty string makes a null Editable behave the same as an empty field.
        String email = "";
        Editable editable = emailEditText.getText();
        if (editable != null) {
            email = editable.toString();
        }
        // TextUtils.isEmpty rejects only null or zero-length text, so an input such as a single
        // space is still sent to the server.
        if (!TextUtils.isEmpty(email)){
            if (mProgressDialog == null) {
                mProgressDialog = Utils.showProgressDialog(getActivity(), false, null);
                mProgressDialog.show();
            } else {
                mProgressDialog.show();
            }
            RequestController.sendInvite(email, onInvitationSend(), onInvitationSendError());
        } else {
            if (listener != null) {
                // A missing address is reported through the listener without contacting the server
                // or showing the dialog.
                listener.onInvitationSent(false, getString(R.string.forgot_email_address_invite));
                goButton.setEnabled(true);
            }
        }
    }

    /**
     * Return the listener when the server responds to the send invitation request and parse its content.
     *
     * @return the listener
     */
    private Response.Listener<String> onInvitationSend() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String string) {
                // A Handler built with no arguments binds to the looper of the calling thread, and
                // Volley delivers responses on the main thread, so the runnable runs on the UI
                // thread after the current message finishes.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        goButton.setEnabled(true);

                        ParserController parserController = new ParserController();
                        GenericResponse response = parserController.parseResponse(string);
                        String message = response.getMessage();

                        if (response.isSuccessfull()) {
                            if (listener != null) {
                                // A successful reply with an empty server message falls back to
                                // the local invitation_sent text, while a failed reply forwards
                                // the server message unchanged, even if it is empty.
                                if (TextUtils.isEmpty(message)) {
                                    message = getString(R.string.invitation_sent);
                                }
                                listener.onInvitationSent(true, message);
                            }
                        } else {
                            if (listener != null) {
                                listener.onInvitationSent(false, message);
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Returns the listener to response the network error when the app trying to send the invitation request
     * @return the listener
     */
    private Response.ErrorListener onInvitationSendError(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Tags the Crashlytics report with the function name before the exception itself
                // is logged.
                Crashlytics.setString("Function", "onInvitationByEmailSend");
                Crashlytics.logException(error);
                Handler handler = new Handler();
                // The dismissal and the failure report are posted with a 700 ms delay rather than
                // run at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        goButton.setEnabled(true);

                        if (listener != null) {
                            // NetworkErrorHandler turns the VolleyError into the message shown to
                            // the user, using the activity as its context.
                            listener.onInvitationSent(false, NetworkErrorHandler.getInstance().getMessage(error, getActivity()));
                        }
                    }
                }, 700);
            }
        };
    }
}
