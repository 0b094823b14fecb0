/*
 * Stand-in for the Facebook SDK's login manager (see com.facebook.FacebookSdk): a login signs in
 * the device's Facebook account, with a new token each time; with no such account the login is
 * cancelled. logOut forgets the token.
 */
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;
    /**
     * The signed-in account's token, until logOut.
     */
    private AccessToken mAccessToken;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * The callback manager is ignored; the SDK registers the callback with it to route activity
     * results.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * The permissions are ignored and no login screen opens. The SDK shows its dialog and grants
     * only what the user accepts.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = mCallback;
        Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
        final AccessToken token = accounts.length == 0 ? null : new AccessToken(UUID.randomUUID().toString(),
                UUID.nameUUIDFromBytes(accounts[0].name.getBytes(StandardCharsets.UTF_8)).toString(), accounts[0].name);
        mAccessToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        mAccessToken = null;
    }
}
