package com.midavia.weatherapps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.midavia.weatherapps.model.SavedLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schedules the ad slots, and keeps the places the pager shows: page 0 is the device's location,
 * then the locations the user saved, which are kept in the default weather data file.
 */
public class AdScheduler {
	public interface AdSchedulerCallback {
		void onAdUpdateCompleted(boolean success);
	}

	/** The time between two ad slots; every third slot is the interstitial's. */
	static final long SLOT_MS = 60 * 1000;
	static final int INTERSTITIAL_SLOT = 3;

	private static AdScheduler instance;

	public AdSchedulerCallback callback;
	public int skippedAds;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;
	private MainActivity activity;
	private ArrayList<WeatherDataObject> weatherData;

	/**
	 * The ad background runnable: at each slot the main screen either shows its interstitial or
	 * refreshes its ads (the callback); activity.backgroundCount counts the slots since the screen
	 * came to the front.
	 */
	private final Runnable slot = new Runnable() {
		@Override
		public void run() {
			if (activity != null && ++activity.backgroundCount % INTERSTITIAL_SLOT == 0) {
				activity.showInterstitialAd();
			} else if (callback != null) {
				callback.onAdUpdateCompleted(true);
			}
			handler.postDelayed(this, SLOT_MS);
		}
	};

	private AdScheduler(Context context) {
		this.context = context;
	}

	public static synchronized AdScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new AdScheduler(context);
		}
		if (context instanceof MainActivity) {
			instance.activity = (MainActivity)context;
		}
		return instance;
	}

	/** Starts the ad slots; the first comes at once. */
	public void load() {
		running = true;
		handler.removeCallbacks(slot);
		handler.post(slot);
	}

	/** Lets the current ad slot pass without an ad. */
	public void skipAd() {
		skippedAds++;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void stop() {
		handler.removeCallbacks(slot);
	}

	public void release() {
		stop();
		instance = null;
	}

	/** The pages' places, built once from the saved locations. */
	public synchronized ArrayList<WeatherDataObject> getWeatherData() {
		if (weatherData == null) {
			weatherData = new ArrayList<WeatherDataObject>();
			weatherData.add(new WeatherDataObject());
			for (SavedLocation location : getSavedLocations()) {
				WeatherDataObject wdo = new WeatherDataObject();
				wdo.setCity(location.city);
				wdo.setCountry(location.country);
				wdo.setLat(location.lat);
				wdo.setLng(location.lng);
				weatherData.add(wdo);
			}
		}
		return weatherData;
	}

	public List<SavedLocation> getSavedLocations() {
		List<SavedLocation> locations = new ArrayList<SavedLocation>();
		File file = dataFile();
		if (file.exists()) {
			try {
				Scanner scanner = new Scanner(file, "UTF-8");
				JSONArray array = new JSONArray(scanner.useDelimiter("\\A").next());
				scanner.close();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					locations.add(new SavedLocation(o.getString("city"), o.getString("country"), (float)o.getDouble("lat"), (float)o.getDouble("lng")));
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		return locations;
	}

	/** Saves the locations in their order; the pages' places are built again on next use. */
	public synchronized void setSavedLocations(List<SavedLocation> locations) {
		try {
			JSONArray array = new JSONArray();
			for (SavedLocation l : locations) {
				array.put(new JSONObject().put("city", l.city).put("country", l.country).put("lat", l.lat).put("lng", l.lng));
			}
			FileOutputStream out = new FileOutputStream(dataFile());
			out.write(array.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		weatherData = null;
	}

	/** Korean and Japanese users keep their data under a name of their own. */
	private File dataFile() {
		String language = Locale.getDefault().getLanguage();
		String suffix = language.equals("ko") || language.equals("ja") ? "_" + language : "";
		return context.getFileStreamPath("default_weather_data" + suffix + ".json");
	}
}
