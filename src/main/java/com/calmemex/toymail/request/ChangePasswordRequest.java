/*
 * Posts the email, the old password, the new password and a repeated new password to the password
 * settings endpoint as four form fields. It extends plain StringRequest, not AuthenticatedRequest,
 * so only the fields it sends identify the account. The constructor stores the four strings, and
 * getParams hands them back when Volley writes the POST body.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordRequest extends StringRequest {
    private static final String kEmailKey = "email";
    private static final String kOldPasswordKey = "old_password";
    private static final String kNewPasswordKey = "new_password";
    private static final String kConfirmedPasswordKey = "c_new_password";

    private String email;
    private String oldPassword;
    private String newPassword;
    private String confirmedPassword;

    public ChangePasswordRequest(String email, String oldPassword, String newPassword, String confirmedPassword, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/settings/password", successListener, errorListener);
        this.email = email;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmedPassword = confirmedPassword;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kEmailKey, email);
        mParams.put(kOldPasswordKey, oldPassword);
        mParams.put(kNewPasswordKey, newPassword);
        // The repeated password is sent under c_new_password exactly as given. Nothing in this
        // class compares it with newPassword.
        mParams.put(kConfirmedPasswordKey, confirmedPassword);

        return mParams;
    }
}
