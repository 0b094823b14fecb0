/*
 * Lists the user profiles found by a search. Each row shows a username, a photo loaded through
 * Universal Image Loader and an add-friend button. addAll replaces the whole list and redraws. A
 * button press hands that row's profile to the listener, if one was given.
 */
package com.calmemex.toymail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.calmemex.toymail.R;
import com.calmemex.toymail.model.UserProfile;
import com.calmemex.toymail.other.AddFriendListener;

import java.util.ArrayList;

/**
 * Adapter for a list view in search screen.
 */
public class SearchFriendsAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<UserProfile> mUsers = new ArrayList<UserProfile>();
    private final AddFriendListener mListener;
    /**
     * Rebuilt on each getView before the photo is displayed, always with the same settings.
     */
    private DisplayImageOptions mOptions;

    static class ViewHolder {
        TextView textview;
        ImageView imageview;
        ImageButton button;
    }

    public SearchFriendsAdapter(Context mContext, AddFriendListener pListener) {

        this.mContext = mContext;
        mListener = pListener;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as the id, so ids shift whenever addAll replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final UserProfile profile = mUsers.get(position);
        ViewHolder holder;

        if (convertView == null) {

            // With a null parent, the layout_ attributes on the row's root element are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_friend_list_item, null);

            holder = new ViewHolder();
            holder.textview = (TextView)convertView.findViewById(R.id.textVeiwUserName);
            holder.imageview = (ImageView) convertView.findViewById(R.id.imageviewFriendPic);
            holder.button = (ImageButton)convertView.findViewById(R.id.imageButtonAddFriend);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and photos are cached on
        // disk. The no-picture drawable covers an empty URI, a failed load and the loading phase,
        // and EXACTLY scales the image to the view's size.
        mOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisc(true).showImageForEmptyUri(R.drawable.img_kid_no_pic)
                .showImageOnFail(R.drawable.img_kid_no_pic)
                .showImageOnLoading(R.drawable.img_kid_no_pic).imageScaleType(ImageScaleType.EXACTLY)
                .build();

        holder.textview.setText(profile.getUserName());
        // A null or empty photo URI shows the no-picture drawable through showImageForEmptyUri.
        ImageLoader.getInstance().displayImage(profile.getPhoto(), holder.imageview, mOptions);

        // Replaced on every bind so a recycled row's button acts on the profile it now shows.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mListener != null) {

                    mListener.onAddFriendButtonClicked(profile);
                }
            }
        });

        return convertView;
    }

    /**
     * Replaces the rows with the given users and redraws.
     */
    public void addAll(ArrayList<UserProfile> users) {

        mUsers.clear();
        mUsers.addAll(users);
        notifyDataSetChanged();
    }

    /**
     * AdapterView checks isEmpty to decide whether to show its empty view; here it matches
     * getCount returning 0.
     */
    @Override
    public boolean isEmpty() {
        return mUsers.isEmpty();
    }
}
