/*
 * Searches users by name with an authenticated GET. Uri.encode escapes the name so that spaces and
 * reserved characters survive; for example, "Ann Lee" becomes name=Ann%20Lee.
 */
package com.calmemex.toymail.request;

import android.net.Uri;

import com.android.volley.Response;

public class SearchUsersRequest extends AuthenticatedRequest {
    private static final String kName = "name";

    public SearchUsersRequest(String name, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.appbackend.example/users/?name=" + Uri.encode(name), listener, errorListener);
    }
}
