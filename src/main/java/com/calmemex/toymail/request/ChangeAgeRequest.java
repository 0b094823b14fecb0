/*
 * Sends the user's age to the age settings endpoint as an authenticated POST form. The constructor
 * stores the age, and Volley later calls getParams to build the form body.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class ChangeAgeRequest extends AuthenticatedRequest{
    private static final String kAgeKey = "age";

    private int age;

    public ChangeAgeRequest(int age, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/settings/age", successListener, errorListener);
        this.age = age;
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();

        // The int is sent as its decimal text, so an age of 7 goes out as age=7.
        mParams.put(kAgeKey, String.valueOf(age));

        return mParams;
    }
}
