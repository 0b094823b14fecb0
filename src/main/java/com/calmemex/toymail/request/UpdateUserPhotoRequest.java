/*
 * Builds a multipart upload of one picture to a fixed user-photo endpoint: getFiles and
 * getStringParams build the file and text maps that the constructor passes, with the listeners, to
 * MultipartRequest.
 */
package com.calmemex.toymail.request;

import android.util.Log;

import com.android.volley.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UpdateUserPhotoRequest extends MultipartRequest{
    
    /**
     * Form field name under which getFiles stores the picture.
     */
    private static final String kFileKey = "file";

    public UpdateUserPhotoRequest(Response.Listener<String> listener, Response.ErrorListener errorListener,
                                  Map<String, File> params, Map<String, String> stringMap) {
        super("https://api.photoservice.example/user/photo", listener, errorListener, params, stringMap);
    }

    public static Map<String, File> getFiles(File kidPicture){
        Map<String, File> mParams = new HashMap<String, File>();
        mParams.put(kFileKey, kidPicture);
        Log.d("image size =", String.valueOf(kidPicture.length()));
        return mParams;
    }

    /**
     * Returns a new empty map on each call, so passing it adds no text fields to the upload.
     */
    public static Map<String, String> getStringParams(){
        Map<String, String> mParams = new HashMap<String, String>();
        return mParams;
    }

}
