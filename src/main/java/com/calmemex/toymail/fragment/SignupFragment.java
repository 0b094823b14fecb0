/*
 * Shows the sign-up form and, once the server accepts the new account, logs the user straight in
 * with the same email and password. signupUser checks four fields in order and sends the sign-up
 * request with onSignedUp and onSignedUpError as handlers. onSignedUp either reports the server
 * error or chains a login request, and loginSuccessBlock or loginErrorBlock finishes that login.
 * The progress dialog shown by signupUser stays up across both requests and is dismissed when the
 * chain ends. The Facebook button, getSuccessBlock and getErrorBlock work as on the login screen
 * and feed the parent class the same login handlers.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.calmemex.toymail.R;
import com.calmemex.toymail.TSGFacebookManager;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.request.LoginRequest;
import com.calmemex.toymail.response.LoginResponse;
import com.calmemex.toymail.server.NetworkErrorHandler;
import com.calmemex.toymail.server.RequestController;

/**
 * The host must implement SignupCallbackListener; this fragment is the click listener of the
 * Facebook button only.
 */
public class SignupFragment extends FacebookLoginFragment implements View.OnClickListener {
    /**
     * Bound in onAttach; each call either checks it for null or, in informErrorToUser, relies on
     * the caller having checked.
     */
    private SignupCallbackListener listener;
    private EditText usernameEditText, emailEditText, passwordEditText, confirmPasswordEditText;
    /**
     * signupUser disables both; they are enabled again when a field check fails or a response
     * handler runs.
     */
    private Button goButton, useFacebookBtn;

    /**
     * The sign-up and the chained login both report through these two methods, so a failure from
     * either request arrives as onSignupError.
     */
    public interface SignupCallbackListener {
        /**
         * Tells that an expected error has occurred during the process on server
         * @param errorMessage Message describing the error
         */
        void onSignupError(String errorMessage);

        /**
         * Tells that the signing up and login process finished succesfully and the user can
         * start to use the app.
         * @param message Message returned by the server
         * @param username Entered username
         * @param loginResponse Server response
         */
        void onSignupSuccess(String message, String username, LoginResponse loginResponse);
    }

    /**
     * The cast makes a host without SignupCallbackListener fail at attach time with a
     * ClassCastException naming the activity, not at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the Callback so we can send events to the host
            listener = (SignupCallbackListener) activity;
        } catch (Exception e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement SignupCallbackListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_signup, container , false);
        // Set up with the application context before a tap on the Facebook button can reach
        // requestForLogin.
        TSGFacebookManager.init(getActivity().getApplicationContext());
        emailEditText = (EditText) contentView.findViewById(R.id.editTextMail);
        usernameEditText = (EditText) contentView.findViewById(R.id.editTextUsername);
        passwordEditText = (EditText) contentView.findViewById(R.id.editTextPassword);
        confirmPasswordEditText = (EditText) contentView.findViewById(R.id.editTextConfirmPassword);
        goButton = (Button) contentView.findViewById(R.id.btn_go);
        useFacebookBtn = (Button) contentView.findViewById(R.id.bnt_use_facebook);
        // Only the Facebook button routes to onClick; the Go button gets its own listener below.
        useFacebookBtn.setOnClickListener(this);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupUser();
            }
        });
        return contentView;
    }

    /**
     * Runs for the Facebook button. On success the token goes into the inherited mAccessToken
     * before mFbCallback gets the result; cancel does nothing, and an error only shows a toast.
     */
    @Override
    public void onClick(View view) {
        TSGFacebookManager.requestForLogin(getActivity(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Toast.makeText(getActivity(), "Successfully login", Toast.LENGTH_SHORT).show();
                mAccessToken = loginResult.getAccessToken().getToken();
                mFbCallback.onSuccess(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getActivity(), "Unable to login, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Captures email and password as they were when the request was sent, so the follow-up login
     * doesn't read the fields again after the user may have edited them.
     */
    private Response.Listener<String> onSignedUp(final String email, final String password) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String responseString) {

                // new Handler() binds to the looper of the thread delivering the response, so the
                // work below runs as a later message on it.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The buttons come back as soon as the sign-up answer arrives, before the
                        // chained login has finished.
                        goButton.setEnabled(true);
                        useFacebookBtn.setEnabled(true);
                        ParserController parserController = new ParserController();
                        LoginResponse response = parserController.parseLoginResponse(responseString);

                        String message = response.getMessage();

                        // Status 500 ends the chain here, so the dialog is dismissed in this
                        // branch; any other status keeps it up and sends the login request, whose
                        // handlers dismiss it.
                        if (response.getStatus() == 500) {
                            dismissProgressDialog();
                            if (listener != null) listener.onSignupError(message);
                        } else {
                            // Signed up: log in with the same credentials
                            RequestController.loginUser(LoginRequest.TYPE_TOYMAIL, email, password, null, null, loginSuccessBlock(email), loginErrorBlock());
                        }
                    }
                });
            }
        };
    }

    /**
     * Reports a failed sign up request to the listener after a short delay.
     */
    private Response.ErrorListener onSignedUpError() {
        // Tagged in Crashlytics as onSignedUp, which tells sign-up failures apart from chained
        // login failures tagged SignupFragment.loginErrorBlock; the UI is updated only after 700
        // ms.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Crashlytics.setString("Function","onSignedUp");
                Crashlytics.logException(error);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        goButton.setEnabled(true);
                        useFacebookBtn.setEnabled(true);
                        if (listener != null) listener.onSignupError(NetworkErrorHandler.getInstance().getMessage(error, getActivity()));
                    }
                }, 700L);
            }
        };
    }

    /**
     * Gives the parent class the same success handler as the chained login, so username reaches
     * onSignupSuccess unchanged.
     */
    @Override
    public Response.Listener<String> getSuccessBlock(String username) {
        return loginSuccessBlock(username);
    }

    /**
     * Gives the parent class the same delayed error handler as the chained login.
     */
    @Override
    public Response.ErrorListener getErrorBlock() {
        return loginErrorBlock();
    }

    /**
     * Ends the chained login: it dismisses the dialog that signupUser showed, then status 500
     * becomes onSignupError and any other status becomes onSignupSuccess. Called from onSignedUp,
     * username is the email.
     */
    private Response.Listener<String> loginSuccessBlock(final String username) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String responseString) {
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        goButton.setEnabled(true);
                        useFacebookBtn.setEnabled(true);
                        ParserController parserController = new ParserController();
                        LoginResponse response = parserController.parseLoginResponse(responseString);

                        String message = response.getMessage();

                        if (response.getStatus() == 500) {
                            if (listener != null) listener.onSignupError(message);
                        } else {
                            if (listener != null) listener.onSignupSuccess(message, username, response);
                        }
                    }
                });
            }
        };
    }

    /**
     * Logs the error to Crashlytics at once, then after 700 ms dismisses the dialog, enables the
     * buttons and sends the message built by NetworkErrorHandler.
     */
    private Response.ErrorListener loginErrorBlock() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Crashlytics.setString("Function","SignupFragment.loginErrorBlock");
                Crashlytics.logException(error);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        goButton.setEnabled(true);
                        useFacebookBtn.setEnabled(true);
                        if (listener != null) listener.onSignupError(NetworkErrorHandler.getInstance().getMessage(error, getActivity()));
                    }
                }, 700L);
            }
        };
    }

    /**
     * Returns the focused one of the email and password fields, or null when neither has focus.
     */
    private TextView getFocusedEditText() {
        return emailEditText.hasFocus() ? emailEditText : passwordEditText.hasFocus() ? passwordEditText : null;
    }

    /**
     * Buttons are disabled first so a second tap can't send a duplicate request; a failed field
     * check enables them again through informErrorToUser.
     */
    private void signupUser() {
        // Dismiss keyboard
        Utils.dismissKeyboard(getActivity(), getFocusedEditText());
        goButton.setEnabled(false);
        useFacebookBtn.setEnabled(false);

        String email, username, password, confirmedPassword;
        // The chained assignment starts all four at empty, so a null Editable counts as an empty
        // field.
        email = username = password = confirmedPassword = "";

        Editable usernameEditable = usernameEditText.getText();
        if (usernameEditable != null)
            username = usernameEditable.toString();

        Editable emailEditable = emailEditText.getText();
        if (emailEditable != null)
            email = emailEditable.toString();

        Editable pwdEditable = passwordEditText.getText();
        if (pwdEditable != null)
            password = pwdEditable.toString();

        Editable confirmPasswordEditable = confirmPasswordEditText.getText();
        if (confirmPasswordEditable != null)
            confirmedPassword = confirmPasswordEditable.toString();

        // Fields are checked in the order email, username, password, confirmation, and only the
        // first empty one is reported; for example, an empty username and password give only the
        // fill-username message.
        if (!TextUtils.isEmpty(email)) {
            if (!TextUtils.isEmpty(username)) {
                if (!TextUtils.isEmpty(password)) {
                    if (!TextUtils.isEmpty(confirmedPassword)) {

                        // Show dialog

                        showProgressDialog();
                        // Both password fields go to the server; onSignedUp also captures email
                        // and password for the follow-up login.
                        RequestController.signupUser(username, email, password, confirmedPassword, onSignedUp(email, password), onSignedUpError());

                    } else if (listener != null){
                        informErrorToUser(getString(R.string.forgot_confirm_password));
                    }
                } else if (listener != null){
                    informErrorToUser(getString(R.string.forgot_fill_password));
                }
            } else if (listener != null){
                informErrorToUser(getString(R.string.forgot_fill_username));
            }
        } else if (listener != null){
            informErrorToUser(getString(R.string.forgot_email_address));
        }

    }

    /**
     * Uses listener without a null check, so each caller checks it first; it enables again the
     * buttons that signupUser disabled.
     */
    private void informErrorToUser(String message) {
        listener.onSignupError(message);
        goButton.setEnabled(true);
        useFacebookBtn.setEnabled(true);
    }
}
