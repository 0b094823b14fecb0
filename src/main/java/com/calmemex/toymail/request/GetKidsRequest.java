/*
 * Fetches kids with an authenticated GET that puts the type filter in the query string; for
 * example, type 2 requests .../kids?type=2.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class GetKidsRequest extends AuthenticatedRequest {
    private static final String kType = "type";

    public GetKidsRequest(int type, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.appbackend.example/kids?type=" + String.valueOf(type), successListener, errorListener);
    }
}
