/*
 * Sends a password reset request for the entered email through RequestController.resetEmail and
 * reports the result to the host activity, which must implement PasswordResetListener.
 * goButtonPressed disables the go button and shows a progress dialog. The success or error
 * callback then dismisses the dialog, re-enables the button and calls onPasswordReseted with a
 * flag and a message. An empty email is reported at once and no request is sent.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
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

public class ForgotPasswordFragment extends Fragment {

    private Button goButton;

    private EditText emailEditText;

    private PasswordResetListener listener;

    /**
     * Created on the first request and reused for later ones.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            // Any failure of the cast is rethrown as a ClassCastException that names the required
            // interface.
            listener = (PasswordResetListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement PasswordResetListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        goButton = (Button) contentView.findViewById(R.id.btn_go);
        emailEditText = (EditText) contentView.findViewById(R.id.editTextEmail);

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goButtonPressed();
            }
        });
        return contentView;
    }

    private void goButtonPressed() {

        Utils.dismissKeyboard(getActivity(), emailEditText);
        // Disabled so the request is not sent twice. It is re-enabled by the empty-email branch or
        // by either response callback.
        goButton.setEnabled(false);
        String email = "";
        // A null Editable leaves email empty, which is then reported as a missing address.
        final Editable emailEditable = emailEditText.getText();
        if (emailEditable != null) {
            email = emailEditable.toString();
        }
        if (!TextUtils.isEmpty(email)) {

            if (mProgressDialog == null) {
                mProgressDialog = Utils.showProgressDialog(getActivity(), false, null);
                mProgressDialog.show();
            } else {

                mProgressDialog.show();
            }

            RequestController.resetEmail(email, onEmailReseted(), onEmailResetError());

        } else if (listener != null) {

            listener.onPasswordReseted(false, getString(R.string.forgot_email_address));
            goButton.setEnabled(true);
        }
    }

    private Response.Listener<String> onEmailReseted() {

        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String responseString) {

                // new Handler() binds to the looper of the thread running onResponse, so the UI
                // work runs as a later message on that same thread.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        goButton.setEnabled(true);
                        final ParserController parserController = new ParserController();
                        final GenericResponse response = parserController.parseResponse(responseString);
                        String message = response.getMessage();
                        if (response.isSuccessfull()) {

                            if (listener != null) {
                                // A successful reply with no message still shows the user the
                                // check_mail text. Failures pass on the server message unchanged,
                                // even when it is empty.
                                if (TextUtils.isEmpty(message)) {

                                    message = getString(R.string.check_mail);
                                }
                                Log.d("forgot password", "ForgotPwdFragment: baloon dialog success openned");
                                listener.onPasswordReseted(true, message);
                            }
                        } else {
                            if (listener != null) {

                                listener.onPasswordReseted(false, message);
                            }
                        }
                    }
                });
            }
        };
    }

    private Response.ErrorListener onEmailResetError() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {

                Crashlytics.setString("Function","onEmailReset");
                Crashlytics.logException(error);

                final Handler handler = new Handler();
                // The UI update waits 700 ms, then closes the dialog and reports the message that
                // NetworkErrorHandler builds from the error.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (mProgressDialog != null) {

                            mProgressDialog.dismiss();
                        }
                        goButton.setEnabled(true);
                        if (listener != null) {
                            listener.onPasswordReseted(false, NetworkErrorHandler.getInstance().getMessage(error, getActivity()));
                        }
                    }
                }, 700L);
            }
        };
    }

    /**
     * Implemented by the host activity. success is true only for a reply that the parser marks as
     * successful.
     */
    public interface PasswordResetListener {

        void onPasswordReseted(boolean success, String message);
    }
}
