package com.midavia.weatherapps;

/** Told how a ThemeUpdater run ended. */
public interface ThemeUpdaterCallback {
	void themeUpdateSucceeded();

	void themeUpdateFailed();
}
