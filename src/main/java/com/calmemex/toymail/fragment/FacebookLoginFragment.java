/*
 * Chains Facebook's login result into the app's own login. After the SDK reports success, a Graph
 * "me" request fetches the user's id and email asynchronously. Then a progress dialog is shown and
 * RequestController.loginUser is called with them. Subclasses supply the Volley listeners for the
 * server's answer and can close the dialog with dismissProgressDialog.
 */
package com.calmemex.toymail.fragment;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.calmemex.toymail.R;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.request.LoginRequest;
import com.calmemex.toymail.server.RequestController;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

/**
 * Base of the screens that offer Facebook sign-in. Once Facebook has signed the user in (and
 * mAccessToken is set), mFbCallback reads the Facebook profile and signs in to the app with it;
 * the answer goes to the subclass's success and error blocks.
 */
public abstract class FacebookLoginFragment extends Fragment {

    /**
     * loginUser receives this field, not the token in loginResult, so a subclass must fill it
     * before the Graph request completes, or null is sent.
     */
    protected String mAccessToken;
    private ProgressDialog mProgressDialog;

    protected FacebookCallback<LoginResult> mFbCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject me) {
                    // optString gives an empty string when the profile has no email; that same
                    // value is passed to the success block as the username.
                    String email = me.optString("email");
                    showProgressDialog();
                    RequestController.loginUser(LoginRequest.TYPE_FACEBOOK, email, null, me.optString("id"), mAccessToken,
                            getSuccessBlock(email), getErrorBlock());
                }
            }).executeAsync();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };

    public abstract Response.Listener<String> getSuccessBlock(String username);

    public abstract Response.ErrorListener getErrorBlock();

    protected void showProgressDialog() {
        // Keeps one dialog at a time: a new one is made only when none exists or the last one is
        // no longer showing.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = Utils.showProgressDialog(getActivity(), false, getString(R.string.sigining_in));
        }
    }

    protected void dismissProgressDialog() {
        // Leaves the field set; the next showProgressDialog sees that it is not showing and
        // replaces it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
