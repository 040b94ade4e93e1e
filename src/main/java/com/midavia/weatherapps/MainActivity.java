/*
 * Runs the app's main screen: a swipeable pager of weather pages over a themed wallpaper, with a
 * navigation bar, banner and interstitial ads, and fullscreen fragments for settings, locations
 * and themes. onCreate sets up crash logging, then reads stored preferences through loadSettings,
 * which also runs one-time upgrade steps when the stored version code is lower than the installed
 * one. It then creates or syncs the remote user record and wires callbacks from the location
 * helper, ad scheduler and pager. Preferences live in the "user_settings" file and are mirrored in
 * the shared SettingsStore; saveToSharedPreferences writes them back, storing the theme and the ad
 * flag as salted MD5 hashes that loadSettings maps back. Lifecycle methods pause and resume ads,
 * count sessions and start background syncs, and updateBackground picks the wallpaper for the
 * current page from the theme's JSON image map.
 */
package com.midavia.weatherapps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VerveCustomEventBanner;
import com.midavia.weatherapps.model.SavedLocation;
import com.midavia.weatherkitty.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends android.support.v4.app.FragmentActivity
{

	/**
	 * Set by loadSettings when the previous version code was 34 or lower; being static, it stays
	 * true for the rest of the process.
	 */
	public static boolean upgraded=false;
	/**
	 * The handler that was the default before onCreate installed crashHandler; crashHandler
	 * forwards every crash to it after logging.
	 */
	public static Thread.UncaughtExceptionHandler defaultExceptionHandler;
	/**
	 * Static, so it holds across activity instances; onCreate sets it and onResume clears it the
	 * first time it adds the extra 2000 ms scroll delay.
	 */
	private static boolean justCreated = false;
	LocationHelper locationHelper;
	public CustomViewPager weatherPager;
	public ArrayList<WeatherDataObject> weatherData;
	/**
	 * Written only by the AlarmScheduler storeStatusChanged callback set up in onCreate.
	 */
	String status = "undetermined";
	public boolean dataLoaded = false;
	private boolean legacyUser = false;
	public boolean loaded = false;
	public Context context = this;
	/**
	 * Updated only when the pager goes idle, so during onPageSelected it still holds the page
	 * being left, which tryWeatherFetch scrolls back to the top.
	 */
	int previousPage = 0;
	int lastPageIndex = 0;
	/**
	 * onResume reads and clears this; when true, the GPS setting is re-read from the location
	 * helper, on the basis that the user has come back from the system location screen.
	 */
	Boolean awaitingLocationSettings = false;
	Boolean gpsPrompted = false;

	private ImageButton toggleNavButton;
	private ImageButton settingsButton;
	private ImageButton themeStoreButton;
	private ImageButton myThemesButton;
	private ImageButton shareButton;
	private ImageButton editLocationsButton;
	ImageButton adCloseButton;

	private LinearLayout watermarkContainer;

	/**
	 * True while a banner request is out; refreshBannerAd sends nothing while it is set, and
	 * onCreate resets it after the initial hide.
	 */
	Boolean bannerLoading = false;
	int backgroundCount = 0;
	/**
	 * Interstitials shown in this session, compared against settings.getInterstitialLimit();
	 * onStop resets it only on a regular exit.
	 */
	int interstitialShownCount = 0;
	private PublisherInterstitialAd interstitialAd;
	private PublisherAdView bannerAdView;

	private int screenHeight;
	private int screenWidth;
	private int screenDensityDpi;
	private float screenDensity;

	private Tracker analyticsTracker;

	private DynamoDBMapper dynamoMapper;

	List<SavedLocation> savedLocations;
	/**
	 * onStop treats false as an exit caused by an ad, logs it, and sets it back to true without
	 * ending the session.
	 */
	public boolean regularExit = true;
	/**
	 * While true, showBannerAd leaves the banner hidden; the intro, store, My Themes, share flow
	 * and the onResume auto-scroll set it.
	 */
	public boolean fullscreenActive = false;
	/**
	 * Set when the user taps the banner's close button; showBannerAd then keeps the banner hidden.
	 */
	boolean suppressAd;
	/**
	 * Set by the rating dialog's positive button and persisted as "rate_sent".
	 */
	boolean rateSent;
	/**
	 * Lazily built reverse lookup from salted theme hashes to theme keys; see unhashThemeName.
	 */
	private Map<String, String> hashedThemeNames;

	/**
	 * showErrorToast shows its toast only while this is true, so errors raised in the background
	 * are not shown.
	 */
	private boolean inForeground;
	String copyrightUrl = "";

	SettingsStore settings;

	private boolean firstRun = false;

	public static void doNothing () {
		return;
	}

	/**
	 * Static so the installed handler outlives this activity instance.
	 */
	private static Thread.UncaughtExceptionHandler crashHandler;

	/**
	 * Builds a key from the GMT year, month, day and 24-hour hour joined by underscores, so the
	 * key changes once an hour, is the same in every time zone and sorts in time order.
	 */
	public static String currentHourKey () {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateString = sdf.format(Calendar.getInstance().getTime());
		return dateString;
	}

	/**
	 * Returns true only on the first run (no "my_first_time" flag stored yet) and false on every
	 * later run. settings must already be assigned, and theme data requested, before this is
	 * called, as onCreate does. On a later run whose installed version code is higher than the
	 * stored one, it runs each upgrade step whose threshold covers the old version.
	 */
	private boolean loadSettings () {
		SharedPreferences prefs = getSharedPreferences("user_settings", Context.MODE_PRIVATE);
		// Used only when no value is stored: metric is the default unless the locale's country is
		// the US, checked by both its ISO3 and two-letter codes.
		settings.setMetricSystem(prefs.getBoolean("metric_system",Locale.getDefault().getISO3Country().equals("USA") || Locale.getDefault().getCountry().equals("US") ? false : true));
		// The theme is stored hashed. The raw default "outdoorsy" is not a hash, so
		// unhashThemeName returns null for it and the check below falls back to "outdoorsy"; a
		// hash matching no theme in the theme data does the same.
		String themePref = unhashThemeName(prefs.getString("theme", "outdoorsy"));
		if (themePref == null || themePref.equals("outdoorsy")) {
			settings.setTheme("outdoorsy");
		} else {
			settings.setTheme(themePref);
		}
		// Only the exact salted hash of "false" turns ads off; the default "true", or any other
		// stored text, leaves them on.
		settings.adsEnabled = isAlFactorEnabled(prefs.getString("alFactor", "true"));
		settings.setGpsEnabled(prefs.getString("gps_enabled", "NOT_SET"));
		// These default coordinates double as a marker: getLastLocation treats either stored value
		// equal to its default as no saved position.
		settings.setLastLatitude(Double.parseDouble(prefs.getString("last_lat", "-53.54030739")));
		settings.setLastLongitude(Double.parseDouble(prefs.getString("last_lng", "-7.734375")));
		settings.setLastWallpaper(prefs.getString("last_wallpaper", "01_13_02_partly_cloudy_day.jpg"));
		settings.setDataScrolled(prefs.getBoolean("data_scrolled", false));
		settings.setMyThemesViewed(prefs.getBoolean("my_themes_viewed", false));
		settings.setThemeStoreViewed(prefs.getBoolean("theme_store_viewed", false));
		settings.viralLoopCompleted = prefs.getBoolean("viral_loop_completed", false);
		settings.setViralLoopPrompted(prefs.getBoolean("viral_loop_prompted", false));
		settings.setRatedAtCount(prefs.getLong("rated_at_count", 0));
		settings.setBannerAdCount(prefs.getInt("banner_ad_count", 0));
		settings.setInterstitialAdCount(prefs.getInt("interstitial_ad_count", 0));
		settings.setNativeAdCount(prefs.getInt("native_ad_count", 0));
		settings.setNativeAdCountB(prefs.getInt("native_ad_count_b", 0));
		settings.setKochavaBannerAdCount(prefs.getInt("kochava_banner_ad_count", 0));
		settings.setPushUpdates(prefs.getBoolean("push_updates", true));
		settings.setRunCount(prefs.getInt("run_count", 0));
		settings.setParseInterval(prefs.getInt("parse_interval",3));
		settings.kochavaAttributionSent = prefs.getBoolean("kochava_attribution_sent", false);
		settings.enteredStore = prefs.getBoolean("entered_store", false);
		settings.enteredThemes = prefs.getBoolean("entered_themes", false);
		// Loaded here, incremented by onPause and written back by saveToSharedPreferences.
		sessionCount = prefs.getInt("session_count", 0);
		rateSent = prefs.getBoolean("rate_sent", false);

		// Each purchased theme item is stored under "T_ITEM_" plus its id, with the salted theme
		// hash as value. The check tests the first six characters, and substring(7) drops the
		// prefix with its underscore, so "T_ITEM_abc" gives item id "abc". Entries whose hash
		// matches no known theme are skipped.
		Map<String, String> themes = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if(entry.getKey().length() >= 6 && entry.getKey().substring(0,6).equals("T_ITEM")) {
				String themeHash = entry.getValue().toString();
				// Get the name of the theme from the hash
				String theme = unhashThemeName(themeHash);
				if(theme == null) continue;

				themes.put(entry.getKey().substring(7,entry.getKey().length()), theme);
			}
		}
		settings.themeItems = themes;

		// If the lookup fails, versionCode stays 0, so the upgrade block below is skipped for any
		// stored code of 0 or more.
		PackageInfo pInfo = null;
		int versionCode = 0;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		// A missing flag reads as true, so a fresh install takes this branch once and records the
		// current version code.
		if (prefs.getBoolean("my_first_time", true)) {
			prefs.edit().putBoolean("my_first_time", false).apply();
			prefs.edit().putInt("app_version_code", versionCode).apply();
		} else {
			int previousVersion = prefs.getInt("app_version_code", 0);
			// Each step below runs when the old version is at or below its threshold, so skipping
			// several releases runs all the steps it crossed. For example, upgrading from 30 runs
			// the steps for 34, 37, 38, 49, 54, 55 and 61, in that order.
			if (previousVersion < versionCode) {
				Log.d("MainActivity","Upgrade occured");

				if ("kitty".equals("puppy") && previousVersion <= 20) {
					upgraded = true;
				}

				if (previousVersion <= 34) {
					upgraded = true;
				}

				// Special handling for Lil Bub theme upgrade
				if (previousVersion <= 37) {
					// A theme counts as bought when it appears among the values of
					// settings.themeItems, as loaded above.
					boolean lilBubBought = false;
					for (Map.Entry<String, String> entry : settings.themeItems.entrySet()) {
						if (entry.getValue().toString().equals("lil_bub")) {
							lilBubBought = true;
						}
					}
					// The update runs only when the bought theme is active, either directly or
					// through shuffle; the callbacks are empty, so the outcome is not acted on
					// here.
					if (lilBubBought && (settings.getTheme().equals("lil_bub") || settings.getTheme().equals("shuffle"))) {

						ThemeUpdater lilbubUpdater = new ThemeUpdater(this, this, new ThemeUpdaterCallback() {
							@Override
							public void themeUpdateSucceeded() {
							}

							@Override
							public void themeUpdateFailed() {
							}
						});

						lilbubUpdater.updateTheme("lil_bub", 22, getString(R.string.updating_theme));
					}
				}



				// Special handling for Grumpy theme update
				if (previousVersion <= 38) {
					boolean grumpyBought = false;
					for (Map.Entry<String, String> entry : settings.themeItems.entrySet()) {
						if (entry.getValue().toString().equals("grumpy")) {
							grumpyBought = true;
						}
					}
					// Same pattern as the step above, for a different theme key and number.
					if (grumpyBought && (settings.getTheme().equals("grumpy") || settings.getTheme().equals("shuffle"))) {

						ThemeUpdater grumpyUpdater = new ThemeUpdater(this, this, new ThemeUpdaterCallback() {
							@Override
							public void themeUpdateSucceeded() {
							}

							@Override
							public void themeUpdateFailed() {
							}
						});

						grumpyUpdater.updateTheme("grumpy", 4, getString(R.string.updating_theme));
					}
				}

				// Special handling for Halloween and Fall theme upgrades
				if ("kitty".equals("puppy") && previousVersion <= 24) {
					boolean halloweenBought = false;
					boolean fallBought = false;
					for (Map.Entry<String, String> entry : settings.themeItems.entrySet()) {
						if (entry.getValue().toString().equals("fall")) {
							fallBought = true;
						}
						if (entry.getValue().toString().equals("halloween")) {
							halloweenBought = true;
						}
					}
					if (settings.getTheme().equals("shuffle")) {
						if (fallBought || halloweenBought) {
							settings.setTheme("outdoorsy");

							AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
							dialog.setTitle("Shuffle Mode Off");
							dialog.setMessage("Sorry we had to turn off of shuffle mode so we can make some " +
									"updates. You can turn it back on now in the My Themes section.");
							dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick (DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					} else
					if (fallBought && settings.getTheme().equals("fall")) {
						ThemeUpdater fallUpdater = new ThemeUpdater(this, this, new ThemeUpdaterCallback() {
							@Override
							public void themeUpdateSucceeded() {
							}

							@Override
							public void themeUpdateFailed() {
							}
						});

						fallUpdater.updateTheme("fall", 4, getString(R.string.updating_theme));
					} else
					if (halloweenBought && settings.getTheme().equals("halloween")) {
						ThemeUpdater halloweenUpdater = new ThemeUpdater(this, this, new ThemeUpdaterCallback() {
							@Override
							public void themeUpdateSucceeded() {
							}

							@Override
							public void themeUpdateFailed() {
							}
						});

						halloweenUpdater.updateTheme("halloween", 3, getString(R.string.updating_theme));
					}
				}

				if ("kitty".equals("puppy") && previousVersion <= 30) {
					runInBackground();
				}
				// Runs DataUpdater on the AsyncTask pool in addition to the thread started at the
				// end of this block.
				if (previousVersion <= 49) {
					runInBackground();
				}

				if ("kitty".equals("bub") && previousVersion <= 14) {
					runInBackground();
				}

				if ("kitty".equals("grumpy") && previousVersion <= 8) {
					runInBackground();
				}

				if ("kitty".equals("wildlife") && previousVersion <= 3) {
					runInBackground();
				}

				// Copy the default weather data for Korean and Japanese
				if (("kitty".equals("puppy") && previousVersion <= 35) ||
						previousVersion <= 54 ||
						("kitty".equals("bub") && previousVersion <= 19) ||
						("kitty".equals("grumpy") && previousVersion <= 13) ||
						("kitty".equals("wildlife") && previousVersion <= 8)) {

					// Only Korean and Japanese locales get a copy, named with the language code,
					// e.g. "default_weather_data_ko.json"; FileOutputStream replaces any earlier
					// copy.
					if (Locale.getDefault().getLanguage().toLowerCase().equals("ko") || Locale.getDefault().getLanguage().toLowerCase().equals("ja")) {
						try {
							File defaultData = getFileStreamPath("default_weather_data.json");
							if (defaultData.exists()) {
								File localizedData = getFileStreamPath("default_weather_data_" + Locale.getDefault().getLanguage() + ".json");

								InputStream ins = new FileInputStream(defaultData);
								OutputStream outs = new FileOutputStream(localizedData);

								byte[] buffer = new byte[1024];
								int length;
								// Copies in 1024-byte chunks until read returns -1 at end of file.
								while ((length = ins.read(buffer)) > 0) {
									outs.write(buffer, 0, length);
								}


								ins.close();
								outs.close();
							}

						} catch (Exception e) {
							Crashlytics.logException(e);
						}

					}
				}

				// Mark the user as legacy and sync
				if (("kitty".equals("puppy") && previousVersion <= 36) ||
						previousVersion <= 55 ||
						("kitty".equals("bub") && previousVersion <= 20) ||
						("kitty".equals("grumpy") && previousVersion <= 14) ||
						("kitty".equals("wildlife") && previousVersion <= 12)) {


					// Set before startBackgroundSync, so if that sync has to create a new record,
					// createNewUser marks it legacy and carries over the stored banner ad count.
					legacyUser = true;
					startBackgroundSync();

					// Enable push notifications
					try {
						// Legacy users are opted into app-update pushes both locally and through a
						// OneSignal tag.
						settings.setPushUpdates(true);
						JSONObject tags = new JSONObject();
						tags.put("AppUpdates", true);
						OneSignal.sendTags(tags);
						Log.d("MainActivity","Signed up for push");
					} catch (Exception e) {
						Crashlytics.logException(e);
					}

					if ("theme".equals("simple") && settings.viralLoopCompleted) {
						try {
							DDBUser ddbUser = getDDBUser("viralloop completed");
							ddbUser.setViralLoopConfirmed(false);
							ddbUser.save(context);
						} catch (Exception e) {
							Crashlytics.logException(e);
						}
					}
				}

				// Update install version
				if (("kitty".equals("puppy") && previousVersion <= 38) ||
						previousVersion <= 61 ||
						("kitty".equals("bub") && previousVersion <= 22) ||
						("kitty".equals("grumpy") && previousVersion <= 16) ||
						("kitty".equals("wildlife") && previousVersion <= 16)) {
					// Update the install version
					try {
						// Loads or creates the record through getDDBUser and stamps the install
						// version as "unknown"; failures are only logged.
						DDBUser ddbUser = getDDBUser("install version");
						ddbUser.setInstallVersion("unknown");
						ddbUser.save(context);
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
				}

				// Starts another DataUpdater thread on every upgrade, in addition to the one
				// onCreate starts.
				DataUpdater dataUpdater = new DataUpdater(MainActivity.this);
				new Thread(dataUpdater).start();

				// The new version code is written only after all upgrade steps were started, so if
				// the process ends before this point the steps run again on the next launch.
				prefs.edit().putInt("app_version_code", versionCode).apply();

				AlarmScheduler.getInstance(this).scheduleUpdate();
			}
			// Every non-first run returns false here, whether or not an upgrade happened.
			return false;
		}
		return true;
	}

	/**
	 * Hashes every key of the theme data with saltedMd5 once and caches the pairs, so later calls
	 * are map lookups. Returns null for a hash that matches no theme key, and when hashing fails.
	 */
	private String unhashThemeName (String hash) {
		if (hashedThemeNames == null) {
			hashedThemeNames = new HashMap<String, String>();
			Iterator<String> keys = AlarmScheduler.getInstance(context).getThemeData().keys();
			try {
				while ( keys.hasNext() ) {
					String key = keys.next();
					String keyhash = saltedMd5(key);

					hashedThemeNames.put(keyhash, key);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				return null;
			}
		}
		return hashedThemeNames.get(hash);
	}

	/**
	 * Ads count as enabled unless the stored value is exactly the salted hash of "false"; if
	 * hashing fails, it shows error code 44 and leaves ads on.
	 */
	private boolean isAlFactorEnabled (String prefs) {
		try {
			if (!prefs.equals(saltedMd5("false"))) {

				return true;
			} else {

				return false;
			}
		} catch (Exception e) {
			showErrorToast(R.string.error_encryption_title, R.string.error_encryption, Toast.LENGTH_LONG, 44, this);
			Crashlytics.logException(e);
			return true;
		}
	}

	/**
	 * Creates the banner view once, then makes sure it is attached. On first attach it goes into a
	 * white wrapper placed below the navigation buttons, with the close button beside it. It
	 * relies on navButtonsContainer and screenDensity, which onCreate sets before its first call.
	 */
	private PublisherAdView ensureBannerAd() {
		if (bannerAdView == null) {
			bannerAdView = new PublisherAdView(this);

			bannerAdView.setId(R.id.bannerAdViewId);

			bannerAdView.setAdUnitId(settings.getAdUnitPrefix() + settings.getBannerAdUnit());
			// Tablets request a smart banner that spans the width; phones use the fixed standard
			// banner size.
			if (getResources().getBoolean(R.bool.isTablet)) {
				bannerAdView.setAdSizes(AdSize.SMART_BANNER);
			} else {
				bannerAdView.setAdSizes(AdSize.BANNER);
			}
			bannerAdView.setAdListener(new BannerAdListener(this));

			bannerAdView.setBackgroundColor(Color.WHITE);
		}

		// The search by id keeps repeated calls from adding a second wrapper and close button.
		if(((RelativeLayout)findViewById(R.id.banner_and_navigation_container)).findViewById(bannerAdView.getId()) == null) {
			RelativeLayout adViewWrapperContainer = (RelativeLayout)findViewById(R.id.banner_and_navigation_container);
			RelativeLayout adViewWrapper = new RelativeLayout(this);
			RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			wrapperParams.addRule(RelativeLayout.BELOW, navButtonsContainer.getId());
			adViewWrapper.setBackgroundColor(Color.WHITE);
			adViewWrapper.setLayoutParams(wrapperParams);
			RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adViewWrapper.addView(bannerAdView, adLayoutParams);
			adViewWrapperContainer.addView(adViewWrapper);

			if (adCloseButton == null) {
				adCloseButton = new ImageButton(this);
				adCloseButton.setImageResource(R.drawable.ad_close_button);
				adCloseButton.setBackgroundColor(Color.TRANSPARENT);
				adCloseButton.setPadding(0, 0, 0, 0);
				adCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// 27 dp converted to pixels, e.g. 54 px at density 2.0.
				int size = Math.round(27 * screenDensity);
				RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(size, size);
				closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				adCloseButton.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				navButtonsContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int mainNavBottom = 0;

				// The navigation bar is measured at its natural size and the button is pulled up
				// 13 px to overlap its bottom edge, e.g. a 120 px bar gives a 107 px top margin.
				mainNavBottom = navButtonsContainer.getMeasuredHeight() - 13;
				closeButtonLayoutParams.setMargins(0, mainNavBottom, 0, 0);

				adCloseButton.setLayoutParams(closeButtonLayoutParams);
				adCloseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						// Closing hides the banner and sets suppressAd, which showBannerAd checks
						// before showing it again.
						hideBannerAd();
						suppressAd = true;
					}
				});
			}
			// Added on each attach, next to the wrapper, so the close button returns whenever the
			// banner is re-attached.
			adViewWrapperContainer.addView(adCloseButton);
		}

		return bannerAdView;
	}

	/**
	 * Creates the interstitial once and never returns null, so callers' null checks always pass.
	 */
	private PublisherInterstitialAd ensureInterstitialAd () {

		if( interstitialAd == null) {
			interstitialAd = new PublisherInterstitialAd(this);
			interstitialAd.setAdUnitId(settings.getAdUnitPrefix() + settings.getInterstitialAdUnit());

			interstitialAd.setAdListener(new InterstitialAdListener(this));
		}

		return interstitialAd;
	}

	/**
	 * Builds a targeted request and loads the interstitial; when ads are off, it tells the ad
	 * scheduler to skip this slot instead.
	 */
	private void loadInterstitialAd () {
		if (settings.adsEnabled && ensureInterstitialAd() != null) {
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

			builder.setGender(PublisherAdRequest.GENDER_FEMALE);

			// Reads the first 19 entries, so AD_KEYWORDS needs at least that many.
			String[] keywords = ThemeFragments.AD_KEYWORDS;
			for (int i = 0; i < 19; i++) {
				builder.addKeyword(keywords[i]);
			}

			// GregorianCalendar months are zero-based, so month argument 1 means the second month.
			Date birthday = new GregorianCalendar(1983, 1, 1).getTime();
			builder.setBirthday(birthday);

			// Send location if we have one
			Location location = getLastLocation();
			if (location != null) {
				builder.setLocation(location);
			}

			PublisherAdRequest interstitialRequest = builder.build();

			interstitialAd.loadAd(interstitialRequest);
		} else {
			AdScheduler.getInstance(this).skipAd();
		}
	}

	/**
	 * Runs DataUpdater on AsyncTask's shared pool rather than a thread of its own; any exception
	 * is logged and dropped.
	 */
	final void runInBackground () {
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					new DataUpdater(MainActivity.this).run();
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		});
	}

	/**
	 * Builds a new remote user record from device, locale and ad data and saves it right away. The
	 * user id comes from getAppUserId, so it matches the id stored in preferences.
	 */
	private DDBUser createNewUser () {
		// Reads advertisingId, legacyUser and the stored banner count at call time. fetchIpAddress
		// goes to the network unless it has an address cached, which is why onCreate runs this off
		// the main thread.
		Log.d("MainActivity","Create NEW DDBUser locally");

		DDBUser ddbUser;

		ddbUser = new DDBUser();
		ddbUser.setUserId(getAppUserId());

		// time related
		ddbUser.setCreatedAtDate(Calendar.getInstance().getTime());
		// Seconds since the epoch, by integer division of milliseconds.
		ddbUser.setCreatedAtTimestamp(System.currentTimeMillis() / 1000);

		// app related
		ddbUser.setAppKey("kitty");

		// Device related
		ddbUser.setAdIdType("AAID");

			//country
			ddbUser.setCountry(getResources().getConfiguration().locale.getCountry());

			//legacy boolean
			ddbUser.setLegacy(legacyUser);


			//ip
			String IP = fetchIpAddress();
			// fetchIpAddress returns an empty string on failure, so a failed lookup leaves the IP
			// unset instead of storing an empty value.
			if(!IP.equals("")) {
				ddbUser.setIpAddress(IP);
			}

			if(advertisingId != null) {
				ddbUser.setAdvertisingId(advertisingId);
			}

			ddbUser.setTimeZone(TimeZone.getDefault().getDisplayName(java.util.Locale.US));
			ddbUser.setDevice(Build.MODEL);
			ddbUser.setManufacturer(Build.MANUFACTURER);
			ddbUser.setLanguage(Locale.getDefault().getLanguage());

		// Banner impressions are copied only for legacy users who already have a positive count.
		if(settings.getBannerAdCount() > 0 && legacyUser) {
			ddbUser.setLegacyBannerAds(settings.getBannerAdCount());
		}

		// do first save
		ddbUser.save(context);
		return ddbUser;
	}
	/**
	 * Starts a new thread on each call; getDDBUser loads the local record, or fetches or creates
	 * it, and the result is saved. Called from onPause, onStop, the first run and the legacy
	 * upgrade step.
	 */
	private void startBackgroundSync() {
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				// perform action on background thread
				try {
					DDBUser ddbUser = getDDBUser("background sync");
					ddbUser.save(context);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Turns each byte into two lowercase hex digits, high nibble first, so the output is twice the
	 * input length.
	 */
	private static String bytesToHex (byte[] bytes) {
		StringBuilder hexChars = new StringBuilder();
		for ( byte b : bytes ) {
			// Masking makes the byte unsigned, e.g. byte -1 becomes 255 and gives "ff", while 0x3F
			// gives "3f".
			int v = b & 0xFF;
			char c0 = (v >>> 4) >= 0 && (v >>> 4) <= 9 ? (char)((v >>> 4) + '0') : (char)((v >>> 4) - 10 + 'a');
			hexChars.append(c0);
			char c1 = (v & 0xF) >= 0 && (v & 0xF) <= 9 ? (char)((v & 0xF) + '0') : (char)((v & 0xF) - 10 + 'a');
			hexChars.append(c1);
		}
		return hexChars.toString();
	}

	/**
	 * Captures the window's drawing cache, crops off the status bar and saves it as a JPEG that
	 * onShareClicked hands to the share chooser.
	 */
	void saveScreenshot (Activity activity) {
		View decorView = activity.getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);
		decorView.buildDrawingCache();
		Bitmap drawingCache = decorView.getDrawingCache();
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The top of the visible frame is the status bar height; e.g. a 1920 px screen with a 75
		// px bar gives a 1845 px image starting at y = 75.
		int statusBarHeight = frame.top;
		Bitmap screenshot = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, metrics.widthPixels, metrics.heightPixels - statusBarHeight);
		decorView.destroyDrawingCache();
		try {
			// The file is private to the app; it is later shared through a FileProvider URI with
			// read permission granted.
			FileOutputStream fos = openFileOutput("share_image.JPEG", Context.MODE_PRIVATE);
			screenshot.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * BigDecimal(double) takes the exact binary value, then rounds half up to two places, e.g.
	 * 0.125, which is exact in binary, becomes 0.13.
	 */
	public static double roundToCents (double in, int i) {
		return new BigDecimal(in).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Appends a fixed salt before hashing. The theme, the ad flag and the theme items in
	 * preferences are all stored through this method, and loadSettings compares against output of
	 * this same method, so both sides always agree. Failures are logged and rethrown wrapped.
	 */
	public static String saltedMd5 (String phrase) throws Exception {
		phrase = phrase + "Q!@s#/34";

		try {
			byte[] bytesOfMessage = phrase.getBytes();

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bytesOfMessage, 0, phrase.length());
			// BigInteger.toString(16) drops leading zeros, so the result can be shorter than 32
			// characters, unlike md5Hex.
			BigInteger bi = new BigInteger(1, md.digest());
			return bi.toString(16);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			throw new Exception("Encoding Error: " + e.toString(), e);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
			throw new Exception("Encoding Error: " + e.toString(), e);
		}
	}

	/**
	 * Plain MD5 of the US-ASCII bytes as lowercase hex; returns an empty string if MD5 is
	 * unavailable.
	 */
	public static String md5Hex (String text) {
		String hashtext = "";
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(text.getBytes(Charset.forName("US-ASCII")), 0, text.length());
			byte[] digest = md.digest();
			BigInteger bigInt = new BigInteger(1,digest);
			// digest.length << 1 is 32 for MD5, so the format becomes "%032x" and the result is
			// zero-padded to 32 characters.
			hashtext = String.format("%0" + (digest.length << 1) + "x", bigInt);
		} catch (java.security.NoSuchAlgorithmException e) {
			Crashlytics.logException(e);
		}

		return hashtext;
	}

	/**
	 * Builds and shows a new long toast on each call, unlike showErrorToast, which reuses one
	 * toast. A title resource of -99 leaves out the title row.
	 */
	public static void showNetworkErrorToast (int titleResource, int textResource, int image, int errorCode, Context context) {
		LinearLayout ly = new LinearLayout(context);
		ly.setOrientation(LinearLayout.VERTICAL);
		ly.setBackgroundResource(R.drawable.error_bg);

		if(titleResource != -99) {
			TextView tv2 = new TextView(context);
			if(errorCode != 0 && titleResource == R.string.error_general_title) {
				// The error code is formatted into the title only for the general error title;
				// getString does the formatting, and String.format then runs on the result with no
				// arguments.
				tv2.setText(String.format(context.getString(titleResource, errorCode)));
			} else {
				tv2.setText(context.getString(titleResource));
			}

			tv2.setGravity(Gravity.CENTER);
			tv2.setTextColor(Color.WHITE);

			tv2.setTypeface(Typeface.DEFAULT_BOLD);
			tv2.setTextSize(21);
			ly.addView(tv2);
		}


		LinearLayout ly2 = new LinearLayout(context);
		ly2.setOrientation(LinearLayout.HORIZONTAL);
		ly2.setGravity(Gravity.CENTER_VERTICAL);

		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.icon_network_error_2);
		iv.setPadding(10,0,10,0);
		ly2.addView(iv);

		TextView tv = new TextView(context);

		tv.setText(context.getString(textResource));
		tv.setTextSize(12);
		tv.setTextColor(Color.WHITE);
		tv.setPadding(6,6,6,10);

		ly2.addView(tv);

		ly.addView(ly2);

		Toast toastView = new Toast(context);
		toastView.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toastView.setDuration(Toast.LENGTH_LONG);
		toastView.setView(ly);
		toastView.show();
	}

	/**
	 * Returns 64 lowercase hex characters through bytesToHex, or an empty string if SHA-256 or
	 * UTF-8 is unavailable.
	 */
	public static String sha256Hex (String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(key.getBytes("UTF-8"), 0, key.length());
			byte[] sha256digest = digest.digest();
			return bytesToHex(sha256digest);
		} catch (NoSuchAlgorithmException e) {
			Crashlytics.logException(e);
			return "";
		} catch (UnsupportedEncodingException e) {
			Crashlytics.logException(e);
			return "";
		}
	}

	/**
	 * Same as sha256Hex but with SHA-1, giving 40 hex characters.
	 */
	public static String sha1Hex (String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(key.getBytes("UTF-8"), 0, key.length());
			byte[] sha1digest = digest.digest();
			return bytesToHex(sha1digest);
		} catch (NoSuchAlgorithmException e) {
			Crashlytics.logException(e);
			return "";
		} catch (UnsupportedEncodingException e) {
			Crashlytics.logException(e);
			return "";
		}
	}

	/**
	 * Created lazily by getKochavaTracker and reused for every event.
	 */
	private com.kochava.android.tracker.Feature kochavaTracker;
	public final com.kochava.android.tracker.Feature getKochavaTracker () {
		Log.d("MainActivity", "getKochavaTracker()");
		if (kochavaTracker == null) {
			// The attribution handler is registered only until attribution has been recorded and
			// only in the first five sessions (count 0 to 4). When it fires, it marks attribution
			// sent and persists that, so later launches skip this step.
			if (!settings.kochavaAttributionSent && sessionCount <= 4) {
				Log.d("MainActivity", "setup kochava handler");
				com.kochava.android.tracker.Feature.setAttributionHandler(new Handler() {
					@Override
					public void handleMessage (Message msg) {
						settings.kochavaAttributionSent = true;
						saveToSharedPreferences();
					}
				});
			}
			HashMap<String, Object> params = new HashMap<>();
			params.put("kochava_app_id", "KOCHAVA_APP_ID");
			params.put("currency", "USD");

			params.put("request_attribution", true);

			kochavaTracker = new com.kochava.android.tracker.Feature(getApplicationContext(), params);

			Map<String, String> customParams = new HashMap<String, String>();
			// Links the tracker to the same app user id as the remote user record; onCreate makes
			// sure the id exists before calling this.
			customParams.put("ddbUserId", getAppUserId());

			kochavaTracker.linkIdentity(customParams);
		}

		return kochavaTracker;
	}

	/**
	 * Decides whether an event may go to the tracker: no attribution data yet logs the event to
	 * Flurry and allows it, the text "false" blocks it, and any other value allows it.
	 */
	public static boolean trackPreAttributionEvent (String event) {
		String deviceid = com.kochava.android.tracker.Feature.getAttributionData();

		boolean track = true;

		if (deviceid.equals("")) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("event", event);
			FlurryAgent.logEvent("kochava:preAttributionEventSent", params);
		} else if (deviceid.equals("false")) {
			track = false;
		}

		return track;
	}

	/**
	 * Assigned in onCreate; ensureBannerAd positions the banner and close button relative to it.
	 */
	private LinearLayout navButtonsContainer;

	/**
	 * A single toast reused by showErrorToast, so repeated errors update one toast rather than
	 * stacking new ones; onDestroy cancels it.
	 */
	private Toast errorToast;

	/**
	 * Cache for getAppUserId; empty or null means it has not been read from preferences yet.
	 */
	private String userId;

	/**
	 * Builds the DynamoDB mapper once, with Cognito caching credentials and a client in the US
	 * West 2 region.
	 */
	public final DynamoDBMapper getDynamoMapper () {
		if (dynamoMapper == null) {
			CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
					getApplicationContext(), // get the context for the current activity
					"COGNITO_IDENTITY_POOL_ID",
					Regions.US_WEST_2 // Region
			);
			AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(credentialsProvider);
			ddbClient.setRegion(Region.getRegion(Regions.US_WEST_2));
			dynamoMapper = new DynamoDBMapper(ddbClient);
		}
		return dynamoMapper;
	}

	/**
	 * Cached lookup result; an empty string marks a failed lookup.
	 */
	private String ipAddress;
	/**
	 * Returns the cached address when one is set; otherwise it reads it from the URL stored as
	 * "ip_lookup_url", or from the resource default. A failure caches an empty string, which
	 * counts as unset, so the next call tries again.
	 */
	public final String fetchIpAddress () {
		if (this.ipAddress == null || this.ipAddress.equals("")) {
			try {
				String lookupUrl = getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("ip_lookup_url", getString(R.string.main_ads_ip_lookup_url));
				// The "\A" delimiter makes the whole response body a single token, so s.next()
				// returns the full text.
				try (Scanner s = new Scanner(new URL(lookupUrl).openStream(), "UTF-8").useDelimiter("\\A")) {
					ipAddress = s.next();
				}
				return ipAddress;
			} catch (Exception e) {
				Crashlytics.logException(e);
				this.ipAddress = "";
			}
		}
		return this.ipAddress;
	}

	public Location lastLocation;

	public int sessionCount;
	public String pendingTheme;
	public String pendingCity;
	public JSONObject settingsJson;

	public String advertisingId;

	/**
	 * Loaded from and saved under the key "purchases_sycned"; the key is spelled the same way in
	 * both places, so a change to one must match the other.
	 */
	Boolean purchasesSynced = true;

	/**
	 * The order of steps below matters: crash logging comes first, then settings and theme data
	 * before loadSettings, the user id before the tracker, the navigation views before the banner
	 * ad, and the pager before the intro fragment.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From API 23 on, location is a runtime permission, so it is requested here with request
		// code 100 if fine location is not granted.
		if (Build.VERSION.SDK_INT >= 23) {
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
			}
		}

		justCreated = true;
		io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

		// Run the data updater on its own thread
		DataUpdater dataUpdater = new DataUpdater(MainActivity.this);
		new Thread(dataUpdater).start();

		// Crash handler: log the crash, then pass it on to the default handler
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		crashHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException (Thread t, Throwable e) {
				Crashlytics.logException(e);
				e.printStackTrace();
				previousHandler.uncaughtException(t, e);
			}
		};
		// Retain a reference to the default exception handler
		defaultExceptionHandler = previousHandler;
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "FLURRY_API_KEY");
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = info.versionName;
			FlurryAgent.setVersionName(version);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		// These screen values are later used for the close button size in ensureBannerAd and for
		// the scroll delays in onResume.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		screenDensityDpi = metrics.densityDpi;
		screenDensity = metrics.density;

		// The rating prompt is set up only until the user chooses not to see it again; AppRate
		// then waits at least 6 days and 4 launches and skips showing after a crash.
		SharedPreferences appRatePrefs = getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
		boolean noShowAppRate = appRatePrefs.getBoolean("dont_show_again", false);
		if(!noShowAppRate) {


			final LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			TextView txt = new TextView(this);
			txt.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			txt.setGravity(Gravity.CENTER);
			txt.setTextAppearance(this.getApplicationContext(), R.style.RatePopUpTitle);
			txt.setText(this.getString(R.string.rate_title));
			container.addView(txt);

			FrameLayout frame = new FrameLayout(this);
			frame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			ImageView image = new ImageView(this);
			image.setPadding(0,0,0,0);
			image.setImageResource(R.drawable.image_review_popup);
			FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imageLayout.setMargins(0, 0, 0, 0);
			image.setLayoutParams(imageLayout);
			frame.addView(image);

			TextView reviewText = new TextView(this);
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(0, 0, 0, 5);
			reviewText.setLayoutParams(layout);
			reviewText.setTextAppearance(this.getApplicationContext(), R.style.RatePopUpMessage);
			reviewText.setGravity(Gravity.CENTER);
			// The params object was already passed to the view, so setting gravity on it
			// afterwards still takes effect.
			layout.gravity = Gravity.BOTTOM;
			reviewText.setText(this.getString(R.string.rate_message));
			frame.addView(reviewText);

			container.addView(frame);

			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
					.setCustomTitle(container)
					.setPositiveButton(this.getString(R.string.rate_yes), null)
					.setNegativeButton(this.getString(R.string.rate_no), null)
					.setNeutralButton(this.getString(R.string.rate_later), null);

			// The positive button sets rateSent, which saveToSharedPreferences later persists.
			new com.tjeannin.apprate.AppRate(this).setCustomDialog(dialog).setMinDaysUntilPrompt(6L).setMinLaunchesUntilPrompt(4L).setShowIfAppHasCrashed(false)
					.setOnClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dialogInterface, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								rateSent = true;
							}
						}
					}).init();
		}

		// Must be assigned before loadSettings, which writes every stored value into this shared
		// instance.
		settings = SettingsStore.getInstance(this);
		SharedPreferences sps = getSharedPreferences("user_settings", Context.MODE_PRIVATE);
		purchasesSynced = sps.getBoolean("purchases_sycned", false);

		// Theme data is requested before loadSettings, whose unhashThemeName hashes its keys.
		AlarmScheduler.getInstance(context).getThemeData();
		AlarmScheduler.getInstance(this).callback = new AlarmScheduler.AlarmSchedulerCallback() {
			@Override
			public void dataSyncCompleted (boolean success, boolean noNilAlarms) {

			}

			@Override
			public void dataSyncCompleteForWeatherScheduler (boolean success, boolean noNilAlarms) {

			}

			@Override
			public void storeStatusChanged (String status, String reason) {
				MainActivity.this.status = status;
			}
		};
		AlarmScheduler.getInstance(context).load();

		// True only on a fresh install; see loadSettings.
		if (loadSettings()) {
			// First Run
			firstRun = true;

			try {
				JSONObject tags = new JSONObject();
				tags.put("AppUpdates", true);
				OneSignal.sendTags(tags);
			} catch (Exception e) {
				Crashlytics.logException(e);
				Log.d("MainActivity", e.getMessage());
			}
			// The new user's record is made off the main thread, as its IP address lookup goes to
			// the network; the first sync follows it. The user id is made here first, so that the
			// record and the Kochava tracker below share it.
			getAppUserId();
			new Thread(new Runnable() {
				@Override
				public void run () {
					try {
						DDBUser ddbUser = createNewUser();
						ddbUser.setInstallVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
						ddbUser.save(context);
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
					// Runs after the creation attempt, whether it succeeded or not.
					startBackgroundSync();
				}
			}).start();
		}

		// Called after the first-run block so a first-run user id already exists for the identity
		// link.
		getKochavaTracker();


		int run_count = settings.getRunCount();
		// app was first installed but the attribute does not exist yet, so initialize it.
		boolean noShowAppRate2 = appRatePrefs.getBoolean("dont_show_again", false);
		// Records the run count at which the rating prompt was turned off, once; later runs
		// measure from this value.
		if(noShowAppRate2 && settings.isViralLoopPrompted() == false && settings.getRatedAtCount() == 0) {
			settings.setRatedAtCount(run_count);
			saveToSharedPreferences();
		}

		if (noShowAppRate2 && settings.isViralLoopPrompted() == false && (run_count - settings.getRatedAtCount() > 4) && "theme".equals("simple") && settings.viralLoopCompleted == false) {
			// trigger viral loop alert
			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
			dialog.setTitle(getString(R.string.viral_loop_reminder_alert_title));
			dialog.setMessage(getString(R.string.viral_loop_reminder_alert_body));
			dialog.setPositiveButton(getString(R.string.viral_loop_reminder_alert_ok), new DialogInterface.OnClickListener() {
				public void onClick (final DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog.setNegativeButton(getString(R.string.viral_loop_reminder_alert_cancel), new DialogInterface.OnClickListener() {
				public void onClick (final DialogInterface dialog, int which) {
					settings.setRatedAtCount(settings.getRunCount() + 3);
					saveToSharedPreferences();
					dialog.dismiss();
				}
			});

			dialog.create().show();

			settings.setViralLoopPrompted(true);

			saveToSharedPreferences();
		}

		locationHelper = new LocationHelper(this);
		// Found refreshes the pages; not found refreshes and returns to the first page; GPS
		// disabled also marks GPS "NO" and shows the GPS error toast.
		locationHelper.callback = new LocationHelper.LocationHelperCallback() {
			@Override
			public void locationFound (Location location) {
				refreshVisiblePages();
			}

			@Override
			public void locationNotFound () {
				refreshVisiblePages();

				weatherPager.setCurrentItem(0, true);
			}

			@Override
			public void gpsDisabled () {
				settings.setGpsEnabled("NO");
				refreshVisiblePages();

				weatherPager.setCurrentItem(0, true);

				showGpsError();
			}
		};

		// "NOT_SET" becomes "YES" if location services are on; otherwise the user is prompted and
		// the value stays unset for now.
		if(settings.getGpsEnabled().equals("NOT_SET")) {
			if(locationHelper != null) {
				if(locationHelper.isLocationEnabled()) {
					settings.setGpsEnabled("YES");
				} else  {
					locationHelper.promptEnableLocation();

				}

			}
		}

		Crashlytics.setString("GPS ENABLED", settings.getGpsEnabled());

		watermarkContainer = (LinearLayout)findViewById(R.id.watermark_container);

		navButtonsContainer = (LinearLayout)findViewById(R.id.nav_buttons_container);

		// The toggle expands the full navigation bar, and showTutorialButtons collapses it again
		// after 4 seconds.
		toggleNavButton = (ImageButton)findViewById(R.id.button_toggle_nav);
		toggleNavButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View arg0) {
				MainActivity.this.showTutorialButtons();
			}
		});
		settingsButton = (ImageButton)findViewById(R.id.button_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				MainActivity.this.showSettingsScreen();
			}
		});
		myThemesButton = (ImageButton)findViewById(R.id.button_mythemes);
		myThemesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				MainActivity.this.showMyThemes();
			}
		});
		themeStoreButton = (ImageButton)findViewById(R.id.button_theme_store);
		themeStoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				MainActivity.this.showStoreFragment();
			}
		});
		shareButton = (ImageButton)findViewById(R.id.button_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				MainActivity.this.onShareClicked();
			}
		});
		editLocationsButton = (ImageButton)findViewById(R.id.button_edit_locations);
		editLocationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				MainActivity.this.showLocationsScreen();
			}
		});

		// Non-English locales get button images without English text.
		if (!Locale.getDefault().getLanguage().equals("en")) {
			settingsButton.setImageResource(R.drawable.button_settings_int);
			themeStoreButton.setImageResource(R.drawable.button_store_int);
			myThemesButton.setImageResource(R.drawable.button_my_themes_int);
			shareButton.setImageResource(R.drawable.button_share_int);
			editLocationsButton.setImageResource(R.drawable.button_locations_int);
		}

		// When the ad scheduler finishes an update successfully, it reloads the interstitial and
		// asks for a new banner.
		AdScheduler.getInstance(this).callback = new AdScheduler.AdSchedulerCallback () {
			public void onAdUpdateCompleted(boolean success) {
				if (success) {
					loadInterstitialAd();
					refreshBannerAd(false);
				}
			}
		};
		AdScheduler.getInstance(this).load();

		// The banner is created and attached now but kept hidden until showBannerAd decides it may
		// appear; bannerLoading is cleared so the first refresh can send a request.
		if (settings.adsEnabled) {
			ensureBannerAd();
			hideBannerAd();
			bannerLoading = false;
			ensureInterstitialAd();
		} else {
			AdScheduler.getInstance(this).skipAd();
		}

		weatherData = AdScheduler.getInstance(this).getWeatherData();

		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

		// After recreation the wallpaper fragment already exists in the container, so it is reused
		// instead of adding a second one.
		WallpaperFragment wallpaperFragment = (WallpaperFragment)fm.findFragmentById(R.id.backgroundImageViewContainer);
		if (wallpaperFragment == null) {
			wallpaperFragment = new WallpaperFragment();
			fm.beginTransaction().add(R.id.backgroundImageViewContainer, wallpaperFragment).commit();
		}

		WeatherPagerAdapter pagerAdapter = new WeatherPagerAdapter(this, fm);


		weatherPager = (CustomViewPager)findViewById(R.id.weather_view_pager);

		// Keeps up to seven pages on each side of the current one alive, so getPage can return
		// them for refreshing and scrolling.
		weatherPager.setOffscreenPageLimit(7);

		weatherPager.setAdapter(pagerAdapter);

		weatherPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled (int index, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected (int index) {
				// Runs before the idle state below updates previousPage, so tryWeatherFetch still
				// sees the page being left.
				refreshBannerAd(false);

				// refresh the page if required
				tryWeatherFetch();
			}

			@Override
			public void onPageScrollStateChanged (final int state) {
				// On settling, lastPageIndex keeps the page before last and previousPage becomes
				// the current page.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					lastPageIndex = previousPage;

					previousPage = weatherPager.getCurrentItem();
				}
			}
		});

		// Listen for changing fragments
		getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
			// When the last fullscreen fragment is popped, the navigation and banner come back.
			public void onBackStackChanged () {
				if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
					showNavigation();
					showBannerAd();
				}
			}
		});

		// The intro fragment goes on the back stack with navigation disabled and fullscreen set,
		// so popping it brings the UI back through the back stack listener.
		if (firstRun) {
			if (getSupportFragmentManager().findFragmentById(R.id.fullscreenFragmentViewContainer) == null) {
				// Hide nav while intro screen's shown
				hideNavigation();
				// Suppress ad while intro screen's shown
				hideBannerAd();

				disableNavigation();
				fullscreenActive = true;
				IntroFragment introFragment = new IntroFragment();
				android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.fullscreenFragmentViewContainer, introFragment, "MainActivity");
				ft.addToBackStack(null);
				ft.commit();
			}

		}

		OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
			@Override
			public void idsAvailable (final String playerId, final String registrationId) {
				Log.d("MainActivity","The player id is:" + playerId);
			}
		});

		OneSignal.getTags(new OneSignal.GetTagsHandler() {
			@Override
			public void tagsAvailable (JSONObject jsonObject) {
			}
		});

	}

	/**
	 * Request code 2 returns from the viral loop and 1 from the share chooser; every result is
	 * then offered to the billing helper, and super gets it only when there is no helper or the
	 * helper does not handle it.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {

		// Confirmation is recorded on the remote user only for RESULT_OK, but the broadcast and
		// the Flurry event go out either way.
		if(requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					DDBUser ddbUser = getDDBUser("viralloop confirmed");
					ddbUser.setViralLoopConfirmed(true);
					ddbUser.save(context);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
			Intent bcintent = new Intent("viral_loop_completed");
			sendBroadcast(bcintent);
			FlurryAgent.logEvent("ViralLoopACompleted");
		}

		// Undoes what onShareClicked set up: hides the watermark, re-enables paging and clears
		// fullscreen; the navigation bar comes back only when no fragment is on the back stack.
		if(requestCode == 1) {
			watermarkContainer.setVisibility(View.GONE);

			if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
				showNavigation();
			}
			fullscreenActive = false;
			enableNavigation();
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Set<String> keys = bundle.keySet();
					Iterator<String> it = keys.iterator();
					Log.e("MainActivity","Dumping Intent start");
					while (it.hasNext()) {
						String key = it.next();
						Log.e("MainActivity", "["+key+"=" + bundle.get(key)+"]");
					}
					Log.e("MainActivity","Dumping Intent end");
				}
			}

			// Each confirmed share adds one to the remote user's shareConfirmed count.
			if (resultCode == Activity.RESULT_OK) {
				try {
					DDBUser ddbUser = getDDBUser("share");
					ddbUser.setShareConfirmed(ddbUser.getShareConfirmed() + 1);
					ddbUser.save(context);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		}
		if(AlarmScheduler.getInstance(MainActivity.this).getBillingHelper() != null) {
			if (AlarmScheduler.getInstance(MainActivity.this).getBillingHelper() != null) {
				if (AlarmScheduler.getInstance(MainActivity.this).getBillingHelper().handleActivityResult(requestCode, resultCode, intent)) {
				} else {
					super.onActivityResult(requestCode, resultCode, intent);
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Tries the local copy first. An IOException means there is none, so it loads the record from
	 * DynamoDB by the app user id, or creates a new one if the server has none, then marks the
	 * install version "unknown" and saves. Any other failure is rethrown for the caller to log.
	 */
	public final DDBUser getDDBUser (String reason) throws Exception {
		DDBUser ddbUser = null;
		try {
			ddbUser = DDBUser.load(context);
			Log.d("MainActivity", "loaded DDBUser user locally:" + ddbUser.getUserId() + "  " + reason);

		} catch (IOException e) {
			Log.d("MainActivity","user does not exist locally:" + reason);
			e.printStackTrace();
			try {
				// Reached only when there is no local copy. The server lookup uses the same id
				// that getAppUserId persists.
				ddbUser = getDynamoMapper().load(DDBUser.class, getAppUserId());
				// A null result from the mapper means no record on the server, so createNewUser
				// makes and saves one with the same id.
				if(ddbUser == null) {
					Log.d("MainActivity","user does not exisit on server.");
					ddbUser = createNewUser();
				} else {
					Log.d("MainActivity","user retrieved from server");
				}
				ddbUser.setInstallVersion("unknown");
				ddbUser.save(context);

			} catch (Exception error) {
				FlurryAgent.logEvent("getDDBUser() failed on " + reason);
				throw error;
			}
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
		return ddbUser;
	}

	/**
	 * Reads the id from preferences once and caches it; if none is stored, it generates a random
	 * UUID and stores it, so the id stays the same across launches until app data is cleared.
	 */
	public final String getAppUserId () {
		if(userId == null || userId.equals("")) {
			SharedPreferences prefs =
					getSharedPreferences("user_settings", Context.MODE_PRIVATE);
			userId = prefs.getString("user_id","");

			// Generate if we don't have one yet
			if(userId.equals("")) {
				userId = UUID.randomUUID().toString();
				prefs.edit().putString("user_id", userId).apply();
			}
		}
		return userId;
	}

	/**
	 * Releases the banner, the interstitial reference and the error toast, then the shared
	 * schedulers and the settings singleton; failures during release are only logged.
	 */
	@Override
	public void onDestroy () {
		Log.d("MainActivity", "onDestroy()");
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}

		if (interstitialAd != null) {
			interstitialAd = null;
		}

		if (errorToast != null) {
			errorToast.cancel();
		}
		try {
			// Release AlarmScheduler objects
			AlarmScheduler.getInstance(this).cancelAll();
			AdScheduler.getInstance(this).release();
			AlarmScheduler.getInstance(this).release();

			// getInstance is called right before releaseInstance.
			SettingsStore.getInstance(this);
			SettingsStore.releaseInstance();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		super.onDestroy();

		finish();
	}

	/**
	 * Each pause counts as a session end for sessionCount, which is persisted when onStop calls
	 * saveToSharedPreferences, and starts a background sync of the user record.
	 */
	@Override
	public void onPause () {

		Log.d("MainActivity", "onPuase");
		inForeground = false;
		if (bannerAdView != null) {
			bannerAdView.pause();
		}
		sessionCount++;
		startBackgroundSync();
		super.onPause();
	}

	/**
	 * Counts a run, re-enables navigation and decides between three modes: the first-run intro,
	 * the one-time auto-scroll tutorial and normal display. It then restores ads and weather and
	 * rechecks the GPS state. Finally it reports banner impressions not yet sent to the tracker.
	 */
	@Override
	public void onResume () {
		super.onResume();

		// Record that user is in foreground
		inForeground = true;
		enableNavigation();

		settings.incrementRunCount();

		// The block runs when nothing is stacked over the pager, or on the first run even though
		// the intro is stacked.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 || firstRun) {
			if(firstRun) {
				// Keeps fullscreenActive set so the banner stays hidden behind the intro.
				fullscreenActive = true;
			} else if (settings.isDataScrolled() == false) {
				// Delays in ms: 1000 extra on low or medium density screens and 2000 more right
				// after onCreate. E.g. a medium-density screen just created gets 3000, so it
				// scrolls down at 4000 ms and back up at 6000 ms; a high-density screen on a later
				// resume uses 1000 and 3000.
				int initscrollDelay = 0;

				if (screenDensityDpi == DisplayMetrics.DENSITY_MEDIUM || screenDensityDpi == DisplayMetrics.DENSITY_LOW) {
					initscrollDelay = 1000;
				}
				if (justCreated) {
					// give it time to update location (and fetch weather) if its freshly made
					initscrollDelay += 2000;
					justCreated = false;
				}
				fullscreenActive = true;
				hideBannerAd();
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run () {
						// Both steps act only if the user is still on the first page and the
						// tutorial has not run yet.
						if(weatherPager.getCurrentItem() == 0) {
							if(!settings.isDataScrolled()) {
								// Scroll the current weather page
								WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem());
								if(page != null) {
									page.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
								}
							}
						}
					}
				}, 1000 + initscrollDelay);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run () {

						if(weatherPager.getCurrentItem() == 0) {
							if(!settings.isDataScrolled()) {
								WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem());
								if(page != null) {
									// Scroll the current weather page back up
									page.scrollView.scrollTo(0, -50);
								}
								// Marking and saving this makes the tutorial scroll happen only
								// once per install.
								settings.setDataScrolled(true);
								saveToSharedPreferences();
							}
						}
						fullscreenActive = false;
					}
				}, 3000 + initscrollDelay);
			} else {
				// Normal mode: the navigation bar shows only when the page is near the top (scroll
				// under 10 px), and the tutorial buttons keep appearing until My Themes has been
				// viewed.
				WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem());
				int scrollY = page != null ? page.scrollView.getScrollY() : 0;
				if (getSupportFragmentManager().getBackStackEntryCount() == 0 && scrollY < 10) {
					showNavigation();
					if (!settings.isMyThemesViewed()) {
						showTutorialButtons();
					}
				}
				fullscreenActive = false;
			}

			// clear the watermark, in case we finished the share action but nothing came back
			watermarkContainer.setVisibility(View.GONE);

			// The banner resumes and refreshes only with no fragment stacked and the page near the
			// top; the interstitial is reloaded on every resume.
			if (settings.adsEnabled) {
				WeatherPage newPage = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem());
				int newScrollY = newPage != null ? newPage.scrollView.getScrollY() : 0;
				if (getSupportFragmentManager().getBackStackEntryCount() == 0 && newScrollY < 10) {
					PublisherAdView adView = ensureBannerAd();
					if(adView != null) {
						ensureBannerAd().resume();
						refreshBannerAd(false);
					}
				}

				if (ensureInterstitialAd() != null) {
					loadInterstitialAd();
				}
			} else {
				AdScheduler.getInstance(this).skipAd();
			}

			// Weather and native ads are refreshed only if the current page view exists.
			if (((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem()) != null) {
				tryWeatherFetch();
				if (settings.adsEnabled) {
					((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem()).loadNativeAd();
					((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem()).nativeAdLoaded = false;
					((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem()).loadSecondNativeAd();
					((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem()).secondNativeAdLoaded = false;
				}
			}
		}

		// Cleared on every resume, before the location checks below.
		gpsPrompted = false;

		// If location is still off on return, GPS is marked "NO" and a location request is made
		// anyway.
		if (awaitingLocationSettings) {
			awaitingLocationSettings = false;

			// User must have returned from location settings screen
			if (locationHelper.isLocationEnabled()) {
				settings.setGpsEnabled("YES");

				if (weatherPager.getCurrentItem() == 0) {
					if (locationHelper.hasLocation()) {
					}
				}
			} else {
				settings.setGpsEnabled("NO");
				locationHelper.requestLocation();
			}
		} else if(settings.getGpsEnabled().equals("YES")) {
			if(locationHelper.isLocationEnabled() == false) {
				settings.setGpsEnabled("NO");
			}
		}

		// Banner impressions counted but not yet reported to the tracker. Counts are reported once
		// they exceed 25 while the total is under 75, or once they exceed 100. E.g. 60 counted and
		// 30 reported sends 30, but 200 counted and 150 reported waits until the gap passes 100.
		int difference = settings.getBannerAdCount() - settings.getKochavaBannerAdCount();

		Boolean sendBan = false;
		if (difference > 25 && settings.getBannerAdCount() < 75) {
			sendBan = true;
		} else if (difference > 100) {
			sendBan = true;
		}

		if (settings.adsEnabled && sendBan) {
			boolean track = trackPreAttributionEvent("banner_ads_consumed");

			if (track) {
				// A fixed value per impression by locale; e.g. 30 impressions in the US give
				// 0.048, formatted as "0.05".
				double ipm = Locale.getDefault().getISO3Country().equals("USA") || Locale.getDefault().getCountry().equals("US") ? 0.0016 : 0.0008;
				double price = ipm * difference;
				String sum = String.format(Locale.US, "%.2f", price);
				try {
					JSONObject jo = new JSONObject();
					jo.put("sum", sum);
					jo.put("ads", difference);
					String jsonString = jo.toString();
					getKochavaTracker().event("banner_ads_consumed", jsonString);
				} catch (Exception e) {
					// If building the JSON fails, the event still goes out with just the formatted
					// sum.
					getKochavaTracker().event("banner_ads_consumed", sum);
					Crashlytics.logException(e);
				}

				// The reported count moves up only after sending, so gaps that were not sent keep
				// adding up for a later resume.
				settings.setKochavaBannerAdCount(settings.getKochavaBannerAdCount() + difference);
				saveToSharedPreferences();
			}
		}
	}

	/**
	 * Synchronized so concurrent first calls cannot create two trackers.
	 */
	public final synchronized Tracker getAnalyticsTracker() {
		if (analyticsTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analyticsTracker = analytics.newTracker(R.xml.global_tracker);
			analyticsTracker.enableAdvertisingIdCollection(true);
		}
		return analyticsTracker;
	}

	/**
	 * Counterpart of onStop, which stops the ad scheduler.
	 */
	@Override
	public void onStart () {
		super.onStart();
		// The ad background runnable that onStop stopped runs again in the foreground.
		if (!AdScheduler.getInstance(this).isRunning()) {
			AdScheduler.getInstance(this).load();
		}
	}

	/**
	 * Stops the ad scheduler, marking it stopped even if stop throws, and separates an exit caused
	 * by an ad from a regular exit. It then syncs the user record and persists all settings.
	 */
	@Override
	public void onStop () {
		Log.d("MainActivity", "onStop()");



		// Stop the ad background runnable
		if (AdScheduler.getInstance(this).isRunning()) {
			try {
				AdScheduler.getInstance(this).stop();
			} catch (Exception e) {
				Crashlytics.logException(e);
				showErrorToast(R.string.error_general_title, R.string.error_general, Toast.LENGTH_LONG, 26, this);
			}
			AdScheduler.getInstance(this).setRunning(false);
		}

		backgroundCount = 0;

		// An exit caused by an ad keeps the session's interstitial count and does not end the
		// session in settings.
		if (!regularExit) {
			Log.d("MainActivity", "Ad Exit");
			regularExit = true;
		} else {
			Log.d("MainActivity", "Regular Exit");

			// Reset the counter in case user brings app to foreground again
			interstitialShownCount = 0;
			settings.onSessionEnded();
		}

		// update the user object on the server
		AsyncTask.execute(new Runnable() {
			@Override
			public void run () {
				startBackgroundSync();
			}
		});

		// Persists everything, including the sessionCount that onPause just incremented.
		saveToSharedPreferences();
		super.onStop();
	}

	/**
	 * Needs ads enabled and no request already out. With a fragment stacked over the pager, it
	 * tells the scheduler to skip this slot and sends nothing.
	 */
	public final void refreshBannerAd (boolean force) {
		if (settings.adsEnabled && !bannerLoading) {
			boolean canShow;
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				canShow = true;
			} else {
				AdScheduler.getInstance(this).skipAd();
				canShow = false;
			}
			if (canShow && ensureBannerAd() != null) {
				bannerLoading = true;
				Log.d("MainActivity", "refreshing banner ad...");

				PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

				builder.setGender(PublisherAdRequest.GENDER_FEMALE);

				// Same targeting as loadInterstitialAd, again reading the first 19 keywords.
				String[] keywords = ThemeFragments.AD_KEYWORDS;
				for (int i = 0; i < 19; i++) {
					builder.addKeyword(keywords[i]);
				}

				Date birthday = new GregorianCalendar(1985, 1, 1).getTime();
				builder.setBirthday(birthday);

				// Send location if we have one
				Location location = getLastLocation();
				if (location != null) {
					builder.setLocation(location);
				}

				// Extra data passed to the Verve custom event banner adapter through the ad
				// request.
				DFPExtras extras = new DFPExtras();
				extras.setPartnerKeyword("wpweathk");
				extras.setCategory(ThemeFragments.AD_CATEGORY);
				builder.addCustomEventExtrasBundle(VerveCustomEventBanner.class, extras.toBundle());

				PublisherAdRequest bannerRequest = builder.build();

				bannerAdView.loadAd(bannerRequest);

				Map<String, String> logParams = new HashMap<String, String>();
				logParams.put("Device_Is_Tablet", String.valueOf(getResources().getBoolean(R.bool.isTablet)));
				logParams.put("Type", "AdMobSDK_PublisherAdRequest");
			}
		}
	}

	/**
	 * Shows the interstitial only if ads are on, the session limit is not reached and an ad has
	 * finished loading; if it is not loaded yet, nothing happens. Each showing is counted for the
	 * session, in the stored total and in the settings record.
	 */
	public final void showInterstitialAd () {
		if (settings.adsEnabled && interstitialShownCount < settings.getInterstitialLimit()) {
			if (ensureInterstitialAd() == null) {
				ensureInterstitialAd();
			} else if (interstitialAd.isLoaded()) {
				interstitialAd.show();
				interstitialShownCount++;
				settings.incrementInterstitialAdCount();
				settings.recordInterstitialShown();
			}
		} else {
			AdScheduler.getInstance(this).skipAd();
		}
	}

	/**
	 * Writes every setting to "user_settings" and commits synchronously. The theme, ad flag and
	 * theme items are stored as salted hashes that loadSettings reverses. If any hash fails, the
	 * exception skips the commit, so nothing from this call is saved.
	 */
	public final void saveToSharedPreferences () {
		Log.d("MainActivity", "saveToSharedPreferences()");
		try {
			SharedPreferences prefs = getSharedPreferences("user_settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("metric_system", settings.isMetricSystem());
			editor.putString("last_lat", Double.toString(settings.getLastLatitude()));
			editor.putString("last_lng", Double.toString(settings.getLastLongitude()));
			editor.putString("gps_enabled", settings.getGpsEnabled());
			editor.putString("last_wallpaper", settings.getLastWallpaper());
			editor.putBoolean("data_scrolled", settings.isDataScrolled());
			editor.putBoolean("theme_store_viewed", settings.isThemeStoreViewed());
			editor.putBoolean("my_themes_viewed", settings.isMyThemesViewed());
			editor.putBoolean("viral_loop_completed", settings.viralLoopCompleted);
			editor.putBoolean("viral_loop_prompted", settings.isViralLoopPrompted());
			editor.putLong("rated_at_count", settings.getRatedAtCount());
			editor.putInt("run_count", settings.getRunCount());
			editor.putInt("parse_interval", settings.getParseInterval());
			editor.putInt("banner_ad_count", settings.getBannerAdCount());
			editor.putInt("interstitial_ad_count", settings.getInterstitialAdCount());
			editor.putInt("native_ad_count", settings.getNativeAdCount());
			editor.putInt("native_ad_count_b", settings.getNativeAdCountB());
			editor.putInt("kochava_banner_ad_count", settings.getKochavaBannerAdCount());
			editor.putBoolean("push_updates", settings.isPushUpdates());

			editor.putBoolean("kochava_attribution_sent", settings.kochavaAttributionSent);
			editor.putBoolean("entered_themes", settings.enteredThemes);
			editor.putBoolean("entered_store", settings.enteredStore);
			editor.putBoolean("purchases_sycned", purchasesSynced);
			editor.putInt("session_count", sessionCount);
			editor.putBoolean("rate_sent", rateSent);

			// Stored hashed; loadSettings maps it back through unhashThemeName.
			editor.putString("theme", saltedMd5(settings.getTheme()));
			editor.putString("alFactor", saltedMd5(settings.adsEnabled.toString()));

			// An editor applies its removals before its puts, so items still in themeItems are
			// rewritten below, while items that are gone drop out of the file.
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				if(entry.getKey().length() >= 6 && entry.getKey().substring(0,6).equals("T_ITEM")) {
					editor.remove(entry.getKey());
				}
			}
			// Each entry becomes "T_ITEM_" plus its id, e.g. id "abc" becomes "T_ITEM_abc", which
			// loadSettings cuts back to "abc".
			for (Map.Entry<String, String> entry : settings.themeItems.entrySet()) {
				String encodedName = saltedMd5(entry.getValue().toString());
				String themeString = String.format("T_ITEM_%s", entry.getKey());
				editor.putString(themeString, encodedName);
			}

			// commit writes synchronously on the calling thread, unlike the apply calls used
			// elsewhere in this class.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public final void hideNavigation () {
		if(navButtonsContainer.getVisibility() == View.VISIBLE) {
			navButtonsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts only when the banner exists and is visible; the close button is always hidden with it.
	 */
	public final void hideBannerAd () {
		if(bannerAdView != null && bannerAdView.getVisibility() == View.VISIBLE) {
			PublisherAdView adView = ensureBannerAd();
			adView.setVisibility(View.GONE);
			adCloseButton.setVisibility(View.GONE);
		}
	}

	public final void showNavigation () {
		if(navButtonsContainer.getVisibility() == View.GONE) {
			navButtonsContainer.setVisibility(View.VISIBLE);
		}
	}

	public final void showOnlyToggleButton () {
		toggleNavButton.setVisibility(View.VISIBLE);
		themeStoreButton.setVisibility(View.GONE);
		myThemesButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		editLocationsButton.setVisibility(View.GONE);
		settingsButton.setVisibility(View.GONE);
	}

	/**
	 * Expands the full navigation bar and collapses it back to the toggle after a fixed 4 s, using
	 * a separate timer for each call.
	 */
	public final void showTutorialButtons () {
		themeStoreButton.setVisibility(View.VISIBLE);
		myThemesButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
		editLocationsButton.setVisibility(View.VISIBLE);
		settingsButton.setVisibility(View.VISIBLE);
		toggleNavButton.setVisibility(View.GONE);

		Handler mHandler = new Handler(Looper.getMainLooper());
		long delay = 4000;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run () {
				showOnlyToggleButton();
			}
		}, delay);
	}

	/**
	 * Counterpart of disableNavigation: restores paging, the buttons and scrolling of the current
	 * page.
	 */
	public final void enableNavigation () {
		weatherPager.setPagingEnabled(true);

		settingsButton.setEnabled(true);
		themeStoreButton.setEnabled(true);
		shareButton.setEnabled(true);
		editLocationsButton.setEnabled(true);
		// allow the weather page child views to work as expected vs scrolling.
		WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem());
		if (page != null) {
			page.setScrollEnabled(true);
		}
	}

	/**
	 * Used while a popup or the share capture is showing, so the pager and page cannot move
	 * underneath.
	 */
	public final void disableNavigation () {
		weatherPager.setPagingEnabled(false);

		settingsButton.setEnabled(false);
		themeStoreButton.setEnabled(false);
		shareButton.setEnabled(false);
		editLocationsButton.setEnabled(false);

		// Disable the scrollview if there are popup windows, so that you cannot scroll past expected
		WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem());
		if (page != null) {
			page.setScrollEnabled(false);
		}
	}

	/**
	 * Opens only if the fullscreen container is empty, so one fullscreen screen shows at a time;
	 * it goes on the back stack so Back removes it and the back stack listener restores the UI.
	 */
	public final void showLocationsScreen () {
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fullscreenFragmentViewContainer) == null) {
			hideNavigation();
			// Runs before the commit, so the back stack is still empty and the banner request goes
			// out; this screen keeps the banner, unlike the store and My Themes.
			refreshBannerAd(false);

			Fragment fragment = new LocationsFragment();

			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

			ft.setCustomAnimations(R.anim.popup_enter, R.anim.popup_exit, R.anim.popup_enter, R.anim.popup_exit);

			ft.add(R.id.fullscreenFragmentViewContainer, fragment, "MainActivity");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Unlike the locations and settings screens, this hides the banner and sets fullscreenActive
	 * so showBannerAd keeps it hidden.
	 */
	public final void showStoreFragment () {
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fullscreenFragmentViewContainer) == null) {
			hideBannerAd();
			fullscreenActive = true;
			hideNavigation();

			Fragment fragment = ThemeFragments.newStoreFragment();

			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

			ft.setCustomAnimations(R.anim.popup_enter, R.anim.popup_exit, R.anim.popup_enter, R.anim.popup_exit);

			ft.add(R.id.fullscreenFragmentViewContainer, fragment, "MainActivity");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Passes the current page's coordinates and whether its country is "US", so weatherData must
	 * have an entry for the current pager index.
	 */
	public final void showLocationDetails () {
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fullscreenFragmentViewContainer) == null) {
			hideNavigation();

			Fragment fragment = new LocationDetailsFragment();

			Bundle bundle = new Bundle();
			bundle.putFloat("lat", weatherData.get(weatherPager.getCurrentItem()).getLat());
			bundle.putFloat("lng", weatherData.get(weatherPager.getCurrentItem()).getLng());
			bundle.putBoolean("isUS", weatherData.get(weatherPager.getCurrentItem()).getCountry().equals("US"));
			fragment.setArguments(bundle);

			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

			ft.setCustomAnimations(R.anim.popup_enter, R.anim.popup_exit, R.anim.popup_enter, R.anim.popup_exit);

			ft.add(R.id.fullscreenFragmentViewContainer, fragment, "MainActivity");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	public final void showSettingsScreen () {
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fullscreenFragmentViewContainer) == null) {
			hideNavigation();
			refreshBannerAd(false);

			Fragment fragment = new SettingsFragment();

			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

			ft.setCustomAnimations(R.anim.popup_enter, R.anim.popup_exit, R.anim.popup_enter, R.anim.popup_exit);

			ft.add(R.id.fullscreenFragmentViewContainer, fragment, "MainActivity");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Marks My Themes as viewed even when another fullscreen fragment blocks opening it, which
	 * stops onResume from showing the tutorial buttons.
	 */
	public final void showMyThemes () {
		settings.setMyThemesViewed(true);
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fullscreenFragmentViewContainer) == null) {

			hideBannerAd();
			fullscreenActive = true;
			hideNavigation();

			Fragment fragment = ThemeFragments.newMyThemesFragment();

			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

			ft.setCustomAnimations(R.anim.popup_enter, R.anim.popup_exit, R.anim.popup_enter, R.anim.popup_exit);

			ft.add(R.id.fullscreenFragmentViewContainer, fragment, "MainActivity");

			ft.addToBackStack(null);
			ft.commit();
		}
	}

	/**
	 * Clears both flags that keep the banner hidden and make onResume treat the run as the first.
	 */
	public final void clearFullscreenFlags() {
		fullscreenActive = false;
		firstRun = false;
	}

	/**
	 * Shows the banner and its close button only when none of the hiding conditions below hold.
	 */
	public final void showBannerAd () {
		if (bannerAdView != null) {
			int fragmentCount = getSupportFragmentManager().getBackStackEntryCount();
			int scrollPos = 0;
			// If the current page or its scroll view is missing, the error is logged and the
			// offset counts as 0.
			try {
				scrollPos = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem()).scrollView.getScrollOffset();
			} catch(Exception e) {
				Crashlytics.logException(e);
			}
			// The banner stays hidden while a fullscreen screen is active, the page is scrolled,
			// any fragment count is nonzero, the user closed it, or the ads are off. The close button
			// is shown only together with the banner.
			if (fullscreenActive || scrollPos > 0 || fragmentCount > 0 || suppressAd || !settings.adsEnabled) {
			} else {
				if (bannerAdView.getVisibility() == View.GONE) {
					bannerAdView.setVisibility(View.VISIBLE);
				}
				if (adCloseButton.getVisibility() == View.GONE) {
					if (fragmentCount == 0) {
						adCloseButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Counts the click remotely, recording the date of the first one. It then shows the watermark,
	 * hides the banner and navigation, and waits for the UI to settle before taking a screenshot.
	 * The chooser returns with request code 1, where onActivityResult undoes these steps.
	 */
	public final void onShareClicked () {
		FlurryAgent.logEvent("share_button_pressed");
		boolean track = trackPreAttributionEvent("share");
		if (track) {
			getKochavaTracker().event("share", "0");
		}
		try {
			DDBUser ddbUser = getDDBUser("share clicked");
			// The click date is set only on the first click, when the count is still 0.
			if(ddbUser.getShareClicked() == 0) {
				ddbUser.setShareClickedDate(Calendar.getInstance().getTime());
			}
			ddbUser.setShareClicked(ddbUser.getShareClicked() + 1);
			ddbUser.save(context);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		// show the message
		watermarkContainer.setVisibility(View.VISIBLE);

		// So that the picture isn't obstructed
		hideBannerAd();

		hideNavigation();
		fullscreenActive = true;
		disableNavigation();

		// Give it some time to collapse
		int delay = 0;
		// Slower screens get 1400 ms before the capture, others 800 ms.
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		if (displaymetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || displaymetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			delay = 1400;
		} else {
			delay = 800;
		}

		Handler mHandler = new Handler(Looper.getMainLooper());

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run () {
				// Take a screenshot to share
				saveScreenshot(MainActivity.this);
				// The URI authority is the package name plus ".share", which must match a
				// FileProvider authority declared for the app.
				Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
						.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".share", getFileStreamPath("share_image.JPEG")));
				startActivityForResult(Intent.createChooser(share, getString(R.string.nav_share_title)), 1);
			}
		}, delay);
	}

	/**
	 * Scrolls the page being left back to the top, then refreshes the current one. The first page
	 * with GPS on fetches weather for the device location, but only once a location is known.
	 * Other pages fetch only after the refresh interval has passed; otherwise just the wallpaper
	 * is updated. A missing page shows error 10, and any exception error 62.
	 */
	public final void tryWeatherFetch () {
		// Do not update if the user is not on the same page that is loaded (to prevent partial refreshes / corruption)
		try {
			WeatherPagerAdapter pagerAdapter = (WeatherPagerAdapter)weatherPager.getAdapter();
			WeatherPage page = pagerAdapter.getPage(weatherPager.getCurrentItem());
			// previousPage still holds the old page when called from onPageSelected, because it is
			// updated only when the pager goes idle.
			if (previousPage != weatherPager.getCurrentItem()) {
				WeatherPage pageToScrollTop = pagerAdapter.getPage(previousPage);
				if (pageToScrollTop != null) {
					if(pageToScrollTop.scrollView != null) {
						pageToScrollTop.scrollView.scrollTo(0, pageToScrollTop.scrollView.getTop());
					}
				}
			}

			if (weatherPager.getCurrentItem() == 0 && settings.getGpsEnabled().equals("YES")) {
				if (locationHelper.hasLocation()) {
					if (page != null) {
						page.fetchLocationWeather();
					}
				}
			} else if (weatherData.get(weatherPager.getCurrentItem()).refreshTimeElapsed(settings.refreshInterval)) {
				// Zero coordinates and false are passed as they stand.
				if (page != null) {
					page.fetchWeather(0.0, 0.0, false);
				} else {
					showErrorToast(R.string.error_general_title, R.string.error_general, Toast.LENGTH_SHORT, 10, MainActivity.this);
				}
			} else {
				updateBackground(false, weatherPager.getCurrentItem(), "MainActivity - tryWeatherFetch - no fetch");
			}
		} catch (Exception e) {
			showErrorToast(R.string.error_general_title, R.string.error_general, Toast.LENGTH_SHORT, 62, MainActivity.this);
			Crashlytics.logException(e);
		}
	}

	public final int updateBackground(boolean reselect, int weatherPage, String callingFrom) {
		try {
			// Ignores calls for pages that are not showing, so a late fetch for another page
			// cannot change the visible wallpaper.
			if (weatherPage != weatherPager.getCurrentItem()) {
				return 0;
			}
			WeatherDataObject wdo = weatherData.get(weatherPage);
			int imageIndex = wdo.getWallpaperIndex();

			String fileName = "image_not_found.jpg";
			JSONArray imageIndices;
			String timeOfDay;
			String weatherCondition;

			// Determine whether it's day or night
			if (wdo.isNight()) {
				timeOfDay = "Night";
			} else {
				timeOfDay = "Day";
			}

			// Several icons share one image key, e.g. every snow, sleet and flurries variant
			// becomes "Snow"; unknown icons are logged and treated as "Unknown".
			String wuCondition = wdo.getConditionIcon();
			if (wuCondition.equals("chanceflurries")) {
				weatherCondition = "Snow";
			} else if (wuCondition.equals("chancerain")) {
				weatherCondition = "Rain";
			} else if (wuCondition.equals("chancesleet")) {
				weatherCondition = "Snow";
			} else if (wuCondition.equals("chancesnow")) {
				weatherCondition = "Snow";
			} else if (wuCondition.equals("chancetstorms")) {
				weatherCondition = "Rain";
			} else if (wuCondition.equals("clear")) {
				weatherCondition = "Clear";
			} else if (wuCondition.equals("cloudy")) {
				weatherCondition = "Cloudy";
			} else if (wuCondition.equals("flurries")) {
				weatherCondition = "Snow";
			} else if (wuCondition.equals("fog")) {
				weatherCondition = "Cloudy";
			} else if (wuCondition.equals("hazy")) {
				weatherCondition = "Cloudy";
			} else if (wuCondition.equals("mostlycloudy")) {
				weatherCondition = "Mostly Cloudy";
			} else if (wuCondition.equals("mostlysunny")) {
				weatherCondition = "Partly Cloudy";
			} else if (wuCondition.equals("partlycloudy")) {
				weatherCondition = "Partly Cloudy";
			} else if (wuCondition.equals("sleet")) {
				weatherCondition = "Snow";
			} else if (wuCondition.equals("rain")) {
				weatherCondition = "Rain";
			} else if (wuCondition.equals("snow")) {
				weatherCondition = "Snow";
			} else if (wuCondition.equals("sunny")) {
				weatherCondition = "Clear";
			} else if (wuCondition.equals("tstorms")) {
				weatherCondition = "Thunderstorm";
			} else if (wuCondition.equals("unknown")) {
				weatherCondition = "Unknown";
			} else {
				Crashlytics.logException(new Exception(" Unable to map conditionicon->" + wuCondition));
				weatherCondition = "Unknown";
			}

			// Limits in Celsius depend on the locale's country, and the cold limit is lower at
			// night. E.g. for "DE" the hot limit is 28, and the cold limit is -8 by day and -10 at
			// night.
			int hotThreshold = 33;
			int coldThreshold = -8;
			boolean isNight = wdo.isNight();
			String isoCountrycode = Locale.getDefault().getCountry();
			if (isoCountrycode.equals("GB")) {
				hotThreshold = 29;
				coldThreshold = isNight ? -5 : -1;
			} else if (isoCountrycode.equals("FR")) {
				hotThreshold = 30;
				coldThreshold = isNight ? -5 : -1;
			} else if (isoCountrycode.equals("IT")) {
				hotThreshold = 32;
				coldThreshold = isNight ? -3 : -1;
			} else if (isoCountrycode.equals("DE")) {
				hotThreshold = 28;
				coldThreshold = isNight ? -10 : -8;
			} else if (isoCountrycode.equals("CA")) {
				hotThreshold = 28;
				coldThreshold = isNight ? -22 : -18;
			} else {
				hotThreshold = 33;
				coldThreshold = isNight ? -14 : -8;
			}
			// Index 0 holds the cold limit and index 1 the hot limit.
			int[] lowHighTemps = new int[2];
			lowHighTemps[0] = coldThreshold;
			lowHighTemps[1] = hotThreshold;


			// If it is a warm clear day, show a hot image; if cold day, show cold wp
			if (weatherCondition.equals("Clear") ||
					weatherCondition.equals("Partly Cloudy") ||
					weatherCondition.equals("Scattered Clouds") ||
					weatherCondition.equals("Mostly Cloudy")) {
				// Hot applies only by day and only above the limit; cold applies day or night at
				// or below it. E.g. a clear day at 30 °C in DE becomes "Hot", and a partly cloudy
				// night at -15 °C with the default limits becomes "Cold". A temperature that
				// cannot be parsed falls to the outer catch.
				if (Float.parseFloat(wdo.getCelsius()) > lowHighTemps[1]) {
					if (timeOfDay.equals("Day")) {
						weatherCondition = "Hot";
					}
				} else if (Float.parseFloat(wdo.getCelsius()) <= lowHighTemps[0]) {
					weatherCondition = "Cold";
				}
			}

			int textGreen;
			try {
				// Retrieve the correct timeOfDay:weatherCondition key's image indices array
				JSONObject themeJson = AlarmScheduler.getInstance(context).getThemeData().getJSONObject(settings.getTheme());
				// Path in the theme JSON: theme key, then "Image Map", then "Day" or "Night", then
				// the condition, giving an array of image ids; a missing key throws and leads to
				// the failure event below with a return of 0.
				JSONObject imageMap = themeJson.getJSONObject("Image Map");
				JSONObject timeOfDayMap = imageMap.getJSONObject(timeOfDay);
				imageIndices = timeOfDayMap.getJSONArray(weatherCondition);

				// Pick a new image when asked to, when none is chosen yet (-99) or when the index is out of range
				if (reselect || imageIndex == -99 || (imageIndex + 1 > imageIndices.length())) {
					// With only one image there is nothing to draw, even if it is the current one.
					if (imageIndices.length() == 1) {
						imageIndex = 0;
					} else {
						// Draws until the pick differs from the current index and, before the
						// viral loop is completed, is not in the restricted list. E.g. with three
						// images and current index 1, only 0 or 2 can be kept.
						Random rand = new Random();
						int randomInt = rand.nextInt(imageIndices.length());

						// Until the viral loop is completed, restricted wallpapers are skipped
						if (!settings.viralLoopCompleted) {
							while (Arrays.asList(ThemeFragments.RESTRICTED_WALLPAPERS).contains(imageIndices.getString(randomInt)) || randomInt == imageIndex) {
								randomInt = rand.nextInt(imageIndices.length());
							}
						} else {
							while (randomInt == imageIndex) {
								randomInt = rand.nextInt(imageIndices.length());
							}
						}
						imageIndex = randomInt;
					}

				}

				// Load the file name info from the images JSON object
				JSONObject images = themeJson.getJSONObject("Images");
				// The array holds image ids as strings, which key the theme's "Images" object.
				JSONObject imageObject = images.getJSONObject(imageIndices.getString(imageIndex));
				fileName = imageObject.getString("Image File Name");

				String copyrightString = "";
				String url = "";
				String r = "255";
				String g = "255";
				String b = "255";

				if (AlarmScheduler.getInstance(context).getThemeData().getJSONObject(settings.getTheme()).has("Image Copyright Info")) {
					JSONObject copyrightInfo = AlarmScheduler.getInstance(context).getThemeData().getJSONObject(settings.getTheme()).getJSONObject("Image Copyright Info");

					if (copyrightInfo.has(imageIndices.getString(imageIndex))) {
						JSONObject copyrightBlock = copyrightInfo.getJSONObject(imageIndices.getString(imageIndex));
						copyrightString = copyrightBlock.getString("Text");
						url = copyrightBlock.getString("Web URL");

						JSONObject colorJson = copyrightBlock.getJSONObject("Color");
						if (colorJson.has("R")) {
							r = colorJson.getString("R");
							g = colorJson.getString("G");
							b = colorJson.getString("B");
						}
					}
				}


				RelativeLayout adsViewWrapper = (RelativeLayout)findViewById(R.id.banner_and_navigation_container);
				StyledTextView copyrightView = (StyledTextView)adsViewWrapper.findViewWithTag("copyright_text");
				boolean validCopyrightData = (copyrightString.equals("") || url.equals("")) ? false : true;
				if (!validCopyrightData) {
					if (copyrightView != null) {
						copyrightView.setVisibility(View.GONE);
					}
				} else {
					if (copyrightView != null) {

						copyrightView.setText(copyrightString);
						copyrightView.setTextColor(Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b)));
						copyrightUrl = url;
						copyrightView.setVisibility(View.VISIBLE);
					} else {
						// need to position relative to the main menubar
						RelativeLayout.LayoutParams mainNavLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						mainNavLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						mainNavLayout.addRule(RelativeLayout.RIGHT_OF, navButtonsContainer.getId());
						// Converts dp to pixels with densityDpi / 160; e.g. at 480 dpi the margins
						// are 111 px on top and 15 px on the right.
						mainNavLayout.topMargin = (int)(37 * (MainActivity.this.getResources().getDisplayMetrics().densityDpi / 160f));
						mainNavLayout.rightMargin = (int)(5 * (MainActivity.this.getResources().getDisplayMetrics().densityDpi / 160f));

						copyrightView = new StyledTextView(this);
						if (getResources().getBoolean(R.bool.isTablet)) {
							copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
						} else {
							copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
						}

						copyrightView.setTag("copyright_text");
						copyrightView.setLayoutParams(mainNavLayout);
						copyrightView.setGravity(Gravity.RIGHT);
						copyrightView.setEllipsize(TextUtils.TruncateAt.END);
						copyrightView.setSingleLine();
						copyrightView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick (View v) {
								if (!copyrightUrl.startsWith("http://") && !copyrightUrl.startsWith("https://"))
									copyrightUrl = "http://" + copyrightUrl;
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(copyrightUrl));
								startActivity(browserIntent);
							}
						});

						copyrightView.setText(copyrightString);
						copyrightView.setTextColor(Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b)));
						copyrightUrl = url;

						adsViewWrapper.addView(copyrightView);
					}
				}

				// Only the green channel is checked: 255 means light text, any other value dark
				// text.
				textGreen = images.getJSONObject(imageIndices.getString(imageIndex)).getInt("Text G");

				// Saved so later calls keep this image until reselect is passed or the index no
				// longer fits the list.
				wdo.setWallpaperIndex(imageIndex);

			} catch (Exception e) {
				Crashlytics.logException(e);
				Map<String, String> logParams = new HashMap<String, String>();
				logParams.put("Condition_Time_Key", timeOfDay + "_" + weatherCondition);
				logParams.put("Weather_Underground_Condition_Icon", wdo.getConditionIcon());
				logParams.put("Image_File", fileName);
				logParams.put("Theme", settings.getTheme());

				FlurryAgent.logEvent("update_background_failed", logParams);
				return 0;
			}


			try {
				// The wallpaper and last-wallpaper setting change only while the fragment is
				// attached; the index is still returned otherwise.
				WallpaperFragment wallpaperFragment = (WallpaperFragment)getSupportFragmentManager().findFragmentById(R.id.backgroundImageViewContainer);
				if (wallpaperFragment != null) {
					if (wallpaperFragment.isAdded()) {

						settings.setLastWallpaper(fileName);
						wallpaperFragment.setWallpaper(fileName);

						WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem());
						if (page != null) {
							if (textGreen == 255) {
								page.setDarkText(false);
							} else {
								page.setDarkText(true);
							}
						}
					}
				}

				Map<String, String> logParams = new HashMap<String, String>();
				logParams.put("Condition_Time_Key", timeOfDay + "_" + weatherCondition);
				logParams.put("Weather_Underground_Condition_Icon", wdo.getConditionIcon());
				logParams.put("Image_File", fileName);
				logParams.put("Theme", settings.getTheme());

				FlurryAgent.logEvent("update_background", logParams);
				return imageIndex;

			} catch (Exception e) {
				showErrorToast(R.string.error_general_title, R.string.error_general, Toast.LENGTH_SHORT, 61, MainActivity.this);
				Crashlytics.logException(e);
			}
			return imageIndex;

		} catch (Exception e) {
			showErrorToast(R.string.error_general_title, R.string.error_general, Toast.LENGTH_SHORT, 61, MainActivity.this);
			Crashlytics.logException(e);
		}

		return 0;
	}

	/**
	 * Takes the list from the ad scheduler again and tells the adapter; with invalidateAllPages it
	 * also redraws the retained pages.
	 */
	public final void reloadWeatherData(boolean invalidateAllPages) {
		weatherData = AdScheduler.getInstance(this).getWeatherData();
		try {
			weatherPager.getAdapter().notifyDataSetChanged();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		if (invalidateAllPages) {
			refreshVisiblePages();
		}
	}

	/**
	 * Stops at the smaller of the data size and the adapter's page count, so a mismatch between
	 * them cannot index past either.
	 */
	public final void refreshAllPages() {
		try {
			int pageCount = weatherPager.getAdapter().getCount();

			for (int i = 0; i < weatherData.size() && i < pageCount; i++) {
				WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(i);
				if (page != null) {
					page.refresh();
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Invalidates every retained page but repopulates only the current one.
	 */
	public final void refreshVisiblePages() {
		int pageCount = 0;
		try {
			pageCount = weatherPager.getAdapter().getCount();
			for (int i = 0; i < weatherData.size() && i < pageCount; i++) {
				WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(i);
				if (page != null) {
					page.invalidate(true);
					if (i == weatherPager.getCurrentItem()) {
						((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem()).populate();

					}
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Asks for a fresh location and refreshes the current page's weather; the two run
	 * independently.
	 */
	public final void refreshCurrentPage() {
		if(locationHelper != null) {
			locationHelper.requestLocation();
		}
		WeatherPage page = ((WeatherPagerAdapter)weatherPager.getAdapter()).getPage(weatherPager.getCurrentItem());
		if (page != null) {
			page.refreshWeather();
		}
	}

	/**
	 * Prefers the live location from the location helper. Otherwise it uses the stored
	 * coordinates, but only when GPS is marked "YES" and neither coordinate still has its default
	 * value from loadSettings.
	 */
	public final Location getLastLocation() {
		Location lastLocation = null;
		Boolean hasLiveLocation = false;
		if(locationHelper != null && locationHelper.lastLocation != null) {
			lastLocation = locationHelper.lastLocation;
			hasLiveLocation = true;
		}
		if (!hasLiveLocation) {
			// Either default coordinate means no position was ever saved, so null is returned and
			// ad requests go without a location.
			if (!(settings.getGpsEnabled().equals("YES")) || settings.getLastLatitude() == -53.54030739 || settings.getLastLongitude() == -7.734375) {
				return null;
			}
			// Built under the provider name "MEMORY", with fixed accuracy and bearing values.
			lastLocation = new Location("MEMORY");
			lastLocation.setLatitude(settings.getLastLatitude());
			lastLocation.setLongitude(settings.getLastLongitude());
			lastLocation.setAccuracy(3333);
			lastLocation.setBearing(333);
		}
		return lastLocation;
	}

	/**
	 * Builds the toast once and later updates its title and text views, found by their "TITLE" and
	 * "TEXT" tags. Title rules: -99 gives the add-city title; errorCode 0 gives the plain title;
	 * the general title gets the code formatted in, e.g. 61; other titles ignore the code. The
	 * toast appears only while the activity is in the foreground.
	 */
	public final void showErrorToast(int titleResource, int textResource, int duration, int errorCode, Context context) {
		// The context argument is used to build the views only on this first call; later calls use
		// it just to look up strings.
		if (errorToast == null) {
			LinearLayout ly = new LinearLayout(context);
			ly.setOrientation(LinearLayout.VERTICAL);
			ly.setBackgroundResource(R.drawable.error_bg);

			TextView tv2 = new TextView(context);

			tv2.setTag("TITLE");
			tv2.setGravity(Gravity.CENTER);
			tv2.setTextColor(Color.WHITE);

			tv2.setTypeface(Typeface.DEFAULT_BOLD);
			tv2.setTextSize(21);
			ly.addView(tv2);


			if(titleResource != -99) {
				if(errorCode == 0) {
					tv2.setText(context.getString(titleResource));
				} else if (titleResource == R.string.error_general_title) {
					tv2.setText(String.format(context.getString(titleResource, errorCode)));
				} else {
					tv2.setText(context.getString(titleResource));
				}
			} else {
				tv2.setText(context.getString(R.string.error_weather_fetch_add_city_title));
			}

			LinearLayout ly2 = new LinearLayout(context);
			ly2.setOrientation(LinearLayout.HORIZONTAL);
			ly2.setGravity(Gravity.CENTER_VERTICAL);

			ImageView iv = new ImageView(context);
			iv.setImageResource(R.drawable.icon_network_error_2);
			iv.setPadding(10,0,10,0);
			ly2.addView(iv);

			TextView tv = new TextView(context);
			tv.setTag("TEXT");
			tv.setText(context.getString(textResource));
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setPadding(6, 6, 6, 10);
			ly2.addView(tv);

			ly.addView(ly2);

			errorToast = new Toast(context);
			errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			errorToast.setView(ly);
		} else {

			// Reuses the existing views, so only their text changes between errors.
			View view = errorToast.getView();
			TextView textView = (TextView)view.findViewWithTag("TITLE");
			if(titleResource != -99) {
				if(errorCode == 0) {
					textView.setText(context.getString(titleResource));
				} else if (titleResource == R.string.error_general_title) {
					textView.setText(String.format(context.getString(titleResource, errorCode)));
				} else {
					textView.setText(context.getString(titleResource));
				}
			} else {
				textView.setText(context.getString(R.string.error_weather_fetch_add_city_title));
			}
			textView = (TextView)view.findViewWithTag("TEXT");
			textView.setTag("TEXT");
			textView.setText(context.getString(textResource));


		}
		// The duration is set on every call, since the same toast serves both short and long
		// messages.
		errorToast.setDuration(duration);
		if (inForeground) {
			errorToast.show();
		}
	}

	/**
	 * Shown only on the first page, which is the GPS location page, and only when no fullscreen
	 * fragment covers it.
	 */
	public final void showGpsError () {
		if (weatherPager.getCurrentItem() == 0) {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			if (fm.findFragmentById(R.id.fullscreenFragmentViewContainer) == null) {
				showErrorToast(R.string.error_weather_fetch_gps_title, R.string.error_weather_fetch_gps, Toast.LENGTH_LONG, 0, MainActivity.this);
			}
		}

	}

}
