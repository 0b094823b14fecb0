/*
 * Signs a user in by posting a form whose fields depend on the login type. The app's own accounts
 * send email and password; Facebook accounts send email, Facebook id and access token. The
 * constructor takes and stores the fields for both types, and getParams chooses which ones go out.
 * It tags the form with TM or FB, and it adds the Android push token on every call.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends StringRequest {
    private static final String kEmailKey = "email";
    private static final String kPasswordKey = "password";
    private static final String kTypeKey = "type";
    private static final String kTypeFacebook = "FB";
    private static final String kTypeToymail = "TM";
    private static final String kFbIdKey = "fb_id";
    private static final String kFbAccessTokenKey = "accessToken";
    private static final String kPushNotificationkey = "pushNotificationTokenAndroid";



    /**
     * These are the values callers pass as loginType. getParams maps them to the server tags TM
     * and FB.
     */
    public static final int TYPE_TOYMAIL = 0;
    public static final int TYPE_FACEBOOK = 1;

    private String email;
    private String password;
    private String fbUsername;
    private String fbAccessToken;
    private String mRegisterId;
    private int loginType;


    public LoginRequest(int loginType, String email, String password, String facebookUsername, String fbAccessToken, String senderRegisterId, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/signin", successListener, errorListener);
        this.loginType = loginType;
        this.email = email;
        this.password = password;
        this.fbAccessToken = fbAccessToken;
        this.fbUsername = facebookUsername;
        this.mRegisterId = senderRegisterId;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();

        // A loginType other than TYPE_TOYMAIL or TYPE_FACEBOOK matches neither branch. In that
        // case the form holds only the push token field.
        if (loginType == TYPE_TOYMAIL) {
            mParams.put(kTypeKey, kTypeToymail);
            mParams.put(kEmailKey, email);
            mParams.put(kPasswordKey, password);
        } else if (loginType == TYPE_FACEBOOK) {
            mParams.put(kTypeKey, kTypeFacebook);
            mParams.put(kEmailKey, email);
            // The value stored from facebookUsername is sent as fb_id, and the password is not
            // sent on this path.
            mParams.put(kFbIdKey, fbUsername);
            mParams.put(kFbAccessTokenKey, fbAccessToken);
        }

        mParams.put(kPushNotificationkey, mRegisterId);

        return mParams;
    }
}
