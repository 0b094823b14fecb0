/*
 * Feeds an auto-complete dropdown of user profiles, each row showing a username and an add-friend
 * button. The adapter does no matching itself: getFilter returns the Filter passed to the
 * constructor, and the rows change only through addAll, which replaces them and redraws. Pressing
 * a row's button hands that row's profile to the add-friend listener, if one was given.
 */
package com.calmemex.toymail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calmemex.toymail.R;
import com.calmemex.toymail.model.UserProfile;
import com.calmemex.toymail.other.AddFriendListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for auto-complete text-view on friends page.
 */
public class QuickSetupFindFriedsAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private ArrayList<UserProfile> mUserList = new ArrayList<UserProfile>();
    private Context mContext;
    /**
     * Returned as is by getFilter and never used by the adapter itself.
     */
    private Filter mFilter;
    private final AddFriendListener mAddFriendListener;

    public static class ViewHolder {
        public TextView textview;
        public ImageButton button;
    }

    public QuickSetupFindFriedsAutoCompleteAdapter(Context context, Filter filter,
                                                   AddFriendListener pAddFriendListener) {
        super();
        mContext = context;
        mFilter = filter;
        mAddFriendListener = pAddFriendListener;
    }

    @Override
    public int getCount() {
        return mUserList.size();
    }

    @Override
    public UserProfile getItem(int position) {
        return mUserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the hash of the profile's id string, so the id must be non-null, and two different
        // ids can share a hash.
        return mUserList.get(position).getId().hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final UserProfile profile = mUserList.get(position);
        ViewHolder holder;

        if (convertView == null) {
            // With a null parent, the layout_ attributes on the row's root element are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.search_friend_list_quick_setup_item, null);
            holder = new ViewHolder();
            holder.textview = (TextView) convertView
                    .findViewById(R.id.textViewUserName);
            holder.button = (ImageButton) convertView.findViewById(R.id.imageButtonAddFriend);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textview.setText(profile.getUserName());

        // The listener is replaced on every bind, so a recycled row's button adds the profile it
        // now shows.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mAddFriendListener != null) {

                    mAddFriendListener.onAddFriendButtonClicked(profile);
                }
            }
        });

        return convertView;
    }

    /**
     * Clears and refills the list, so the dropdown shows exactly the given profiles, in the given
     * order.
     */
    public void addAll(List<UserProfile> userProfileList) {

        mUserList.clear();
        mUserList.addAll(userProfileList);
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
