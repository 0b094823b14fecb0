/*
 * Asks the server to start password recovery by posting the email as the only form field. It is a
 * plain StringRequest rather than an AuthenticatedRequest.
 */
package com.calmemex.toymail.request;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordRequest extends StringRequest {
    private static final String kEmailKey = "email";
    private String email;

    public ForgotPasswordRequest(String email, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/forgot_pass", successListener, errorListener);
        this.email = email;
        // This log line runs when the request object is built, before anything is sent. It does
        // not mean the server accepted the request.
        Log.d("forgot password", "Changed password");
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kEmailKey, email);

        return mParams;
    }
}
