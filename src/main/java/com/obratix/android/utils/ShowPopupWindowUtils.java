/*
 * Shows a drop-down list of areas under a given view and writes the picked area's name into a
 * TextView. The PopupWindow and its adapter are built on the first show and reused afterwards;
 * dismissAreaPopupWindow only hides it, while close also drops it so the next show builds a fresh
 * window and reloads the list from AreaDefault.mCountries.
 */
package com.obratix.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obratix.android.widget.AreaAutoViewAdapter;

public class ShowPopupWindowUtils {
	private PopupWindow mAreaPopupWindow;// 展示地区的PopupWindow
	private AreaAutoViewAdapter mAreaAutoViewAdapter;// 填写地区的Adapter
	private View showView;
	private Context mContext;
	private TextView area_name;
	private View widthView, heightView;

	public ShowPopupWindowUtils(Context context, TextView area_name, View showView, View viewHeight, View viewWidth) {
		mContext = context;
		this.area_name = area_name;
		this.showView = showView;
		heightView = viewHeight;
		widthView = viewWidth;
	}

	/**
	 * Shows the list only if it is not already visible; the size is recomputed on every show as
	 * the full width of widthView and three quarters of heightView's height, e.g. 800 px gives
	 * 600, so layout changes since the last show are picked up.
	 */
	@SuppressLint("InflateParams")
	/**
	 *	展示地区的PopupWindow，优化
	 */
	public void showAreaPopupWindowOptimized() {
		if (mAreaPopupWindow == null || !mAreaPopupWindow.isShowing()) {
			if (mAreaPopupWindow == null) {
				View recordAreaView = LayoutInflater.from(mContext).inflate(R.layout.obratix_username_list, null);
				ListView areaListView = (ListView) recordAreaView.findViewById(R.id.obratix_id_username_list);
				areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Stores the chosen position in AreaDefault.index as well as showing the
						// name, then hides the window.
						String areaName = mAreaAutoViewAdapter.mList.get(position).getCname();
						area_name.setText(areaName);
						AreaDefault.index = position;
						dismissAreaPopupWindow();
					}
				});

				mAreaAutoViewAdapter = new AreaAutoViewAdapter(mContext);
				areaListView.setAdapter(mAreaAutoViewAdapter);
				mAreaAutoViewAdapter.mList.addAll(AreaDefault.mCountries);
				mAreaAutoViewAdapter.notifyDataSetChanged();

				mAreaPopupWindow = new PopupWindow(recordAreaView, widthView.getWidth(), (int) (heightView.getHeight() * 0.75));
				// Focusable with outside touches allowed, so a touch outside the list closes the
				// window.
				mAreaPopupWindow.setFocusable(true);
				mAreaPopupWindow.setOutsideTouchable(true);
				mAreaPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			}
			mAreaPopupWindow.setWidth(widthView.getWidth());
			mAreaPopupWindow.setHeight((int) (heightView.getHeight() * 0.75));
			mAreaPopupWindow.update();
			mAreaPopupWindow.showAsDropDown(showView);
		}
	}

	/**
	 * 隐藏地区PopupWindow
	 */
	public void dismissAreaPopupWindow() {
		if (mAreaPopupWindow != null) {
			mAreaPopupWindow.dismiss();
		}
	}

	/**
	 * 隐藏PopupWindow
	 */
	public void close() {
		if (mAreaPopupWindow != null) {
			mAreaPopupWindow.dismiss();
			mAreaPopupWindow = null;
		}
	}
}
