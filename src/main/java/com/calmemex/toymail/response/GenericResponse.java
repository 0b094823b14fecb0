/*
 * Base of each response type here: it carries an ok flag, a status code and an error payload that
 * may arrive as a string or a list, and turns them into a success test and a single message.
 */
package com.calmemex.toymail.response;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GenericResponse {

    /**
     * Typed as Object because err may be a string or a list; getMessage handles both.
     */
    @SerializedName("err") private Object error;
    private boolean ok;
    private int status;

    /**
     * Returns the string itself or the first list entry; null, an empty list or any other type
     * yields an empty string.
     */
    public String getMessage(){
        String msg = "";
        if(error instanceof String){
            msg = (String) error;
        }else if(error instanceof ArrayList<?> && !((ArrayList<?>) error).isEmpty()){
            msg = ((ArrayList<String>) error).get(0);
        }
        Log.d("RESPONSE","type: "+getClass().getSimpleName()+" message: "+msg);

        return msg;
    }

    /**
     * Success if either check passes, so a reply with ok false but status 200 still counts as
     * successful.
     */
    public boolean isSuccessfull(){
        return  isOk() || status == 200;
    }

    public int getStatus() {
        // Each read is logged with the concrete subclass name.
        Log.d("RESPONSE","type: "+getClass().getSimpleName()+" status: "+String.valueOf(status));
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }
}
