/*
 * Fetches the user's account info with an authenticated GET that has no parameters, and returns
 * the reply as a string.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class GetUserInfoRequest extends AuthenticatedRequest {

    public GetUserInfoRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.appbackend.example/user/info", listener, errorListener);
    }
}
