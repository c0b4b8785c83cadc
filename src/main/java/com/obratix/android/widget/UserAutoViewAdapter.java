/*
 * Binds one username from mList into each row of the obratix_item_userauto layout and wires the
 * row's delete view to report that row's position. The adapter never removes entries itself; the
 * listener's owner edits mList and refreshes.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obratix.android.utils.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the remembered-username drop-down: each shows a username and a delete button,
 * which reports the row's position to the DelOnClickListener.
 */
public class UserAutoViewAdapter extends BaseAdapter {

	/**
	 * Read on every call; whoever edits it must call notifyDataSetChanged so the list shows the
	 * change.
	 */
	public List<String> mList = new ArrayList<String>();
	private Context mContext;
	private DelOnClickListener mDelOnClickListener;

	public UserAutoViewAdapter(Context context) {
		this.mContext = context;
	}

	public void setDelOnClickListener(DelOnClickListener listener) {
		this.mDelOnClickListener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.obratix_item_userauto, parent, false);
		}
		((TextView) convertView.findViewById(R.id.obratix_id_item_userauto_user)).setText(mList.get(position));
		View del = convertView.findViewById(R.id.obratix_id_item_useraotu_del);
		// A fresh listener is set on every bind, so a recycled row reports the position it now
		// shows, not the one it was first built for.
		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener set, a tap on delete does nothing.
				if (mDelOnClickListener != null) {
					mDelOnClickListener.delOnClick(v, position);
				}
			}
		});
		return convertView;
	}

	/**
	 * pos is the adapter position of the tapped row; removing that entry from mList is up to the
	 * implementer.
	 */
	public interface DelOnClickListener {
		void delOnClick(View view, int pos);
	}
}
