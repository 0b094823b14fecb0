/*
 * POSTs a user id as the form field "id" to remove that user from the friends, sent with the
 * session key from AuthenticatedRequest. Volley form-encodes the map from getParams into the body.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class RemoveFriendRequest extends AuthenticatedRequest {
    private static final String kIdKey = "id";
    private String mUserId;

    public RemoveFriendRequest(String userId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/friends/remove", listener, errorListener);
        mUserId = userId;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kIdKey, mUserId);

        return mParams;
    }
}
