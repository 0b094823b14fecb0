/*
 * Stand-in for the Facebook SDK (sign-in is not served here): a sign-in comes from the account of
 * type "com.facebook.auth.login" on the device, as a signed-in Facebook app leaves it. See README,
 * "Stand-ins".
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /**
     * The stand-in needs no set-up.
     */
    public static void sdkInitialize(Context context) {
    }
}
