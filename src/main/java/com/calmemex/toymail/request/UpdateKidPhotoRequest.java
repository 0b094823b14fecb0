/*
 * Replaces a kid's photo through a multipart upload to set_photo. The static helpers build the
 * file map and the id field, and the constructor passes both maps to MultipartRequest.
 */
package com.calmemex.toymail.request;

import com.android.volley.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UpdateKidPhotoRequest extends MultipartRequest{
    private static final String kKidIdKey = "id";
    private static final String kFileKey = "file";


    public UpdateKidPhotoRequest(Response.Listener<String> successListener, Response.ErrorListener errorListener, Map<String, File> files, Map<String, String> params) {
        super("https://api.appbackend.example/kids/set_photo", successListener, errorListener, files, params);
    }

    public static Map<String, File> getFiles(File kidPicture){
        Map<String, File> mParams = new HashMap<>();

        // A null picture leaves the file map empty, so only the id field is sent.
        if(kidPicture != null) {
            mParams.put(kFileKey, kidPicture);
        }

        return mParams;
    }

    public static Map<String, String> getStringParams(String kidId){
        Map<String, String> mParams = new HashMap<>();
        mParams.put(kKidIdKey, kidId);

        return mParams;
    }
}
