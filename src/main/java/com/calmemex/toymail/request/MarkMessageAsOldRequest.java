/*
 * Flags one message as old with an authenticated GET that carries the message id in the query
 * string.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

public class MarkMessageAsOldRequest extends AuthenticatedRequest {
    private static String kId = "id";

    public MarkMessageAsOldRequest(String messageId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // messageId is appended without URL encoding, so it must not contain characters such as &
        // or spaces. For example, id 42 gives ...?id=42.
        super(Method.GET, "https://api.appbackend.example/message/mark_as_old_message?" + kId + "=" + messageId, listener, errorListener);
    }
}
