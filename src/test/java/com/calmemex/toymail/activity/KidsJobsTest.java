/*
 * Drives the kid screens end to end against TestBackend accounts. Each test opens settings for a
 * fresh account, enters the kids list, works the add/edit screen or the remove modes, then checks
 * both the server's JSON and the visible list. Helpers fill the birthday through the real date
 * picker, write a small JPEG to disk, and register an app so camera and gallery intents resolve.
 * Server calls and image work run in the background, so checks that depend on them go through
 * idleUntil, which keeps running pending work until its condition holds.
 */
package com.calmemex.toymail.activity;

import static com.calmemex.toymail.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmemex.toymail.AppTestCase;
import com.calmemex.toymail.R;
import com.calmemex.toymail.TestApp;
import com.calmemex.toymail.TestBackend;
import com.calmemex.toymail.TestBackend.Account;
import com.calmemex.toymail.TestMediaStore;
import com.calmemex.toymail.model.KidAndToy;
import com.calmemex.toymail.other.ApplicationController;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * J12-J14: adding, editing and removing kids, and removing a friend.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KidsJobsTest extends AppTestCase {

    /**
     * The application singleton, used for its package manager, strings, cache directory and
     * session.
     */
    private final ApplicationController app = ApplicationController.getInstance();

    /**
     * Opens the kids list from the settings panel that openSettings left open.
     */
    private KidsActivity openKids(Activity main) {
        TestApp.tap(main, R.id.btn_connected_friends);
        return TestApp.opened(main, KidsActivity.class);
    }

    /**
     * Months are zero-based as in DatePickerDialog, so (2015, 2, 5) is 5 March 2015, shown as
     * "3-05-2015" and sent as "2015-03-05T00:00:00.000Z".
     */
    private static void pickDate(Activity activity, int year, int month, int day) {
        TestApp.tap(activity, R.id.birthday_txtview);
        // The tap shows the picker as a fragment tagged "datePicker"; if the tap did not open it,
        // this lookup yields null and the next line fails.
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        // Only the positive click hands the chosen date to the screen; updateDate alone changes
        // just the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    /**
     * mkdirs is needed because the target folder may not exist yet. The blank 40x40 bitmap at
     * quality 90 only has to give a non-empty, decodable JPEG.
     */
    private static void writePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Lets an app of the given name answer the intent, as a camera or a gallery would.
     */
    private void installAppFor(Intent intent, String name) {
        // The package name comes from the label, so "Camera" registers as com.example.camera;
        // without this entry the package manager finds no app for the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name.toLowerCase();
        info.activityInfo.name = name;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void addedKidWithBirthdayAndCameraPhotoIsOnTheServerAndInTheList() throws Exception {
        TestMediaStore.install();
        Account ann = TestBackend.newAdult("Ann");
        KidsActivity kids = openKids(TestApp.openSettings(ann));
        TestApp.tap(kids, R.id.btn_add_kid);
        AddKidActivity add = TestApp.opened(kids, AddKidActivity.class);

        TestApp.type(add, R.id.name_edittext, "Mia");
        pickDate(add, 2015, 2, 5);
        assertEquals("3-05-2015", ((TextView) add.findViewById(R.id.birthday_txtview)).getText().toString());

        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "Camera");
        TestApp.tap(add, R.id.edit_button);
        // Entry 0 of the photo-source dialog is the camera; it starts a capture intent whose
        // EXTRA_OUTPUT names where the picture must be written.
        TestApp.pickInDialog(0);
        ShadowActivity.IntentForResult capture = shadowOf(add).getNextStartedActivityForResult();
        // The file is written at the path mapped from that Uri, so the result below can carry an
        // empty Intent.
        writePicture(new File(TestMediaStore.path((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        shadowOf(add).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // The taken picture is saved again in the background before Done can send it.
        TestApp.backgroundWorkDone();

        TestApp.tap(add, R.id.done_button);
        idleUntil("the kid added", add::isFinishing);
        JsonObject mia = ann.kid("Mia");
        assertEquals("2015-03-05T00:00:00.000Z", mia.get("dob").getAsString());
        // The photo field holds a server path; getting bytes back shows the picture was uploaded,
        // not just named.
        assertTrue(TestBackend.get(mia.get("photo").getAsString()).length > 0);
        ListView list = (ListView) kids.findViewById(R.id.listViewFriends);
        idleUntil("Mia in the list", () -> TestApp.texts(list).contains("Mia"));
    }

    /**
     * Done is clicked, then the screen is backed out of and destroyed before the add request
     * returns; the list behind it must still pick up Max.
     */
    @Test
    public void kidAddedAfterTheUserLeftTheScreenStillReachesTheList() {
        Account lou = TestBackend.newAdult("Lou");
        KidsActivity kids = openKids(TestApp.openSettings(lou));
        TestApp.tap(kids, R.id.btn_add_kid);
        ActivityController<AddKidActivity> add = TestApp.openedScreen(kids, AddKidActivity.class);
        TestApp.type(add.get(), R.id.name_edittext, "Max");
        add.get().findViewById(R.id.done_button).performClick();
        add.get().onBackPressed();
        add.pause().stop().destroy();

        ListView list = (ListView) kids.findViewById(R.id.listViewFriends);
        idleUntil("Max in the list", () -> TestApp.texts(list).contains("Max"));
    }

    /**
     * Recreating the kids screen must not stack a second list. Recreating the edit screen must
     * keep it in edit mode, which shows up as its remove menu item.
     */
    @Test
    public void recreatedKidScreensKeepOneListAndTheKidInEdition() {
        Account kay = TestBackend.newAdult("Kay");
        kay.addKid("Lia");
        Activity main = TestApp.openSettings(kay);
        TestApp.tap(main, R.id.btn_connected_friends);
        KidsActivity kids = TestApp.openedScreen(main, KidsActivity.class).recreate().get();
        TestApp.settle();
        // A count of two here would mean the list fragment was added again on top of the restored
        // one.
        assertEquals(1, kids.getFragmentManager().getFragments().size());

        ListView list = (ListView) kids.findViewById(R.id.listViewFriends);
        idleUntil("Lia in the list", () -> TestApp.texts(list).contains("Lia"));
        TestApp.row(list, "Lia").findViewById(R.id.edit_kid).performClick();
        AddKidActivity edit = TestApp.openedScreen(kids, AddKidActivity.class).recreate().get();
        TestApp.settle();
        assertTrue(shadowOf(edit).getOptionsMenu().findItem(R.id.action_remove_kid) != null);
        shadowOf(edit).clickMenuItem(R.id.action_remove_kid);
        // Confirms the removal; the wait then polls the server's type=2 kid list until it is
        // empty.
        TestApp.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        idleUntil("Lia removed", () -> kay.get("/kids?type=2").getAsJsonArray("kids").size() == 0);
    }

    @Test
    public void kidWithoutANameIsRefused() {
        KidsActivity kids = openKids(TestApp.openSettings(TestBackend.newAdult("Bea")));
        TestApp.tap(kids, R.id.btn_add_kid);
        AddKidActivity add = TestApp.opened(kids, AddKidActivity.class);
        TestApp.tap(add, R.id.done_button);
        // No wait is needed, because the refusal dialog is already up once the tap has settled.
        assertEquals(app.getString(R.string.must_enter_name), TestApp.dialog());
    }

    @Test
    public void editedKidGetsItsNameBirthdayAndGalleryPhoto() throws Exception {
        TestMediaStore.install();
        Account cy = TestBackend.newAdult("Cy");
        cy.addKid("Dot");
        KidsActivity kids = openKids(TestApp.openSettings(cy));
        ListView list = (ListView) kids.findViewById(R.id.listViewFriends);
        TestApp.row(list, "Dot").findViewById(R.id.edit_kid).performClick();
        AddKidActivity edit = TestApp.opened(kids, AddKidActivity.class);

        TestApp.type(edit, R.id.name_edittext, "Dora");
        // Month 10 is November, so the expected dob is "2016-11-23T00:00:00.000Z".
        pickDate(edit, 2016, 10, 23);
        File picked = new File(app.getCacheDir(), "beach.jpg");
        writePicture(picked);
        installAppFor(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Gallery");
        TestApp.tap(edit, R.id.edit_button);
        // Entry 1 of the photo-source dialog is the gallery.
        TestApp.pickInDialog(1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The file is registered with TestMediaStore, and its Uri comes back as the result's data,
        // as a gallery answer would.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(TestMediaStore.add(picked.getPath())));
        ImageView photo = (ImageView) edit.findViewById(R.id.kid_img_view);
        // The drawable shown before loading is kept so the wait can see, by identity, when the
        // picked image replaces it.
        Drawable placeholder = photo.getDrawable();
        idleUntil("the picked photo", () -> photo.getDrawable() != placeholder);

        TestApp.tap(edit, R.id.done_button);
        idleUntil("the kid updated", edit::isFinishing);
        JsonObject dora = cy.kid("Dora");
        assertEquals("2016-11-23T00:00:00.000Z", dora.get("dob").getAsString());
        assertTrue(TestBackend.get(dora.get("photo").getAsString()).length > 0);
        idleUntil("Dora in the list", () -> TestApp.texts(list).contains("Dora"));
    }

    @Test
    public void editingAKidThatIsGoneReportsTheError() {
        Account ida = TestBackend.newAdult("Ida");
        String kidId = ida.addKid("Jon");
        KidsActivity kids = openKids(TestApp.openSettings(ida));
        TestApp.row((ListView) kids.findViewById(R.id.listViewFriends), "Jon").findViewById(R.id.edit_kid).performClick();
        AddKidActivity edit = TestApp.opened(kids, AddKidActivity.class);
        // The kid is deleted on the server behind the open edit screen, so Done's update fails and
        // the cant_update_kid dialog must appear.
        ida.post("/kids/remove", "kid_id=" + kidId);

        TestApp.tap(edit, R.id.done_button);
        idleUntil("the error", () -> app.getString(R.string.cant_update_kid).equals(TestApp.dialog()));
    }

    /**
     * Fin has a toy and a sent message, Ivy has neither, and befriending Gus brings his kid Hal
     * into Eve's list. Each removal goes through a confirmation and must refresh the list.
     */
    @Test
    public void removingAFriendAndAKidReloadsTheLists() {
        Account eve = TestBackend.newAdult("Eve");
        String finToy = eve.addToy(eve.addKid("Fin"), "SNORT")[0];
        eve.sendMessage(finToy, "hello Fin".getBytes(StandardCharsets.UTF_8));
        eve.addKid("Ivy");
        Account gus = TestBackend.newAdult("Gus");
        gus.addKid("Hal");
        eve.befriend(gus);
        Activity main = TestApp.openSettings(eve);
        KidsActivity kids = openKids(main);
        ListView list = (ListView) kids.findViewById(R.id.listViewFriends);
        assertTrue(TestApp.texts(list).contains("Hal"));

        // The remove-contact item switches the list into remove mode, where Hal's row offers
        // remove_guardian.
        shadowOf(kids).clickMenuItem(R.id.action_remove_contact);
        TestApp.settle();
        TestApp.row(list, "Hal").findViewById(R.id.remove_guardian).performClick();
        TestApp.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        // Waits for the server's type=1 list to drop to two kids once Hal's guardian is gone.
        idleUntil("the friend gone", () -> eve.get("/kids?type=1").getAsJsonArray("kids").size() == 2);
        idleUntil("Hal gone from the list", () -> !TestApp.texts(list).contains("Hal"));

        // Still in remove mode, the edit button on Fin's row leads to a removal confirmation
        // instead of the edit screen.
        TestApp.row(list, "Fin").findViewById(R.id.edit_kid).performClick();
        TestApp.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        idleUntil("the kid gone", () -> eve.get("/kids?type=2").getAsJsonArray("kids").size() == 1);
        // Both the session and the visible list must drop Fin before moving on.
        idleUntil("Fin gone from the list", () -> app.getSession().getKids().size() == 1 && !TestApp.texts(list).contains("Fin"));
        // quiesce lets the remaining backend work finish, so the main screen's conversation list
        // has reloaded before it is read.
        TestBackend.quiesce();
        ListView conversations = (ListView) main.findViewById(R.id.listViewKidsConnected);
        assertEquals("Ivy", ((KidAndToy) conversations.getItemAtPosition(0)).getKid().getName());
        assertEquals(1, conversations.getCount());
    }
}
