/*
 * Lists the kid and toy pairs from the current session and lets the user open a pair's toymails or
 * remove a kid or friend. Loading is driven by local broadcasts. Add and remove successes make
 * deleteReceiver ask ApplicationController to reload all kids, and KidListReloaded or
 * MessagesLoaded make reloadReceiver rebuild the adapter from the session. Both receivers also
 * close the removal progress dialog. They are registered in onCreateView and unregistered in
 * onDestroyView, so they only run while the view exists.
 */
package com.calmemex.toymail.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.calmemex.toymail.R;
import com.calmemex.toymail.activity.MainContainerActivity;
import com.calmemex.toymail.adapter.ConnectedKidsAdapter;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.KidAndToy;
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;

import java.util.ArrayList;

public class ConversationFragment extends Fragment implements ConnectedKidsAdapter.ConnnectedKidsOptionsListener {

    private String LOG_TAG = "ConversationFragment";

    private View mContentView = null;

    /**
     * Null until onCreateView creates it, which is why toggleEditMode and reloadKids check it.
     */
    private ConnectedKidsAdapter mAdapter = null;

    /**
     * Created on the first removal and reused for later ones.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only requests toymails. The list itself is filled later, when a broadcast reaches
        // reloadReceiver.
        ApplicationController.getInstance().getToymails();
    }

    public static Fragment newInstance() {

        return new ConversationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         mContentView = inflater.inflate(R.layout.fragment_conversation, container, false);

        // The fragment passes itself so the adapter's remove buttons reach
        // onClickRemoveFriendButtonListener.
        mAdapter = new ConnectedKidsAdapter(getActivity(), this);
        final ListView listView = (ListView)mContentView.findViewById(R.id.listViewKidsConnected);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showToyMailsfromKid(mAdapter.getItem(i));
            }
        });

        // deleteReceiver handles add and remove successes by asking for a kid reload.
        // reloadReceiver handles reload and messages-loaded broadcasts by rebuilding the list from
        // the session. These registrations happen on every onCreateView and end in onDestroyView.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(deleteReceiver, new IntentFilter("com.calmemex.toymail.RemoveFriendSuccess"));
        manager.registerReceiver(deleteReceiver, new IntentFilter("com.calmemex.toymail.RemoveKidSuccess"));
        manager.registerReceiver(deleteReceiver, new IntentFilter("com.calmemex.toymail.RemoveFriendSuccess"));
        manager.registerReceiver(deleteReceiver, new IntentFilter("com.calmemex.toymail.AddFriendSuccess"));
        manager.registerReceiver(reloadReceiver, new IntentFilter("com.calmemex.toymail.KidListReloaded"));
        manager.registerReceiver(reloadReceiver, new IntentFilter("com.calmemex.toymail.MessagesLoaded"));

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toymails are requested again on each resume, in addition to the request made in
        // onCreate.
        ApplicationController.getInstance().getToymails();

    }

    /**
     * Each onCreateView registers the receivers again, so they go with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(deleteReceiver);
        manager.unregisterReceiver(reloadReceiver);
    }

    /**
     * Does nothing before onCreateView has built the adapter.
     */
    public void toggleEditMode() {
        if (mAdapter != null)
            mAdapter.toogleEdit();
    }

    /**
     * Builds one row per kid and toy pair and hands the rows to the adapter. A kid with no toy ids
     * gets one row with a null toy, and a toy id not found in the session adds no row. For
     * example, kid A with toys t1 and t2 both in the session gives two rows, kid B with no toys
     * gives (B, null), and kid C whose only toy t9 is unknown gives none.
     */
    private void reloadKids() {

        final Session session = ApplicationController.getInstance().getSession();
        if (session != null && mAdapter != null) {
            final ArrayList<KidAndToy> connectedKids = new ArrayList<KidAndToy>();

            for (int cntKids = 0; cntKids < session.getKids().size(); cntKids++) {
                Kid kid = session.getKids().get(cntKids);
                final ArrayList<String> idToys = kid.getToys();
                if (!idToys.isEmpty()) {
                    for (int cntIdToys = 0; cntIdToys < idToys.size(); cntIdToys++) {

                        Toy currentToy = getToy(session, idToys.get(cntIdToys));
                        if (currentToy != null) {
                            connectedKids.add(new KidAndToy(kid, currentToy));
                        }
                    }
                } else {
                    connectedKids.add(new KidAndToy(kid, null));
                }
            }
            mAdapter.addAll(connectedKids);
        }
    }
    /**
     * Get Toy by Id
     */
    private Toy getToy(final Session pSession, final String idToy) {
        try {

            for (int cntToys = 0; cntToys < pSession.getToys().size(); cntToys++) {

                if (pSession.getToys().get(cntToys).getId().compareTo(idToy) == 0) {
                    return pSession.getToys().get(cntToys);
                }
            }
        } catch (final Exception e) {

            Crashlytics.log(Log.ERROR, LOG_TAG, "#503: " + e);
        }
        return null;
    }

    /**
     * Casts the host to MainContainerActivity, so a row tap throws ClassCastException under any
     * other host.
     */
    private void showToyMailsfromKid(final KidAndToy pKidAndToy) {

        ((MainContainerActivity) getActivity()).goToKidToymails(pKidAndToy);
    }

    /**
     * Rebuilds the list from the session as it stands when the broadcast arrives.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            dismissProgressDialog();
            reloadKids();
        }
    };

    /**
     * Does not change the list itself. It requests a reload of all kid types, and the list only
     * changes when reloadReceiver runs later.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            dismissProgressDialog();
            ApplicationController.getInstance().reloadKids(Kid.TYPE_ALL);
        }
    };

    /**
     * Does nothing when no removal dialog was ever created.
     */
    private void dismissProgressDialog() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClickRemoveFriendButtonListener(final Kid kid) {

        // Friends are removed through their parents and the prompt shows the parent's name. Other
        // kids are removed by their own id. Cancel in either dialog leaves everything as it was.
        if ("friend".equals(kid.getType())) {
            final String alertMessage = String.format(getResources().getString(R.string.deletekidsfriendmessage), kid.getParentName());
            new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.title)).setMessage(alertMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            ApplicationController.getInstance().removefriend(kid.getParents());
                            // The progress dialog stays up until one of the receivers runs.
                            showProgressDialog();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).show();
        } else {
            new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.title)).setMessage((String.format(getResources().getString(R.string.deletekidmessage))))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            ApplicationController.getInstance().removekid(kid.getId());
                            showProgressDialog();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).show();
        }
    }

    /**
     * The first call creates the dialog with the removing message. Later calls show it again only
     * if it is hidden.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null)
            mProgressDialog = Utils.showProgressDialog(getActivity(), false, getResources().getString(R.string.removingfriend));
        else if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }
}
