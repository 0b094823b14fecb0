/*
 * Wraps one UserProfile, read from the JSON key user, with the shared status fields of
 * GenericResponse.
 */
package com.calmemex.toymail.response;

import com.google.gson.annotations.SerializedName;
import com.calmemex.toymail.model.UserProfile;

public class GetUserProfileResponse extends GenericResponse {

    @SerializedName("user") private UserProfile userprofile;

    public UserProfile getUserprofile() {
        return userprofile;
    }

    public void setUserprofile(UserProfile userprofile) {
        this.userprofile = userprofile;
    }
}
