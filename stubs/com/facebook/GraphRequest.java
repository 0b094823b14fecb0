/*
 * Stand-in for the Facebook SDK's Graph API request (see FacebookSdk): the "me" request answers,
 * on the main thread, with the signed-in account's id and email.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * This always answers with id and email, with no network call. The Graph API returns only the
     * fields the request asks for.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            me.put("id", mToken.getUserId());
            me.put("email", mToken.getEmail());
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(me);
            }
        });
    }
}
