/*
 * Hosts AddKidFragment either to add a new kid or to edit an existing one, depending on whether
 * the launching intent carries a KidsActivity.KID_ID extra. In edit mode the kid is looked up in
 * the session by id, serialized to JSON with Gson and passed to the fragment with an edit flag;
 * edit mode also adds a remove action to the options menu. The fragment reports back through the
 * AddKidListener callbacks. On success this activity updates the session or broadcasts a reload
 * event locally and then goes back; on failure it shows an error dialog. Removing a kid asks for
 * confirmation, then calls ApplicationController and finishes.
 */
package com.calmemex.toymail.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.calmemex.toymail.R;
import com.calmemex.toymail.fragment.AddKidFragment;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;

import java.util.ArrayList;

public class AddKidActivity extends FragmentActivity implements AddKidFragment.AddKidListener {

    private static final String LOG_TAG = "Debug";
    /**
     * The kid being edited. It is null while adding a kid, or when the id matches no kid in the
     * session; removekid acts only when it is non-null and has a non-empty id.
     */
    private Kid mKidInEdition;
    private Session mSession;
    private ImageButton mButtonRemoveKid;
    /**
     * Set in onCreate before the options menu is built, so onCreateOptionsMenu can decide whether
     * to inflate the remove action.
     */
    private boolean editMode;
    private FragmentManager fm;
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_kid);

        // The action bar must be fetched before setHeaderText, which writes the title through
        // mActionBar.
        mActionBar = getActionBar();
        setHeaderText(getString(R.string.add_kid));
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        Fragment addKidFragment = new AddKidFragment();
        Intent in = getIntent();
        // getKid reads this session, so it has to be loaded before either branch below calls
        // getKid.
        mSession = ApplicationController.getInstance().getSession();

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would duplicate it.
        fm = getFragmentManager();
        if (savedInstanceState == null) {

            // Do we need to edit a Kid
            if ((in.getExtras() != null) && in.getExtras().containsKey("KidsActivity.KID_ID")) {
                // This is to edit a kid
                editMode = true;
                Log.d(LOG_TAG, "AddKidActivity: Kid's gonna be edited");

                String kidId = in.getStringExtra("KidsActivity.KID_ID");
                Bundle args = new Bundle();
                Gson gson = new Gson();

                // The Kid we need to edit
                mKidInEdition = getKid(kidId);
                // The kid reaches the fragment as a JSON string under the key "kid", with "edit"
                // set to true.
                String jsonKid = gson.toJson(mKidInEdition);
                args.putString("kid", jsonKid);
                args.putBoolean("edit", true);
                addKidFragment.setArguments(args);

                Log.d(LOG_TAG, "AddKidActivity: Finished adding the arguments");

            } else {
                // This is to add a new kid
                editMode = false;
            }

            // commitAllowingStateLoss lets the commit go through even after state has been saved,
            // at the cost that the transaction may not be restored.
            getSupportFragmentManager().beginTransaction().add(R.id.container, addKidFragment).commitAllowingStateLoss();
        } else if (in.hasExtra("KidsActivity.KID_ID")) {
            // Recreated while editing: the restored fragment keeps its kid, and so does the screen.
            editMode = true;
            mKidInEdition = getKid(in.getStringExtra("KidsActivity.KID_ID"));
        }
    }

    /**
     * Linear search over the session's kids for an exact id match; returns null when none matches.
     * kidId must be non-null because compareTo is called on it.
     */
    protected Kid getKid(String kidId) {
        Log.d(LOG_TAG, "AddKidActivity: Getting kid's information");
        int i;
        Kid currentKid;
        // For example, with kids whose ids are "a" and "b", getKid("b") checks index 0, fails, and
        // returns the kid at index 1; getKid("c") checks both and returns null.
        for (i = 0; i < mSession.getMyKids().size(); i++) {
            currentKid = mSession.getMyKids().get(i);
            if (kidId.compareTo(currentKid.getId()) == 0) {
                return currentKid;
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (editMode) {  //only show remove kid if we are in edit mode
            getMenuInflater().inflate(R.menu.add_kid_activity_actions, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove_kid:
                removekid();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void removekid() {
        Log.d(LOG_TAG, "AddKidActivity: Kid's gonna be removed");
        AlertDialog alertDialog;
        // Without a loaded kid and its id there is nothing to remove, so no dialog opens.
        if (mKidInEdition != null && !TextUtils.isEmpty(mKidInEdition.getId())) {
            alertDialog =
                    Utils.getDialogWithOptions(mKidInEdition.getName(), getString(R.string.remove_kid_confirmation), this,
                            getString(R.string.ok), getString(R.string.cancel),
                            new Utils.AlertDialogPositiveBtnListener() {

                                @Override
                                public void performAction() {
                                    // Confirming sends the removal request, pops the top
                                    // back-stack entry of fm if there is one, and then finishes
                                    // the activity.
                                    ApplicationController.getInstance().removekid(mKidInEdition.getId());
                                    if (fm.getBackStackEntryCount() > 0) {
                                        fm.popBackStack();
                                    }
                                    finish();
                                }
                            }, new Utils.AlertDialogNegativeBtnListener() {

                                @Override
                                public void performAction(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
            alertDialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onKidAdded(Kid kid) {
        Log.d(LOG_TAG, "AddKidActivity: Kid's added, now lets update the list of kids");
        Session session = ApplicationController.getInstance().getSession();
        // The new kid is appended to the session's list. The list is written back and the kid is
        // recorded as the newest one before listeners are told through the KiddAdded local
        // broadcast.
        ArrayList<Kid> kids = session.getKids();
        kids.add(kid);
        session.setKids(kids);
        ApplicationController.getInstance().setSession(session);
        ApplicationController.getInstance().getSession().setNewKid(kid);
        Intent intent = new Intent("com.calmemex.toymail.KiddAdded");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message onKidAdded!");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        // Going back closes this screen only after the broadcast has been sent.
        onBackPressed();
    }

    @Override
    public void onAddKidError(String error) {
        Log.d(LOG_TAG, "AddKidActivity: Error, couldnt add kid");
        // Shows a fixed error message owned by this activity, whatever error text the fragment
        // passed in.
        Dialog dialog =
                Utils.getInformationDialog(getString(R.string.error),
                                getString(R.string.cant_add_kid), this
                );
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    @Override
    public void onUpdateKidError(String error) {
        Log.d(LOG_TAG, "AddKidActivity: Error, couldnt update kid");
        Dialog dialog = Utils.getInformationDialog(getString(R.string.error), getString(R.string.cant_update_kid), this);
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    @Override
    public void onKidUpdated(String error) {
        Log.d(LOG_TAG, "AddKidActivity: Kid's updated");
        // Unlike onKidAdded, this does not change the session; it only broadcasts
        // MyKidListReloaded and goes back.
        Intent intent = new Intent("com.calmemex.toymail.MyKidListReloaded");
        // You can also include some extra data.
        intent.putExtra("message", "This is my message onKidUpdated!");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        onBackPressed();

    }

    public void setHeaderText(String text) {

        mActionBar.setTitle(text);
    }

    public void setRemoveKidButtonEnabled(boolean enabled) {
        // Shows or hides mButtonRemoveKid; when that field is null, the call does nothing.
        if (mButtonRemoveKid != null) {
            mButtonRemoveKid.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }
}
