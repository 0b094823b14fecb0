/*
 * POSTs an email address as the form field "email" to send an invitation to it, with the session
 * key from AuthenticatedRequest. Volley form-encodes the map from getParams into the body.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class SendInviteEmailRequest extends AuthenticatedRequest {
    private static final String kEmailKey = "email";
    private String mEmail;

    public SendInviteEmailRequest(String email, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/friends/invite", listener, errorListener);
        mEmail = email;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kEmailKey, mEmail);

        return mParams;
    }
}
