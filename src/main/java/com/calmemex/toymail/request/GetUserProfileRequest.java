/*
 * Fetches the user's profile with an authenticated GET that has no parameters, and returns the
 * reply as a string.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class GetUserProfileRequest extends AuthenticatedRequest {
    public GetUserProfileRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.appbackend.example/user/profile", listener, errorListener);
    }
}
