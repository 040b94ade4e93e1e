package com.midavia.weatherapps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.android.vending.billing.IabHelper;
import com.midavia.weatherkitty.R;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Keeps the theme data (the themes, their images and which image shows for which weather), the
 * theme store's billing helper, and the periodic data update.
 */
public class AlarmScheduler {
	public interface AlarmSchedulerCallback {
		void dataSyncCompleted(boolean success, boolean noNilAlarms);

		void dataSyncCompleteForWeatherScheduler(boolean success, boolean noNilAlarms);

		void storeStatusChanged(String status, String reason);
	}

	private static AlarmScheduler instance;

	public AlarmSchedulerCallback callback;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private JSONObject themeData;
	private IabHelper billingHelper;
	private Runnable update;

	private AlarmScheduler(Context context) {
		this.context = context;
	}

	public static synchronized AlarmScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new AlarmScheduler(context);
		}
		return instance;
	}

	/** The theme data shipped with the app, read once. */
	public synchronized JSONObject getThemeData() {
		if (themeData == null) {
			try {
				InputStream in = context.getResources().openRawResource(R.raw.main_theme_data);
				themeData = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				in.close();
				ThemeUpdater.mixShuffle(context, themeData);
			} catch (Exception e) {
				Crashlytics.logException(e);
				themeData = new JSONObject();
			}
		}
		return themeData;
	}

	/** Sets up the store's billing and tells the callback the store's status. */
	public void load() {
		billingHelper = new IabHelper();
		if (callback != null) {
			callback.storeStatusChanged("ready", "billing set up");
		}
	}

	public IabHelper getBillingHelper() {
		return billingHelper;
	}

	/** Runs the data update every parse interval (hours) while the app runs. */
	public void scheduleUpdate() {
		cancelAll();
		final long interval = SettingsStore.getInstance(context).getParseInterval() * 60 * 60 * 1000L;
		update = new Runnable() {
			@Override
			public void run() {
				new Thread(new DataUpdater(context)).start();
				handler.postDelayed(this, interval);
			}
		};
		handler.postDelayed(update, interval);
	}

	public void cancelAll() {
		handler.removeCallbacks(update);
	}

	public void release() {
		cancelAll();
		instance = null;
	}
}
