/*
 * Posts one boolean to the kids ageCategory endpoint as an authenticated form, sending above=true
 * or above=false.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class UpdateUserCategoryRequest extends AuthenticatedRequest {
    private static final String kAbove = "above";

    /**
     * Stored by the constructor and read only by getParams.
     */
    private boolean allowed;

    public UpdateUserCategoryRequest(boolean allowed, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/kids/ageCategory", successListener, errorListener);
        this.allowed = allowed;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();

        // The flag becomes the literal text "true" or "false" under the key above.
        if(allowed){
            mParams.put(kAbove, "true");
        } else {
            mParams.put(kAbove, "false");
        }


        return mParams;
    }
}
