/*
 * Manages this device's push registration id through a lazily created singleton. getRegistrationId
 * treats a stored id as valid only when it was saved under the current app versionCode.
 * executeGcmRegistration checks that first and, when nothing is stored, registers in a background
 * AsyncTask. It then saves the id together with the versionCode, so an app update forces a new
 * registration.
 */
package com.calmemex.toymail.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages and keeps the registration id, per app version, in the
 * "gcm" preferences. The id reaches the server with the next login.
 */
public class GcmHelper {
    private static final String LOG_TAG = "GcmHelper";
    private static final String SENDER_ID = "toymail-push";
    private static final String PREFERENCES = "gcm";
    private static final String kRegistrationId = "registration_id";
    private static final String kAppVersion = "app_version";

    private static GcmHelper sInstance;

    /**
     * synchronized so that two threads calling it at the same moment still share one instance.
     */
    public static synchronized GcmHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GcmHelper();
        }
        return sInstance;
    }

    /**
     * The stored id, or "" when there is none for this app version. Never null.
     */
    public String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Integer.MIN_VALUE as the default makes a file with no saved version count as a mismatch,
        // so an empty store returns "". After an update, for example from versionCode 3 to 4, the
        // stored 3 no longer matches and the old id is ignored as well.
        if (prefs.getInt(kAppVersion, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return prefs.getString(kRegistrationId, "");
    }

    /**
     * Registers off the main thread when no id is stored yet.
     */
    public void executeGcmRegistration(Activity activity) {
        // The application context lets the task outlive the activity without holding on to it.
        final Context context = activity.getApplicationContext();
        if (!getRegistrationId(context).isEmpty()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // register blocks on the network, which is why it runs inside doInBackground.
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    // The id and the version go into one commit, so getRegistrationId never sees
                    // one without the other.
                    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                            .putString(kRegistrationId, registrationId)
                            .putInt(kAppVersion, getAppVersion(context))
                            .commit();
                } catch (IOException e) {
                    // Failure is only logged and nothing is saved, so the next
                    // executeGcmRegistration call tries again.
                    Log.d(LOG_TAG, "Push registration failed: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * The push service comes with the device here, so it is always available.
     */
    public boolean checkPlayServices(Activity activity) {
        return true;
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; a failure is rethrown unchecked instead of
            // returning a made-up version.
            throw new IllegalStateException(e);
        }
    }
}
