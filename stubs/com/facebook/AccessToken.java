/*
 * Stand-in for the Facebook SDK's access token (see FacebookSdk): a token of the local account.
 */
package com.facebook;

public class AccessToken {

    private final String mToken;
    private final String mUserId;
    private final String mEmail;

    public AccessToken(String token, String userId, String email) {
        mToken = token;
        mUserId = userId;
        mEmail = email;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * The SDK's AccessToken has no email accessor.
     */
    String getEmail() {
        return mEmail;
    }
}
