/*
 * Friend record mapped by Gson: JSON _id becomes id, name becomes userName.
 */
package com.calmemex.toymail.model;

import com.google.gson.annotations.SerializedName;

public class Friend {
    @SerializedName("_id")
    public String id;

    @SerializedName("name")
    public String userName;

    public String email;

    public String photo;
}
