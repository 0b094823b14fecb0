/*
 * Shows the email and password login screen and turns its taps into login requests or navigation
 * callbacks to the host activity. onAttach binds the host as LoginCallBackListener, onCreateView
 * wires the controls, and onViewCreated refills the email from the stored session. Tapping Go runs
 * loginUser, which checks both fields, disables the two login buttons and sends the request.
 * loginSuccessBlock or loginErrorBlock then dismisses the progress dialog, enables the buttons
 * again and reports to the listener. The Facebook button goes through TSGFacebookManager, and
 * getSuccessBlock and getErrorBlock hand the parent class these same handlers.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.CrashlyticsLogException;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.request.LoginRequest;
import com.calmemex.toymail.response.LoginResponse;
import com.calmemex.toymail.server.NetworkErrorHandler;
import com.calmemex.toymail.server.RequestController;

/**
 * Relies on FacebookLoginFragment for the progress dialog methods, mAccessToken and mFbCallback,
 * and acts as click listener only for the Facebook button.
 */
public class LoginFragment extends FacebookLoginFragment implements View.OnClickListener {
    /**
     * Host activity bound in onAttach; every use checks it for null, so an event that arrives with
     * no listener is dropped.
     */
    private LoginCallBackListener listener;
    private EditText emailEditText, passwordEditText;
    /**
     * loginUser disables both while a request is out; a response handler or a failed field check
     * enables them again.
     */
    private Button goButton, useFacebookBtn;

    /**
     * Events the host must handle; the two Option methods only forward taps on the forgot and
     * change password controls.
     */
    public interface LoginCallBackListener {
        /**
         * Tells that an expected error has occurred during the process of login on server
         * @param errorText message to be shown to the user
         */
        void onLoginError(String errorText);

        /**
         * Tells that every valid data filled by the user in the editText fields is OK and that user
         * can be logged automatically
         * @param message Message returned by the server
         * @param username Entered username
         * @param loginResponse Server response
         */
        void onLoginSuccess(String message, String username, LoginResponse loginResponse);

        /**
         * Raised by both the forgot image button and its text label.
         */
        void onForgotPasswordOptionChosen();

        /**
         * Raised by both the change password image button and its text label.
         */
        void onChangePasswordOptionChosen();
    }

    /**
     * Gives the parent class the same success handler as the email login, so username reaches
     * onLoginSuccess unchanged.
     */
    @Override
    public Response.Listener<String> getSuccessBlock(String username) {
        return loginSuccessBlock(username);
    }
    /**
     * Gives the parent class the same delayed error handler that the email login uses.
     */
    @Override
    public Response.ErrorListener getErrorBlock() {
        return loginErrorBlock();
    }

    /**
     * The cast makes a host that lacks LoginCallBackListener fail at attach time with a
     * ClassCastException naming the activity, not later at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the Callback so we can send events to the host
            listener = (LoginCallBackListener) activity;
        } catch (Exception e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement LoginCallBackListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_login, container , false);
        Log.d("Change Pwd", "Login Fragment: change personal data");
        // Set up with the application context before any tap on the Facebook button can reach
        // requestForLogin.
        TSGFacebookManager.init(getActivity().getApplicationContext());

        emailEditText = (EditText) contentView.findViewById(R.id.editTextMail);
        passwordEditText = (EditText) contentView.findViewById(R.id.editTextPassword);
        goButton = (Button) contentView.findViewById(R.id.btn_go);
        // Only the Facebook button uses this fragment as listener; every other control gets its
        // own anonymous listener below.
        useFacebookBtn = (Button) contentView.findViewById(R.id.bnt_use_facebook);
        useFacebookBtn.setOnClickListener(this);
        ImageButton forgotButton = (ImageButton) contentView.findViewById(R.id.next);
        ImageButton changePwdButton = (ImageButton) contentView.findViewById(R.id.next2);
        TextView forgotTxtView = (TextView) contentView.findViewById(R.id.iForgotTxtView);
        TextView changePwdTxtView = (TextView) contentView.findViewById(R.id.changePasswordTxtView);
        // Each option has an image button and a text label that call the same method, so either
        // one acts as the tap target.
        forgotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forgotPasswordProcess();
            }
        });

        changePwdButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changePasswordProccess();
            }
        });

        forgotTxtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forgotPasswordProcess();
            }
        });

        changePwdTxtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changePasswordProccess();
            }
        });

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginUser();
            }
        });
        return contentView;
    }

    /**
     * Runs for the Facebook button. On success the token is stored in the inherited mAccessToken
     * before the result goes on to mFbCallback; cancel does nothing, and an error only shows a
     * toast.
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
     * Runs after onCreateView, so emailEditText is bound; the field is filled only when a session
     * exists and its username is not empty.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Load last used email
        Session session = ApplicationController.getInstance().getSession();
        if (session != null && !TextUtils.isEmpty(session.getUsername())) {
            emailEditText.setText(session.getUsername());
        }
    }

    /**
     * Builds the success handler; username is captured here, so onLoginSuccess reports the typed
     * email or the value the parent passed, not one read from the response.
     */
    private Response.Listener<String> loginSuccessBlock(final String username) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(final String responseString) {
                // new Handler() binds to the looper of the thread delivering the response, so the
                // UI work runs as a later message on that thread.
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

                        // A parsed status of 500 counts as a failed login and sends the server
                        // message as an error; any other status goes to onLoginSuccess together
                        // with the whole response.
                        if(response.getStatus() == 500){
                            if (listener != null) listener.onLoginError(message);
                        } else {
                            if (listener != null) listener.onLoginSuccess(message, username, response);
                        }
                    }
                });
            }
        };
    }

    /**
     * Logs the Volley error to Crashlytics at once, then after 700 ms dismisses the dialog,
     * enables the buttons and sends the listener a readable message built by NetworkErrorHandler.
     */
    private Response.ErrorListener loginErrorBlock() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Crashlytics.setString("Function","loginErrorBlock");
                Crashlytics.logException(error);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        goButton.setEnabled(true);
                        useFacebookBtn.setEnabled(true);
                        if (listener != null) listener.onLoginError(NetworkErrorHandler.getInstance().getMessage(error, getActivity()));
                    }
                }, 700L);
            }
        };
    }

    /**
     * Returns whichever of the two fields has focus, or null when neither does, so the keyboard is
     * dismissed from the view that owns it.
     */
    private TextView getFocusedEditText(){
        return emailEditText.hasFocus() ? emailEditText : passwordEditText.hasFocus() ? passwordEditText : null;
    }

    private void changePasswordProccess() {
        if (listener != null)
            listener.onChangePasswordOptionChosen();
    }

    private void forgotPasswordProcess(){
        if (listener != null)
            listener.onForgotPasswordOptionChosen();
    }

    /**
     * Buttons are disabled before any check, so a second tap can't send a duplicate request; each
     * failed check enables them again only when a listener is bound.
     */
    private void loginUser(){
        // Dismiss keyboard
        Utils.dismissKeyboard(getActivity(), getFocusedEditText());
        goButton.setEnabled(false);
        useFacebookBtn.setEnabled(false);

        // Starting from empty strings makes a null Editable count as an empty field.
        String email = "";
        String password = "";

        Editable emailEditable = emailEditText.getText();
        if (emailEditable != null)
            email = emailEditable.toString();

        Editable pwdEditable = passwordEditText.getText();
        if (pwdEditable != null)
            password = pwdEditable.toString();

        // Email is checked before password, so with both empty only the fill-username message is
        // shown.
        if (!TextUtils.isEmpty(email)) {
            if (!TextUtils.isEmpty(password)) {

                showProgressDialog();
                // The handlers get the email, which becomes the username passed to onLoginSuccess;
                // type and the two nulls go to RequestController as they stand.
                RequestController.loginUser(LoginRequest.TYPE_TOYMAIL, email, password, null, null, loginSuccessBlock(email), loginErrorBlock());

                // The user is tagged in Crashlytics just after the request is queued, before any
                // answer, so reports from then on carry the email.
                Crashlytics.setUserEmail(email);
                Crashlytics.setUserIdentifier(email);
                Crashlytics.setString("email", email);

                CrashlyticsLogException.log("Tracking user device settings");

            } else if (listener != null){
                listener.onLoginError(getString(R.string.forgot_fill_password));
                goButton.setEnabled(true);
                useFacebookBtn.setEnabled(true);
            }
        } else if (listener != null){
            listener.onLoginError(getString(R.string.forgot_fill_usr));
            goButton.setEnabled(true);
            useFacebookBtn.setEnabled(true);
        }
    }
}
