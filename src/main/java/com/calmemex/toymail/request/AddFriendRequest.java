/*
 * POSTs a user id as the form field "id" to add that user as a friend, sent with the session key
 * from AuthenticatedRequest. Volley form-encodes the map from getParams into the body.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class AddFriendRequest extends AuthenticatedRequest {
    private static final String kIdKey = "id";
    private String mUserId;

    public AddFriendRequest(String userId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/friends/add", listener, errorListener);
        mUserId = userId;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kIdKey, mUserId);

        return mParams;
    }
}
