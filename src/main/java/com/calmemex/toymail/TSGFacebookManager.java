/*
 * Wraps the Facebook SDK login behind static calls that share one CallbackManager. init creates
 * the manager, and requestForLogin ties the caller's callback to it and starts the login. The host
 * activity's onActivityResult must pass every result on, or the callback never fires.
 */
package com.calmemex.toymail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * The app's one way into Facebook sign-in. init must run before requestForLogin.
 */
public class TSGFacebookManager {

    /**
     * Created once by init and kept for the life of the process; null until init has run.
     */
    private static CallbackManager sCallbackManager;

    public static void init(Context context) {
        FacebookSdk.sdkInitialize(context);
        // Later init calls keep the first manager, so callbacks already registered on it stay
        // reachable.
        if (sCallbackManager == null) {
            sCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Asks for the public profile and the email; the outcome reaches callback.
     */
    public static void requestForLogin(Activity activity, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(sCallbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * The host activity hands on every result, so a login that went through Facebook's screen ends.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before init has run are dropped instead of failing.
        if (sCallbackManager != null) {
            sCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
