package com.midavia.weatherapps;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.midavia.weatherkitty.R;

import java.util.List;

/**
 * The locations list's adapter: one row per item, with the item's own id, so DynamicListView can
 * follow a row while it moves. The list it is given is the one its rows show.
 */
public class StableIdAdapter extends ArrayAdapter<ReorderItem> {
	public StableIdAdapter(Context context, List<ReorderItem> items) {
		super(context, R.layout.main_location_row, R.id.location_list_item_name, items);
	}

	@Override
	public long getItemId(int position) {
		return position < 0 || position >= getCount() ? -1 : getItem(position).id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
