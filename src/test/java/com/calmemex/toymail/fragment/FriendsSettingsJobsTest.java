/*
 * Exercises friend search, quick setup, pending friend requests, invites by email and by text, and
 * the settings panel against TestBackend. It checks both what the screens show and what the server
 * holds afterwards. Most tests open settings for a fresh adult through TestApp.openSettings, drive
 * views by id, and use idleUntil to wait for dialogs, toasts, balloons or server answers. Contacts
 * answers contact queries with two fixed rows and is registered only by the text-invite test.
 * requestsOf and kidSubscribed read server state for the assertions.
 */
package com.calmemex.toymail.fragment;

import static com.calmemex.toymail.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calmemex.toymail.AppTestCase;
import com.calmemex.toymail.R;
import com.calmemex.toymail.TestApp;
import com.calmemex.toymail.TestBackend;
import com.calmemex.toymail.TestBackend.Account;
import com.calmemex.toymail.TestMediaStore;
import com.calmemex.toymail.activity.ActivityQuickSetupInviteFriends;
import com.calmemex.toymail.activity.GetSetupActivity;
import com.calmemex.toymail.activity.KidToymailsActivity;
import com.calmemex.toymail.activity.MainContainerActivity;
import com.calmemex.toymail.activity.SearchFriendsActivity;
import com.calmemex.toymail.activity.WebActivity;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Constants;
import com.calmemex.toymail.view.ToymailAutoCompleteSearchView;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * J17-J22: finding friends and inviting them, friend requests, invites by email and by text, and
 * the settings panel.
 */
public class FriendsSettingsJobsTest extends AppTestCase {

    private final ApplicationController app = ApplicationController.getInstance();

    /**
     * Appends the first six characters of a random UUID, so searching for the full name matches
     * this account alone even if other accounts share the base name.
     */
    private static String uniqueName(String name) {
        return name + UUID.randomUUID().toString().substring(0, 6);
    }

    /**
     * Pending friend requests the server lists for the account; each is an object whose _id is the
     * requesting user.
     */
    private static JsonArray requestsOf(Account account) {
        return account.get("/friends/requests").getAsJsonArray("friends");
    }

    @Test
    public void searchFindsUsersByNameAndSendsAFriendRequest() {
        Account zora = TestBackend.newAdult(uniqueName("Zora"));
        Account ann = TestBackend.newAdult("Ann");
        Activity main = TestApp.openSettings(ann);
        TestApp.tap(main, R.id.btn_searchfriends);
        SearchFriendsActivity search = TestApp.opened(main, SearchFriendsActivity.class);
        SearchView query = (SearchView) search.findViewById(R.id.searchViewFindFriends);

        // Two characters are too few: submitting shows a dialog instead of searching, and the
        // dialog is dismissed so later dialog reads see the next one.
        query.setQuery("Zo", true);
        assertEquals("Few characters", TestApp.dialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        query.setQuery(zora.name, true);
        ListView results = (ListView) search.findViewById(R.id.ListViewSearchFriends);
        idleUntil("the search result", () -> TestApp.texts(results).contains(zora.name));
        // Adding from Zora's row must leave exactly one request on the server, whose _id is Ann's
        // id.
        TestApp.row(results, zora.name).findViewById(R.id.imageButtonAddFriend).performClick();
        idleUntil("the request sent", () -> app.getString(R.string.friend_invite_sent_successfully).equals(TestApp.dialog()));
        assertEquals(ann.id, requestsOf(zora).get(0).getAsJsonObject().get("_id").getAsString());

        // A second add for the same user shows the sending dialog first, then the
        // already-connected answer, and the server still lists one request.
        TestApp.row(results, zora.name).findViewById(R.id.imageButtonAddFriend).performClick();
        assertEquals(app.getString(R.string.sending_invitation), TestApp.dialog());
        idleUntil("the refusal", () -> app.getString(R.string.user_already_connected).equals(TestApp.dialog()));
        assertEquals(1, requestsOf(zora).size());
    }

    @Test
    public void quickSetupFindsAKidsParentAndSendsARequest() {
        Account yann = TestBackend.newAdult(uniqueName("Yann"));
        GetSetupActivity setup = TestApp.firstTimeSetup(TestBackend.newAccount("Bea"));
        TestApp.tap(setup, R.id.btn_i_know_kids);
        ActivityController<ActivityQuickSetupInviteFriends> screen = TestApp.openedScreen(setup, ActivityQuickSetupInviteFriends.class);
        ActivityQuickSetupInviteFriends quick = screen.get();

        ToymailAutoCompleteSearchView field = (ToymailAutoCompleteSearchView) quick.findViewById(R.id.searchViewFriendsQuickSetup);
        field.setText(yann.name);
        ListAdapter suggestions = field.getAdapter();
        // Suggestions arrive asynchronously; exactly one is expected because the name is unique.
        idleUntil("the suggestion", () -> suggestions.getCount() == 1);
        // The suggestion row is built straight from the adapter with no parent view.
        View suggestion = suggestions.getView(0, null, (ListView) null);
        assertEquals(yann.name, ((TextView) suggestion.findViewById(R.id.textViewUserName)).getText().toString());
        suggestion.findViewById(R.id.imageButtonAddFriend).performClick();
        // The user leaves before the answer comes, and finds no spinner on return.
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The screen is stopped before the answer arrives, so success is checked as a toast rather
        // than a dialog.
        screen.pause().stop();
        idleUntil("the request sent", () -> app.getString(R.string.friend_invite_sent_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, requestsOf(yann).size());
        screen.restart().resume();
        assertFalse(spinner.isShowing());

        TestApp.tap(quick, R.id.buttonAllDone);
        // All done must finish the quick setup screen.
        assertTrue(quick.isFinishing());
    }

    /**
     * Returns the showing alert whose message is exactly the friend-request text for the name, or
     * null while none is shown yet.
     */
    private static Dialog inviteDialog(String name) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && (name + " wants to be your friend.").equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void pendingRequestsAreAcceptedOrRejectedFromTheirDialogs() {
        Account cal = TestBackend.newAdult("Cal");
        cal.addKid("Dee");
        Account eva = TestBackend.newAdult("Eva");
        Account ann = TestBackend.newAdult("Ann");
        cal.post("/friends/add", "id=" + ann.id);
        eva.post("/friends/add", "id=" + ann.id);
        ann.storeInApp();
        Activity main = TestApp.launchLoggedIn();

        // Both requests show their own dialog; Eva's is rejected with the negative button and
        // Cal's is accepted with the positive one.
        idleUntil("both invites", () -> inviteDialog("Cal") != null && inviteDialog("Eva") != null);
        ((AlertDialog) inviteDialog("Eva")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ((AlertDialog) inviteDialog("Cal")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting Cal brings his kid Dee into Ann's conversation list.
        idleUntil("Cal's kid", () -> TestApp.texts(main.findViewById(R.id.conversationContainer)).contains("Dee"));
        idleUntil("no request left", () -> requestsOf(ann).size() == 0);
        // Rejecting clears Ann's pending list, and Eva is left with no request either.
        assertEquals(0, requestsOf(eva).size());
        assertEquals(1, ann.get("/kids?type=1").getAsJsonArray("kids").size());
    }

    @Test
    public void inviteByEmailReportsTheServersAnswer() {
        Activity main = TestApp.openSettings(TestBackend.newAdult("Fox"));
        TestApp.tap(main, R.id.btn_invitebyemail);
        // Go with no address gives the forgot-address balloon, which is closed before the form is
        // used again.
        TestApp.tap(main, R.id.btn_go_invite);
        idleUntil("the missing address", () -> app.getString(R.string.forgot_email_address_invite).equals(TestApp.balloon(main)));
        TestApp.closeBalloon(main);

        // After sdm_left_button the email form is reopened, filled and sent, and the balloon must
        // quote the server's answer naming the address.
        TestApp.tap(main, R.id.sdm_left_button);
        TestApp.tap(main, R.id.btn_invitebyemail);
        TestApp.type(main, R.id.editTextEmailInvite, "granny@mail.example");
        TestApp.tap(main, R.id.btn_go_invite);
        idleUntil("the invitation", () -> "We sent an invitation to granny@mail.example".equals(TestApp.balloon(main)));
    }

    /**
     * The phone's contacts, as the contacts provider gives them.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each row has two values, so the projection must name exactly two columns, name first
            // and number second; MatrixCursor.addRow throws when the lengths differ.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Granny", "+1 555 0100"});
            cursor.addRow(new Object[]{"Uncle Joe", "+1 555 0199"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteByTextOpensAMessageToTheChosenContact() {
        // Registers Contacts under the contacts authority, so the app's contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity main = TestApp.openSettings(TestBackend.newAdult("Gil"));
        TestApp.tap(main, R.id.btn_invitebytext);
        ListView contacts = (ListView) main.findViewById(R.id.listViewContacts);
        idleUntil("the contacts", () -> TestApp.texts(contacts).contains("Uncle Joe"));

        View joe = TestApp.row(contacts, "Uncle Joe");
        contacts.performItemClick(joe, contacts.indexOfChild(joe), 0);
        Intent text = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        // The SMS goes to Joe's number exactly as stored, spaces kept, with the app's invite text
        // as the body.
        assertEquals("smsto:+1 555 0199", text.getData().toString());
        assertEquals(app.getString(R.string.smstext), text.getStringExtra("sms_body"));
    }

    @Test
    public void accountShowsTheUserAndANewPhotoIsUploaded() {
        TestMediaStore.install();
        Account hal = TestBackend.newAdult("Hal");
        Activity main = TestApp.openSettings(hal);
        assertTrue(TestApp.texts(main.findViewById(R.id.accountContainer)).contains(hal.email));
        assertTrue(TestApp.texts(main.findViewById(R.id.accountContainer)).contains("Hal"));

        TestApp.tap(main, R.id.edit_button);
        // The first option in the photo dialog starts an activity for a result; the test answers
        // it with a 30 by 30 bitmap in the data extra, the way a camera thumbnail comes back.
        TestApp.pickInDialog(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        // The upload must give the server profile a non-empty photo, and then the app's reloaded
        // profile must have one too.
        idleUntil("the photo on the server", () -> !hal.get("/user/profile").getAsJsonObject("user").get("photo").getAsString().isEmpty());
        idleUntil("the profile reloaded", () -> !app.getSession().getUserProfile().getPhoto().isEmpty());
    }

    @Test
    public void voiceFilterSwitchIsStoredAndUsedWhenSending() throws Exception {
        Account ivy = TestBackend.newAdult("Ivy");
        String[] toy = ivy.addToy(ivy.addKid("Jay"), "FAIRFAX");
        Activity main = TestApp.openSettings(ivy);
        CompoundButton filter = (CompoundButton) main.findViewById(R.id.filter_switchVoicefilter);
        // The filter starts off, and one click must store it as on.
        assertFalse(filter.isChecked());
        filter.performClick();
        assertTrue(app.getStoredFilterOn());

        Intent intent = new Intent(app, KidToymailsActivity.class)
                .putExtra(MainContainerActivity.EXTRA_KID_ID, app.getSession().getMyKids().get(0).getId())
                .putExtra(MainContainerActivity.EXTRA_TOY_ID, toy[0]);
        Activity messages = Robolectric.buildActivity(KidToymailsActivity.class, intent).setup().get();
        TestApp.settle();
        // A newly opened messages screen picks up the stored setting.
        assertTrue(((CompoundButton) messages.findViewById(R.id.filter_switch)).isChecked());
        TestApp.tap(messages, R.id.btn_record);
        // Writes the file the recorder targets between the two taps, as a microphone would.
        try (FileOutputStream microphone = new FileOutputStream(new File(messages.getExternalFilesDir(
                Environment.DIRECTORY_MUSIC), "record.3gp"))) {
            microphone.write("voice".getBytes(StandardCharsets.UTF_8));
        }
        TestApp.tap(messages, R.id.btn_record);
        TestApp.tap(messages, R.id.btn_send);
        idleUntil("the message sent", () -> ivy.get("/message/appmailbox").getAsJsonArray("sent").size() == 1);
        // The sent message must carry filter true on the server.
        assertTrue(ivy.get("/message/appmailbox").getAsJsonArray("sent").get(0).getAsJsonObject().get("filter").getAsBoolean());
    }

    @Test
    public void subscriptionsSwitchPerKidAndAllOff() {
        Account kim = TestBackend.newAdult("Kim");
        kim.addKid("Lea");
        kim.addKid("Max");
        Activity main = TestApp.openSettings(kim);
        LinearLayout perKid = (LinearLayout) main.findViewById(R.id.linearLayoutToymailerKids);
        // One switch per kid is expected, and the all switch starts checked.
        idleUntil("a switch per kid", () -> perKid.getChildCount() == 2);
        CompoundButton all = (CompoundButton) main.findViewById(R.id.switchEnableAll);
        assertTrue(all.isChecked());

        CompoundButton lea = (CompoundButton) perKid.getChildAt(0);
        // The first child is Lea's switch, whose text ends with her name.
        assertTrue(((TextView) lea).getText().toString().endsWith("Lea"));
        lea.performClick();
        // Only Lea is unsubscribed on the server; Max keeps his subscription.
        idleUntil("Lea unsubscribed", () -> !kidSubscribed(kim, "Lea"));
        assertTrue(kidSubscribed(kim, "Max"));

        // Turning the all switch off unsubscribes Max as well and unchecks his remaining switch.
        all.performClick();
        idleUntil("all unsubscribed", () -> !kidSubscribed(kim, "Max"));
        idleUntil("the kid switches off", () -> !((CompoundButton) perKid.getChildAt(1)).isChecked());
    }

    /**
     * Reads the kid's subscribe_flag from the server.
     */
    private static boolean kidSubscribed(Account account, String name) {
        return account.kid(name).get("subscribe_flag").getAsBoolean();
    }

    @Test
    public void supportPagesOpenInTheAppAndTermsOfUseInTheBrowser() {
        Activity main = TestApp.openSettings(TestBackend.newAdult("Ned"));
        // Parallel arrays: the page button at index i must load the URL at index i in
        // WebActivity's web view.
        int[] pages = {R.id.how_to, R.id.faq, R.id.about, R.id.contact, R.id.privacy};
        String[] urls = {Constants.HOW_TO_WEB_PAGE_URL, Constants.FAQ_WEB_PAGE_URL, Constants.ABOUT_WEB_PAGE_URL,
                Constants.CONTACT_PAGE_URL, Constants.PRIVACY_PAGE_URl};
        for (int i = 0; i < pages.length; i++) {
            TestApp.tap(main, pages[i]);
            WebActivity web = TestApp.opened(main, WebActivity.class);
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        }

        // Logging out makes the next launch show the login screen.
        app.getSessionController().logoutLoggedUser();
        Account young = TestBackend.newAccount("Ola");
        // Places the new account below the age category, which must block the app after login.
        young.post("/kids/ageCategory", "above=false");
        Activity again = TestApp.launch();
        TestApp.logIn(again, young.email, young.password);
        idleUntil("the age message", () -> app.getString(R.string.not_enough_age).equals(TestApp.dialog()));
        // Confirming the age dialog must open the terms page outside the app with ACTION_VIEW.
        TestApp.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.company.example/terms.html", browser.getDataString());
    }
}
