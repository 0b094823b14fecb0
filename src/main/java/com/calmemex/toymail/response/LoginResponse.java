/*
 * A new-user flag, a session key and a blocked status code, each mapped from its own JSON key,
 * plus the shared status fields.
 */
package com.calmemex.toymail.response;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends GenericResponse{
    @SerializedName("new_user") private boolean newUser;
    /**
     * A Java field name cannot contain the hyphen in this JSON key, so the annotation is required.
     */
    @SerializedName("session-key") private String sessionKey;
    /**
     * Stays 0 when the key is missing.
     */
    @SerializedName("blocked_status") private int blockedStatus;

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getBlockedStatus() {
        return blockedStatus;
    }

    public void setBlockedStatus(int blockedStatus) {
        this.blockedStatus = blockedStatus;
    }
}
