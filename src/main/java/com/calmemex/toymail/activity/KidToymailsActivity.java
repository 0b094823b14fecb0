/*
 * Opens the toymail screen for one kid and optionally one toy, looking both up by id in the
 * session and passing them to KidToymailsFragment as JSON strings. The fragment is added only on
 * first creation; after recreation the fragment manager restores it with its arguments.
 */
package com.calmemex.toymail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.calmemex.toymail.R;
import com.calmemex.toymail.fragment.KidToymailsFragment;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Session;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.other.ApplicationController;

public class KidToymailsActivity extends FragmentActivity {
    /**
     * Taken before the lookups, which read its kid and toy lists.
     */
    private Session mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // The kid id must be present: getKid calls compareTo on it. The toy id may be absent.
        String kidId=intent.getStringExtra("MainContainerActivity.KID_ID");
        String toyId=intent.getStringExtra("MainContainerActivity.TOY_ID");
        setContentView(R.layout.activity_kid_toymails);
        mSession = ApplicationController.getInstance().getSession();
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            Gson gson=new Gson();
            // When no kid matches, getKid returns null and Gson serializes it as the text null.
            String kidJson = gson.toJson(getKid(kidId));
            arguments.putString("kid", kidJson); //Send the kid as JSON to the fragment
            if (toyId!=null){
                String toyJson = gson.toJson(getToy(toyId));
                arguments.putString("toy", toyJson); //Send the toy as JSON to the fragment
            }else{
                // Puts the key with no value, so the fragment gets no toy.
                arguments.putString("toy", null);
            }

            KidToymailsFragment fragment = new KidToymailsFragment();
            fragment.setArguments(arguments);
            // commitAllowingStateLoss lets the add go through even if the state was already saved.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
        }

    }
    protected void setActionBar(Kid kid){

    }

    /**
     * Searches the session's kids first, then the user's own kids, so an id present in both
     * returns the first list's entry; no match returns null.
     */
    protected Kid getKid(String KidId){
        for (int i=0;i<mSession.getKids().size();i++){
            Kid currentKid=mSession.getKids().get(i);
            if (KidId.compareTo(currentKid.getId())==0){
                return currentKid;
            }
        }
        for (int i=0;i<mSession.getMyKids().size();i++){
            Kid currentKid=mSession.getMyKids().get(i);
            if (KidId.compareTo(currentKid.getId())==0){
                return currentKid;
            }
        }
        return null;
    }
    /**
     * Linear search for an exact id match among the session's toys; returns null when none
     * matches.
     */
    private Toy getToy(String idToy) {
        for (int cntToys = 0; cntToys < mSession.getToys().size(); cntToys++) {
            if (mSession.getToys().get(cntToys).getId().compareTo(idToy) == 0) {
                return mSession.getToys().get(cntToys);
            }
        }
        return null;
    }
}
