/*
 * Handles a push message on the IntentService worker thread: it reads the type, sender and photo
 * URL, loads the photo and posts a notification. When the image fails it falls back to the app
 * logo. onHandleIntent blocks on a latch until one of the two image callbacks has posted, or tried
 * to post, the notification, and only then releases the wake lock. The type decides the
 * notification text and which data refresh the application controller starts.
 */
package com.calmemex.toymail.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calmemex.toymail.R;
import com.calmemex.toymail.activity.MainContainerActivity;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.server.RequestController;

import java.util.concurrent.CountDownLatch;

public class GcmMessageHandler extends IntentService {

    /**
     * Every notification uses this id, so each new message replaces the previous one instead of
     * stacking.
     */
    public static int NOTIFICATION_ID = 1;
    private static String LOG_TAG = "GcmMessageHandler";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private static final String GROUP_KEY = "toymail_notifications";

    public static final String FRIEND_REQUEST = "FRIEND_REQUEST";
    public static final String REPLY_MESSAGE = "REPLY_MESSAGE";

    private Handler handler;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The returned instance is not used.
        GoogleCloudMessaging.getInstance(this);
        // Expected to be FRIEND_REQUEST or REPLY_MESSAGE; any other value gives a notification
        // with empty text.
        String notificationType = extras.getString("type");
        String senderId = extras.getString("senderId");
        String photoUrl = extras.getString("photoUrl");

        // Waits until the notification is out, so the wake lock is held and the service lives
        // until then.
        CountDownLatch notified = new CountDownLatch(1);
        sendImageNotification(photoUrl, notificationType, senderId, notified);
        try {
            notified.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still goes on to release the wake lock.
            Thread.currentThread().interrupt();
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Each callback counts the latch down, even when posting fails, so onHandleIntent resumes once
     * either callback fires.
     */
    private void sendImageNotification(String imageUrl, final String notificationType, final String senderId,
                                       final CountDownLatch notified) {
        RequestController.getImage(imageUrl,new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                try {
                    sendNotification(response, notificationType, senderId);
                } finally {
                    // finally releases the waiting thread even if sendNotification throws.
                    notified.countDown();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.setString("Function","GcmMessageHandler.sendImageNotification");
                Crashlytics.logException(error);

                try{
                    // Posts without a bitmap so the logo is used; failures are logged, not
                    // rethrown, before the latch is released.
                    sendNotification(null, notificationType, senderId);
                }
                catch (Exception e){
                    Log.d(LOG_TAG, "GCMMessageHandler: " + e);
                }
                notified.countDown();

            }
        });
    }
    private void sendNotification(Bitmap bitmap, String notificationType, String senderId) {
        String messageToShow = "";
        // Besides setting the text, each type starts a refetch: pending invites for a friend
        // request, toymails for a reply.
        if(notificationType.equals(FRIEND_REQUEST)){
            messageToShow = getString(R.string.friend_request_message);
            ApplicationController.getInstance().getPendingInvites();
        }
        else if(notificationType.equals(REPLY_MESSAGE)){
            messageToShow = getString(R.string.new_message_notification);
            ApplicationController.getInstance().getToymails();

        }
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping opens MainContainerActivity; FLAG_ACTIVITY_SINGLE_TOP reuses it when it is
        // already on top.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainContainerActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_toymail_logo)
                        .setAutoCancel(true)
                        .setGroup(GROUP_KEY)
                        .setGroupSummary(true)
                        .setLargeIcon(bitmap == null ? BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_toymail_logo) : bitmap )
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageToShow);

        Notification notification = mBuilder.build();
        // Adds the system default sound, lights and vibration to whatever defaults the builder
        // set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.contentIntent = contentIntent;

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
