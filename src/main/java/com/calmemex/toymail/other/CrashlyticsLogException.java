/*
 * Exception type used only to report messages to Crashlytics as non-fatal issues.
 */
package com.calmemex.toymail.other;

import com.crashlytics.android.Crashlytics;

/**
 * A non-fatal report: logging one sends the device's state with the message.
 */
public class CrashlyticsLogException extends Exception {

    public CrashlyticsLogException(String message) {
        super(message);
    }

    /**
     * Builds the exception and never throws it; its stack trace starts in log.
     */
    public static void log(String message) {
        Crashlytics.logException(new CrashlyticsLogException(message));
    }
}
