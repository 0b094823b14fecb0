/*
 * Backs the list of kids: each row shows a kid's name and picture, the guardian's name and photo,
 * and one action button whose kind depends on whether the kid is the user's own and on a
 * remove-mode flag. addAll sorts the incoming kids and replaces the rows. removeFriend and
 * removeKid drop rows by guardian id or kid id. setRemoveMode switches the buttons. Every change
 * ends in notifyDataSetChanged, so getView rebuilds rows from the current list and flag. Button
 * clicks cast the context to KidsActivity and hand the row's kid to it.
 */
package com.calmemex.toymail.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.calmemex.toymail.R;
import com.calmemex.toymail.activity.KidsActivity;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;
import com.calmemex.toymail.view.RoundedTransformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for list view of kids.
 */
public class KidsAdapter extends BaseAdapter {

    /**
     * Used for inflating rows, reading resources and loading images with Picasso. Row buttons cast
     * it to KidsActivity, so it must be that activity whenever a button can be pressed.
     */
    private final Context mContext;

    /**
     * Row position is a direct index into this list. Only addAll replaces it, and only the two
     * remove methods shrink it.
     */
    private ArrayList<Kid> kids = new ArrayList<Kid>();

    /**
     * Read on every getView. While true, an own kid's edit button becomes a remove-kid button and
     * other kids' rows show the remove-guardian button.
     */
    private boolean mRemoveMode;

    private DisplayImageOptions mOptions;

    /**
     * Caches a row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        public ImageView childImage;
        public TextView childNameTxtView;
        public ImageView guardianImage;
        public TextView guardianNameTxtView;
        public ImageButton editBtn;
        public ImageButton removeGuardianBtn;
    }

    public KidsAdapter(Context context) {
        mContext = context;
        mRemoveMode = false;
    }

    @Override
    public int getCount() {
        return kids.size();
    }

    @Override
    public Kid getItem(int position) {
        return kids.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it is not stable: addAll re-sorts the rows and the
        // remove methods shift them.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only a new row is inflated; a recycled row gets its holder back from the tag. The false
        // argument leaves attaching the row to the list view.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.kid_list_item, parent, false);
            holder = new ViewHolder();
            holder.childImage = (ImageView) convertView.findViewById(R.id.kid_image);
            holder.childNameTxtView = (TextView) convertView.findViewById(R.id.kid_name_txtview);
            holder.guardianImage = (ImageView) convertView.findViewById(R.id.guardian_image);
            holder.guardianNameTxtView = (TextView) convertView.findViewById(R.id.guardian_txtview);
            holder.editBtn = (ImageButton) convertView.findViewById(R.id.edit_kid);
            holder.removeGuardianBtn = (ImageButton) convertView.findViewById(R.id.remove_guardian);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Kid kid = kids.get(position);

        String name = kid.getName();
        // An empty or null name still sets an empty text, so a recycled row never keeps the
        // previous kid's name.
        if (!TextUtils.isEmpty(name)) {
            holder.childNameTxtView.setText(name);
        } else {
            holder.childNameTxtView.setText("");
        }

        String guardian = kid.getParentName();
        // A kid with no guardian name shows the current session user's name, read from the
        // application-wide session.
        if (!TextUtils.isEmpty(guardian)) {
            holder.guardianNameTxtView.setText(guardian);
        } else {
            holder.guardianNameTxtView.setText(ApplicationController.getInstance().getSession()
                    .getUserProfile().getUserName());
        }

        // NO_CACHE makes Picasso skip the disk cache and fetch from the network, so a picture
        // changed at the same URL shows up. The picture is rounded to the profile image size, and
        // the no-picture drawable is used both while loading and on error.
        if (!TextUtils.isEmpty(kid.getPictureUrl())) {
            Picasso
                    .with(mContext)
                    .load(kid.getPictureUrl())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .transform(
                            new RoundedTransformation(mContext.getResources().getDimension(R.dimen
                                    .profile_image_size)))
                    .placeholder(
                            R.drawable.img_kid_no_pic).error(R.drawable.img_kid_no_pic).into(holder.childImage);

        } else {
            // A load for the row's earlier kid must not land on this one. The placeholder is
            // decoded down-sampled for a 70 by 70 target.
            Picasso.with(mContext).cancelRequest(holder.childImage);
            holder.childImage
                    .setImageBitmap(Utils.decodeSampledBitmapFromResource(mContext.getResources(),
                            R.drawable.img_kid_no_pic, 70, 70));
        }

        // Loaded the same way as the kid's picture. The isEmpty check alone would also reject
        // null.
        if (kid.getParentPhoto() != null && !TextUtils.isEmpty(kid.getParentPhoto())) {
            Picasso
                    .with(mContext)
                    .load(kid.getParentPhoto())
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .transform(
                            new RoundedTransformation(mContext.getResources().getDimension(R.dimen
                                    .profile_image_size)))
                    .placeholder(
                            R.drawable.img_kid_no_pic).error(R.drawable.img_kid_no_pic).into(holder.guardianImage);

        } else {
            // Cancels any load still pending for the guardian photo from the row's earlier kid
            // before the placeholder is set.
            Picasso.with(mContext).cancelRequest(holder.guardianImage);
            holder.guardianImage
                    .setImageBitmap(Utils.decodeSampledBitmapFromResource(mContext.getResources(),
                            R.drawable.img_kid_no_pic, 70, 70));
        }

        // Both buttons' visibility is set on every bind because rows are recycled between own and
        // other kids. The listener is also replaced each time, so it acts on this row's kid.
        if (kid.isMyKid()) {

            holder.editBtn.setVisibility(View.VISIBLE);
            holder.removeGuardianBtn.setVisibility(View.GONE);

            if (!mRemoveMode) {

                holder.editBtn.setImageDrawable(mContext
                        .getResources().getDrawable(R.drawable.edit));
                holder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((KidsActivity) mContext).gotoEditKid(kid);
                    }
                });
            } else {

                // In remove mode the edit button shows a remove icon and only asks the activity to
                // remove the kid; this adapter's list changes only when removeKid is called.
                holder.editBtn.setImageDrawable(mContext
                        .getResources().getDrawable(R.drawable.ic_action_remove));
                holder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((KidsActivity) mContext).removekid(kid);
                    }
                });
            }

        } else {

            // Other guardians' kids never show the edit button. The remove-guardian button appears
            // only in remove mode.
            holder.editBtn.setVisibility(View.GONE);

            if (!mRemoveMode) {
                holder.removeGuardianBtn.setVisibility(View.GONE);
            } else {

                holder.removeGuardianBtn.setVisibility(View.VISIBLE);
                // Passes the guardian id from getParents and the guardian's name to the activity.
                holder.removeGuardianBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((KidsActivity) mContext).removeFriend(kid.getParents(), kid.getParentName());
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * The user's own kids come first, ordered by name, then the other kids, ordered by guardian
     * name. For example, own kids Ben and Amy plus a kid whose guardian is Zoe end up as Amy, Ben,
     * then Zoe's kid. The compared names must be non-null, or compareTo throws.
     */
    public void addAll(List<Kid> kids) {

        Comparator<Kid> comparator = new Comparator<Kid>() {
            @Override
            public int compare(Kid kid1, Kid kid2) {

                if (kid1.isMyKid() && kid2.isMyKid()) {
                    return kid1.getName().compareTo(kid2.getName());
                } else if (kid1.isMyKid()) {
                    return -1;
                } else if (kid2.isMyKid()) {
                    return 1;
                } else {
                    return kid1.getParentName().compareTo(kid2.getParentName());
                }
            }
        };
        // Sorts the caller's list in place, so the caller also sees the new order. The sorted
        // items are then copied in.
        Collections.sort(kids, comparator);
        this.kids.clear();
        this.kids.addAll(kids);
        this.notifyDataSetChanged();
    }

    /**
     * Removes every kid whose guardian id equals pGuardianId; compareTo returning 0 means the
     * strings are equal. Iterator.remove allows removal while iterating without a
     * ConcurrentModificationException.
     */
    public void removeFriend(String pGuardianId) {

        Iterator<Kid> itr = kids.iterator();
        while (itr.hasNext()) {

            Kid kid = itr.next();

            if(kid.getParents().compareTo(pGuardianId) == 0) {
                itr.remove();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Removes every kid with the given id, including duplicates, then redraws once.
     */
    public void removeKid(String pKidId) {

        Iterator<Kid> itr = kids.iterator();
        while (itr.hasNext()) {

            Kid kid = itr.next();

            if(kid.getId().compareTo(pKidId) == 0) {
                itr.remove();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * The button state is computed only in getView, so the redraw is what switches the buttons on
     * visible rows.
     */
    public void setRemoveMode(boolean pRemoveMode) {
        mRemoveMode = pRemoveMode;
        this.notifyDataSetChanged();
    }
}
