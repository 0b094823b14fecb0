/*
 * Lists the session's kids through a KidsAdapter and passes taps on the add-kid button to the host
 * activity, which has to implement KidsCallbackListener. Two local broadcasts keep the list
 * current while the fragment is started: one redraws it and the other refills it from the session.
 * The host can also switch the adapter into remove mode and remove rows by guardian id or kid id.
 */
package com.calmemex.toymail.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.KidsAdapter;
import com.calmemex.toymail.other.ApplicationController;

public class KidsFragment extends Fragment {

    private View mContentView;

    private boolean mRemoveMode;

    private KidsAdapter adapter;

    private Button addKidBtn;

    /**
     * A kid-added broadcast only redraws what the adapter already holds; the reload receiver below
     * refills it from the session.
     */
    private BroadcastReceiver kidAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver kidUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.addAll(ApplicationController.getInstance().getSession().getKids());
        }
    };

    public static Fragment newInstance() {
        KidsFragment fragment = new KidsFragment();
        return fragment;
    }

    /**
     * Throws a ClassCastException naming the activity when the host does not implement
     * KidsCallbackListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (KidsCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement KidsCallbackListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(kidAddedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.fragment_kids, container, false);
        ListView kidsListView = (ListView) mContentView.findViewById(R.id.listViewFriends);
        kidsListView.setEmptyView(mContentView.findViewById(R.id.empty_kids_list));
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // listener is set in onAttach, which runs before the view is created.
                if (listener != null) {
                    listener.onAddKidSelected();
                }
            }
        };
        adapter = new KidsAdapter(getActivity());
        kidsListView.setAdapter(adapter);
        adapter.addAll(ApplicationController.getInstance().getSession().getKids());

        addKidBtn = (Button) mContentView.findViewById(R.id.btn_add_kid);
        addKidBtn.setOnClickListener(l);
        mRemoveMode = false;
        return mContentView;
    }

    /**
     * Each call flips remove mode and passes the new state to the adapter; onCreateView resets it
     * to off.
     */
    public void toggleRemoveMode() {
        mRemoveMode = !mRemoveMode;
        adapter.setRemoveMode(mRemoveMode);
    }

    /**
     * Refills the adapter from the session's current kid list.
     */
    public void notifyDataSetChanged() {
        adapter.addAll(ApplicationController.getInstance().getSession().getKids());
    }

    public void removeFriend(String pGuardianId) {
        adapter.removeFriend(pGuardianId);
    }

    public void removeKid(String pKidId) {
        adapter.removeKid(pKidId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the session's new-kid entry each time the fragment starts.
        ApplicationController.getInstance().getSession().setNewKid(null);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(kidAddedReceiver,
                new IntentFilter("com.calmemex.toymail.KiddAdded"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(kidUpdatedReceiver,
                new IntentFilter("com.calmemex.toymail.KidListReloaded"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(kidAddedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(kidUpdatedReceiver);
    }

    private KidsCallbackListener listener;

    /**
     * Implemented by the host activity; called when the add-kid button is tapped.
     */
    public interface KidsCallbackListener {
        public void onAddKidSelected();
    }
}
