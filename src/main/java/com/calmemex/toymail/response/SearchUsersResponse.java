/*
 * Gson reads the reply's "users" array into a list; getUsers returns null when the reply has no
 * such field.
 */
package com.calmemex.toymail.response;

import com.calmemex.toymail.model.UserProfile;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchUsersResponse extends GenericResponse {

    @SerializedName("users") private ArrayList<UserProfile> users;

    public ArrayList<UserProfile> getUsers() {
        return users;
    }
}
