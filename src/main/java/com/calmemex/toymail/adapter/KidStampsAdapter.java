/*
 * Feeds a set of tiles, each showing a kid's picture, plus add-kid tiles. In the main mode,
 * getCount pads the list so at least three tiles appear and an add-kid tile follows the kids; the
 * select-new-owner mode shows only the kids. getView picks the tile kind by position, starts a
 * Volley image load for kids with a picture URL and cancels any load still pending on a recycled
 * tile.
 */
package com.calmemex.toymail.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.calmemex.toymail.R;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.other.ApplicationController;
import com.calmemex.toymail.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class KidStampsAdapter extends BaseAdapter{

	private final Context mContext;
	/**
	 * One of MAIN_ADAPTER or SELECT_NEW_OWNER; only MAIN_ADAPTER adds the extra tiles in getCount.
	 */
	public int adapterType;
	public static int MAIN_ADAPTER = 0;
	public static int SELECT_NEW_OWNER = 1;
	private ArrayList<Kid> kids = new ArrayList<Kid>();
	private DisplayImageOptions options;
	

	public KidStampsAdapter(Context context) {
		mContext = context;
		adapterType = MAIN_ADAPTER;
		options = new DisplayImageOptions.Builder()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisc(true)
        .showImageOnFail(R.drawable.img_add_kid)
        .showImageOnLoading(R.drawable.img_add_kid)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
	}
	
	public KidStampsAdapter(Context context, ArrayList<Kid> kids) {
		mContext = context;
		// The given list is kept, not copied, so addAll clears and refills the caller's list as
		// well.
		this.kids = kids;
		adapterType = MAIN_ADAPTER;
		options = new DisplayImageOptions.Builder()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisc(true)
        .showImageOnFail(R.drawable.img_add_kid)
        .showImageOnLoading(R.drawable.img_add_kid)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
		
	}
	
	public KidStampsAdapter(Context context, ArrayList<Kid> kids, int kidAdapterType) {
		mContext = context;
		this.kids = kids;
		options = new DisplayImageOptions.Builder()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisc(true)
        .showImageOnFail(R.drawable.img_add_kid)
        .showImageOnLoading(R.drawable.img_add_kid)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
		adapterType = kidAdapterType;
	}


	@Override
	public int getCount() {
		// E.g. with four kids the main mode shows 5 tiles, the last an add-kid tile; with zero or
		// one kid it shows 3. Other modes show exactly the kids.
		int ret = kids.size();
		if(adapterType == MAIN_ADAPTER){
			if(ret > 1){
				ret =kids.size()+1;
				
			}else{
				ret = 3;
			}
		}
		return ret;
	}
	
	/**
	 * Counts only real kids, unlike getCount, which includes the add-kid tiles in the main mode.
	 */
	public int getToyCount() {
		return kids.size();
	}

	@Override
	public Kid getItem(int position) {
		// Add-kid tiles have no kid, so positions past the list return null and callers must check
		// for it.
		return position<kids.size()? kids.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.kid_stamp_list_item, parent, false);
			holder = new ViewHolder();
			holder.kidImage = (ImageView) convertView
					.findViewById(R.id.kid_image);
			holder.addKidTextView = (TextView) convertView
					.findViewById(R.id.add_kid_txtview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A load for the tile's earlier kid must not land on this one.
		if (holder.pictureRequest != null) {
			holder.pictureRequest.cancelRequest();
			holder.pictureRequest = null;
		}
		
			int count = kids.size();
			// the "add kid" tile: after the last kid, or filling up the slots when there are fewer than two kids
			if (position == count || count ==0 || (count == 1 && position == 2)) {
				holder.kidImage.setImageBitmap(Utils
				.decodeSampledBitmapFromResource(mContext.getResources(),
						R.drawable.img_add_kid, 90, 90));
				holder.addKidTextView.setVisibility(View.VISIBLE);
				holder.addKidTextView.setText(mContext.getString(R.string.add_kid));
			} else {
				holder.kidImage.setVisibility(View.VISIBLE);
				Kid kid = kids.get(position);
				// The add-kid drawable stands in as the picture until a loaded bitmap replaces it,
				// and stays for kids without a picture URL.
				holder.kidImage.setImageBitmap(Utils
						.decodeSampledBitmapFromResource(mContext
								.getResources(),
								R.drawable.img_add_kid, 90, 90));
				if (!TextUtils.isEmpty(kid.getPictureUrl())) { 
					holder.addKidTextView.setVisibility(View.GONE);
					
					final ViewHolder imageHolder = holder;
					// Volley calls onResponse once immediately, with a null bitmap if the image is
					// not cached, and again once it has loaded; the placeholder stays until then.
					holder.pictureRequest = ApplicationController.getVolleyImageLoader().get(
							kid.getPictureUrl(), new ImageLoader.ImageListener() {
								
								@Override
								public void onResponse(ImageLoader.ImageContainer response,
										boolean isImmediate) {
									if (response.getBitmap() != null) {
										imageHolder.kidImage.setImageBitmap(response.getBitmap());
									}
								}
								
								@Override
								public void onErrorResponse(VolleyError error) {
									// Load failures are only reported to Crashlytics; the tile
									// keeps its placeholder.
									Crashlytics.setString("Function", "KidsStampsAdapter.getVolleyImageLoader");
									Crashlytics.logException(error);
									
								}
							});
				} else {					
					holder.addKidTextView.setVisibility(View.VISIBLE);
					// Kids without a picture URL get the no-picture-yet caption along with the
					// placeholder.
					holder.addKidTextView.setText(mContext.getString(R.string.no_pic_yet));
				}

			}
		

		return convertView;
	}

	class ViewHolder {
		public ImageView kidImage;
		/**
		 * The pending Volley load for this tile, kept so getView can cancel it when the tile is
		 * reused.
		 */
		public ImageLoader.ImageContainer pictureRequest;
		public TextView addKidTextView;
	}

	public void addAll(List<Kid> kids) {
		this.kids.clear();
		this.kids.addAll(kids);
		notifyDataSetChanged();
	}


}
