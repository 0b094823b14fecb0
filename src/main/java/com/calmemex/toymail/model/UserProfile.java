/*
 * Gson model filled from the server's JSON: _id and name map to id and userName, and email and
 * photo map by field name; keys missing from the JSON leave their fields null.
 */
package com.calmemex.toymail.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user as the server describes it under "user" (the own profile) and "users" (search results).
 */
public class UserProfile {

    @SerializedName("_id")
    private String id;

    @SerializedName("name")
    private String userName;

    private String email;

    private String photo;

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoto() {
        return photo;
    }
}
