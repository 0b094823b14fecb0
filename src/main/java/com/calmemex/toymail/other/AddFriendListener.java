/*
 * Callback that receives the user profile whose add-friend button was clicked.
 */
package com.calmemex.toymail.other;

import com.calmemex.toymail.model.UserProfile;

public interface AddFriendListener {

    public void onAddFriendButtonClicked(UserProfile userProfile);
}
