/*
 * Creates an account by posting the name, email, password and a repeated password as form fields
 * to the signup endpoint. It extends plain StringRequest, not AuthenticatedRequest. The
 * constructor stores the four values, and getParams turns them into the form.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class SignupRequest extends StringRequest {
    /**
     * The username is sent under the key name.
     */
    private static final String kUsernameKey = "name";
    private static final String kEmailKey = "email";
    private static final String kPasswordKey = "password";
    private static final String kConfirmedPasswordKey = "c_password";

    private String username;
    private String email;
    private String password;
    private String confirmedPassword;

    public SignupRequest(String username, String email, String password, String confirmedPassword, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/signup", successListener, errorListener);
        this.username = username;
        this.email = email;
        this.password = password;
        this.confirmedPassword = confirmedPassword;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kUsernameKey, username);
        mParams.put(kEmailKey, email);
        mParams.put(kPasswordKey, password);
        // The repeated password is sent under c_password exactly as given. Nothing in this class
        // checks it against password.
        mParams.put(kConfirmedPasswordKey, confirmedPassword);

        return mParams;
    }

}
