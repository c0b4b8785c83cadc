/*
 * Feeds a list one plain text row per Country in mList and shows its cname. Recycled rows are
 * reused, and the list position serves as the item id.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obratix.android.model.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the area picker: one line per Country, showing its cname. The caller fills mList
 * and calls notifyDataSetChanged.
 */
public class AreaAutoViewAdapter extends BaseAdapter {

	/**
	 * Public and read again on every call, so edits show only after notifyDataSetChanged; a
	 * position past its size throws in getItem and getView.
	 */
	public List<Country> mList = new ArrayList<Country>();
	private Context mContext;

	public AreaAutoViewAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated only when none is recycled; passing parent with false gives
			// the row its layout params without attaching it here.
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(mList.get(position).getCname());
		return convertView;
	}
}
