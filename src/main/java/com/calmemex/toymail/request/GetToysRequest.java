/*
 * Fetches the user's toys with an authenticated GET that has no parameters, and returns the reply
 * as a string.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class GetToysRequest extends AuthenticatedRequest {
    public GetToysRequest(Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.appbackend.example/toys", successListener, errorListener);
    }
}
