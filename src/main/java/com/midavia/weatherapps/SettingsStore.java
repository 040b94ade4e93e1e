/*
 * Holds the user's settings in memory as one lazily created instance, shared by every screen that
 * asks for it. releaseInstance drops that instance, so the next getInstance starts from the
 * defaults. The public fields and getter/setter pairs are plain storage with no checks or
 * persistence of their own. A few methods return fixed values: the per-session interstitial limit
 * and the two parts of each ad unit id.
 */
package com.midavia.weatherapps;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's settings while the app runs, one instance shared by the screens. MainActivity loads
 * them from and saves them to the "user_settings" preferences.
 */
public class SettingsStore {
	private static SettingsStore instance;

	/**
	 * A boxed Boolean, unlike the other flags. Code that unboxes it, as ThemeList does, needs it
	 * to be non-null.
	 */
	public Boolean adsEnabled = true;
	public boolean viralLoopCompleted;
	public boolean kochavaAttributionSent;
	public boolean enteredStore;
	public boolean enteredThemes;
	/** Theme items the user owns: item id to theme name. */
	public Map<String, String> themeItems = new HashMap<String, String>();
	/** How old a page's weather may get before it is fetched again, in ms. */
	public long refreshInterval = 30 * 60 * 1000;

	private boolean metricSystem = true;
	private String theme = "outdoorsy";
	/**
	 * A state string rather than a boolean, starting at NOT_SET until another value is stored.
	 */
	private String gpsEnabled = "NOT_SET";
	/**
	 * Stays zero until a location fix is stored.
	 */
	private double lastLatitude;
	private double lastLongitude;
	private String lastWallpaper;
	private boolean dataScrolled;
	private boolean myThemesViewed;
	private boolean themeStoreViewed;
	private boolean viralLoopPrompted;
	private long ratedAtCount;
	private int bannerAdCount;
	private int interstitialAdCount;
	private int nativeAdCount;
	private int nativeAdCountB;
	private int kochavaBannerAdCount;
	private boolean pushUpdates = true;
	private int runCount;
	/**
	 * Defaults to 3; this class only stores and returns it.
	 */
	private int parseInterval = 3;
	private long lastInterstitialShown;

	/**
	 * Synchronized so that concurrent first calls share a single instance.
	 */
	public static synchronized SettingsStore getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsStore();
		}
		return instance;
	}

	/**
	 * After this, the next getInstance creates a fresh store with every field back at its default.
	 */
	public static synchronized void releaseInstance() {
		instance = null;
	}

	public boolean isMetricSystem() { return metricSystem; }
	public void setMetricSystem(boolean metricSystem) { this.metricSystem = metricSystem; }
	public String getTheme() { return theme; }
	public void setTheme(String theme) { this.theme = theme; }
	public String getGpsEnabled() { return gpsEnabled; }
	public void setGpsEnabled(String gpsEnabled) { this.gpsEnabled = gpsEnabled; }
	public double getLastLatitude() { return lastLatitude; }
	public void setLastLatitude(double lastLatitude) { this.lastLatitude = lastLatitude; }
	public double getLastLongitude() { return lastLongitude; }
	public void setLastLongitude(double lastLongitude) { this.lastLongitude = lastLongitude; }
	public String getLastWallpaper() { return lastWallpaper; }
	public void setLastWallpaper(String lastWallpaper) { this.lastWallpaper = lastWallpaper; }
	public boolean isDataScrolled() { return dataScrolled; }
	public void setDataScrolled(boolean dataScrolled) { this.dataScrolled = dataScrolled; }
	public boolean isMyThemesViewed() { return myThemesViewed; }
	public void setMyThemesViewed(boolean myThemesViewed) { this.myThemesViewed = myThemesViewed; }
	public boolean isThemeStoreViewed() { return themeStoreViewed; }
	public void setThemeStoreViewed(boolean themeStoreViewed) { this.themeStoreViewed = themeStoreViewed; }
	public boolean isViralLoopPrompted() { return viralLoopPrompted; }
	public void setViralLoopPrompted(boolean viralLoopPrompted) { this.viralLoopPrompted = viralLoopPrompted; }
	public long getRatedAtCount() { return ratedAtCount; }
	public void setRatedAtCount(long ratedAtCount) { this.ratedAtCount = ratedAtCount; }
	public int getBannerAdCount() { return bannerAdCount; }
	public void setBannerAdCount(int bannerAdCount) { this.bannerAdCount = bannerAdCount; }
	public int getInterstitialAdCount() { return interstitialAdCount; }
	public void setInterstitialAdCount(int interstitialAdCount) { this.interstitialAdCount = interstitialAdCount; }
	public int getNativeAdCount() { return nativeAdCount; }
	public void setNativeAdCount(int nativeAdCount) { this.nativeAdCount = nativeAdCount; }
	public int getNativeAdCountB() { return nativeAdCountB; }
	public void setNativeAdCountB(int nativeAdCountB) { this.nativeAdCountB = nativeAdCountB; }
	public int getKochavaBannerAdCount() { return kochavaBannerAdCount; }
	public void setKochavaBannerAdCount(int kochavaBannerAdCount) { this.kochavaBannerAdCount = kochavaBannerAdCount; }
	public boolean isPushUpdates() { return pushUpdates; }
	public void setPushUpdates(boolean pushUpdates) { this.pushUpdates = pushUpdates; }
	public int getRunCount() { return runCount; }
	public void setRunCount(int runCount) { this.runCount = runCount; }
	public int getParseInterval() { return parseInterval; }
	public void setParseInterval(int parseInterval) { this.parseInterval = parseInterval; }

	/**
	 * The run and interstitial counts only grow here; they go back down only through their
	 * setters.
	 */
	public void incrementRunCount() {
		runCount++;
	}

	public void incrementInterstitialAdCount() {
		interstitialAdCount++;
	}

	public void recordInterstitialShown() {
		// Wall-clock time in ms of the latest interstitial shown. onSessionEnded puts it back to
		// 0.
		lastInterstitialShown = System.currentTimeMillis();
	}

	public void onSessionEnded() {
		lastInterstitialShown = 0;
	}

	/** Interstitials shown at most in one session. */
	public int getInterstitialLimit() {
		// Fixed at 2, whatever the stored settings say.
		return 2;
	}

	/** The ad unit ids are the prefix followed by the unit. */
	public String getAdUnitPrefix() {
		// Joined with a unit name; for example, the banner id is this prefix followed by
		// weatherkitty_banner.
		return "/DFP_NETWORK_CODE/";
	}

	public String getBannerAdUnit() {
		return "weatherkitty_banner";
	}

	public String getInterstitialAdUnit() {
		return "weatherkitty_interstitial";
	}
}
