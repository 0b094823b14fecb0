/*
 * Adapts a list of Contact objects to rows showing each contact's name and phone number, reusing
 * row views through a small ViewHolder.
 */
package com.calmemex.toymail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmemex.toymail.R;
import com.calmemex.toymail.model.Contact;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {
	
	Context mContext;
	ArrayList<Contact> mContacts = new ArrayList<Contact>();

	public ContactsAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final Contact contact = mContacts.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// Only a freshly inflated row gets a new holder; recycled rows read theirs back from
			// the tag.
			v = LayoutInflater.from(mContext).inflate(R.layout.contact_list_item, null);
			holder = new ViewHolder();
			holder.textviewName = (TextView) v.findViewById(R.id.textViewContactName);
			holder.textviewPhone = (TextView) v.findViewById(R.id.textViewPhoneNumber);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		holder.textviewName.setText(contact.getContactName());
		holder.textviewPhone.setText(contact.getPhoneNo());
		return v;
	}
	
	/**
	 * Replaces the current contacts with the given list's elements and redraws; the adapter keeps
	 * its own list, so later changes to the caller's list do not reach it.
	 */
	public void addAll(ArrayList<Contact> contacts) {
		mContacts.clear();
		mContacts.addAll(contacts);
		notifyDataSetChanged();	
	}
	private class ViewHolder {
		TextView textviewName;
		TextView textviewPhone;
	}
}
