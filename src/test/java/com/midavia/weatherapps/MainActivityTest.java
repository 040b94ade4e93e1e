package com.midavia.weatherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.midavia.weatherapps.model.SavedLocation;
import com.midavia.weatherkitty.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servers.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private WeatherServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new WeatherServer("stubs/servers/weather_data.json", 0);
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putString("weather_api_url", server.url()).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Puts the device at lat, lng, as its location provider would. */
	static void deviceAt(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	static ActivityController<MainActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.midavia.weatherkitty");
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void settle(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertTrue("did not settle", condition.call());
	}

	private static String text(MainActivity activity, int page, int id) {
		return ((TextView)((WeatherPagerAdapter)activity.weatherPager.getAdapter()).getPage(page).getView().findViewById(id)).getText().toString();
	}

	private static String wallpaperOf(final MainActivity activity, String condition) {
		boolean night = activity.weatherData.get(activity.weatherPager.getCurrentItem()).isNight();
		return "outdoorsy_" + (night ? "night_" : "day_") + condition + ".png";
	}

	private static String wallpaper(MainActivity activity) {
		return ((WallpaperFragment)activity.getSupportFragmentManager().findFragmentById(R.id.backgroundImageViewContainer)).wallpaper;
	}

	@Test
	public void startShowsEachPlacesWeatherOverItsWallpaperAndKeepsSettings() throws Exception {
		AdScheduler.getInstance(app).setSavedLocations(Arrays.asList(new SavedLocation("London", "GB", 51.5f, -0.13f)));
		deviceAt(59.91, 10.75);
		ActivityController<MainActivity> controller = launch();
		final MainActivity activity = controller.get();
		settle(() -> wallpaperOf(activity, "clear").equals(wallpaper(activity)));
		assertEquals("Oslo", text(activity, 0, R.id.weather_page_city));
		assertEquals("70°", text(activity, 0, R.id.weather_page_temperature));

		activity.weatherPager.setCurrentItem(1, false);
		settle(() -> wallpaperOf(activity, "rain").equals(wallpaper(activity)));
		assertEquals("London", text(activity, 1, R.id.weather_page_city));
		assertEquals("57°", text(activity, 1, R.id.weather_page_temperature));

		activity.settings.setMetricSystem(true);
		controller.pause().stop().destroy();
		final MainActivity again = launch().get();
		settle(() -> again.weatherData.get(0).getConditionIcon() != null);
		assertTrue(again.settings.isMetricSystem());
		assertEquals("21°", text(again, 0, R.id.weather_page_temperature));
	}

	@Test
	public void unknownPlaceShowsTheErrorToast() throws Exception {
		deviceAt(0.5, 0.5);
		launch();
		settle(() -> ShadowToast.getLatestToast() != null);
		TextView title = (TextView)ShadowToast.getLatestToast().getView().findViewWithTag("TITLE");
		assertEquals("Place not found", title.getText().toString());
	}
}
