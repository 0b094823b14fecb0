/*
 * Stand-in for Fabric (crash reporting is not served here): with() switches the kits on; before
 * that they do nothing. See README, "Stand-ins".
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile boolean sInitialized;

    /**
     * Ignores the context and the kits and only sets the flag, unlike Fabric, which builds its
     * instance and initializes each kit passed.
     */
    public static void with(Context context, Kit... kits) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
