/*
 * Supplies list rows for connected kids, each row built from a KidAndToy pair. addAll replaces the
 * whole list after sorting it in reverse natural order, and getView binds the name, the online or
 * offline status, the last-message date, the picture and an unread marker onto a recycled row
 * through a ViewHolder. Pictures are fetched with Picasso, and a row falls back to the no-picture
 * drawable when its kid has no URL.
 */
package com.calmemex.toymail.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.calmemex.toymail.R;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.KidAndToy;
import com.calmemex.toymail.model.Toy;
import com.calmemex.toymail.view.CircularOrangeView;
import com.calmemex.toymail.view.RoundedTransformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectedKidsAdapter extends BaseAdapter {

	private final Context mContext;
	private ArrayList<KidAndToy> mKidsAndToys = new ArrayList<KidAndToy>();
	private ConnnectedKidsOptionsListener mListener;

	private DisplayImageOptions options;

	public ConnectedKidsAdapter(Context context, ConnnectedKidsOptionsListener listener) {
		mContext = context;
		mListener = listener;
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true)
				.showImageForEmptyUri(R.drawable.img_kid_no_pic)
				.showImageOnFail(R.drawable.img_kid_no_pic)
				.showImageOnLoading(R.drawable.img_kid_no_pic)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	@Override
	public int getCount() {
		return mKidsAndToys.size();
	}

	@Override
	public KidAndToy getItem(int position) {
		return mKidsAndToys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the hash of the kid's id rather than the position, so a kid keeps its item
		// id when the list is re-sorted.
		return mKidsAndToys.get(position).getKid().getId().hashCode();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new row inflates the layout and caches its views in a ViewHolder kept as the row's
		// tag; a recycled row just reads the holder back.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.connected_kid_list_item, parent, false);
			holder = new ViewHolder();
			holder.kidImage = (ImageView) convertView
					.findViewById(R.id.kid_image);
			holder.statusImageView = (ImageView) convertView
					.findViewById(R.id.status_image_view);
			holder.nameTxtView = (TextView) convertView
					.findViewById(R.id.kid_friend_txtview);
			holder.statusTextView = (TextView) convertView
					.findViewById(R.id.kid_status_txtview);
			holder.dateLastMessageTextView = (TextView) convertView
					.findViewById(R.id.date_last_message_txtview);
			holder.unreadMessage = (CircularOrangeView) convertView
					.findViewById(R.id.view_unread_message);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Kid kid = mKidsAndToys.get(position).getKid();
		final Toy toy = mKidsAndToys.get(position).getToy();
		
		// Every branch below sets each view, because a recycled row still shows the previous kid's
		// values; an empty name is written as "" for that reason.
		String name = kid.getName();
		if (!TextUtils.isEmpty(name)) {
			holder.nameTxtView.setText(name);
		} else {
			holder.nameTxtView.setText("");
		}
		// Only connected kids show the toy, as the online label followed by a space and the toy's
		// model; offline rows show just the offline label in the light gray color.
		if (kid.isConnected()) {
			holder.statusImageView.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.kid_online));
			holder.statusTextView
					.setText(mContext.getResources().getText(
							R.string.kid_status_online)+" "+toy.getModel());
			holder.statusTextView.setTextColor(mContext.getResources()
					.getColor(R.color.text_yellow_color));
		} else {
			holder.statusImageView.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.kid_offline));
			holder.statusTextView
					.setText(mContext.getResources().getText(
							R.string.kid_status_offline));
			holder.statusTextView.setTextColor(mContext.getResources()
					.getColor(R.color.text_color_light_gray));
		}
		String date = mKidsAndToys.get(position).getDateLastMessageForDisplay(mContext);
		holder.dateLastMessageTextView.setText(date);
		if (!TextUtils.isEmpty(kid.getPictureUrl())) {
			// NO_CACHE makes Picasso skip its disk cache for this request, so the picture is
			// fetched over the network on each bind; the placeholder shows meanwhile and on
			// failure.
			Picasso.with(mContext)
					.load(kid.getPictureUrl())
					.networkPolicy(NetworkPolicy.NO_CACHE)
					.transform(
							new RoundedTransformation(mContext.getResources()
									.getDimension(R.dimen.profile_image_size)))
					.placeholder(R.drawable.img_kid_no_pic)
					.error(R.drawable.img_kid_no_pic).into(holder.kidImage);
		} else {
			holder.kidImage.setImageResource(R.drawable.img_kid_no_pic);
		}
		if(mKidsAndToys.get(position).isUnread()){
			holder.unreadMessage.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the marker's space, so rows keep the same layout
			// whether or not they have unread messages.
			holder.unreadMessage.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	public void toogleEdit() {
		editConnectedKids = !editConnectedKids;
		notifyDataSetChanged();
	}

	private boolean editConnectedKids = false;

	public void addAll(List<KidAndToy> kidsAndToys) {
		// Reversing the natural ordering requires KidAndToy elements to be Comparable; the
		// caller's list is sorted in place before being copied in.
		Collections.sort(kidsAndToys, Collections.reverseOrder());
		mKidsAndToys.clear();
		mKidsAndToys.addAll(kidsAndToys);
		notifyDataSetChanged();
	}

	/**
	 * Holds the looked-up views of one row so getView need not search the layout on each bind.
	 */
	public class ViewHolder {
		ImageView kidImage;
		ImageView statusImageView;
		TextView nameTxtView;
		TextView dateLastMessageTextView;
		TextView statusTextView;
		CircularOrangeView unreadMessage;
	}

	public interface ConnnectedKidsOptionsListener {
		void onClickRemoveFriendButtonListener(Kid userProfile);
	}

}
