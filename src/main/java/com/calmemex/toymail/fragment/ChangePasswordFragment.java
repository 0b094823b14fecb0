/*
 * Collects a username or email, the current password and the new password twice, then sends them
 * to the server through RequestController.changePassword. The host activity must implement
 * ChangePasswordCallbackListener. Local validation failures, server replies and network errors
 * reach it through onPasswordChanged with a success flag and a message. The go button is disabled
 * when a change starts and re-enabled when an outcome is reported. After a successful reply, the
 * username and new password are also put on the activity's intent.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.calmemex.toymail.R;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.response.GenericResponse;
import com.calmemex.toymail.server.NetworkErrorHandler;
import com.calmemex.toymail.server.RequestController;

public class ChangePasswordFragment extends Fragment {

    private EditText emailUsernameEditText, currentPasswordEditText, newPasswordEditText, confirmNewPasswordEditText;

    private Button goButton;

    /**
     * The host activity, cast in onAttach. Callers check it for null before reporting through it.
     */
    private ChangePasswordCallbackListener listener;

    /**
     * Created for each request in changePassword and dismissed by whichever response callback
     * runs.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (ChangePasswordCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChangePasswordCallbackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_change_password, container, false);

        emailUsernameEditText = (EditText) contentView.findViewById(R.id.emailEditText);
        currentPasswordEditText = (EditText) contentView.findViewById(R.id.currentPasswordEditText);
        newPasswordEditText = (EditText) contentView.findViewById(R.id.newPasswordEditText);
        confirmNewPasswordEditText = (EditText) contentView.findViewById(R.id.confirmedPasswordEditText);
        goButton = (Button) contentView.findViewById(R.id.btn_go);

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Change Pwd", "ChangePasswordFragment: clicked button");
                changePassword();
            }
        });
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the first field with the session's username when there is one. Otherwise the field
        // keeps what the layout gives it.
        final Session session = ApplicationController.getInstance().getSession();
        if (session != null && !TextUtils.isEmpty(session.getUsername())) {
            emailUsernameEditText.setText(session.getUsername());
        }
    }

    private void changePassword() {

        Log.d("Change Pwd", "ChangePasswordFragment: Changing Password");

        // getFocusedEditText returns null when none of the four fields has focus.
        Utils.dismissKeyboard(getActivity(), getFocusedEditText());

        // Disabled first so a second tap cannot send a second request. informError or one of the
        // response callbacks turns it back on.
        goButton.setEnabled(false);

        // Each value stays empty when its Editable is null, so missing text counts as an empty
        // field below.
        String email = "", pwd = "", newPwd= "", confNewPwd = "";

        final Editable emailEditable = emailUsernameEditText.getText();
        if (emailEditable != null) {

            email = emailEditable.toString();
        }

        final Editable pwdEditable = currentPasswordEditText.getText();
        if (pwdEditable != null) {

            pwd = pwdEditable.toString();
        }

        final Editable newPwdEditable = newPasswordEditText.getText();
        if (newPwdEditable != null) {
            newPwd = newPwdEditable.toString();
        }

        final Editable confNewPwdEditable = confirmNewPasswordEditText.getText();
        if (confNewPwdEditable != null) {
            confNewPwd = confNewPwdEditable.toString();
        }

        // Fields are checked in screen order and only the first empty one is reported. For
        // example, an empty current password together with an empty new password reports
        // forgot_old_password. The new password and its confirmation are only checked for being
        // non-empty here, not for matching; both go to the server.
        if (!TextUtils.isEmpty(email)) {

            if (!TextUtils.isEmpty(pwd)) {

                if (!TextUtils.isEmpty(newPwd)) {

                    if (!TextUtils.isEmpty(confNewPwd)) {

                        mProgressDialog = Utils.showProgressDialog(getActivity(), false, null);
                        mProgressDialog.show();

                        // The success listener captures email and newPwd so they can be stored on
                        // the intent once the server confirms.
                        RequestController.changePassword(email, pwd, newPwd, confNewPwd, onPasswordChanged(email, newPwd), onPasswordChangedError());
                        Log.d("Change Pwd", "ChangePasswordFragment: Password changing #1");
                    } else if (listener != null) {
                        informError(getString(R.string.forgot_confirm_new_password));
                    }
                } else if (listener != null) {
                    informError(getString(R.string.forgot_new_password));
                }
            } else if (listener != null) {
                informError(getString(R.string.forgot_old_password));
            }
        } else if (listener != null) {

            informError(getString(R.string.forgot_fill_usr));
        }
    }

    /**
     * Reports a local validation failure and re-enables the button so the user can try again.
     * Callers check listener for null first.
     */
    private void informError(String message) {

        listener.onPasswordChanged(false, message);
        goButton.setEnabled(true);
    }

    private Response.Listener<String> onPasswordChanged(final String username, final String newPassword) {

        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String responseString) {

                // new Handler() binds to the looper of the thread running onResponse, so the UI
                // work runs as a later message on that same thread.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is left to tell once the fragment has left its activity.
                        if (getActivity() == null) {
                            return;
                        }

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        goButton.setEnabled(true);
                        // The reply body is parsed into a GenericResponse. Its success flag and
                        // message decide which branch runs and what the host is told.
                        final ParserController parserController = new ParserController();
                        final GenericResponse response = parserController.parseResponse(responseString);
                        final String message = response.getMessage();
                        // On success the username and the new password are put on the
                        // activity's intent as extra_username and extra_password. On failure both
                        // are removed.
                        final Intent intent = getActivity().getIntent();
                        if (response.isSuccessfull()) {

                            if (listener != null) {
                                intent.putExtra("extra_username", username);
                                intent.putExtra("extra_password", newPassword);
                                Log.d("Change Pwd", "ChangePasswordFragment: Password changed! <ONPASSWORDCHANGE>" );
                                listener.onPasswordChanged(true, message);
                            }
                        } else {
                            if (listener != null) {
                                intent.removeExtra("extra_username");
                                intent.removeExtra("extra_password");
                                listener.onPasswordChanged(false, message);
                            }
                        }
                    }
                });
            }
        };
    }

    private Response.ErrorListener onPasswordChangedError() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                // The error is logged with the function name as context before the user is told.
                Crashlytics.setString("Function","onPasswordChangedError");
                Crashlytics.logException(error);

                final Handler handler = new Handler();
                // The UI update waits 700 ms and checks getActivity() first, since the fragment
                // may have been detached in the meantime.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        goButton.setEnabled(true);

                        if (listener != null) {
                            // NetworkErrorHandler turns the Volley error into a message for the
                            // user.
                            listener.onPasswordChanged(false, NetworkErrorHandler.getInstance().getMessage(error, getActivity()));
                        }
                    }
                }, 700L);
            }
        };
    }

    /**
     * Returns the first of the four fields, in screen order, that has focus, or null when none
     * does. It is used only to hide the keyboard.
     */
    private TextView getFocusedEditText() {

        TextView txtV = null;
        if (emailUsernameEditText.hasFocus()) {

            txtV = emailUsernameEditText;
        } else if (currentPasswordEditText.hasFocus()) {

            txtV = currentPasswordEditText;
        } else if (newPasswordEditText.hasFocus()) {

            txtV = newPasswordEditText;
        } else if (confirmNewPasswordEditText.hasFocus()) {

            txtV = confirmNewPasswordEditText;
        }
        return txtV;
    }

    /**
     * Implemented by the host activity. success is true only when the parsed server reply marks
     * the change as successful.
     */
    public interface ChangePasswordCallbackListener {

        void onPasswordChanged(boolean success, String message);
    }
}
