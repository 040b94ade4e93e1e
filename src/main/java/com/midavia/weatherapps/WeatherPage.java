/*
 * Each page binds to the weatherData entry at its position through invalidate, draws it in refresh
 * and starts background fetches through fetch, which allows one request at a time per page. The
 * fetch callback redraws, then either updates the activity's background or reports the failure
 * unless the fetch is quiet. The text colour is held in textColor and applied again across the
 * whole view tree after every redraw. refresh draws nothing until onCreateView has found the
 * views. Two ad slots load banners and count each load in the settings store.
 */
package com.midavia.weatherapps;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.midavia.weatherkitty.R;

/**
 * One place's weather: current conditions, the hourly and the daily forecast, in the user's units.
 * Page 0 is the device's location. The weather is fetched in the background when it is older than
 * the refresh interval; the wallpaper then follows the new conditions.
 */
public class WeatherPage extends Fragment {
	public WeatherScrollView scrollView;
	/**
	 * Set by the first slot's listener once its ad loads; nothing in this class sets it back to
	 * false.
	 */
	public boolean nativeAdLoaded;
	public boolean secondNativeAdLoaded;
	/**
	 * Index into the activity's weatherData, read from the arguments; 0 is the device's location.
	 */
	private int position;
	private WeatherDataObject wdo;
	/**
	 * Set just before a background fetch starts and cleared in its callback; fetch drops any
	 * request made meanwhile.
	 */
	private boolean fetching;
	/**
	 * Kept so that rows rebuilt by refresh get the same colour again.
	 */
	private int textColor = Color.WHITE;
	private ViewGroup content;
	private TextView cityView;
	private TextView conditionView;
	private TextView temperatureView;
	private TextView detailsView;
	private LinearLayout hoursView;
	private LinearLayout daysView;

	/**
	 * The position goes into the arguments bundle, which the framework restores when it recreates
	 * the fragment, unlike a constructor argument.
	 */
	static WeatherPage newInstance(int position) {
		WeatherPage page = new WeatherPage();
		Bundle args = new Bundle();
		args.putInt("position", position);
		page.setArguments(args);
		return page;
	}

	private MainActivity activity() {
		return (MainActivity)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		position = getArguments().getInt("position");
		scrollView = (WeatherScrollView)inflater.inflate(R.layout.main_weather_page, container, false);
		content = (ViewGroup)scrollView.getChildAt(0);
		cityView = (TextView)scrollView.findViewById(R.id.weather_page_city);
		conditionView = (TextView)scrollView.findViewById(R.id.weather_page_condition);
		temperatureView = (TextView)scrollView.findViewById(R.id.weather_page_temperature);
		detailsView = (TextView)scrollView.findViewById(R.id.weather_page_details);
		cityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wdo != null && wdo.getCountry() != null) {
					activity().showLocationDetails();
				}
			}
		});
		hoursView = (LinearLayout)scrollView.findViewById(R.id.weather_page_hours);
		daysView = (LinearLayout)scrollView.findViewById(R.id.weather_page_days);
		// Binds wdo without drawing; the views found above must exist before refresh can draw into
		// them.
		invalidate(false);
		// Only the page in view calls populate, which can start a fetch; a page made off screen
		// only draws the data it already holds.
		if (activity().weatherPager.getCurrentItem() == position) {
			populate();
		} else {
			refresh();
		}
		return scrollView;
	}

	/** Binds the page to its place in the activity's weather data, which may have been reloaded. */
	public void invalidate(boolean redraw) {
		// A position past the end of the list gives null, and refresh then draws nothing: with 3
		// places, position 3 has no data.
		wdo = position < activity().weatherData.size() ? activity().weatherData.get(position) : null;
		if (redraw) {
			refresh();
		}
	}

	/** Shows the weather, and fetches it when it is due. */
	public void populate() {
		refresh();
		// Nothing is fetched until the held data is older than the refresh interval.
		if (wdo == null || !wdo.refreshTimeElapsed(activity().settings.refreshInterval)) {
			return;
		}
		if (position != 0) {
			// 0.0, 0.0 makes fetchWeather use the stored coordinates of this page's place.
			fetchWeather(0.0, 0.0, false);
		} else if (activity().locationHelper.hasLocation()) {
			fetchLocationWeather();
		} else if (activity().settings.getGpsEnabled().equals("NO")) {
			activity().showGpsError();
		}
	}

	/** Shows the weather the page holds. */
	public void refresh() {
		// A null cityView means onCreateView has not run, so there are no views to draw into.
		if (wdo == null || cityView == null) {
			return;
		}
		int units = activity().settings.isMetricSystem() ? UnitSystem.METRIC : UnitSystem.US;
		cityView.setText(wdo.getCity() != null ? wdo.getCity() : getString(R.string.main_current_location));
		// Rows are cleared before the early return below, so a page without weather shows no old
		// rows.
		hoursView.removeAllViews();
		daysView.removeAllViews();
		// No condition icon counts as no weather yet: page 0 with GPS set to "NO" shows the GPS
		// error, every other case the loading text.
		if (wdo.getConditionIcon() == null) {
			conditionView.setText(position == 0 && activity().settings.getGpsEnabled().equals("NO") ? R.string.error_weather_fetch_gps : R.string.main_weather_loading);
			temperatureView.setText("");
			detailsView.setText("");
			return;
		}
		conditionView.setText(wdo.getCurrentCondition());
		temperatureView.setText(getString(R.string.main_degrees, wdo.getTemperature(units)));
		detailsView.setText(getString(units == UnitSystem.METRIC ? R.string.main_weather_details_metric : R.string.main_weather_details_us,
				wdo.getFeelsLike(units), wdo.getHumidity(), wdo.getWindDir(), wdo.getWind(units)));
		for (WeatherDataObjectHour hour : wdo.getHoursArrays()) {
			addText(hoursView, getString(R.string.main_weather_hour, hour.getHour(), hour.getTemp(units)));
		}
		for (WeatherDataObjectDay day : wdo.getDaysArray()) {
			addText(daysView, getString(R.string.main_weather_day, day.getDay(), day.getCurrentCondition(), day.getHigh(units), day.getLow(units)));
		}
		// The rows added above are new views with their own default colour, so the held colour is
		// applied again to the whole tree.
		setDarkText(textColor != Color.WHITE);
	}

	private void addText(LinearLayout parent, String text) {
		TextView view = new StyledTextView(getActivity());
		view.setText(text);
		view.setPadding(0, 0, 24, 8);
		parent.addView(view);
	}

	public void setDarkText(boolean dark) {
		textColor = dark ? Color.rgb(34, 34, 34) : Color.WHITE;
		setTextColor(content);
	}

	/**
	 * Walks nested groups recursively so every TextView below content gets the colour; other views
	 * are skipped.
	 */
	private void setTextColor(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				((TextView)child).setTextColor(textColor);
			} else if (child instanceof ViewGroup) {
				setTextColor((ViewGroup)child);
			}
		}
	}

	public void setScrollEnabled(boolean enabled) {
		scrollView.setScrollEnabled(enabled);
	}

	public void refreshWeather() {
		fetchWeather(0.0, 0.0, false);
	}

	/** Fetches the weather at the device's location. */
	public void fetchLocationWeather() {
		Location location = activity().getLastLocation();
		if (location == null) {
			activity().showGpsError();
		} else {
			// The query is "lat,lng" built by string concatenation of the two doubles.
			fetch(location.getLatitude() + "," + location.getLongitude(), false);
		}
	}

	/** Fetches the weather at lat, lng; 0, 0 means the page's own place. Quiet fetches show no error. */
	public void fetchWeather(double lat, double lng, boolean quiet) {
		// Exactly 0.0, 0.0 selects the page's own place: page 0 uses the device's location, other
		// pages the coordinates held in wdo.
		if (lat == 0.0 && lng == 0.0) {
			if (position == 0) {
				fetchLocationWeather();
				return;
			}
			lat = wdo.getLat();
			lng = wdo.getLng();
		}
		fetch(lat + "," + lng, quiet);
	}

	private void fetch(final String query, final boolean quiet) {
		// A request made while another is running is dropped, not queued.
		if (fetching) {
			return;
		}
		fetching = true;
		// The activity is held now because the callback can run after the fragment is detached,
		// when getActivity returns null.
		final MainActivity activity = activity();
		DataUpdater.fetchInBackground(activity, wdo, query, new DataUpdater.FetchCallback() {
			@Override
			public void done(int failure) {
				fetching = false;
				// fetching is cleared first, so a page that is no longer added still accepts a
				// later fetch.
				if (!isAdded()) {
					return;
				}
				refresh();
				// 0 means success; any other value is a string resource id, used below as the
				// message.
				if (failure == 0) {
					activity.updateBackground(false, position, "WeatherPage - fetch");
				} else if (!quiet) {
					// The failure text replaces the condition only when the page has no weather to
					// show.
					if (wdo.getConditionIcon() == null) {
						conditionView.setText(failure);
					}
					// error_general gets error_general_title as its title; any other failure
					// passes -99 in its place.
					activity.showErrorToast(failure == R.string.error_general ? R.string.error_general_title : -99, failure, Toast.LENGTH_LONG, 11, activity);
				}
			}
		});
	}

	public void loadNativeAd() {
		loadAd(R.id.weather_page_ad, false);
	}

	public void loadSecondNativeAd() {
		loadAd(R.id.weather_page_ad_b, true);
	}

	/** Loads an ad into one of the page's two ad slots; a loaded ad is counted. */
	private void loadAd(int slotId, final boolean second) {
		ViewGroup slot = (ViewGroup)scrollView.findViewById(slotId);
		// Cleared first, so loading again replaces the earlier ad instead of stacking a second
		// one.
		slot.removeAllViews();
		final SettingsStore settings = activity().settings;
		PublisherAdView ad = new PublisherAdView(getActivity());
		// The ad unit id is the settings' prefix followed by their banner unit.
		ad.setAdUnitId(settings.getAdUnitPrefix() + settings.getBannerAdUnit());
		ad.setAdSizes(AdSize.BANNER);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Each slot has its own flag and counter; the counter goes up on every load, so
				// reloading a slot counts again.
				if (second) {
					secondNativeAdLoaded = true;
					settings.setNativeAdCountB(settings.getNativeAdCountB() + 1);
				} else {
					nativeAdLoaded = true;
					settings.setNativeAdCount(settings.getNativeAdCount() + 1);
				}
			}
		});
		slot.addView(ad);
		ad.loadAd(new PublisherAdRequest.Builder().build());
	}
}
