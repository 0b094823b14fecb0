/*
 * Lets the user search other users by name and send friend invites from the result list. A
 * submitted query of at least three characters goes to ApplicationController.searchUsers with this
 * activity as listener, and onResponse fills the adapter with the returned profiles. Tapping add
 * on a row shows a progress dialog and asks the controller to add that user; the outcome comes
 * back as a local success or error broadcast, which closes the progress dialog and shows a message
 * in one reused alert dialog.
 */
package com.calmemex.toymail.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.SearchFriendsAdapter;
import com.calmemex.toymail.listener.ResponseListener;
import com.calmemex.toymail.model.UserProfile;
import com.calmemex.toymail.other.AddFriendListener;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;

import java.util.ArrayList;

public class SearchFriendsActivity extends ToymailActivity implements
		ResponseListener {

	private ProgressDialog mProgressDialog;
	private SearchFriendsAdapter mSearchAdapter;
	private AlertDialog mAlertDialog;

	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy, so they stay active
	 * for the activity's whole lifetime, including while it is in the background.
	 */
	private BroadcastReceiver friendAdded = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			dismissDialog();
			showMessage(getString(R.string.friend_invite_sent_successfully));
		}
	};

	private BroadcastReceiver friendNotAdded = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			dismissDialog();
			showMessage(getString(R.string.user_already_connected));
		}
	};

	public void initialize() {
		setContentView(R.layout.activity_search_friends);
		final TextView title = (TextView) findViewById(R.id.titleTxtView);
		title.setText(R.string.search_for_them);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();

		final ListView listview = (ListView) findViewById(R.id.ListViewSearchFriends);
		mSearchAdapter = new SearchFriendsAdapter(this,
				new AddFriendListener() {

					@Override
					public void onAddFriendButtonClicked(UserProfile userProfile) {
						// The progress dialog is created on the first invite and shown again for
						// later ones while the request is sent.
						if (mProgressDialog == null) {
							mProgressDialog = Utils.showProgressDialog(
									SearchFriendsActivity.this, false,
									getString(R.string.sending_invitation));
						} else {
							mProgressDialog.show();
						}
						ApplicationController.getInstance().addfriends(
								userProfile.getId());
					}

				});
		listview.setEmptyView(findViewById(R.id.textViewEmpty));
		listview.setAdapter(mSearchAdapter);

		final SearchView searchview = (SearchView) findViewById(R.id.searchViewFindFriends);

		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				boolean ret = false;
				// A query shorter than three characters, e.g. "ab", only shows an error dialog and
				// returns false, which lets the SearchView run its default action; a longer one
				// starts a search and reports the submit as handled.
				if (query.length() < 3) {
					getInformationDialog("Error", "Few characters").show();
				} else {
					searchName(query);
					ret = true;
				}
				return ret;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				return false;
			}

		};
		searchview.setOnQueryTextListener(queryTextListener);

		LocalBroadcastManager.getInstance(this).registerReceiver(friendAdded,
				new IntentFilter("com.calmemex.toymail.AddFriendSuccess"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				friendNotAdded,
				new IntentFilter("com.calmemex.toymail.AddFriendError"));
		// Built once with an empty message; showMessage swaps in the text for each add-friend
		// result.
		mAlertDialog = getInformationDialog(getString(R.string.app_name), "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(friendAdded);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(friendNotAdded);
	}

	private void dismissDialog() {
		// The progress dialog is null until the first invite, so a result broadcast before that
		// leaves nothing to dismiss.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private AlertDialog getInformationDialog(String title, String message) {
		return Utils.getInformationDialog(title, message, this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(Object obj) {
		// Casting null succeeds, so a null response reaches the check below and leaves the list as
		// it is.
		ArrayList<UserProfile> searchResult = (ArrayList<UserProfile>) obj;

		if (obj != null) {
			mSearchAdapter.addAll(searchResult);
		}
	}

	@Override
	public void onError(Object obj) {
	}

	private void searchName(String name) {
		// This activity is the ResponseListener, so results arrive in onResponse and failures in
		// onError.
		ApplicationController.getInstance().searchUsers(name, this);
	}

	private void showMessage(String message) {
		if (mAlertDialog != null) {
			mAlertDialog.setMessage(message);
			// Showing a dialog on a finishing activity's window can fail, so the message is
			// dropped in that case.
			if (!isFinishing()) {
				mAlertDialog.show();
			}
		}
	}
}
