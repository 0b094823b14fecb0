/*
 * Fetches the friends list with an authenticated GET that has no parameters, and delivers the
 * reply to the listener as a string.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class GetMyFriendsRequest extends AuthenticatedRequest {
    public GetMyFriendsRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.appbackend.example/friends/", listener, errorListener);
    }
}
