/*
 * Holds a list of friend entries, each with an id read from the JSON key _id, plus a name and an
 * email.
 */
package com.calmemex.toymail.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FriendInvitesResponse extends GenericResponse{
    public ArrayList<Friend> friends;

    public class Friend {
        @SerializedName("_id")
        public String id;
        public String name;
        public String email;
    }

}
