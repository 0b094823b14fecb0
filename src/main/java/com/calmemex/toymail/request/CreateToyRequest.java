/*
 * Registers a toy with the toys create endpoint as an authenticated POST form. The two
 * constructors differ only in whether they store a toy id. getParams always sends the device id,
 * agent URL, model and kid id, and adds toy_id only when a non-empty id was given.
 */
package com.calmemex.toymail.request;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class CreateToyRequest extends AuthenticatedRequest {
    private static final String kDeviceIdKey = "device_id";
    private static final String kAgentUrlKey = "agent_url";
    private static final String kModelKey = "model";
    private static final String kKidIdKey = "kid_id";
    private static final String kToyIdKey = "toy_id";

    private String deviceId;
    private String agentUrl;
    private String model;
    private String kidId;
    /**
     * Stays null when the first constructor is used, and getParams treats null as no toy id.
     */
    private String toyId;

    /**
     * Use this constructor to create a new toy.
     */
    public CreateToyRequest(String deviceId, String agentUrl, String model, String kidId, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/toys/create", successListener, errorListener);
        this.deviceId = deviceId;
        this.agentUrl = agentUrl;
        this.model = model;
        this.kidId = kidId;
    }

    /**
     * Same as above, but also sends the given toy id.
     */
    public CreateToyRequest(String deviceId, String agentUrl, String model, String kidId, String toyid, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.appbackend.example/toys/create", successListener, errorListener);
        this.deviceId = deviceId;
        this.agentUrl = agentUrl;
        this.model = model;
        this.kidId = kidId;
        this.toyId = toyid;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();

        mParams.put(kDeviceIdKey, deviceId);
        mParams.put(kAgentUrlKey, agentUrl);
        mParams.put(kModelKey, model);
        mParams.put(kKidIdKey, kidId);

        // TextUtils.isEmpty is true for both null and "". An empty id passed to the second
        // constructor therefore behaves like the first constructor, and no toy_id field is sent.
        if (!TextUtils.isEmpty(toyId)) {
            mParams.put(kToyIdKey, toyId);
        }

        return mParams;
    }
}
