/*
 * Refreshes the weather of saved pages whose refresh interval has passed, using the shared page
 * list from AdScheduler, and refreshes the pages when run from MainActivity. fetch makes one
 * request to the provider and copies current conditions, moon and sun times, the hourly forecast
 * and the daily forecast into a WeatherDataObject, in US and metric units. fetchInBackground wraps
 * fetch on a worker thread and maps its failures to string resource ids for the UI callback.
 * AlarmScheduler starts run on a new thread at each parse interval.
 */
package com.midavia.weatherapps;

import android.app.Activity;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.midavia.weatherkitty.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the weather of the saved locations up to date in the background, and fetches a place's
 * weather from the weather provider (the "weather_api_url" setting, by default the provider's own
 * address).
 */
public class DataUpdater implements Runnable {
	private final Context context;

	public DataUpdater(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// The refresh interval comes from the settings store; refreshTimeElapsed decides, for each
		// page, whether that much time has passed.
		long interval = SettingsStore.getInstance(context).refreshInterval;
		// This is the same list the pager shows, so fetch updates the displayed pages in place.
		ArrayList<WeatherDataObject> data = AdScheduler.getInstance(context).getWeatherData();
		boolean updated = false;
		// Page 0 is the device's location; its page fetches it once the location is known.
		for (int i = 1; i < data.size(); i++) {
			WeatherDataObject wdo = data.get(i);
			if (wdo.refreshTimeElapsed(interval)) {
				try {
					// The query is "lat,lng" built from the saved coordinates, for example
					// "48.85,2.35".
					fetch(context, wdo, wdo.getLat() + "," + wdo.getLng());
					updated = true;
				} catch (Exception e) {
					// One page's failure is reported and the loop moves on to the next page.
					Crashlytics.logException(e);
				}
			}
		}
		// Pages are refreshed only when at least one fetch succeeded and the context is
		// MainActivity; from any other context the data is updated silently.
		if (updated && context instanceof MainActivity) {
			final MainActivity activity = (MainActivity)context;
			// refreshAllPages touches views, so it is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.refreshAllPages();
				}
			});
		}
	}

	/** Takes on the UI thread what fetchInBackground ends with: 0, or the id of its error message. */
	interface FetchCallback {
		void done(int failure);
	}

	/**
	 * Fetches the weather for a query into wdo in the background, then hands the callback on the
	 * UI thread 0, main_weather_not_found for a place the provider does not know, or error_general
	 * for any other failure (reported).
	 */
	static void fetchInBackground(final Activity activity, final WeatherDataObject wdo, final String query, final FetchCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 0 means success. Otherwise this holds the id of the error string to show.
				int error = 0;
				try {
					fetch(activity, wdo, query);
				} catch (FileNotFoundException e) {
					error = R.string.main_weather_not_found;
				} catch (Exception e) {
					// Only unexpected failures are reported. Unknown places are treated as a
					// normal answer.
					Crashlytics.logException(e);
					error = R.string.error_general;
				}
				final int failure = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The callback runs on the UI thread in every case, success or failure.
						callback.done(failure);
					}
				});
			}
		}).start();
	}

	/**
	 * Fetches the weather for a query ("lat,lng" or a place name) into wdo, in both unit systems.
	 * A place the provider does not know throws FileNotFoundException.
	 */
	static void fetch(Context context, WeatherDataObject wdo, String query) throws IOException, JSONException {
		// A "weather_api_url" value in the user_settings preferences replaces the bundled base
		// address.
		String base = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
				.getString("weather_api_url", context.getString(R.string.main_weather_api_url));
		// One request asks for conditions, hourly forecast, ten-day forecast and astronomy
		// together. The query is URL-encoded, so a place name with spaces or commas is sent as one
		// path segment.
		HttpURLConnection connection = (HttpURLConnection)new URL(base + "/conditions/hourly/forecast10day/astronomy/q/"
				+ URLEncoder.encode(query, "UTF-8") + ".json").openConnection();
		InputStream in = connection.getInputStream();
		JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		// A reply without current_observation, such as a list of candidate places, is treated as
		// an unknown place.
		if (!json.has("current_observation")) {
			throw new FileNotFoundException(query);
		}
		JSONObject o = json.getJSONObject("current_observation");
		JSONObject place = o.getJSONObject("display_location");
		wdo.setCity(place.getString("city"));
		wdo.setState(place.getString("state"));
		wdo.setCountry(place.getString("country"));
		wdo.setZMW(place.getString("zmw"));
		wdo.setLat((float)place.getDouble("latitude"));
		wdo.setLng((float)place.getDouble("longitude"));
		// Any missing key from here on throws JSONException. The setters that already ran keep
		// their new values.
		wdo.setObservationLocation(o.getJSONObject("observation_location").getString("full"));
		wdo.setObservationTime(o.getString("observation_time"));
		wdo.setLocalTime(o.getString("local_time_rfc822"));
		wdo.setTimeZone(o.getString("local_tz_long"));
		wdo.setCurrentCondition(o.getString("weather"));
		wdo.setConditionIcon(o.getString("icon"));
		// The night flag comes from the icon URL. An icon path containing "/nt_" marks a night
		// icon.
		wdo.setNight(o.getString("icon_url").contains("/nt_"));
		wdo.setCelsius(o.getString("temp_c"));
		// Each measure is stored twice, once for each unit system, so the display can switch units
		// without fetching again.
		wdo.setTemperature(o.getString("temp_f"), UnitSystem.US);
		wdo.setTemperature(o.getString("temp_c"), UnitSystem.METRIC);
		wdo.setFeelsLike(o.getString("feelslike_f"), UnitSystem.US);
		wdo.setFeelsLike(o.getString("feelslike_c"), UnitSystem.METRIC);
		wdo.setHeatIndex(o.getString("heat_index_f"), UnitSystem.US);
		wdo.setHeatIndex(o.getString("heat_index_c"), UnitSystem.METRIC);
		wdo.setWindChill(o.getString("windchill_f"), UnitSystem.US);
		wdo.setWindChill(o.getString("windchill_c"), UnitSystem.METRIC);
		wdo.setDewPoint(o.getString("dewpoint_f"), UnitSystem.US);
		wdo.setDewPoint(o.getString("dewpoint_c"), UnitSystem.METRIC);
		wdo.setWind(o.getString("wind_mph"), UnitSystem.US);
		wdo.setWind(o.getString("wind_kph"), UnitSystem.METRIC);
		wdo.setWindGust(o.getString("wind_gust_mph"), UnitSystem.US);
		wdo.setWindGust(o.getString("wind_gust_kph"), UnitSystem.METRIC);
		wdo.setPressure(o.getString("pressure_in"), UnitSystem.US);
		wdo.setPressure(o.getString("pressure_mb"), UnitSystem.METRIC);
		wdo.setVisibility(o.getString("visibility_mi"), UnitSystem.US);
		wdo.setVisibility(o.getString("visibility_km"), UnitSystem.METRIC);
		wdo.setPrecip(o.getString("precip_today_in"), UnitSystem.US);
		wdo.setPrecip(o.getString("precip_today_metric"), UnitSystem.METRIC);
		wdo.setPrecipNextHour(o.getString("precip_1hr_in"), UnitSystem.US);
		wdo.setPrecipNextHour(o.getString("precip_1hr_metric"), UnitSystem.METRIC);
		wdo.setHumidity(o.getString("relative_humidity"));
		wdo.setWindDir(o.getString("wind_dir"));
		wdo.setUVIndex(o.getString("UV"));

		JSONObject moon = json.getJSONObject("moon_phase");
		wdo.setMoonPhase(moon.getString("phaseofMoon"));
		wdo.setMoonIllumination(moon.getString("percentIlluminated"));
		JSONObject rise = moon.getJSONObject("sunrise"), set = moon.getJSONObject("sunset");
		// Sunrise and sunset are joined as hour:minute strings exactly as sent, for example
		// "6:07".
		wdo.setSunrise(rise.getString("hour") + ":" + rise.getString("minute"));
		wdo.setSunset(set.getString("hour") + ":" + set.getString("minute"));

		// Hours and days are built into new lists and attached only at the end, so a parse failure
		// leaves the previous forecast lists in place.
		ArrayList<WeatherDataObjectHour> hours = new ArrayList<WeatherDataObjectHour>();
		JSONArray hourly = json.getJSONArray("hourly_forecast");
		for (int i = 0; i < hourly.length(); i++) {
			JSONObject h = hourly.getJSONObject(i);
			WeatherDataObjectHour hour = new WeatherDataObjectHour();
			hour.setHour(h.getJSONObject("FCTTIME").getString("hour"));
			hour.setTemp(h.getJSONObject("temp").getString("english"), UnitSystem.US);
			hour.setTemp(h.getJSONObject("temp").getString("metric"), UnitSystem.METRIC);
			hour.setCurrentCondition(h.getString("condition"));
			hour.setConditionIcon(h.getString("icon"));
			hour.setPop(h.getString("pop"));
			hour.setNight(h.getString("icon_url").contains("/nt_"));
			hours.add(hour);
		}
		ArrayList<WeatherDataObjectDay> days = new ArrayList<WeatherDataObjectDay>();
		JSONObject forecast = json.getJSONObject("forecast");
		JSONArray daily = forecast.getJSONObject("simpleforecast").getJSONArray("forecastday");
		JSONArray texts = forecast.getJSONObject("txt_forecast").getJSONArray("forecastday");
		for (int i = 0; i < daily.length(); i++) {
			JSONObject d = daily.getJSONObject(i);
			WeatherDataObjectDay day = new WeatherDataObjectDay();
			day.setDay(d.getJSONObject("date").getString("weekday"));
			day.setCurrentCondition(d.getString("conditions"));
			day.setConditionIcon(d.getString("icon"));
			day.setPop(d.getString("pop"));
			day.setAvgHumidity(d.getString("avehumidity"));
			day.setHigh(d.getJSONObject("high").getString("fahrenheit"), UnitSystem.US);
			day.setHigh(d.getJSONObject("high").getString("celsius"), UnitSystem.METRIC);
			day.setLow(d.getJSONObject("low").getString("fahrenheit"), UnitSystem.US);
			day.setLow(d.getJSONObject("low").getString("celsius"), UnitSystem.METRIC);
			day.setAvWind(d.getJSONObject("avewind").getString("mph"), UnitSystem.US);
			day.setAvWind(d.getJSONObject("avewind").getString("kph"), UnitSystem.METRIC);
			day.setSnowFall(d.getJSONObject("snow_allday").getString("in"), UnitSystem.US);
			day.setSnowFall(d.getJSONObject("snow_allday").getString("cm"), UnitSystem.METRIC);
			day.setPrecipAllDay(d.getJSONObject("qpf_allday").getString("in"), UnitSystem.US);
			day.setPrecipAllDay(d.getJSONObject("qpf_allday").getString("mm"), UnitSystem.METRIC);
			// The text forecast has a day and a night part for each day.
			day.setTextForecast(texts.getJSONObject(2 * i).getString("fcttext"), UnitSystem.US);
			day.setTextForecast(texts.getJSONObject(2 * i).getString("fcttext_metric"), UnitSystem.METRIC);
			days.add(day);
		}
		wdo.setHoursArrays(hours);
		wdo.setDaysArray(days);
		// The refresh time is stored as epoch milliseconds in a string. refreshTimeElapsed
		// measures the interval from this time, so it is set only after every field parsed.
		wdo.setLastRefeshed(String.valueOf(System.currentTimeMillis()));
	}
}
