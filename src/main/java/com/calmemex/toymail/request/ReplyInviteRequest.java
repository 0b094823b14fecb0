/*
 * Answers a friend request with an authenticated POST. The constructor picks the URL from
 * acceptInvite: true goes to friends/accept and false goes to friends/reject. Both send the other
 * user's id as the single form field id.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class ReplyInviteRequest extends AuthenticatedRequest {
    private static String kIdKey = "id";
    private String mUserId;

    public ReplyInviteRequest(boolean acceptInvite, String userId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, acceptInvite ? "https://api.appbackend.example/friends/accept" : "https://api.appbackend.example/friends/reject", listener, errorListener);

        mUserId = userId;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();

        mParams.put(kIdKey, mUserId);

        return mParams;
    }
}
