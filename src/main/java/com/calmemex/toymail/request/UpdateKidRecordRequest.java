/*
 * Uploads a new name recording for a kid through a multipart request. getFiles and getStringParams
 * build the two maps, and the constructor passes them with the URL to MultipartRequest.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UpdateKidRecordRequest extends MultipartRequest{
    private static final String kKidIdKey = "id";
    /**
     * Here the recording goes under the key file, while CreateKidRequest sends it under record.
     */
    private static final String kRecordKey = "file";

    public UpdateKidRecordRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, File> files, Map<String, String> params) {
        super("https://api.appbackend.example/kids/record", listener, errorListener, files, params);
    }

    public static Map<String, File> getFiles(File record){
        Map<String, File> mParams = new HashMap<>();

        // A null recording leaves the file map empty.
        if(record != null) {
            mParams.put(kRecordKey, record);
        }

        return mParams;
    }

    public static Map<String, String> getStringParams(String kidId){
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kKidIdKey, kidId);

        return mParams;
    }
}
