/*
 * Stand-in for the Crashlytics crash-report kit (not served here): reports go to the device log
 * once Fabric.with has run, and calls before that do nothing. See README, "Stand-ins".
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        log(Log.DEBUG, TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        if (Fabric.isInitialized()) {
            Log.println(priority, tag, message);
        }
    }

    public static void logException(Throwable throwable) {
        if (Fabric.isInitialized()) {
            Log.w(TAG, "non-fatal", throwable);
        }
    }

    public static void setString(String key, String value) {
        // Here the pair only goes to the device log; Crashlytics keeps it as a custom key sent
        // with crash reports.
        log(Log.DEBUG, TAG, key + "=" + value);
    }

    public static void setUserEmail(String email) {
        setString("userEmail", email);
    }

    public static void setUserIdentifier(String identifier) {
        setString("userIdentifier", identifier);
    }
}
