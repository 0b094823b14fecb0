/*
 * Drives the conversation screens end to end under Robolectric against TestBackend. world() builds
 * two befriended adults with kids and toys and one exchanged message, then stores Ann's login in
 * the app before each test launches it. Tests read the conversation list and open Mia's messages
 * in KidToymailsActivity. They record by writing bytes into the file the recorder targets, send,
 * and check the server through mailbox(). Asynchronous work is awaited with idleUntil instead of
 * fixed sleeps, and messagesScreen keeps the activity controller so a test can pause, stop and
 * destroy the same screen. Pushes are simulated by broadcasting a receive intent and running
 * GcmMessageHandler by hand.
 */
package com.calmemex.toymail.fragment;

import static com.calmemex.toymail.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import android.support.v4.app.FragmentActivity;

import com.calmemex.toymail.AppTestCase;
import com.calmemex.toymail.R;
import com.calmemex.toymail.TestApp;
import com.calmemex.toymail.TestBackend;
import com.calmemex.toymail.TestBackend.Account;
import com.calmemex.toymail.activity.KidToymailsActivity;
import com.calmemex.toymail.activity.MainContainerActivity;
import com.calmemex.toymail.gcm.GcmMessageHandler;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.KidAndToy;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.SoundPoolManager;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * J9-J11 and J23: the conversation list, a kid's messages, recording and sending, push messages.
 */
public class ConversationJobsTest extends AppTestCase {

    private final ApplicationController app = ApplicationController.getInstance();
    private Account ann;
    /**
     * Set by startMiasMessages, so a test can later drive the lifecycle of the very screen it
     * opened.
     */
    private ActivityController<KidToymailsActivity> messagesScreen;
    private Account bob;
    /**
     * The two values addToy returned: index 0 is passed as the toy id when sending or opening
     * messages, and index 1 is passed to toyReply when the toy answers.
     */
    private String[] miaToy;

    /**
     * Ann's kid Mia has a toy; her friend Bob's kid Noa has one and Oli none. Ann sent Mia a
     * message and Mia's toy answered it.
     */
    private void world() throws Exception {
        ann = TestBackend.newAdult("Ann");
        miaToy = ann.addToy(ann.addKid("Mia"), "SNORT");
        bob = TestBackend.newAdult("Bob");
        bob.addToy(bob.addKid("Noa"), "BUCK");
        bob.addKid("Oli");
        ann.befriend(bob);
        ann.sendMessage(miaToy[0], bytes("hello Mia"));
        // A short pause so the toy's reply is created strictly after Ann's message; the messages
        // test expects Ann's message first.
        Thread.sleep(5);
        TestBackend.toyReply(miaToy[1], bytes("hi mum"));
        ann.storeInApp();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fetches Ann's app mailbox from the server and returns one array of it; the tests use
     * "messages" for received ones and "sent" for sent ones.
     */
    private JsonArray mailbox(String list) {
        return ann.get("/message/appmailbox").getAsJsonArray(list);
    }

    @Test
    public void conversationListShowsOwnAndFriendsKidsAndOpensAKidsMessages() throws Exception {
        world();
        Activity activity = TestApp.launchLoggedIn();
        ListView list = (ListView) activity.findViewById(R.id.conversationContainer).findViewById(R.id.listViewKidsConnected);
        // Three rows are expected: Ann's own kid Mia plus her friend Bob's kids Noa and Oli.
        idleUntil("three kids", () -> list.getChildCount() == 3);

        View mia = TestApp.row(list, "Mia");
        assertTrue(TestApp.texts(mia).contains("Online: SNORT"));
        // Mia shows the unread marker because the toy's reply has not been marked old, while Noa
        // has no messages and shows none.
        assertTrue(mia.findViewById(R.id.view_unread_message).isShown());
        assertTrue(TestApp.texts(TestApp.row(list, "Noa")).contains("Online: BUCK"));
        assertFalse(TestApp.row(list, "Noa").findViewById(R.id.view_unread_message).isShown());
        // Oli has no toy, so his row reads Offline instead of naming a toy.
        assertTrue(TestApp.texts(TestApp.row(list, "Oli")).contains("Offline"));

        list.performItemClick(mia, list.indexOfChild(mia), 0);
        // The click starts a new activity, and its intent carries the session's id for Mia as the
        // kid extra.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(KidToymailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(app.getSession().getMyKids().get(0).getId(), opened.getStringExtra(MainContainerActivity.EXTRA_KID_ID));
    }

    /**
     * Builds the pair the app would form for a kid name from the session: the kid with the first
     * session toy listed among its toys, or with a null toy when none matches; an unknown name
     * fails the test.
     */
    private KidAndToy pair(String name) {
        for (Kid kid : app.getSession().getKids()) {
            if (kid.getName().equals(name)) {
                for (Toy toy : app.getSession().getToys()) {
                    if (kid.getToys().contains(toy.getId())) {
                        return new KidAndToy(kid, toy);
                    }
                }
                return new KidAndToy(kid, null);
            }
        }
        throw new AssertionError("no kid " + name);
    }

    @Test
    public void conversationOrderHoldsPairsAlikeEqual() throws Exception {
        world();
        TestApp.launchLoggedIn();
        // Mia has messages; Noa has a toy and none; Oli has neither.
        assertEquals(0, pair("Mia").compareTo(pair("Mia")));
        assertEquals(0, pair("Noa").compareTo(pair("Noa")));
        // Expected order: a kid with no toy (Oli) sorts before one with a toy but no messages
        // (Noa), which sorts before one with messages (Mia). Each pair is compared both ways so
        // the order must be antisymmetric.
        assertTrue(pair("Oli").compareTo(pair("Noa")) < 0 && pair("Noa").compareTo(pair("Oli")) > 0);
        assertTrue(pair("Noa").compareTo(pair("Mia")) < 0 && pair("Mia").compareTo(pair("Noa")) > 0);
    }

    /**
     * Waits until every adapter item has a row view, so tests can index list children directly;
     * the adapter is checked for null first because it is set only after loading.
     */
    private Activity openMiasMessages() {
        Activity activity = startMiasMessages();
        ListView list = (ListView) activity.findViewById(R.id.listViewKidsToymails);
        idleUntil("the messages", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return activity;
    }

    /**
     * Opens KidToymailsActivity for Ann's first kid with Mia's toy id, runs it through setup, and
     * keeps its controller in messagesScreen.
     */
    private Activity startMiasMessages() {
        Kid mia = app.getSession().getMyKids().get(0);
        Intent intent = new Intent(app, KidToymailsActivity.class)
                .putExtra(MainContainerActivity.EXTRA_KID_ID, mia.getId())
                .putExtra(MainContainerActivity.EXTRA_TOY_ID, miaToy[0]);
        messagesScreen = Robolectric.buildActivity(KidToymailsActivity.class, intent).setup();
        return messagesScreen.get();
    }

    /**
     * Records a message, as the microphone would write it.
     */
    private static String record(Activity activity) throws Exception {
        // The file the app's recorder writes to, record.3gp in the app's external music directory.
        String record = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "record.3gp").getAbsolutePath();
        // The first tap starts recording and the second stops it; the bytes are written in
        // between, so the file has content when recording ends.
        TestApp.tap(activity, R.id.btn_record);
        try (FileOutputStream microphone = new FileOutputStream(record)) {
            microphone.write(bytes("my voice"));
        }
        TestApp.tap(activity, R.id.btn_record);
        return record;
    }

    @Test
    public void kidsMessagesAreDownloadedPlayedAndMarkedOld() throws Exception {
        world();
        TestApp.launchLoggedIn();
        // Downloads are expected in the Toymails folder on external storage, named after the
        // message id with .mp3.
        File folder = new File(Environment.getExternalStorageDirectory(), "Toymails");
        // The first received message is the toy's reply, and its id names the downloaded file.
        String replyId = mailbox("messages").get(0).getAsJsonObject().get("_id").getAsString();
        // A 4200 ms duration is registered for that file, and the row must show it as "4 sec".
        ShadowMediaMetadataRetriever.addMetadata(new File(folder, replyId + ".mp3").getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the app creates, so the last one is the player started by the
        // play button.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Any data source reports 4200 ms and a zero preparation delay, so preparing finishes at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4200, 0));

        Activity activity = openMiasMessages();
        ListView list = (ListView) activity.findViewById(R.id.listViewKidsToymails);
        assertEquals(2, list.getChildCount());
        // Oldest first: Ann's message, then Mia's answer with its length.
        assertTrue(list.getChildAt(0).findViewById(R.id.frameLayoutReply).isShown());
        assertTrue(list.getChildAt(1).findViewById(R.id.frameLayoutMain).isShown());
        assertTrue(TestApp.texts(list.getChildAt(1)).contains("4 sec"));
        // The reply must have been downloaded to a non-empty file.
        assertTrue(new File(folder, replyId + ".mp3").length() > 0);

        list.getChildAt(1).findViewById(R.id.btn_play).performClick();
        // Runs the work the click posted, so playback actually starts.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(players.size() - 1);
        // Started, and with the looper's clock it may have played to its end already.
        assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                .contains(shadowOf(player).getState()));
        // The player must read the local downloaded file, not a remote address.
        assertEquals(DataSource.toDataSource(app, Uri.parse(new File(folder, replyId + ".mp3").getAbsolutePath())),
                shadowOf(player).getDataSource());

        // Playing the reply must mark it old on the server, turning status_message false.
        idleUntil("the message marked old", () -> !mailbox("messages").get(0).getAsJsonObject().get("status_message").getAsBoolean());
        // Destroying the screen must release the player, leaving it in END.
        messagesScreen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void messagesBelongToTheirOwnKid() throws Exception {
        world();
        // Pia's exchange adds two messages that belong to another kid.
        String[] piaToy = ann.addToy(ann.addKid("Pia"), "MILKSOP");
        ann.sendMessage(piaToy[0], bytes("hello Pia"));
        TestBackend.toyReply(piaToy[1], bytes("hi from Pia"));
        TestApp.launchLoggedIn();

        Activity activity = openMiasMessages();
        ListView list = (ListView) activity.findViewById(R.id.listViewKidsToymails);
        assertEquals(2, list.getAdapter().getCount());
        // The app holds all four messages, Mia's two plus Pia's two, yet Mia's list shows only her
        // own two.
        assertEquals(4, app.getReceivedMessages().size() + app.getSentMessages().size());
    }

    private ShadowSoundPool soundPool() throws Exception {
        // Reads the private SoundPool of the SoundPoolManager singleton by reflection, so its
        // shadow can report loads and playbacks.
        Field field = SoundPoolManager.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(SoundPoolManager.getInstance()));
    }

    @Test
    public void recordedMessageIsPreviewedWithAndWithoutTheFilterAndSent() throws Exception {
        world();
        TestApp.launchLoggedIn();
        Activity activity = openMiasMessages();
        String record = record(activity);
        // Reports the recording as loaded, which lets the app play its preview; the last playback,
        // at rate 1.0, is the one without the filter.
        soundPool().notifyPathLoaded(record, true);
        TestApp.settle();
        List<ShadowSoundPool.Playback> playbacks = soundPool().getPathPlaybacks(record);
        assertEquals(1.0f, playbacks.get(playbacks.size() - 1).rate, 0.001);

        // With the filter switched on, the preview is loaded and played again, this time at rate
        // 1.3.
        TestApp.tap(activity, R.id.filter_switch);
        soundPool().notifyPathLoaded(record, true);
        TestApp.settle();
        playbacks = soundPool().getPathPlaybacks(record);
        assertEquals(1.3f, playbacks.get(playbacks.size() - 1).rate, 0.001);

        TestApp.tap(activity, R.id.btn_send);
        ListView list = (ListView) activity.findViewById(R.id.listViewKidsToymails);
        idleUntil("the sent message in the list", () -> list.getAdapter().getCount() == 3);
        // Two sent messages: the one from world() plus this one.
        assertEquals(2, mailbox("sent").size());
        idleUntil("send enabled again", () -> activity.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void recordingStopsByItselfAfterThirtySecondsReadyToSendAndRecordAgain() throws Exception {
        world();
        TestApp.launchLoggedIn();
        Activity activity = openMiasMessages();
        ImageButton record = (ImageButton) activity.findViewById(R.id.btn_record);

        // While recording, send is disabled.
        TestApp.tap(activity, R.id.btn_record);
        assertFalse(activity.findViewById(R.id.btn_send).isEnabled());
        // Advancing the main looper 31 seconds passes the thirty-second limit, so recording stops
        // by itself: send is enabled and the button shows ic_record again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
        assertEquals(R.drawable.ic_record, shadowOf(record.getDrawable()).getCreatedFromResId());

        // Another tap starts a new recording, shown by the pressed icon.
        TestApp.tap(activity, R.id.btn_record);
        assertEquals(R.drawable.ic_record_pressed, shadowOf(record.getDrawable()).getCreatedFromResId());

        // Leaving while recording frees the microphone, and the auto-stop is dropped.
        Field recorderField = KidToymailsFragment.class.getDeclaredField("mRecorder");
        recorderField.setAccessible(true);
        // Takes the recorder from the activity's first fragment, which this test treats as
        // KidToymailsFragment.
        MediaRecorder recorder = (MediaRecorder) recorderField.get(((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0));
        messagesScreen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // Runs the looper past the thirty-second mark again; any task still posted would run now
        // and fail the test if it touched the released recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void failedSendCanBeTriedAgain() throws Exception {
        world();
        TestApp.launchLoggedIn();
        Activity activity = openMiasMessages();
        record(activity);
        // The session has ended on the server, which then answers with an HTTP error.
        TestBackend.request("POST", "/signout", "", app.getSession().getSessionKey());

        // The send fails, after which the button must be enabled again and the latest toast is the
        // could-not-perform message.
        TestApp.tap(activity, R.id.btn_send);
        idleUntil("send enabled again", () -> activity.findViewById(R.id.btn_send).isEnabled());
        assertEquals(app.getString(R.string.could_not_perform_request), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageSentBeforeTheConversationHasLoadedJoinsIt() throws Exception {
        world();
        TestApp.launchLoggedIn();
        // The conversation's download waits behind another task until the message is sent.
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this task, held on the latch,
        // keeps back the download the screen queues behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Activity activity = startMiasMessages();
        try {
            record(activity);
            TestApp.tap(activity, R.id.btn_send);
            idleUntil("the message sent", () -> mailbox("sent").size() == 2);
            TestApp.settle();
        } finally {
            // Released in finally, so the executor is freed even when a wait above fails;
            // otherwise no later task on it would ever run.
            busy.countDown();
        }

        ListView list = (ListView) activity.findViewById(R.id.listViewKidsToymails);
        // Once the download runs, the list must hold the two earlier messages plus the one sent
        // meanwhile.
        idleUntil("the sent message in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        idleUntil("send enabled again", () -> activity.findViewById(R.id.btn_send).isEnabled());
    }

    /**
     * Simulates a push of the given type and sender. The broadcast must make the app start
     * GcmMessageHandler, which the test then creates and starts itself. It waits for the
     * notification, checks that it opens MainContainerActivity, and cancels all notifications so
     * the next push's wait finds a new one under the same id.
     */
    private Notification push(String type, String senderId) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("senderId", senderId).putExtra("photoUrl", "");
        app.sendBroadcast(push);
        TestApp.settle();
        Intent handler = shadowOf(app).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), handler.getComponent().getClassName());
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(GcmMessageHandler.class, handler).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil("the notification", () -> shadowOf(manager).getNotification(GcmMessageHandler.NOTIFICATION_ID) != null);
        Notification notification = shadowOf(manager).getNotification(GcmMessageHandler.NOTIFICATION_ID);
        manager.cancelAll();
        assertEquals(MainContainerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    @Test
    public void pushesNotifyAndRefreshInvitesAndMessages() throws Exception {
        world();
        TestApp.launchLoggedIn();
        Account cat = TestBackend.newAdult("Cat");
        // Cat's request must exist on the server before the push, so the app has an invite to
        // fetch.
        cat.post("/friends/add", "id=" + ann.id);

        Notification request = push("FRIEND_REQUEST", cat.id);
        assertEquals(app.getString(R.string.friend_request_message), request.extras.getString(Notification.EXTRA_TEXT));
        // The request push must also make the app load invites and show Cat's dialog.
        idleUntil("the invite", () -> "Cat wants to be your friend.".equals(TestApp.dialog()));

        String reply = mailbox("messages").get(0).getAsJsonObject().get("_id").getAsString();
        // The reply is marked old on the server and reloaded, and the test waits until Mia reads
        // as not unread. That way, the unread state checked after the push can only come from the
        // new reply.
        ann.get("/message/mark_as_old_message?id=" + reply);
        app.getToymails();
        idleUntil("Mia read", () -> !app.getSession().getKids().isEmpty() && !app.getSession().getKids().get(0).isUnread());
        TestBackend.toyReply(miaToy[1], bytes("again"));
        Notification message = push("REPLY_MESSAGE", ann.id);
        assertEquals(app.getString(R.string.new_message_notification), message.extras.getString(Notification.EXTRA_TEXT));
        idleUntil("Mia unread", () -> app.getSession().getKids().get(0).isUnread());
        assertNotNull(app.getSession().getReceivedToymails());
    }
}
