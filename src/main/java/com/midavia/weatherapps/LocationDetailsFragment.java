package com.midavia.weatherapps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavia.weatherkitty.R;

/**
 * The details of a page's location, opened from a page: its position from the lat and lng
 * arguments and, once the place's weather is in, its further readings, in US units for a place in
 * the US (isUS) and metric ones elsewhere.
 */
public class LocationDetailsFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		float lat = getArguments().getFloat("lat"), lng = getArguments().getFloat("lng");
		boolean us = getArguments().getBoolean("isUS");
		int units = us ? UnitSystem.US : UnitSystem.METRIC;
		String text = getString(R.string.nav_details_position, Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
		for (WeatherDataObject wdo : ((MainActivity)getActivity()).weatherData) {
			if (wdo.getLat() == lat && wdo.getLng() == lng && wdo.getConditionIcon() != null) {
				text = getString(us ? R.string.nav_details_us : R.string.nav_details_metric, wdo.getCity(), wdo.getCountry(), text,
						wdo.getObservationLocation(), wdo.getLocalTime(), wdo.getTimeZone(), wdo.getPressure(units), wdo.getVisibility(units),
						wdo.getDewPoint(units), wdo.getUVIndex(), wdo.getMoonPhase(), wdo.getMoonIllumination());
				break;
			}
		}
		TextView view = new TextView(getActivity());
		view.setText(text);
		view.setTextSize(18);
		view.setPadding(48, 48, 48, 48);
		view.setBackgroundColor(Color.WHITE);
		view.setClickable(true);
		return view;
	}
}
