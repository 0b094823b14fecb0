/*
 * Lets a user search for other users during quick setup and send them friend invitations from the
 * results. Typed text goes to the filter, whose performFiltering starts a server search through
 * ApplicationController. The reply arrives later at mSearchResponseListener, which adds the
 * returned users to the adapter. When the adapter reports an add-friend click, mAddFriendListener
 * shows a progress dialog and asks ApplicationController to add that user. The outcome comes back
 * as one of two local broadcasts, registered in onCreate and unregistered in onDestroy, whose
 * receivers close the dialog and show a toast.
 */
package com.calmemex.toymail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.QuickSetupFindFriedsAutoCompleteAdapter;
import com.calmemex.toymail.listener.ResponseListener;
import com.calmemex.toymail.model.UserProfile;
import com.calmemex.toymail.other.AddFriendListener;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.view.ToymailAutoCompleteSearchView;

import java.util.ArrayList;
import java.util.List;

public class ActivityQuickSetupInviteFriends extends Activity {

    private ToymailAutoCompleteSearchView toymailAutoCompleteSearchView;
    private Button buttonAllDone;
    private QuickSetupFindFriedsAutoCompleteAdapter adapter;
    /**
     * Supplies the values and count that performFiltering reports; users returned by the search
     * are added to the adapter, not to this list.
     */
    private ArrayList<UserProfile> resultList = new ArrayList<UserProfile>();
    private AddFriendListener mAddFriendListener = new AddFriendListener() {

        @Override
        public void onAddFriendButtonClicked(final UserProfile user) {
            // The dialog is shown before the request starts, so it stays up until friendAdded or
            // friendNotAdded dismisses it.
            showProgressDialog();
            ApplicationController.getInstance().addfriends(user.getId());
        }
    };

    private ResponseListener mSearchResponseListener = new ResponseListener() {

        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(final Object response) {
            // A null response is ignored; a non-null one must be a List of UserProfile, because it
            // is cast without a check.
            if (response != null) {
                adapter.addAll((List<UserProfile>) response);
            }
        }

        @Override
        public void onError(Object response) {

        }
    };

    private Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults mFilterResults = new FilterResults();
            // Android runs performFiltering on a worker thread. A null constraint skips the search
            // and returns empty results. Otherwise searchUsers only starts the request, so the
            // values returned here are whatever resultList holds at that moment, not the new
            // matches.
            if (constraint != null) {
                ApplicationController.getInstance().searchUsers(
                        constraint.toString(), mSearchResponseListener);
                mFilterResults.values = resultList;
                mFilterResults.count = resultList.size();
            }

            return mFilterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

        }
    };
    private Dialog mProgressDialog;

    private void showProgressDialog() {
        // The dialog is created once and then reused: later invites show the same instance again
        // only if it is not already on screen, so repeated taps never stack dialogs.
        if (mProgressDialog == null) {
            mProgressDialog = Utils.showProgressDialog(this, false,
                    getString(R.string.sending_invitation));
        } else {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    private void showMessage(int msg) {
        Toast.makeText(this, msg, 2000).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_setup_invite_friends);

        toymailAutoCompleteSearchView =
                (ToymailAutoCompleteSearchView) findViewById(R.id.searchViewFriendsQuickSetup);
        buttonAllDone = (Button) findViewById(R.id.buttonAllDone);

        adapter = new QuickSetupFindFriedsAutoCompleteAdapter(this, filter, mAddFriendListener);
        toymailAutoCompleteSearchView.setAdapter(adapter);

        // Returning false leaves the editor action to the view's default handling.
        toymailAutoCompleteSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        buttonAllDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registration is paired with unregistration in onDestroy, so the outcome of an invite
        // still closes its progress dialog when it arrives while the screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                friendAdded,
                new IntentFilter("com.calmemex.toymail.AddFriendSuccess")
        );
        LocalBroadcastManager.getInstance(this).registerReceiver(
                friendNotAdded,
                new IntentFilter("com.calmemex.toymail.AddFriendError")
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendAdded);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendNotAdded);
    }

    private BroadcastReceiver friendAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on success: closes the progress dialog, then confirms that the invite was sent.
            dismissDialog();
            showMessage(R.string.friend_invite_sent_successfully);
        }
    };

    private void dismissDialog() {
        // Does nothing if no invite has created the dialog yet, or if it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private BroadcastReceiver friendNotAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every error broadcast is reported as the user already being connected, whatever the
            // cause.
            dismissDialog();
            showMessage(R.string.user_already_connected);
        }
    };
}
