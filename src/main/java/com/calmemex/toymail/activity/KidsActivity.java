/*
 * Shows the connected-friends screen: the activity hosts a single KidsFragment in its container
 * and routes the user's actions to it and to the ApplicationController singleton. Menu items and
 * the fragment's add-kid callback open AddKidActivity, while the remove-contact item switches the
 * fragment into remove mode. Removing a kid or a friend goes through a confirmation dialog whose
 * OK button updates the controller first and then the fragment. While the activity is started, a
 * local broadcast for a successful kid removal makes the controller reload all kids.
 */
package com.calmemex.toymail.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.calmemex.toymail.R;
import com.calmemex.toymail.fragment.KidsFragment;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;

public class KidsActivity extends Activity implements KidsFragment.KidsCallbackListener {

	/**
	 * Intent extra key carrying the id of the kid to edit; gotoEditKid sets it, whereas the plain
	 * add-kid launches send no extras.
	 */
	public static final String EXTRA_KID_ID ="KidsActivity.KID_ID";
	private ActionBar mActionBar;
	private Fragment mFragment;
	private FragmentManager fm; 
	private Kid mKidInEdition;
	private boolean showAddKidAsMainScreen;
	private BroadcastReceiver mKidRemovedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_kids);
		// Only the presence of the extra_add_kid key matters here; its value is never read.
		final Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("extra_add_kid")){
				showAddKidAsMainScreen = true;
			}	
		}

		// The action bar must be fetched before setHeaderText, which dereferences it; the home
		// icon is hidden and the up arrow shown instead.
		mActionBar = getActionBar();
		setHeaderText(getString(R.string.connected_friends));
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		fm = getFragmentManager();		
		// The fragment is tagged with its class's simple name, so it can be looked up by that tag
		// later; after recreation the fragment manager has restored it.
		mFragment = fm.findFragmentByTag(KidsFragment.class.getSimpleName());
		if (mFragment == null) {
			mFragment = KidsFragment.newInstance();
			final FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.kids_frag_container, mFragment, KidsFragment.class.getSimpleName());
			// commitAllowingStateLoss lets the add go through even if state was already saved, at
			// the cost that such an add is not kept in the saved state.
			transaction.commitAllowingStateLoss();
		}
		
	   	
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.kids_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.action_add_kid:
			Intent i = new Intent(getApplicationContext(),
					AddKidActivity.class);
			startActivity(i);		
			ret = true;
			break;
		case R.id.action_remove_contact:
			((KidsFragment)mFragment).toggleRemoveMode();
			ret=true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		break;
		}

		return ret;

	}	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so reloads happen only while the
		// activity is visible; removals broadcast while it is stopped are not seen here.
		LocalBroadcastManager.getInstance(this).registerReceiver(mKidRemovedBroadcastReceiver,
				new IntentFilter("com.calmemex.toymail.RemoveKidSuccess"));		
	}
	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mKidRemovedBroadcastReceiver);
	}

	public void gotoEditKid(Kid kid) {
		mKidInEdition = kid;
		final Intent intent = new Intent(this, AddKidActivity.class);
		intent.putExtra(EXTRA_KID_ID, kid.getId());
		startActivity(intent);
	}

	@Override
	public void onAddKidSelected() {
		Intent i = new Intent(getApplicationContext(),
				AddKidActivity.class);
		startActivity(i);
		
	}

	public void setHeaderText(String text) {
		mActionBar.setTitle(text);
	}

	public void removekid(final Kid pKid) {
		final AlertDialog alertDialog = Utils.getDialogWithOptions(pKid.getName(), getString(R.string.remove_kid_confirmation),
				this, getString(R.string.ok), getString(R.string.cancel), new Utils.AlertDialogPositiveBtnListener() {
			
					@Override
					public void performAction() {
						// The controller removal is requested first, then the kid is dropped from
						// the fragment straight away instead of waiting for the success broadcast.
						ApplicationController.getInstance().removekid(pKid.getId());
						((KidsFragment)mFragment).removeKid(pKid.getId());
					}
				}, new Utils.AlertDialogNegativeBtnListener() {
					
					@Override
					public void performAction(DialogInterface dialog) {
						dialog.dismiss();						
					}
				});
		alertDialog.show();
		
	}

	public void removeFriend(final String pGuardianId, String pGuardianName) {
		final AlertDialog alertDialog = Utils.getDialogWithOptions(pGuardianName, getString(R.string.remove_friend_confirmation),
				this, getString(R.string.ok), getString(R.string.cancel), new Utils.AlertDialogPositiveBtnListener() {
			
					@Override
					public void performAction() {
						ApplicationController.getInstance().removefriend(pGuardianId);	
						// After the friend is removed, the list of own and friends' kids is
						// reloaded and the fragment is told to drop that guardian.
						ApplicationController.getInstance().reloadKids(Kid.TYPE_MY_AND_FRIEND_KIDS);
						((KidsFragment)mFragment).removeFriend(pGuardianId);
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
