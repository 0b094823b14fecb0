/*
 * Uploads a message file to the message create endpoint as a multipart request. Callers build the
 * file map with getFile and the form fields with getStringParams. They then pass both maps to the
 * constructor, which forwards them with the URL to MultipartRequest.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SendMessageRequest extends MultipartRequest{
    private static final String kToyId = "toy_id";
    private static final String kFileKey = "file";
    private static final String kFilterKey = "filter";

    public SendMessageRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, File> files, Map<String, String> params) {
        super("https://api.appbackend.example/message/create", listener, errorListener, files, params);
    }

    public static Map<String, File> getFile(File message){
        Map<String, File> mParams = new HashMap<>();

        // The message file goes under the key file, and this map has no other entries.
        mParams.put(kFileKey, message);
        return mParams;
    }

    public static Map<String, String> getStringParams(String toyId, boolean filterEnabled){
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kToyId, toyId);
        // The filter flag is sent as "1" when enabled and "0" otherwise, not as true or false.
        if(filterEnabled){
            mParams.put(kFilterKey, String.valueOf(1));
        } else {
            mParams.put(kFilterKey, String.valueOf(0));
        }

        return mParams;
    }
}
