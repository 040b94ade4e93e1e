package com.midavia.weatherapps;

import com.midavia.weatherapps.model.SavedLocation;

/** One row of the locations list that DynamicListView reorders: a saved location with a stable id. */
public class ReorderItem {
	public final long id;
	public final SavedLocation location;

	public ReorderItem(long id, SavedLocation location) {
		this.id = id;
		this.location = location;
	}

	@Override
	public String toString() {
		return location.city;
	}
}
