/*
 * Friend list plus the shared status fields; it starts as an empty list rather than null.
 */
package com.calmemex.toymail.response;

import com.calmemex.toymail.model.Friend;

import java.util.ArrayList;

public class GetMyFriendsResponse extends GenericResponse {
    public ArrayList<Friend> friends = new ArrayList<Friend>();
}
