/*
 * Turns a Volley error into a localized message string and logs each error to Crashlytics on the
 * way. getMessage picks a message by error type: timeouts first, then server and auth failures,
 * then network and no-connection failures, and anything else is reported as unknown. Server
 * failures go to handleServerError, which reads the err field from a 404 body parsed as JSON and
 * otherwise falls back to fixed strings.
 */
package com.calmemex.toymail.server;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calmemex.toymail.R;

import java.lang.reflect.Type;
import java.util.Map;

public class NetworkErrorHandler {

    /**
     * Created on the first getInstance call and reused after that.
     */
    static NetworkErrorHandler instance = null;

    public static NetworkErrorHandler getInstance(){
        if (instance == null){
            instance = new NetworkErrorHandler();
        }
        return instance;
    }


    Gson gson;

    /**
     * gson is always null on a new object, so each instance builds its own Gson.
     */
    public NetworkErrorHandler(){
        if (gson == null) {
            gson = new Gson();
        }
    }

    public String getMessage(VolleyError error, Context context){
        Crashlytics.setString("Function", "NetworkErrorHandler.getMessage");
        Crashlytics.logException(error);

        if(error instanceof TimeoutError){
            return context.getString(R.string.timeoutError);
        }else if(isServerProblem(error)){
            return handleServerError(error, context);
        } else if(isNetworkProblem(error)){
            return context.getString(R.string.cantConnectToServer);
        } else return context.getString(R.string.unknownError);

    }

    //network or no-connection failure
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    //server or authentication failure
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    private String handleServerError(VolleyError err, Context context) {
        Crashlytics.setString("Function", "NetworkErrorHandler.handleServer");
        Crashlytics.logException(err);

        VolleyError error = err;

        // networkResponse is null when no HTTP reply arrived, which leads to the unknown-error
        // message.
        NetworkResponse response = error.networkResponse;

        String message;

        if (response != null) {
            switch (response.statusCode) {
                // Only a 404 body is parsed: a body of {"err":"x"} yields x, and a body without
                // err yields the unknown-error message.
                case 404:
                    try {
                        Type typeOfHashMap = new TypeToken<Map<String, String>>() {
                        }.getType();

                        // Decodes the body bytes with the platform default charset.
                        String data = new String(response.data);
                        // An empty body gives null, and text that is not a JSON object throws;
                        // both end in the unknown-error message.
                        Map<String, String> result = gson.fromJson(data, typeOfHashMap);

                        if (result != null && result.containsKey("err")) {
                            message = result.get("err");
                        } else {
                            message = context.getString(R.string.unknownError);
                        }
                    }catch(Exception e){
                        message = context.getString(R.string.unknownError);
                        e.printStackTrace();
                    }
                    break;
                // Any other status, such as 401 or 500, is reported as a connection problem.
                default:
                    message = context.getString(R.string.cantConnectToServer);
                    break;
            }
        } else {
            message = context.getString(R.string.unknownError);
        }

        return message;

    }


}
