/*
 * Creates a kid profile through a multipart upload to the kids create endpoint. Callers first
 * build the two maps with the static helpers getFiles and getStringParams, then pass both to the
 * constructor, which forwards them with the URL to MultipartRequest. The file map holds an
 * optional picture and an optional name recording. The string map holds the name, the birthday and
 * the device time zone, given both as an ID and as an offset in minutes.
 */
package com.calmemex.toymail.request;

import android.util.Log;

import com.android.volley.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CreateKidRequest extends MultipartRequest{
    private static final String LOG_TAG = "Debug";

    private static final String kTzKey = "tz";

    private static final String kNameKey = "name";
    private static final String kTimezoneKey = "timezone";
    private static final String kBirthdayKey = "dob";
    private static final String kFileKey = "file";
    private static final String kRecordKey = "record";

    public CreateKidRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, File> files, Map<String, String> params) {
        super("https://api.appbackend.example/kids/create", listener, errorListener, files, params);
    }

    public static Map<String, File> getFiles(File nameRecord, File kidPicture){
        Map<String, File> mParams = new HashMap<>();

        // Without a picture the map has no file entry at all.
        if(kidPicture != null) {
            mParams.put(kFileKey, kidPicture);
            Log.d(LOG_TAG, "CreateKidRequest: Kids picture was assigned succesfully");
            Log.d(LOG_TAG, "CreateKidRequest: Kids picture is: " + kidPicture);
        }

        // A recording of length 0 is left out, so no empty part is uploaded. File.length also
        // returns 0 for a file that does not exist, so that case is skipped too.
        if(nameRecord.length() != 0) {
            mParams.put(kRecordKey, nameRecord);
            Log.d(LOG_TAG, "CreateKidRequest: App is about to asign audio");
        }
        Log.d(LOG_TAG, "CreateKidRequest: Success adding the parameters");
        return mParams;
    }

    public static Map<String, String> getStringParams(String name, String birthday){
        Map<String, String> mParams = new HashMap<>();
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset gives milliseconds without daylight saving. Integer division by 1000 gives
        // seconds, and division by 60f gives minutes as a float. For UTC+05:30: 19800000 → 19800 →
        // 330.0, sent as "330.0".
        float offset = tz.getRawOffset()/1000/60f;
        mParams.put(kTzKey, tz.getID());
        mParams.put(kNameKey, name);
        mParams.put(kTimezoneKey, String.valueOf(offset));
        mParams.put(kBirthdayKey, birthday);

        return mParams;
    }
}
