/*
 * Each test starts stub weather, theme and IP servers, writes their urls into user_settings, fakes
 * a GPS fix in Oslo and releases the AdScheduler, AlarmScheduler and SettingsStore instances, so
 * no state from an earlier test is carried in. start launches the app, waits for page 0's
 * temperature and closes the intro if it shows. tap, open, back and pick act on views and then
 * idle the main looper, so posted work runs before any assert. Settings, theme lists, the store
 * and details all appear in the one container read by fullscreen(), and restart destroys and
 * relaunches to check stored state.
 */
package com.midavia.weatherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midavia.weatherapps.model.SavedLocation;
import com.midavia.weatherkitty.R;
import com.onesignal.OneSignal;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import servers.IpifyServer;
import servers.ThemeServer;
import servers.WeatherServer;

/** The main screen's navigation, driven from the launcher through its views. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private WeatherServer weather;
	private ThemeServer themes;
	private IpifyServer ipify;
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		weather = new WeatherServer("stubs/servers/weather_data.json", 0);
		themes = new ThemeServer("stubs/servers/themes", 0);
		ipify = new IpifyServer(0);
		app = RuntimeEnvironment.getApplication();
		prefs().edit().putString("weather_api_url", weather.url()).putString("theme_server_url", themes.url())
				.putString("ip_lookup_url", ipify.url()).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivityTest.deviceAt(59.913, 10.739);
		AdScheduler.getInstance(app).release();
		AlarmScheduler.getInstance(app).release();
		SettingsStore.releaseInstance();
	}

	@After
	public void tearDown() {
		// controller stays null when a test fails before launching.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		weather.stop();
		themes.stop();
		ipify.stop();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
	}

	/** Starts the app from the launcher, waits for the weather here and closes the first-run intro. */
	private void start() throws Exception {
		controller = MainActivityTest.launch();
		activity = controller.get();
		// A filled temperature on page 0 shows that the weather for the device location has
		// arrived.
		MainActivityTest.settle(() -> text(0, R.id.weather_page_temperature).length() > 0);
		// The intro covers only the first run, so on a restart there is none to close.
		if (fullscreen() instanceof IntroFragment) {
			tap(R.id.main_intro_close);
		}
	}

	private void restart() throws Exception {
		controller.pause().stop().destroy();
		start();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		// Idling after the click runs posted work, such as fragment transactions, before the test
		// reads the screen.
		ShadowLooper.idleMainLooper();
	}

	private void open(int button) {
		// The nav buttons stay hidden until the toggle is tapped, so open taps the toggle first.
		tap(R.id.button_toggle_nav);
		tap(button);
	}

	private void back() {
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * null means no fullscreen screen covers the weather pages.
	 */
	private Fragment fullscreen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fullscreenFragmentViewContainer);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private String text(int page, int id) {
		return ((TextView)((WeatherPagerAdapter)activity.weatherPager.getAdapter()).getPage(page).getView().findViewById(id)).getText().toString();
	}

	private String wallpaper() {
		return ((WallpaperFragment)activity.getSupportFragmentManager().findFragmentById(R.id.backgroundImageViewContainer)).wallpaper;
	}

	private ListView list() {
		return ((ListFragment)fullscreen()).getListView();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			rows.add(list().getItemAtPosition(i).toString());
		}
		return rows;
	}

	private void pick(int row) {
		// The click passes a null view, and row serves as both position and id.
		list().performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
	}

	/** Play's purchase screen was started for a result; it comes back with OK. */
	private void buy() {
		// The purchase screen is expected as an activity started for a result with the billing
		// PURCHASE action.
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.vending.billing.PURCHASE", purchase.intent.getAction());
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
	}

	private void ownGrumpy() throws Exception {
		// Owning a theme takes two parts: a T_ITEM entry holding saltedMd5 of its name, and its
		// four images copied from the stub theme folder into the app's files dir, where a store
		// download also puts them.
		prefs().edit().putString("T_ITEM_grumpy", MainActivity.saltedMd5("grumpy")).commit();
		for (int i = 1; i <= 4; i++) {
			Files.copy(new File("stubs/servers/themes/grumpy/grumpy_" + i + ".png").toPath(), new File(app.getFilesDir(), "grumpy_" + i + ".png").toPath());
		}
	}

	@Test
	public void toggleShowsTheButtonsForFourSeconds() throws Exception {
		start();
		// The five buttons appear and the toggle hides; after four virtual seconds the toggle is
		// back and the buttons are hidden again.
		assertEquals(View.GONE, visibility(R.id.button_settings));
		tap(R.id.button_toggle_nav);
		for (int id : new int[] {R.id.button_settings, R.id.button_mythemes, R.id.button_theme_store, R.id.button_share, R.id.button_edit_locations}) {
			assertEquals(View.VISIBLE, visibility(id));
		}
		assertEquals(View.GONE, visibility(R.id.button_toggle_nav));
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, visibility(R.id.button_toggle_nav));
		assertEquals(View.GONE, visibility(R.id.button_edit_locations));
	}

	@Test
	public void settingsChangeUnitsAndPushUpdatesAndKeepThem() throws Exception {
		start();
		assertEquals("70°", text(0, R.id.weather_page_temperature));
		open(R.id.button_settings);
		assertTrue(fullscreen() instanceof SettingsFragment);
		tap(R.id.nav_settings_metric);
		tap(R.id.nav_settings_push);
		assertEquals("21°", text(0, R.id.weather_page_temperature));
		// The AppUpdates tag is expected to be false after push is turned off; the check runs
		// inside the callback, so nothing is checked if the callback is never called.
		OneSignal.getTags(tags -> assertFalse(tags.optBoolean("AppUpdates", true)));
		back();
		// Back closes settings, leaves the container empty and shows the nav buttons again.
		assertNull(fullscreen());
		assertEquals(View.VISIBLE, visibility(R.id.nav_buttons_container));

		restart();
		assertEquals("21°", text(0, R.id.weather_page_temperature));
		assertFalse(activity.settings.isPushUpdates());
	}

	@Test
	public void myThemesListsOwnedThemesAndPickingOneChangesTheWallpaper() throws Exception {
		ownGrumpy();
		start();
		open(R.id.button_mythemes);
		// Owned themes are listed with Shuffle last, and the current theme, row 0, is checked.
		assertEquals(Arrays.asList("Outdoorsy", "Grumpy", "Shuffle"), rows());
		assertEquals(0, list().getCheckedItemPosition());
		pick(1);
		assertNull(fullscreen());
		assertEquals(MainActivity.saltedMd5("grumpy"), prefs().getString("theme", null));
		// Picking Grumpy closes the list, stores the theme as its hash and shows grumpy_1.png by
		// day or grumpy_3.png by night.
		assertEquals(activity.weatherData.get(0).isNight() ? "grumpy_3.png" : "grumpy_1.png", wallpaper());
	}

	@Test
	public void storeKeepsThemesLockedUntilBoughtThenDownloadsThem() throws Exception {
		start();
		open(R.id.button_theme_store);
		assertEquals(Arrays.asList("Lil Bub: Buy", "Grumpy: Buy", "Fall: Buy", "Halloween: Buy", "No ads: Buy"), rows());
		pick(1);
		// RESULT_OK without a purchase recorded by the billing helper leaves the row on Buy and no
		// theme owned.
		buy();
		assertEquals("Grumpy: Buy", rows().get(1));
		assertTrue(activity.settings.themeItems.isEmpty());

		AlarmScheduler.getInstance(app).getBillingHelper().setPurchased("grumpy");
		pick(1);
		buy();
		// Once grumpy is marked purchased, the same steps download the theme: the row turns Owned,
		// grumpy_4.png exists and T_ITEM_grumpy holds its hash.
		MainActivityTest.settle(() -> rows().get(1).equals("Grumpy: Owned"));
		assertTrue(new File(app.getFilesDir(), "grumpy_4.png").exists());
		assertEquals(MainActivity.saltedMd5("grumpy"), prefs().getString("T_ITEM_grumpy", null));
		back();
		open(R.id.button_mythemes);
		assertEquals(Arrays.asList("Outdoorsy", "Grumpy", "Shuffle"), rows());
	}

	@Test
	public void aFailedDownloadLeavesTheBoughtThemeToDownloadAgain() throws Exception {
		start();
		open(R.id.button_theme_store);
		// Stopping the theme server before the purchase makes the download fail, so an error toast
		// is expected and the row reads Download.
		themes.stop();
		AlarmScheduler.getInstance(app).getBillingHelper().setPurchased("fall");
		pick(2);
		buy();
		MainActivityTest.settle(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error 70", ((TextView)ShadowToast.getLatestToast().getView().findViewWithTag("TITLE")).getText().toString());
		assertEquals("Fall: Download", rows().get(2));

		// A new server has a new url, which must be stored again; picking the Download row then
		// retries without a second purchase.
		themes = new ThemeServer("stubs/servers/themes", 0);
		prefs().edit().putString("theme_server_url", themes.url()).commit();
		pick(2);
		MainActivityTest.settle(() -> rows().get(2).equals("Fall: Owned"));
	}

	@Test
	public void shuffleDrawsOnlyFromThemesWhoseImagesAreThere() throws Exception {
		ownGrumpy();
		start();
		activity.settings.setTheme("shuffle");
		Set<String> shown = new HashSet<String>();
		// Twenty redraws under shuffle are expected to give only the outdoorsy and grumpy images
		// for the current time of day, since only those two themes have their images present.
		for (int i = 0; i < 20; i++) {
			activity.updateBackground(true, 0, "test");
			shown.add(wallpaper());
		}
		boolean night = activity.weatherData.get(0).isNight();
		assertEquals(new HashSet<String>(Arrays.asList(night ? "outdoorsy_night_clear.png" : "outdoorsy_day_clear.png", night ? "grumpy_3.png" : "grumpy_1.png")), shown);
	}

	private void addCity(String city) {
		((EditText)activity.findViewById(R.id.nav_locations_city)).setText(city);
		tap(R.id.nav_locations_add);
	}

	private static List<String> cities(List<WeatherDataObject> data) {
		List<String> cities = new ArrayList<String>();
		// subList(1, …) skips page 0, the device location, and leaves the saved places in page
		// order.
		for (WeatherDataObject wdo : data.subList(1, data.size())) {
			cities.add(wdo.getCity());
		}
		return cities;
	}

	/** Drags a row by its drag area by dy in four moves, rests there for the given seconds and lets it go. */
	private void drag(ListView list, int row, float dy, int rest) {
		// x is 5 px in from the list's right edge, where a row's drag area sits, and y is the
		// row's vertical centre.
		float x = list.getWidth() - 5, y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 4; step++) {
			// Each move covers a quarter of dy, so after four steps the finger is at y + dy;
			// idling between moves lets the list handle each one.
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE, x, y + dy * step / 4, 0));
			ShadowLooper.idleMainLooper();
		}
		// Holding still for rest seconds lets any scrolling that the list posts keep running
		// before the release.
		ShadowLooper.idleMainLooper(rest, TimeUnit.SECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void locationsEditorAddsRemovesAndReordersThePages() throws Exception {
		AdScheduler.getInstance(app).setSavedLocations(Arrays.asList(new SavedLocation("London", "GB", 51.507f, -0.128f)));
		start();
		open(R.id.button_edit_locations);
		final ListView list = (ListView)activity.findViewById(R.id.nav_locations_list);
		addCity("Denver");
		// The list holds saved places only, so it grows from London to 2 rows after Denver and to
		// 3 after Phoenix.
		MainActivityTest.settle(() -> list.getCount() == 2);
		addCity("Phoenix");
		MainActivityTest.settle(() -> list.getCount() == 3 && list.getChildCount() == 3);
		// Removing Phoenix in row 2 leaves London and Denver; dragging Denver up by one row height
		// plus 8 px puts it above London.
		list.getChildAt(2).findViewById(R.id.location_list_item_remove).performClick();
		ShadowLooper.idleMainLooper();
		drag(list, 1, -list.getChildAt(0).getHeight() - 8, 0);
		assertEquals("[Denver, London]", ((DynamicListView)list).items.toString());
		back();
		// Going back applies the new order to the pager: Denver becomes page 1.
		MainActivityTest.settle(() -> text(1, R.id.weather_page_city).equals("Denver"));
		assertEquals(Arrays.asList("Denver", "London"), cities(activity.weatherData));

		restart();
		assertEquals(Arrays.asList("Denver", "London"), cities(activity.weatherData));
	}

	@Test
	public void aCityTheProviderDoesNotKnowShowsAnError() throws Exception {
		start();
		open(R.id.button_edit_locations);
		addCity("Atlantis");
		MainActivityTest.settle(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Place not found", ((TextView)ShadowToast.getLatestToast().getView().findViewWithTag("TITLE")).getText().toString());
		// No places were saved in this test, so the list stays empty after the failed add.
		assertEquals(0, ((ListView)activity.findViewById(R.id.nav_locations_list)).getCount());
	}

	@Test
	public void aRowHeldAtTheBottomEdgeKeepsTheListScrollingToTheEnd() throws Exception {
		List<SavedLocation> places = new ArrayList<SavedLocation>();
		for (int i = 0; i < 12; i++) {
			places.add(new SavedLocation("Place " + i, "GB", 51.507f, -0.128f));
		}
		AdScheduler.getInstance(app).setSavedLocations(places);
		start();
		open(R.id.button_edit_locations);
		ListView list = (ListView)activity.findViewById(R.id.nav_locations_list);
		// Twelve places; row 0 is dragged down by the list height minus one row height to the
		// bottom edge and held there for 5 seconds before release.
		drag(list, 0, list.getHeight() - list.getChildAt(0).getHeight(), 5);
		// Holding at the edge scrolls until position 11, the last, is visible, and Place 0 ends at
		// index 10.
		assertEquals(11, list.getLastVisiblePosition());
		assertEquals("Place 0", ((DynamicListView)list).items.get(10).toString());
	}

	private String details(int page) throws Exception {
		activity.weatherPager.setCurrentItem(page, false);
		// The page's weather must be shown before its city text is tapped to open the details.
		MainActivityTest.settle(() -> text(page, R.id.weather_page_temperature).length() > 0);
		((WeatherPagerAdapter)activity.weatherPager.getAdapter()).getPage(page).getView().findViewById(R.id.weather_page_city).performClick();
		ShadowLooper.idleMainLooper();
		// The details screen is a single TextView in the fullscreen container.
		String text = ((TextView)fullscreen().getView()).getText().toString();
		back();
		assertNull(fullscreen());
		return text;
	}

	@Test
	public void locationDetailsShowThePagesPlaceInItsCountrysUnits() throws Exception {
		AdScheduler.getInstance(app).setSavedLocations(Arrays.asList(new SavedLocation("Denver", "US", 39.739f, -104.99f)));
		start();
		String oslo = details(0);
		// Oslo is shown in metric, with mb and km, and 59.913, 10.739 are rounded to 59.91° N,
		// 10.74° E.
		assertTrue(oslo, oslo.startsWith("Oslo, NO\n59.91° N, 10.74° E\n") && oslo.contains(" mb\n") && oslo.contains(" km\n"));
		assertEquals(View.VISIBLE, visibility(R.id.nav_buttons_container));
		String denver = details(1);
		// Denver, a US place, is shown in in and mi, and its negative longitude appears as 104.99°
		// W.
		assertTrue(denver, denver.startsWith("Denver, US\n39.74° N, 104.99° W\n") && denver.contains(" in\n") && denver.contains(" mi\n"));
	}

	@Test
	public void firstRunIntroCoversTheScreenUntilClosed() throws Exception {
		controller = MainActivityTest.launch();
		activity = controller.get();
		assertTrue(fullscreen() instanceof IntroFragment);
		assertEquals(View.GONE, visibility(R.id.nav_buttons_container));
		// While the intro covers the screen, the nav buttons are hidden and fullscreenActive is
		// set; closing it reverses both, and the banner shows.
		assertTrue(activity.fullscreenActive);
		tap(R.id.main_intro_close);
		assertNull(fullscreen());
		assertEquals(View.VISIBLE, visibility(R.id.nav_buttons_container));
		assertFalse(activity.fullscreenActive);
		assertEquals(View.VISIBLE, visibility(R.id.bannerAdViewId));
	}

	@Test
	public void shareWritesTheScreenshotAndOpensTheChooser() throws Exception {
		start();
		open(R.id.button_share);
		assertEquals(View.VISIBLE, visibility(R.id.watermark_container));
		assertEquals(View.GONE, visibility(R.id.nav_buttons_container));
		// After 1.5 virtual seconds the screenshot is written and a chooser is started for request
		// code 1.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(app.getFileStreamPath("share_image.JPEG").length() > 0);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream uri points at the screenshot through the app's share content provider.
		assertEquals("content://com.midavia.weatherkitty.share/share/share_image.JPEG", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		// The chooser's result hides the watermark and brings the nav buttons back.
		assertEquals(View.GONE, visibility(R.id.watermark_container));
		assertEquals(View.VISIBLE, visibility(R.id.nav_buttons_container));
	}

	@Test
	public void ratePromptShowsOnTheFourthLaunchAfterSixDaysAndYesOpensTheStore() throws Exception {
		// launch_count 3 and a first launch one week back (7 × 24 × 3600 × 1000 = 604,800,000 ms),
		// so this start is the fourth launch and past six days.
		app.getSharedPreferences("apprate_prefs", 0).edit().putLong("launch_count", 3)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 7 * 24 * 3600 * 1000L).commit();
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.midavia.weatherkitty", shadowOf(activity).getNextStartedActivity().getDataString());
		restart();
		// After Yes opened the store, a restart shows no new dialog, and rate_sent is stored.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(prefs().getBoolean("rate_sent", false));
	}
}
