/*
 * Deletes a kid with an authenticated POST whose only form field is kid_id. The constructor keeps
 * the id, and getParams returns it.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class RemoveKidRequest extends AuthenticatedRequest{
    private static final String kIdKey = "kid_id";

    private String mKidId;


    public RemoveKidRequest(String kidId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/kids/remove", listener, errorListener);
        mKidId = kidId;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();

        mParams.put(kIdKey, mKidId);

        return mParams;
    }
}
