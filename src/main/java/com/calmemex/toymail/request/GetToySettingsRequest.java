/*
 * Reads settings directly from a toy's agent URL with a plain GET. The agentUrl must have no
 * trailing slash, because a URL ending in /x becomes /x/settings.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class GetToySettingsRequest extends StringRequest {
    public GetToySettingsRequest(String agentUrl, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(Method.GET, agentUrl + "/settings", successListener, errorListener);
    }
}
