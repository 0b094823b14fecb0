/*
 * Reads every phone number in the device's contacts on a background AsyncTask, sorted by display
 * name. When the task finishes it fills the list adapter and hides the spinner. A tap on a row
 * builds an SMS compose intent addressed to that row's number, with the invitation text filled in,
 * and starts it.
 */
package com.calmemex.toymail.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calmemex.toymail.R;
import com.calmemex.toymail.adapter.ContactsAdapter;
import com.calmemex.toymail.model.Contact;

import java.util.ArrayList;

/**
 * Invite by text: lists the phone's contacts; picking one opens a text message to that number with
 * the invitation.
 */
public class ContactsFragment extends Fragment {

    /**
     * Shared by the click listener, which reads tapped rows from it, and the loader, which fills
     * it on the main thread.
     */
    private ContactsAdapter mAdapter;
    private View mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_contact_invite, container, false);
        mProgressBar = contentView.findViewById(R.id.progressBarContacts);
        ListView listView = (ListView) contentView.findViewById(R.id.listViewContacts);
        mAdapter = new ContactsAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact) mAdapter.getItem(position);
                // An smsto: URI opens a messaging app ready to send to that number; the sms_body
                // extra prefills the message text.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.getPhoneNo()));
                intent.putExtra("sms_body", getString(R.string.smstext));
                startActivity(intent);
            }
        });
        new ContactsLoader().execute();
        return contentView;
    }

    private class ContactsLoader extends AsyncTask<Void, Void, ArrayList<Contact>> {

        @Override
        protected ArrayList<Contact> doInBackground(Void... params) {
            ArrayList<Contact> contacts = new ArrayList<>();
            // Queries phone rows rather than people, so a person with two numbers yields two
            // Contact entries; the projection order fixes column 0 as the name and column 1 as the
            // number.
            Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // The resolver may return null; the task then returns an empty list, and the spinner
            // is still hidden.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contacts.add(new Contact(cursor.getString(0), cursor.getString(1)));
                }
                cursor.close();
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> contacts) {
            // Runs on the main thread, so views and the adapter may be touched here.
            mProgressBar.setVisibility(View.GONE);
            mAdapter.addAll(contacts);
        }
    }
}
