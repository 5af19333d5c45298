/*
 * Backs a ListView of kept routes. setItems builds a filtered copy of the given briefs, and
 * getView fills a recycled or newly inflated row from that copy. The unit is read from
 * PreferenceHelper each time a row is drawn, so a unit change shows on the next redraw. setItems
 * does not call notifyDataSetChanged; the caller does.
 */
package com.zendavex.iworldphone.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavex.iworldphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the favourite list: each route's name and length in the user's unit.
 */
public class FavoriteListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<RouteBrief> mItems = new ArrayList<RouteBrief>();

	public FavoriteListViewAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setItems(List<RouteBrief> items) {
		setItems(items, "");
	}

	/**
	 * Keeps the briefs whose name holds the filter, case ignored.
	 */
	public void setItems(List<RouteBrief> items, String filter) {
		// The filter is lowered once and each name per brief; matching briefs keep the given
		// order.
		String lower = filter.toLowerCase();
		mItems = new ArrayList<RouteBrief>();
		for (RouteBrief brief : items) {
			if (brief.getName().toLowerCase().contains(lower)) {
				mItems.add(brief);
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A row is inflated only when the ListView has none to recycle.
		if (view == null) {
			view = mInflater.inflate(R.layout.layout_favorite_listview_row, parent, false);
		}
		RouteBrief brief = mItems.get(position);
		// Stored metres become km, and then miles when the setting is imperial: 16093.44 m shows
		// as 16.1 km or 10.0 mi.
		double distance = brief.getTotalDistance() / 1000.0;
		if (!PreferenceHelper.getInstance().isMetric()) {
			distance /= UnitGod.MILE_LENGTH;
		}
		((TextView) view.findViewById(R.id.favorite_row_name)).setText(brief.getName());
		((TextView) view.findViewById(R.id.favorite_row_distance)).setText(String.format("%.1f", distance));
		return view;
	}
}
