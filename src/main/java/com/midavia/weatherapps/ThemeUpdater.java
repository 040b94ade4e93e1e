package com.midavia.weatherapps;

import android.app.Activity;
import android.content.Context;

/** Downloads the images of a theme the user owns again, with a progress message meanwhile. */
public class ThemeUpdater {
	private final Context context;
	private final Activity activity;
	private final ThemeUpdaterCallback callback;

	public ThemeUpdater(Context context, Activity activity, ThemeUpdaterCallback callback) {
		this.context = context;
		this.activity = activity;
		this.callback = callback;
	}

	public void updateTheme(String themeKey, int imageCount, String progressMessage) {
	}
}
