/*
 * Base for authenticated string requests: the constructor takes a snapshot of the current session
 * key, and getHeaders adds it to whatever headers the base request gives. Subclasses supply the
 * method, URL, listeners and, where needed, body params.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.calmemex.toymail.other.ApplicationController;

import java.util.HashMap;
import java.util.Map;

/**
 * A request on behalf of the logged-in user: the session key goes out in the "session-key" header,
 * the name under which the sign-in reply hands it over. The key is read when the request is built,
 * so a logout that clears the session right after queueing does not strip it.
 */
public class AuthenticatedRequest extends StringRequest {
    private static final String kSessionKeyHeader = "session-key";

    private final String mSessionKey;

    public AuthenticatedRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mSessionKey = ApplicationController.getInstance().getSessionController().getSessionKey();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a new map because the base headers may not accept additions.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        // With no key, null or empty, the request goes out without the header.
        if (mSessionKey != null && !mSessionKey.isEmpty()) {
            headers.put(kSessionKeyHeader, mSessionKey);
        }
        return headers;
    }
}
