/*
 * Turns the subscription for one kid on or off with an authenticated POST that carries kid_id and
 * subscribe.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class SubscribeKidRequest extends AuthenticatedRequest {
    private static final String sIdKey = "kid_id";
    private static final String sSubscribe = "subscribe";

    private String mKidId;
    /**
     * Stored by the constructor and turned into text only in getParams.
     */
    private boolean mSubscribe;

    public SubscribeKidRequest(String kidId, boolean subscribe, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/kids/subscribe", listener, errorListener);
        mKidId = kidId;
        mSubscribe = subscribe;

    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();
        mParams.put(sIdKey, mKidId);
        // The flag is sent as the word yes or no, so true gives subscribe=yes.
        mParams.put(sSubscribe, mSubscribe ? "yes" : "no");

        return mParams;

    }
}
