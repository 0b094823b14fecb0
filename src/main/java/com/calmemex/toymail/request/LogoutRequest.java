/*
 * POSTs to the sign-out endpoint with the current session key; the constructor chain requires
 * listeners, and these discard both the reply and any error.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Ends the session on the server. Nobody waits for the answer, so both listeners do nothing.
 */
public class LogoutRequest extends AuthenticatedRequest {

    public LogoutRequest() {
        super(Method.POST, "https://api.appbackend.example/signout", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
