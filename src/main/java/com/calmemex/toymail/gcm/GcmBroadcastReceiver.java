/*
 * Forwards each incoming push intent, extras intact, to the GcmMessageHandler service while a wake
 * lock keeps the device awake.
 */
package com.calmemex.toymail.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands each one to GcmMessageHandler, holding a wake lock until the
 * handler releases it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName handler = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
        // setComponent retargets the received intent itself; startWakefulService takes the wake
        // lock and tags the intent so that the service can release it.
        startWakefulService(context, intent.setComponent(handler));
        setResultCode(Activity.RESULT_OK);
    }
}
