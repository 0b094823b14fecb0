/*
 * Fetches friend requests that are waiting for an answer, using an authenticated GET. Answers are
 * posted with ReplyInviteRequest.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class GetPendingInvitesRequest extends AuthenticatedRequest {
    public GetPendingInvitesRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.appbackend.example/friends/requests", listener, errorListener);
    }
}
