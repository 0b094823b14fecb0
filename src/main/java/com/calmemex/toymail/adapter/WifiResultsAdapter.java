/*
 * Supplies list rows for Wi-Fi scan results, each row being the platform's single-line list item
 * showing one result's SSID, with inflated rows reused through a holder kept in the row's tag so
 * the TextView lookup runs once per row.
 */
package com.calmemex.toymail.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class WifiResultsAdapter extends BaseAdapter
{
	
	/**
	 * The caller's list is stored as given, so getCount and getView read its current contents on
	 * each call.
	 */
	private List<ScanResult> hotspots;
    private Context mContext;
	
	public WifiResultsAdapter( List<ScanResult> hotspots, Context context )
	{
		this.hotspots = hotspots;
		mContext = context;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public int getCount() 
	{
		return hotspots.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ScanResult hotspot = hotspots.get( position );

        View vi = convertView;
        ViewHolder holder;

        // Only a fresh row is inflated and searched; a recycled row already carries a ViewHolder
        // tag, since this adapter reports a single view type.
        if( convertView == null )
        {
        		vi = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, null);
                
	            holder = new ViewHolder();

	            holder.txtView  = ((TextView)vi.findViewById(android.R.id.text1));
	            vi.setTag( holder );
        }
        else
            holder = (ViewHolder)vi.getTag();

        // Rebinds the text each time, so a recycled row never keeps an earlier SSID.
        holder.txtView.setText(hotspot.SSID);
	            
		return vi;
	}
	
	static class ViewHolder 
    {
        TextView txtView;
    }

}
