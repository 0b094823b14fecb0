/*
 * Runs toy setup against TestBackend. A Wi-Fi scan set through the shadow feeds the network
 * picker, and flash walks the confirmation to the completion screen. The kid chooser that then
 * appears on the setup screen decides which kid the new toy belongs to. Other tests give an
 * existing toy to another kid from the settings carousel, survive recreation with dialogs open,
 * step through escalating failure messages, and check how the carousel's pager adapter caches
 * pages.
 */
package com.calmemex.toymail.activity;

import static com.calmemex.toymail.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calmemex.toymail.AppTestCase;
import com.calmemex.toymail.R;
import com.calmemex.toymail.TestApp;
import com.calmemex.toymail.TestBackend;
import com.calmemex.toymail.TestBackend.Account;
import com.calmemex.toymail.adapter.ToysFragmentPagerAdapter;
import com.calmemex.toymail.fragment.SelectKidDialog;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.other.ApplicationController;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J15-J16: toy setup with the BlinkUp stand-in, and giving a toy to another kid.
 */
public class ToySetupJobsTest extends AppTestCase {

    private final ApplicationController app = ApplicationController.getInstance();

    /**
     * The Wi-Fi service's scan: a 2.4 GHz and a 5 GHz network.
     */
    private void wifiScan() {
        // One network is at 2437 MHz (2.4 GHz band) and one at 5180 MHz (5 GHz band); only the
        // first should be offered.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2]", -40, 2437),
                ShadowScanResult.newInstance("FastNet", "00:11:22:33:44:66", "[WPA2]", -40, 5180))));
        // The broadcast tells the app that results are ready, and settle delivers it.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        TestApp.settle();
        // The 5 GHz filter runs on AsyncTask's serial executor.
        TestApp.backgroundWorkDone();
    }

    /**
     * Picks the network and flashes the toy: the confirmation, then the completion screen.
     */
    private BlinkupCompleteActivity flash(Activity setup) {
        wifiScan();
        TestApp.tap(setup, R.id.ssidTxtView);
        AdapterView<?> networks = (AdapterView<?>) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        // Only HomeNet is listed, which shows the 5 GHz network was filtered out.
        assertEquals(1, networks.getCount());
        TestApp.pickInDialog(0);
        assertEquals("HomeNet", ((TextView) setup.findViewById(R.id.ssidTxtView)).getText().toString());
        TestApp.type(setup, R.id.passwordEditText, "wifi-pass");
        // The footprint button asks for confirmation first; the positive answer starts flashing
        // and opens the completion screen.
        TestApp.tap(setup, R.id.btn_footprint);
        assertEquals(app.getString(R.string.blinkup_message), TestApp.dialog());
        TestApp.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        return TestApp.opened(setup, BlinkupCompleteActivity.class);
    }

    private static void pickTile(Activity host, int position) {
        DialogFragment chooser = (DialogFragment) host.getFragmentManager().findFragmentByTag("KidChooserDialog");
        AdapterView<?> tiles = (AdapterView<?>) chooser.getView().findViewById(R.id.listView);
        // No row view is passed, and the position doubles as the item id.
        tiles.performItemClick(null, position, position);
        TestApp.settle();
    }

    private static JsonArray toys(Account account) {
        return account.get("/toys").getAsJsonArray("toys");
    }

    /**
     * The completion screen finishes and the chooser shows on the setup screen; tile 0 is Mia, the
     * only kid.
     */
    @Test
    public void firstTimeUserSetsUpAToyForTheirKid() {
        Account ann = TestBackend.newAccount("Ann");
        String miaId = ann.addKid("Mia");
        GetSetupActivity setup = TestApp.firstTimeSetup(ann);
        TestApp.tap(setup, R.id.btn_ive_got_mailman);

        BlinkupCompleteActivity complete = flash(setup);
        idleUntil("the kid chooser", () -> setup.getFragmentManager().findFragmentByTag("KidChooserDialog") != null);
        assertTrue(complete.isFinishing());
        pickTile(setup, 0);

        idleUntil("the toy created", () -> app.getString(R.string.toy_created_successfully).equals(TestApp.dialog()));
        JsonObject toy = toys(ann).get(0).getAsJsonObject();
        assertEquals(miaId, toy.get("kid_id").getAsString());
        assertEquals("SNORT", toy.get("model").getAsString());
        // The setup screen stays open until the success dialog is answered; the session then gains
        // the toy.
        TestApp.answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(setup.isFinishing());
        idleUntil("the toy in the session", () -> app.getSession().getToys().size() == 1);
    }

    /**
     * Bob has no kids, so tile 0 opens the add-kid screen. Setup is stopped while that screen is
     * on top, then brought back, and must still create the toy for the new kid.
     */
    @Test
    public void setupFromSettingsCanAddTheKidThatGetsTheToy() {
        Account bob = TestBackend.newAdult("Bob");
        Activity main = TestApp.openSettings(bob);
        TestApp.tap(main, R.id.layout_new_toy);
        // Recreated as on a rotation, the screen keeps its one step.
        ActivityController<GetSetupActivity> controller = TestApp.openedScreen(main, GetSetupActivity.class).recreate();
        GetSetupActivity setup = controller.get();
        assertEquals(1, setup.getFragmentManager().getFragments().size());
        assertEquals(app.getString(R.string.connect_mailman), ((TextView) setup.findViewById(R.id.titleTxtView)).getText().toString());

        flash(setup);
        idleUntil("the kid chooser", () -> setup.getFragmentManager().findFragmentByTag("KidChooserDialog") != null);
        pickTile(setup, 0);
        // Pausing and stopping the controller mimics the setup screen going to the background
        // under AddKidActivity.
        controller.pause().stop();
        AddKidActivity add = TestApp.opened(setup, AddKidActivity.class);
        TestApp.type(add, R.id.name_edittext, "Cal");
        TestApp.tap(add, R.id.done_button);
        idleUntil("the kid added", add::isFinishing);
        controller.restart().resume();

        idleUntil("the toy created", () -> app.getString(R.string.toy_created_successfully).equals(TestApp.dialog()));
        JsonObject toy = toys(bob).get(0).getAsJsonObject();
        JsonObject cal = bob.get("/kids?type=2").getAsJsonArray("kids").get(0).getAsJsonObject();
        assertEquals("Cal", cal.get("name").getAsString());
        // The toy's kid_id must match the id the server gave Cal.
        assertEquals(cal.get("_id").getAsString(), toy.get("kid_id").getAsString());
    }

    @Test
    public void cancelledFlashingShowsEscalatingFailureMessages() {
        Account cy = TestBackend.newAdult("Cy");
        Activity main = TestApp.openSettings(cy);
        TestApp.tap(main, R.id.layout_new_toy);
        GetSetupActivity setup = TestApp.opened(main, GetSetupActivity.class);
        // Backing out of the confirmation leaves the button ready for another try.
        wifiScan();
        TestApp.tap(setup, R.id.ssidTxtView);
        TestApp.pickInDialog(0);
        TestApp.tap(setup, R.id.btn_footprint);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        TestApp.settle();
        assertTrue(setup.findViewById(R.id.btn_footprint).isEnabled());

        // Tries repeat on the same setup screen, and each cancelled flash must show the next
        // message: blinkup_fail_1, then _2, then _3.
        int[] messages = {R.string.blinkup_fail_1, R.string.blinkup_fail_2, R.string.blinkup_fail_3};
        for (int message : messages) {
            BlinkupCompleteActivity complete = flash(setup);
            // The user gives up waiting: the spinner is cancelled.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            TestApp.settle();
            // Cancelling the spinner finishes the completion screen and leaves a failure dialog,
            // whose text is searched for the expected message.
            assertTrue(complete.isFinishing());
            AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(TestApp.texts(failure.getWindow().getDecorView()).contains(app.getString(message)));
            failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // None of the cancelled tries created a toy.
        assertEquals(0, toys(cy).size());
    }

    @Test
    public void toyGivenToAnotherKidFromTheSettingsCarousel() {
        // Eli has a SNORT toy and Gus a BUCK toy, each with a sent message, while Fay has none;
        // storeInApp hands the account to the app before the main screen is built.
        Account dan = TestBackend.newAdult("Dan");
        dan.sendMessage(dan.addToy(dan.addKid("Eli"), "SNORT")[0], "hello Eli".getBytes(StandardCharsets.UTF_8));
        dan.sendMessage(dan.addToy(dan.addKid("Gus"), "BUCK")[0], "hello Gus".getBytes(StandardCharsets.UTF_8));
        String fayId = dan.addKid("Fay");
        dan.storeInApp();
        ActivityController<MainContainerActivity> controller = Robolectric.buildActivity(MainContainerActivity.class).setup();
        TestApp.tap(controller.get(), R.id.sdm_left_button);
        ViewGroup shown = (ViewGroup) controller.get().findViewById(R.id.pagerConnectedToys);
        // The left button opens the carousel, and it must hold two pages before the recreation.
        idleUntil("both toys in the carousel", () -> shown.getChildCount() == 2);
        // Recreated as on a rotation: the pages come back with their toys.
        Activity main = controller.recreate().get();
        TestApp.tap(main, R.id.sdm_left_button);
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.pagerConnectedToys);
        View edit = pager.getChildAt(0).findViewById(R.id.buttonEdit);
        // Both pages still show an edit button, so each page came back with its toy.
        assertTrue(edit.isShown() && pager.getChildAt(1).findViewById(R.id.buttonEdit).isShown());
        edit.performClick();
        TestApp.settle();
        // And again with the dialog up.
        main = controller.recreate().get();
        TestApp.settle();

        // The kid dialog is a support fragment tagged "dialog", restored by the second recreation.
        SelectKidDialog dialog = (SelectKidDialog) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dialog");
        AdapterView<?> kids = (AdapterView<?>) dialog.getView().findViewById(R.id.listView);
        int fay = 0;
        // Scans the adapter for Fay's id, since the test does not fix the order of kids in the
        // dialog.
        while (!((com.calmemex.toymail.model.Kid) kids.getItemAtPosition(fay)).getId().equals(fayId)) {
            fay++;
        }
        kids.performItemClick(null, fay, fay);
        idleUntil("a toy given to Fay", () -> toys(dan).toString().contains(fayId));
        // Each message stays with the kid it was sent to.
        List<String> kidsOfSent = new ArrayList<>();
        // The sent entries must still name Eli then Gus after the toy moved.
        for (JsonElement sent : dan.get("/message/appmailbox").getAsJsonArray("sent")) {
            kidsOfSent.add(sent.getAsJsonObject().get("kid").getAsString());
        }
        assertEquals(Arrays.asList("Eli", "Gus"), kidsOfSent);
    }

    @Test
    public void carouselPagesComeInAnyOrderAndFollowTheToyList() {
        // Null arguments suffice because only page bookkeeping is used. Requesting page 2 before
        // page 0 shows pages need not come in order.
        ToysFragmentPagerAdapter adapter = new ToysFragmentPagerAdapter(null, null);
        adapter.addAll(Arrays.asList(new Toy(), new Toy(), new Toy()));
        Fragment last = adapter.getItem(2);
        // Asking again for a page already made returns the same fragment.
        assertSame(last, adapter.getItem(2));
        Fragment first = adapter.getItem(0);

        adapter.addAll(Arrays.asList(new Toy(), new Toy()));
        // A fresh addAll drops the earlier pages, so position 0 is rebuilt as a new fragment.
        assertNotSame(first, adapter.getItem(0));
    }
}
