/*
 * Covers ad scheduling, interstitial caps, the ads-off purchase, install-attribution reports and
 * the user record by running MainActivity under Robolectric with virtual time. setUp points
 * preferences at stub weather and IP servers, fakes an Oslo fix through MainActivityTest.deviceAt,
 * clears the static captured referrer and makes HouseAds fill every request. tearDown releases the
 * AdScheduler and SettingsStore instances so counts and timers don't carry into the next test.
 * start launches the app and closes the intro; until advances the main looper two virtual seconds
 * a step, and that is how ad slots and banner counts move forward. Counts are read from settings
 * and from user_settings.
 */
package com.midavia.weatherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.doubleclick.HouseAds;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.midavia.weatherkitty.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

import servers.IpifyServer;
import servers.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainAdsTest {
	private WeatherServer weather;
	private IpifyServer ipify;
	private Application app;

	@Before
	public void setUp() throws Exception {
		weather = new WeatherServer("stubs/servers/weather_data.json", 0);
		ipify = new IpifyServer(0);
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putString("weather_api_url", weather.url())
				.putString("ip_lookup_url", ipify.url()).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivityTest.deviceAt(59.91, 10.75);
		// This static field survives between tests; clearing it makes each install organic unless
		// a test sends a referrer broadcast.
		com.kochava.android.tracker.ReferralCapture.referrer = null;
		// With fill on, every ad request gets an ad until a test turns fill off.
		HouseAds.setFill(true);
	}

	@After
	public void tearDown() {
		AdScheduler.getInstance(app).release();
		SettingsStore.releaseInstance();
		weather.stop();
		ipify.stop();
	}

	/** A new user starts the app and closes the intro. */
	private static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = MainActivityTest.launch();
		// Closing the first-run intro matters because no banner loads while a fullscreen screen
		// covers the app.
		controller.get().findViewById(R.id.main_intro_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Lets time pass on the main thread, two seconds a step, until the condition holds. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// The loop runs at most 1500 steps of two virtual seconds, 3000 seconds of app time; the 2
		// ms real sleep gives background threads time to post their results.
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Thread.sleep(2);
		}
		assertTrue("did not happen", condition.call());
	}

	private static void pass(int seconds) throws Exception {
		// The one-element array lets the lambda count down. For pass(300) the condition reads
		// false for the values 150 down to 1, so there are 150 idles of two seconds, 300 seconds
		// in all; an odd count rounds down.
		int[] steps = {seconds / 2};
		until(() -> steps[0]-- <= 0);
	}

	private static void leaveAndReturn(ActivityController<MainActivity> controller) {
		// The user leaves for another app and comes back without the activity being destroyed;
		// several tests use this return to trigger reports.
		controller.pause().stop().restart().resume();
	}

	private static View banner(MainActivity activity) {
		return activity.findViewById(R.id.bannerAdViewId);
	}

	@Test
	public void bannerShowsAndItsCloseButtonHidesItForTheSession() throws Exception {
		final MainActivity activity = start().get();
		// The first banner is counted once it shows, and its close button appears with it.
		until(() -> activity.settings.getBannerAdCount() == 1);
		assertEquals(View.VISIBLE, banner(activity).getVisibility());
		assertEquals(View.VISIBLE, activity.adCloseButton.getVisibility());

		activity.adCloseButton.performClick();
		activity.findViewById(R.id.button_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onBackPressed();
		// After the close button and a trip through settings, the next banner still loads and is
		// counted, but it and its close button stay hidden for the rest of the session.
		until(() -> activity.settings.getBannerAdCount() == 2);
		assertEquals(View.GONE, banner(activity).getVisibility());
		assertEquals(View.GONE, activity.adCloseButton.getVisibility());
	}

	@Test
	public void noBannerLoadsUnderAFullscreenScreenAndANoFillLetsTheNextSlotTryAgain() throws Exception {
		final MainActivity activity = start().get();
		until(() -> activity.settings.getBannerAdCount() == 1);
		activity.findViewById(R.id.button_theme_store).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// While the theme store covers the screen, the banner is hidden, and 300 seconds pass
		// without another banner being counted.
		assertEquals(View.GONE, banner(activity).getVisibility());
		pass(300);
		assertEquals(1, activity.settings.getBannerAdCount());

		activity.onBackPressed();
		HouseAds.setFill(false);
		// Waiting for loading to start and then to stop catches the single attempt made while fill
		// is off; with fill back on, the next slot loads and counts banner 2, so one no-fill does
		// not stop later slots.
		until(() -> activity.bannerLoading);
		until(() -> !activity.bannerLoading);
		HouseAds.setFill(true);
		until(() -> activity.settings.getBannerAdCount() == 2);
	}

	/** The interstitial shows in the ad host's own screen, which stops the app under it; the user closes it. */
	private static void closeInterstitial(ActivityController<MainActivity> controller) {
		// The interstitial arrives as a started activity, not as a view, so the next started
		// intent must name AdActivity.
		Intent ad = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
		assertFalse(controller.get().regularExit);
		// These steps mirror a switch between two activities: the app is stopped before the ad
		// screen is built, and on the way back the ad screen pauses, the app restarts and resumes,
		// and then the ad screen stops and is destroyed.
		controller.pause().stop();
		ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, ad).setup();
		screen.get().onBackPressed();
		screen.pause();
		controller.restart().resume();
		screen.stop().destroy();
	}

	@Test
	public void interstitialsAreCappedPerSessionAndTheNextSessionShowsThemAgain() throws Exception {
		ActivityController<MainActivity> controller = start();
		final MainActivity activity = controller.get();
		// Each session shows two interstitials; after the second, 600 seconds pass with no new
		// activity started, so two is the per-session cap. Leaving and returning starts the next
		// session, and the stored count reaches 2 × 2 = 4.
		for (int session = 1; session <= 2; session++) {
			for (int i = 1; i <= 2; i++) {
				final int n = i;
				until(() -> activity.interstitialShownCount == n);
				closeInterstitial(controller);
			}
			pass(600);
			assertEquals(null, shadowOf(activity).getNextStartedActivity());
			assertEquals(2 * session, activity.settings.getInterstitialAdCount());
			leaveAndReturn(controller);
		}
		assertEquals(4, app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getInt("interstitial_ad_count", 0));
	}

	/** The user buys "No ads" in the store; Play's purchase screen comes back with OK. */
	private static void buyAdsOff(MainActivity activity) {
		activity.findViewById(R.id.button_theme_store).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((ListFragment)activity.getSupportFragmentManager().findFragmentById(R.id.fullscreenFragmentViewContainer)).getListView();
		// The last store row is taken as "No ads"; position and id are both that index.
		list.performItemClick(null, list.getCount() - 1, list.getCount() - 1);
		Intent purchase = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The purchase activity is answered with RESULT_OK and no data, and then the store is
		// left.
		shadowOf(activity).receiveResult(purchase, Activity.RESULT_OK, null);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adsGoOffOnlyAfterTheAdsOffPurchaseAndTheShownBannerGoesAtOnce() throws Exception {
		ActivityController<MainActivity> controller = start();
		final MainActivity activity = controller.get();
		buyAdsOff(activity);
		leaveAndReturn(controller);
		// RESULT_OK alone is not enough: until the billing helper marks the purchase, ads stay on
		// and banners keep being counted.
		assertTrue(activity.settings.adsEnabled);
		until(() -> activity.settings.getBannerAdCount() == 1);

		// Marking ADS_OFF_SKU as purchased makes the next OK count as a real purchase.
		AlarmScheduler.getInstance(activity).getBillingHelper().setPurchased(ThemeFragments.ADS_OFF_SKU);
		buyAdsOff(activity);
		// The banner already shown is hidden at once, without waiting for a relaunch.
		assertEquals(View.GONE, banner(activity).getVisibility());
		assertEquals(View.GONE, activity.adCloseButton.getVisibility());
		controller.pause().stop().destroy();
		final MainActivity again = MainActivityTest.launch().get();
		assertFalse(again.settings.adsEnabled);
		pass(300);
		// After the relaunch with ads off, no banner view exists, no interstitial shows during 300
		// seconds, and the scheduler counts more than three skipped slots.
		assertEquals(null, banner(again));
		assertEquals(0, again.interstitialShownCount);
		assertTrue(AdScheduler.getInstance(again).skippedAds > 3);
	}

	@Test
	public void adSlotsStopInTheBackgroundAndRunAgainInFront() throws Exception {
		ActivityController<MainActivity> controller = start();
		final MainActivity activity = controller.get();
		final AdScheduler scheduler = AdScheduler.getInstance(activity);
		// backgroundCount climbs to 2 while the app is in front; once the app is stopped, the
		// scheduler is no longer running and the count reads 0 after 600 seconds.
		until(() -> activity.backgroundCount == 2);
		controller.pause().stop();
		assertFalse(scheduler.isRunning());
		pass(600);
		assertEquals(0, activity.backgroundCount);
		controller.restart();
		// restart() alone, before resume, is expected to start the scheduler again.
		assertTrue(scheduler.isRunning());
		until(() -> activity.backgroundCount == 2);
	}

	private static List<String> reports(MainActivity activity) {
		List<String> reports = new ArrayList<String>();
		// Each event is a string array of a name and a payload; only the banner_ads_consumed
		// payloads are kept, in order.
		for (String[] event : activity.getKochavaTracker().events) {
			if (event[0].equals("banner_ads_consumed")) {
				reports.add(event[1]);
			}
		}
		return reports;
	}

	@Test
	public void campaignInstallReportsBannersToKochavaPastTheThreshold() throws Exception {
		// A referrer broadcast with a utm_source makes this a campaign install, so attribution is
		// expected to be sent with the app user id as the tracker identity.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=cats"));
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<MainActivity> controller = start();
		final MainActivity activity = controller.get();
		assertTrue(activity.settings.kochavaAttributionSent);
		assertEquals(activity.getAppUserId(), activity.getKochavaTracker().identity.get("ddbUserId"));
		until(() -> activity.settings.getBannerAdCount() == 25);
		leaveAndReturn(controller);
		// At 25 banners the return sends nothing; at 26 the next return sends one report covering
		// all 26, and 26 is stored as the reported total.
		assertEquals(0, reports(activity).size());
		until(() -> activity.settings.getBannerAdCount() == 26);
		leaveAndReturn(controller);
		assertEquals("[{\"sum\":\"0.04\",\"ads\":26}]", reports(activity).toString());
		assertEquals(26, app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getInt("kochava_banner_ad_count", 0));
	}

	@Test
	public void bannerReportNeedsOverAHundredOnceTheTotalReaches75AndIsNeverSentForAnOrganicInstall() throws Exception {
		// With the German default locale, the expected payload still writes the sum with a dot;
		// finally restores Locale.US.
		Locale.setDefault(Locale.GERMANY);
		try {
			app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=cats"));
			shadowOf(Looper.getMainLooper()).idle();
			ActivityController<MainActivity> controller = MainActivityTest.launch();
			MainActivity activity = controller.get();
			activity.settings.setBannerAdCount(174);
			activity.settings.setKochavaBannerAdCount(100);
			leaveAndReturn(controller);
			// 174 − 100 = 74 banners are unreported, which is not over a hundred, so nothing is
			// sent.
			assertEquals(0, reports(activity).size());
			activity.settings.setBannerAdCount(201);
			leaveAndReturn(controller);
			// 201 − 100 = 101 unreported banners is over a hundred, so one report of 101 ads is
			// sent.
			assertEquals("[{\"sum\":\"0.08\",\"ads\":101}]", reports(activity).toString());
			controller.pause().stop().destroy();

			com.kochava.android.tracker.ReferralCapture.referrer = null;
			// With no referrer and cleared preferences, this is a fresh organic install; 30
			// banners, more than the 26 that triggered a campaign report above, still send
			// nothing.
			app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().clear().commit();
			controller = MainActivityTest.launch();
			activity = controller.get();
			activity.settings.setBannerAdCount(30);
			leaveAndReturn(controller);
			assertEquals(0, reports(activity).size());
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	/** Waits until the app's background threads are done. */
	private static void quiet() throws Exception {
		// The 50 ms sleep lets newly started threads appear; the wait then lasts until no other
		// thread has a frame from the app's package on its stack.
		Thread.sleep(50);
		Thread self = Thread.currentThread();
		until(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != self && Arrays.stream(e.getValue())
				.anyMatch(f -> f.getClassName().startsWith("com.midavia.weatherapps."))));
	}

	@Test
	public void userRecordIsSavedOnTheFirstRunSyncedAndLoadedBack() throws Exception {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		quiet();
		DDBUser user = DDBUser.load(activity);
		assertEquals("127.0.0.1 " + Build.MODEL + " 1.0", field(user, "ipAddress") + " " + field(user, "device") + " " + field(user, "installVersion"));

		activity.findViewById(R.id.button_share).performClick();
		quiet();
		// The share click is expected in the remote record, loaded by the app user id.
		assertEquals(1, activity.getDynamoMapper().load(DDBUser.class, activity.getAppUserId()).getShareClicked());

		// The local copy is lost: leaving the app syncs the record back from DynamoDB.
		activity.deleteFile("ddb_user");
		controller.pause();
		quiet();
		user = DDBUser.load(activity);
		// The record written back has the share click and the IP address, while installVersion
		// comes back as "unknown".
		assertEquals("1 127.0.0.1 unknown", user.getShareClicked() + " " + field(user, "ipAddress") + " " + field(user, "installVersion"));
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones; setAccessible allows reading private ones.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void installReferrerReachesBothReceivers() {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=cats"));
		shadowOf(Looper.getMainLooper()).idle();
		// Both receivers should hold the same referrer string, and a NetworkChangeReceiver must be
		// registered for connectivity changes.
		assertEquals("utm_source=cats utm_source=cats", CampaignTrackingReceiver.referrer + " " + com.kochava.android.tracker.ReferralCapture.referrer);
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).stream()
				.anyMatch(r -> r instanceof NetworkChangeReceiver));
	}
}
