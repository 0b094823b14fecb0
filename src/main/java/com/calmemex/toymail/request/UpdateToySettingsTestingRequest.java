/*
 * Posts settings to a toy's agent URL as a JSON request and parses the reply into a JSONObject.
 * The constructor turns the given JSONObject into the body string, or passes null when none is
 * given, and keeps agentUrl for getParams. getParams builds a map with a server URL, a debug URL,
 * a zero time zone offset and the agent URL. parseNetworkResponse converts the raw reply bytes
 * into the object passed to the success listener.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateToySettingsTestingRequest extends JsonRequest<JSONObject> {
    public static final String kServerKey = "serverURL";
    public static final String kAgentUrl = "agentURL";
    public static final String kDebugUrl = "debugURL";
    public static final String kTimezoneOffset = "timezoneOffset";

    private String agentUrl;

    public UpdateToySettingsTestingRequest(String agentUrl, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, JSONObject jsonRequest) {
        super(Method.POST, agentUrl + "/settings", jsonRequest == null ? null : jsonRequest.toString(), successListener, errorListener);
        this.agentUrl = agentUrl;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();

        // The server URL and the debug URL are the same fixed address, and the offset is "0"
        // whatever the device time zone is.
        mParams.put(kServerKey, "http://203.0.113.10:8888");
        mParams.put(kDebugUrl, "http://203.0.113.10:8888");
        mParams.put(kTimezoneOffset, String.valueOf(0));
        mParams.put(kAgentUrl, agentUrl);

        return mParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> response1;
        try {
            // The charset comes from the Content-Type header, and HttpHeaderParser.parseCharset
            // falls back to ISO-8859-1 when the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry is derived from the response headers, so Volley can apply its
            // caching rules to the parsed object.
            response1 = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            response1 = Response.error(new ParseError(e));
        } catch (JSONException je) {
            response1 = Response.error(new ParseError(je));
        }
        return response1;
    }
}
