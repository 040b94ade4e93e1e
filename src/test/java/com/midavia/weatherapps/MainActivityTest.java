/*
 * Drives MainActivity end to end under Robolectric against local stub weather and IP servers. Each
 * test first writes the servers' urls into the app's "user_settings" preferences, grants location
 * permissions, fakes the device's last GPS fix and launches the app from its launcher intent.
 * Results that arrive from background work are awaited with settle, which alternates idling the
 * main looper with short real sleeps. Tests then read pager page text, the wallpaper file name and
 * toasts, and relaunch the activity to check what the previous launch stored. The static helpers
 * deviceAt, launch and settle are also called from MainAdsTest and NavigationTest.
 */
package com.midavia.weatherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.midavia.weatherapps.model.SavedLocation;
import com.midavia.weatherkitty.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servers.IpifyServer;
import servers.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private WeatherServer server;
	private IpifyServer ipify;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new WeatherServer("stubs/servers/weather_data.json", 0);
		ipify = new IpifyServer(0);
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so both urls are already stored when a test launches the
		// activity.
		app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putString("weather_api_url", server.url())
				.putString("ip_lookup_url", ipify.url()).commit();
		// Granting both location permissions up front lets the app read the fix set by deviceAt
		// without a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() {
		server.stop();
		ipify.stop();
	}

	/** Puts the device at lat, lng, as its location provider would. */
	static void deviceAt(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// This replaces any earlier GPS fix, so a test must call it before launch for page 0 to
		// use these coordinates.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	static ActivityController<MainActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.midavia.weatherkitty");
		// setup() takes the activity through create, start, resume and visible, so the returned
		// controller is already in front; tests call pause().stop().destroy() on it before
		// relaunching.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void settle(Callable<Boolean> condition) throws Exception {
		// The loop runs at most 200 rounds of 25 ms, about five seconds of real time; idling the
		// main looper each round delivers the callbacks that background threads have posted.
		for (int i = 0; i < 200 && !holds(condition); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		// The condition is called once more outside holds, so an exception it throws shows up in
		// the failure instead of counting as false.
		assertTrue("did not settle", condition.call());
	}

	/**
	 * Any exception counts as not ready yet, because pages, views or adapters can still be missing
	 * while the activity loads.
	 */
	private static boolean holds(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			return false;
		}
	}

	private static String text(MainActivity activity, int page, int id) {
		// This throws if the page's fragment view is not created yet, which settle treats as not
		// ready.
		return ((TextView)((WeatherPagerAdapter)activity.weatherPager.getAdapter()).getPage(page).getView().findViewById(id)).getText().toString();
	}

	private static String wallpaperOf(final MainActivity activity, String condition) {
		// Day or night comes from the weather data of the page currently shown; for example, a
		// night page with condition "rain" gives outdoorsy_night_rain.png.
		boolean night = activity.weatherData.get(activity.weatherPager.getCurrentItem()).isNight();
		return "outdoorsy_" + (night ? "night_" : "day_") + condition + ".png";
	}

	private static String wallpaper(MainActivity activity) {
		return ((WallpaperFragment)activity.getSupportFragmentManager().findFragmentById(R.id.backgroundImageViewContainer)).wallpaper;
	}

	@Test
	public void startShowsEachPlacesWeatherOverItsWallpaperAndKeepsSettings() throws Exception {
		// London is stored as the one saved place and becomes page 1, while page 0 is the device's
		// own fix at the Oslo coordinates below.
		AdScheduler.getInstance(app).setSavedLocations(Arrays.asList(new SavedLocation("London", "GB", 51.5f, -0.13f)));
		deviceAt(59.91, 10.75);
		ActivityController<MainActivity> controller = launch();
		final MainActivity activity = controller.get();
		settle(() -> wallpaperOf(activity, "clear").equals(wallpaper(activity)));
		assertEquals("Oslo", text(activity, 0, R.id.weather_page_city));
		assertEquals("70°", text(activity, 0, R.id.weather_page_temperature));

		activity.weatherPager.setCurrentItem(1, false);
		// Page 1's temperature is also waited for, because the wallpaper can change before that
		// page's weather text is filled.
		settle(() -> wallpaperOf(activity, "rain").equals(wallpaper(activity)) && text(activity, 1, R.id.weather_page_temperature).length() > 0);
		assertEquals("London", text(activity, 1, R.id.weather_page_city));
		assertEquals("57°", text(activity, 1, R.id.weather_page_temperature));

		activity.settings.setMetricSystem(true);
		// The first activity is destroyed before the next launch, so the metric choice has to be
		// read back by a new instance.
		controller.pause().stop().destroy();
		final MainActivity again = launch().get();
		// The same Oslo reading shown as 70° appears as 21° once metric is on, consistent with (70
		// − 32) × 5/9 ≈ 21.1.
		settle(() -> text(again, 0, R.id.weather_page_temperature).equals("21°"));
		assertTrue(again.settings.isMetricSystem());
	}

	@Test
	public void unknownPlaceShowsTheErrorToast() throws Exception {
		// A fix at 0.5, 0.5 is expected to produce the "Place not found" toast instead of a
		// weather page.
		deviceAt(0.5, 0.5);
		launch();
		settle(() -> ShadowToast.getLatestToast() != null);
		// The toast has a custom view, and its title TextView is found by the tag "TITLE".
		TextView title = (TextView)ShadowToast.getLatestToast().getView().findViewWithTag("TITLE");
		assertEquals("Place not found", title.getText().toString());
	}

	private static String toastTitle() {
		return ((TextView)ShadowToast.getLatestToast().getView().findViewWithTag("TITLE")).getText().toString();
	}

	@Test
	public void locationOffShowsTheGpsErrorOnPageZero() throws Exception {
		// With location services off at launch, the app shows a dialog; pressing its negative
		// button is expected to store "NO" as the GPS setting.
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		ActivityController<MainActivity> controller = launch();
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the click's handler run before the setting is read.
		ShadowLooper.idleMainLooper();
		assertEquals("NO", controller.get().settings.getGpsEnabled());
		controller.pause().stop().destroy();

		// The second launch starts with "NO" already stored, so the test expects a "Location is
		// off" toast and the GPS fetch error string as page 0's condition.
		final MainActivity activity = launch().get();
		settle(() -> ShadowToast.getLatestToast() != null && text(activity, 0, R.id.weather_page_condition).length() > 0);
		assertEquals("Location is off", toastTitle());
		assertEquals(app.getString(R.string.error_weather_fetch_gps), text(activity, 0, R.id.weather_page_condition));
	}

	@Test
	public void wallpaperFollowsConditionTimeOfDayAndTemperature() throws Exception {
		final MainActivity activity = launch().get();
		settle(() -> ((WeatherPagerAdapter)activity.weatherPager.getAdapter()).getPage(0).getView() != null);
		WeatherDataObject here = activity.weatherData.get(0);
		// icon, Celsius, night, country: the wallpaper shown (US: hot above 33, cold at -8 by day, -14 at night)
		String[][] cases = {{"clear", "34", "day", "US", "day_hot"}, {"clear", "34", "night", "US", "night_clear"},
				{"mostlysunny", "-8", "day", "US", "day_cold"}, {"partlycloudy", "-9", "night", "US", "night_partly_cloudy"},
				{"clear", "29", "day", "DE", "day_hot"}, {"chancetstorms", "20", "day", "US", "day_rain"},
				{"tstorms", "20", "night", "US", "night_thunderstorm"}, {"hazy", "5", "day", "US", "day_cloudy"},
				{"volcano", "5", "night", "US", "night_unknown"}};
		// Each row overwrites page 0's weather object and the default locale and then calls
		// updateBackground directly; for example, clear, 34, day, US gives outdoorsy_day_hot.png,
		// while the same row at night gives outdoorsy_night_clear.png. The finally block restores
		// Locale.US because the default locale is process-wide.
		try {
			for (String[] c : cases) {
				here.setConditionIcon(c[0]);
				here.setCelsius(c[1]);
				here.setNight(c[2].equals("night"));
				Locale.setDefault(new Locale("en", c[3]));
				activity.updateBackground(false, 0, "test");
				// The assertion message lists the row's inputs, so a failure names the case.
				assertEquals(c[0] + " " + c[1] + " " + c[2] + " " + c[3], "outdoorsy_" + c[4] + ".png", wallpaper(activity));
			}
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void settingsKeepHashedThemeAndPurchasesAndFirstRunComesOnce() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
		// T_ITEM_a1 holds saltedMd5 of its theme name and T_ITEM_b2 holds an arbitrary string;
		// only a1 is expected in themeItems. alFactor holds the plain text "false", not a hash,
		// and adsEnabled still reads true.
		prefs.edit().putString("T_ITEM_a1", MainActivity.saltedMd5("outdoorsy")).putString("T_ITEM_b2", "forged").putString("alFactor", "false").commit();
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		// The preferences hold no first-run state yet, so the intro is expected in the fullscreen
		// container.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fullscreenFragmentViewContainer) instanceof IntroFragment);
		assertEquals(Collections.singletonMap("a1", "outdoorsy"), activity.settings.themeItems);
		assertTrue(activity.settings.adsEnabled);
		activity.settings.adsEnabled = false;
		controller.pause().stop().destroy();
		// After destroy, the ads flag is expected as saltedMd5("false"), which the next launch
		// reads back as ads off.
		assertEquals(MainActivity.saltedMd5("false"), prefs.getString("alFactor", null));

		activity = launch().get();
		// The second launch shows no intro, so the first-run screen appears only once.
		assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.fullscreenFragmentViewContainer));
		assertEquals("outdoorsy", activity.settings.getTheme());
		assertEquals(false, activity.settings.adsEnabled);
	}

	@Test
	public void anUpgradeRunsTheOlderVersionsMigrationsOnce() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
		// The seeded preferences describe an install past its first run at version code 55, with
		// push updates off.
		prefs.edit().putBoolean("my_first_time", false).putInt("app_version_code", 55).putBoolean("push_updates", false).commit();
		ActivityController<MainActivity> controller = launch();
		// The launch is expected to turn push updates on and store version code 62.
		assertTrue(controller.get().settings.isPushUpdates());
		assertEquals(62, prefs.getInt("app_version_code", 0));
		controller.get().settings.setPushUpdates(false);
		controller.pause().stop().destroy();
		// The user's change after the upgrade survives a relaunch, so the migration did not run a
		// second time.
		assertFalse(launch().get().settings.isPushUpdates());
	}

	@Test
	public void crashesStillReachTheSystemAfterARelaunch() throws Exception {
		// The default handler is process-wide, so it is saved here and restored in finally for the
		// tests that follow.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> reached = new ArrayList<Throwable>();
		// A recording handler takes the system's place, so crashes that reach it can be counted.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> reached.add(e));
		try {
			launch().pause().stop().destroy();
			launch();
			Throwable crash = new RuntimeException("crash");
			// After one full launch and destroy and a second launch, whatever handler is now
			// installed is called directly; the list must hold this crash exactly once, so it was
			// passed on to the recorded handler a single time.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertEquals(Arrays.asList(crash), reached);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
	}
}
