package com.midavia.weatherapps;

import android.support.v4.app.Fragment;

import com.garrotor.advert.Category;

/** The theme screens, and what the ads are told about the app. */
public class ThemeFragments {
	public static final String[] AD_KEYWORDS = {"weather", "forecast", "temperature", "rain", "snow", "sun", "clouds",
			"storm", "wind", "humidity", "outdoors", "travel", "cats", "kitty", "wallpaper", "themes", "local", "news", "radar"};
	public static final Category AD_CATEGORY = Category.NEWS_AND_INFORMATION;
	/** Wallpaper image ids kept for users who completed the viral loop. */
	public static final String[] RESTRICTED_WALLPAPERS = {};

	public static Fragment newStoreFragment() {
		return new Fragment();
	}

	public static Fragment newMyThemesFragment() {
		return new Fragment();
	}
}
