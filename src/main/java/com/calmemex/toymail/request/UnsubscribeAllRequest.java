/*
 * Ends the subscriptions of all kids in one authenticated POST with no form fields.
 * SubscribeKidRequest handles a single kid instead.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class UnsubscribeAllRequest extends AuthenticatedRequest {
    public UnsubscribeAllRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/kids/unsubscribe_all", listener, errorListener);


    }
}
