/*
 * Loads the app mailbox with an authenticated GET. Single messages from it can then be flagged
 * with MarkMessageAsOldRequest.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class GetToymailsRequest extends AuthenticatedRequest {
    public GetToymailsRequest(Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.appbackend.example/message/appmailbox", successListener, errorListener);
    }
}
