/*
 * Stand-in for Google Cloud Messaging (the push service is not served here): register makes a
 * registration id of its own. Pushes are delivered to the app's receiver as the service would, with
 * action com.google.android.c2dm.intent.RECEIVE. See README, "Stand-ins".
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        // Only the first sender id is used. GCM registers the app for every id given.
        return senderIds[0] + ":" + UUID.randomUUID();
    }
}
