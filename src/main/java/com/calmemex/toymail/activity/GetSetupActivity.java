/*
 * Drives toy setup: it shows an intro screen, or the Wi-Fi form when opened from settings, and
 * hands the Wi-Fi credentials to the BlinkupController to flash the toy. It tells the controller
 * to open BlinkupCompleteActivity afterwards and listens for that activity's local broadcast;
 * success stores the device id, agent URL and model and opens a kid chooser, while failure raises
 * a counter that picks an escalating message. Choosing a listed kid, or coming back with a new kid
 * held in the session, sends createToy with the stored values. Any parsed createToy response also
 * reloads kids and toys, and the receiver lives from onCreate to onDestroy.
 */
package com.calmemex.toymail.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.drarevel.blinkup.BlinkupController;
import com.calmemex.toymail.R;
import com.calmemex.toymail.controller.ParserController;
import com.calmemex.toymail.fragment.AddKidFragment;
import com.calmemex.toymail.fragment.GetSetupFragment;
import com.calmemex.toymail.fragment.KidChooserDialog;
import com.calmemex.toymail.fragment.WifiConfigFragment;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.response.CreateToyResponse;
import com.calmemex.toymail.server.RequestController;

import java.util.ArrayList;

public class GetSetupActivity extends ToymailActivity implements GetSetupFragment.GetSetupCallbackListener,
        WifiConfigFragment.WifiConfigCallbackListener, KidChooserDialog.KidChooserDialogListener, AddKidFragment.AddKidListener {

    private final static String TAG = "GetSetupActivity";

    private BlinkupController blinkup;
    /**
     * Failed BlinkUp attempts in this activity instance; it chooses which failure message appears,
     * is not saved, and starts at zero after any recreation.
     */
    private int mCountFail;

    /**
     * Set from the success broadcast and kept across recreation through the saved state; createToy
     * sends all three, so they must be set before a kid is chosen.
     */
    private String deviceId, agentUrl, model;
    /**
     * Replaced each time toy creation starts; the response and error handlers dismiss it.
     */
    private ProgressDialog mProgressDialog;

    private FragmentManager fm;
    /**
     * True when the launching intent has the extra_from_settings key at all, whatever its value;
     * it changes the title and skips the intro screen.
     */
    private boolean calledFromSettings;
    private ArrayList<Kid> kids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_setup);
        fm = getFragmentManager();
        blinkup = BlinkupController.getInstance();

        // Names the activity the shared controller opens once flashing ends; that activity reports
        // back through the broadcast registered below.
        blinkup.intentBlinkupComplete = new Intent(this, BlinkupCompleteActivity.class);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("extra_from_settings")) {
                calledFromSettings = true;
            }
        }

        TextView txtViewTitle = (TextView) findViewById(R.id.titleTxtView);
        if (calledFromSettings) {
            txtViewTitle.setText(getString(R.string.connect_mailman));
        } else {
            txtViewTitle.setText(getString(R.string.get_setup));
        }
        kids = new ArrayList<>();
        mCountFail = 0;

        // Registered for the whole life of the activity rather than only while visible, so a
        // result sent while BlinkupCompleteActivity is on top still arrives here.
        LocalBroadcastManager.getInstance(this).registerReceiver(blinkupFinishedReceiver,
                new IntentFilter("com.calmemex.toymail.BlinkupFinishedFilter"));
        // After recreation the fragment manager restores the screens the flow had reached.
        if (savedInstanceState == null && calledFromSettings) {
            // Added without a back stack entry, so Back from this form goes to the default
            // handling and leaves the activity.
            Fragment wifiConfigFragment = WifiConfigFragment.newInstance();
            FragmentTransaction transaction = fm.beginTransaction().add(R.id.setup_frag_container, wifiConfigFragment, WifiConfigFragment.class.getSimpleName());
            transaction.commit();
        } else if (savedInstanceState == null) {
            // Normal launch starts at the intro screen; onBackPressed asks for confirmation while
            // it is visible.
            Fragment newInstanceFragment = GetSetupFragment.newInstance();
            FragmentTransaction transaction = fm.beginTransaction().add(R.id.setup_frag_container, newInstanceFragment, GetSetupFragment.class.getSimpleName());
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(blinkupFinishedReceiver);
    }

    /**
     * Saves the device ID, agent URL, model and whether the screen was opened from settings.
     *
     * @param outState A bundle that will be saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the last deviceID, agentURL, and model in case they are needed later.
        outState.putString("extra_agentUrl", agentUrl);
        outState.putString("extra_model", model);
        outState.putString("extra_device_id", deviceId);
        outState.putBoolean("extra_from_settings", calledFromSettings);
    }

    /**
     * This function is called after the activity starts from a previously saved state and restores
     * saved values of device ID, agent URL, model and the settings flag.
     *
     * @param savedInstanceState A previously saved mBundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the restored settings flag does not change the title or first
        // fragment; the device values are what a later createToy needs.
        super.onRestoreInstanceState(savedInstanceState);

        // Restore device id, agent url and model if needed.
        if (savedInstanceState.containsKey("extra_agentUrl"))
            agentUrl = savedInstanceState.getString("extra_agentUrl");
        if (savedInstanceState.containsKey("extra_model"))
            model = savedInstanceState.getString("extra_model");
        if (savedInstanceState.containsKey("extra_device_id"))
            deviceId = savedInstanceState.getString("extra_device_id");
        if (savedInstanceState.containsKey("extra_from_settings"))
            calledFromSettings = savedInstanceState.getBoolean("extra_from_settings");
    }


    /**
     * Adds the chooser only when one with its tag is not already visible, so a repeated success
     * broadcast does not stack two dialogs; commitAllowingStateLoss lets the add go through even
     * after the state was saved, but such a dialog is not restored on recreation.
     */
    private void showKidsDialog() {
        Fragment f = fm.findFragmentByTag(KidChooserDialog.class.getSimpleName());
        if (f != null && f.isVisible()) {
            // Chooser is already showing
        } else {
            KidChooserDialog kidsDialog = KidChooserDialog.newInstance();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(kidsDialog, KidChooserDialog.class.getSimpleName());
            transaction.commitAllowingStateLoss();
        }
    }


    /**
     * Broadcasts with no extras are ignored, and a missing extra_success counts as a failure.
     */
    private BroadcastReceiver blinkupFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean success = extras.getBoolean("extra_success", false);
                if (success) {
                    agentUrl = extras.getString("extra_agentUrl");
                    deviceId = extras.getString("extra_device_id");
                    model = extras.getString("extra_model");
                    showKidsDialog();
                } else {
                    // Raised before the message is built: the first failure shows message 1, the
                    // second message 2, and every later one message 3.
                    mCountFail++;
                    showBlinkupTimeoutError();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the BlinkUp controller first, whatever its request code; the check
        // below only chooses a log line.
        blinkup.handleActivityResult(this, requestCode, resultCode, data);
        if (requestCode == 200) {
            Log.d(TAG, "onactivityresult success");
        } else {
            Log.d(TAG, "onactivityresult error");
        }
    }

    @Override
    public void optionChosen(int option) {
        switch (option) {
            case GetSetupFragment.OPTION_GOT_MAILMAN:
                // Replaces the intro with the Wi-Fi form and records it on the back stack, so Back
                // returns to the intro, where onBackPressed asks before leaving.
                Fragment wifiConfigFragment = WifiConfigFragment.newInstance();
                FragmentTransaction transaction = fm.beginTransaction().replace(R.id.setup_frag_container, wifiConfigFragment, WifiConfigFragment.class.getSimpleName());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case GetSetupFragment.OPTION_I_KNOW_KID:
                // Starts the invite screen without finishing, so Back returns to this activity.
                Intent intent = new Intent(this, ActivityQuickSetupInviteFriends.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Confirmation applies only while the intro is visible; elsewhere Back pops the back stack
        // or, with nothing on it, closes the activity.
        Fragment f = fm.findFragmentByTag(GetSetupFragment.class.getSimpleName());
        if (f != null && f.isVisible()) {
            showExitConfirmation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void startBlinkupProcess(String wifiName, String wifiPass, boolean is24GHzNetwork) {
        // Flashing runs in the controller with this activity as context; server errors come back
        // through errorHandler and completion through the activity set in onCreate.
        blinkup.setupDevice(this, wifiName, wifiPass, "YOUR_BLINKUP_PLAN_ID", is24GHzNetwork, errorHandler);
    }

    /**
     * A server error from setupDevice means flashing never starts, so the user is told here.
     */
    private BlinkupController.ServerErrorHandler errorHandler = new BlinkupController.ServerErrorHandler() {
        @Override
        public void onError(String errorMsg) {
            Log.d(TAG, "error when connecting toy");
            Utils.showLongToast(null, GetSetupActivity.this, errorMsg);
        }
    };


    private void showExitConfirmation() {
        // Yes finishes the activity; No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert))
                .setMessage(getString(R.string.confirm_exit_setup))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GetSetupActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Consumes a kid held in the session's new-kid slot: it starts toy creation for that kid and
     * clears the slot so the same kid is not used twice. Returns whether one was found.
     */
    public boolean isKidAdded() {
        Kid child = ApplicationController.getInstance().getSession().getNewKid();
        if (child != null) {
            onKidAdded(child);
            ApplicationController.getInstance().getSession().setNewKid(null);
            return true;
        }
        return false;
    }

    @Override
    public void onAddKidPressed() {
        // Kid creation happens in AddKidActivity; this screen picks up the result from the session
        // in onStart when it becomes visible again.
        Intent i = new Intent(getApplicationContext(), AddKidActivity.class);
        startActivity(i);
    }

    @Override
    public void onKidSelected(int position) {
        // position indexes the session's getMyKids list, so the chooser must present the kids in
        // that same order.
        Kid kid = ApplicationController.getInstance().getSession().getMyKids().get(position);
        mProgressDialog = Utils.showProgressDialog(this, false, null);
        // Sends the device values kept from the success broadcast or restored state.
        RequestController.createToy(deviceId, agentUrl, model, kid.getId(), onToyAdded(), onAddToyError());
    }

    @Override
    public void onKidAdded(Kid kid) {
        // Same request as onKidSelected, using the given kid's id directly.
        mProgressDialog = Utils.showProgressDialog(this, false, null);
        RequestController.createToy(deviceId, agentUrl, model, kid.getId(), onToyAdded(), onAddToyError());
    }

    @Override
    public void onAddKidError(String error) {
        Log.d(TAG, "toy not added!!!");
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Dialog d = Utils.getInformationDialog(getString(R.string.error), error, this);
        d.setOwnerActivity(this);
        d.show();
    }

    @Override
    public void onUpdateKidError(String error) {
        Log.d(TAG, "toy not updated!!!");
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Dialog d = Utils.getInformationDialog(getString(R.string.error), error, this);
        d.setOwnerActivity(this);
        d.show();
    }

    @Override
    public void onKidUpdated(String selectedKidId) {

    }

    /**
     * An HTTP success is not enough: the parsed body decides between the success dialog, whose OK
     * finishes the activity, and the error dialog, which leaves the user here.
     */
    private Response.Listener<String> onToyAdded() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ParserController p = new ParserController();
                CreateToyResponse createdToyResponse = p.parseCreateToyResponse(response);
                if (createdToyResponse.isSuccessfull()) {
                    Log.d(TAG, "toy added!!!" + response);
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    new AlertDialog.Builder(GetSetupActivity.this)
                            .setTitle(getString(R.string.blinkup_success))
                            .setMessage(getString(R.string.toy_created_successfully))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GetSetupActivity.this.finish();
                                }
                            }).show();
                } else {
                    handleToyCreationError(getString(R.string.error_adding_toy));
                }
                // Runs after either parsed outcome, so the session's kid and toy lists are
                // reloaded even when creation was refused.
                ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
                ApplicationController.getInstance().reloadToys();
            }
        };
    }

    private Response.ErrorListener onAddToyError() {
        return new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure: same error dialog as a refused creation, but no reload.
                handleToyCreationError(getString(R.string.error_adding_toy));
                Crashlytics.log(TAG);
                Crashlytics.setString("Function", "onAddToyError");
                Crashlytics.logException(error);
            }
        };
    }

    /**
     * Dismisses the progress dialog and shows the message; the activity stays open.
     */
    private void handleToyCreationError(String errorMessage) {
        Log.d(TAG, "toy not added!!!");
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Dialog d = Utils.getInformationDialog(getString(R.string.error), errorMessage, this);
        d.setOwnerActivity(this);
        d.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs when the user returns from AddKidActivity, which is when a newly added
        // kid is picked up.
        isKidAdded();
    }

    public void showBlinkupTimeoutError() {

        TextView msgBox = new TextView(GetSetupActivity.this);
        int padding_in_px = this.getResources().getDimensionPixelSize(R.dimen.padding_3);
        msgBox.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
        SpannableString spannedString;

        // mCountFail is at least 1 here because the receiver raises it first; a value of 3 or more
        // uses the last message, which alone gets its email addresses turned into links.
        switch (mCountFail) {
            case 1:
                spannedString = new SpannableString(getText(R.string.blinkup_fail_1));
                break;
            case 2:
                spannedString = new SpannableString(getText(R.string.blinkup_fail_2));
                break;
            default:
                spannedString = new SpannableString(getText(R.string.blinkup_fail_3));
                Linkify.addLinks(spannedString, Linkify.EMAIL_ADDRESSES);
                break;
        }
        msgBox.setText(spannedString);
        // Makes the linkified email addresses respond to taps.
        msgBox.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        // Not cancelable, so only the OK button closes the dialog.
        builder.setView(msgBox)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
