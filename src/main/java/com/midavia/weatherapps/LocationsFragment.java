package com.midavia.weatherapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.midavia.weatherapps.model.SavedLocation;
import com.midavia.weatherkitty.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved locations editor, opened by the locations button: a city is added once the weather
 * provider knows it, a row is removed by its button and moved by its drag area. On close the
 * locations are saved in their new order and the pager shows them.
 */
public class LocationsFragment extends Fragment {
	private final ArrayList<ReorderItem> items = new ArrayList<ReorderItem>();
	private StableIdAdapter adapter;
	private long nextId;
	private boolean changed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nav_locations, container, false);
		items.clear();
		nextId = 0;
		for (SavedLocation location : AdScheduler.getInstance(getActivity()).getSavedLocations()) {
			items.add(new ReorderItem(nextId++, location));
		}
		adapter = new StableIdAdapter(getActivity(), items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				final ReorderItem item = getItem(position);
				row.findViewById(R.id.location_list_item_remove).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						items.remove(item);
						changed = true;
						notifyDataSetChanged();
					}
				});
				return row;
			}
		};
		DynamicListView list = (DynamicListView)view.findViewById(R.id.nav_locations_list);
		list.items = items;
		list.setAdapter(adapter);
		final EditText city = (EditText)view.findViewById(R.id.nav_locations_city);
		final View addButton = view.findViewById(R.id.nav_locations_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (city.getText().toString().trim().length() > 0) {
					addButton.setEnabled(false);
					addCity(city, addButton);
				}
			}
		});
		return view;
	}

	/** Looks the city up at the weather provider in the background, and adds the place it names. */
	private void addCity(final EditText city, final View addButton) {
		final MainActivity activity = (MainActivity)getActivity();
		final String query = city.getText().toString().trim();
		final WeatherDataObject wdo = new WeatherDataObject();
		DataUpdater.fetchInBackground(activity, wdo, query, new DataUpdater.FetchCallback() {
			@Override
			public void done(int failure) {
				addButton.setEnabled(true);
				if (failure != 0) {
					activity.showErrorToast(failure == R.string.error_general ? R.string.error_general_title : -99, failure, Toast.LENGTH_LONG, 12, activity);
				} else {
					items.add(new ReorderItem(nextId++, new SavedLocation(wdo.getCity(), wdo.getCountry(), wdo.getLat(), wdo.getLng())));
					changed = true;
					adapter.notifyDataSetChanged();
					city.setText("");
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		List<SavedLocation> locations = new ArrayList<SavedLocation>();
		for (int i = 0; i < items.size(); i++) {
			changed |= items.get(i).id != i;
			locations.add(items.get(i).location);
		}
		if (changed) {
			AdScheduler.getInstance(getActivity()).setSavedLocations(locations);
			final MainActivity activity = (MainActivity)getActivity();
			// The pager's pages change after the fragment transaction that closes this screen.
			activity.weatherPager.post(new Runnable() {
				@Override
				public void run() {
					activity.reloadWeatherData(true);
				}
			});
		}
	}
}
