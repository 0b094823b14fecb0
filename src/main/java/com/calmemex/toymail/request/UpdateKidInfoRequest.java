/*
 * Changes a kid's name and birthday with an authenticated PUT to that kid's own URL. The id is
 * used twice: the constructor appends it to the path, and getParams sends it again as the id form
 * field, alongside name and dob.
 */
package com.calmemex.toymail.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class UpdateKidInfoRequest extends AuthenticatedRequest{
    private static final String kIdKey = "id";
    private static final String kNameKey = "name";
    private static final String kBirthdayKey = "dob";

    private String mName;
    private String mBirthday;
    private String mKidId;

    public UpdateKidInfoRequest(String id, String name, String birthday, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The id is appended without encoding, so kid 17 gives .../kids/17.
        super(Method.PUT, "https://api.appbackend.example/kids/" + id, listener, errorListener);

        mName = name;
        mBirthday = birthday;
        mKidId = id;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> mParams = new HashMap<>();

        mParams.put(kIdKey, mKidId);
        mParams.put(kNameKey, mName);
        mParams.put(kBirthdayKey, mBirthday);

        return mParams;
    }
}
