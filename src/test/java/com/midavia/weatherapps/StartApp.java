/*
 * Runs the app once under Robolectric and prints and saves what its first screen looks like after
 * the given taps. Setup happens in a fixed order before any activity is built: the kept data is
 * restored, local servers are started, their URLs are written to the app's preferences and static
 * client fields, and location is granted and either disabled or placed. After the activity settles
 * and each tap is handled, the decor view is drawn into a bitmap and the visible texts of the
 * window, dialog and toast are printed. Teardown stops the activity and servers, then mirrors the
 * data directory back into the kept directory.
 */
package com.midavia.weatherapps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.garrotor.advert.VerveAdApi;
import com.garrotor.advert.config.ConfigurationRequest;

import servers.AdServer;
import servers.ConfigServer;
import servers.IpifyServer;
import servers.WeatherServer;

/**
 * The start command (see README): starts the stand-in servers, then the launcher activity as
 * Android would (or the activity named by -Dstart.activity, by explicit intent), lets it settle,
 * taps the views named by -Dstart.tap, prints the texts on screen and saves a PNG. The app's data
 * is kept in target/start-data from one run to the next; -Dstart.fresh=true starts as a new user.
 * Not part of the test suite: run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {
	/**
	 * These match the 480dp by 800dp mdpi qualifiers, where one dp is one pixel, so the laid-out
	 * decor view fills the bitmap exactly.
	 */
	private static final int WIDTH = 480, HEIGHT = 800;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The kept path is relative to the working directory, so it outlives the per-run data
		// directory Robolectric provides.
		Path data = new File(app.getApplicationInfo().dataDir).toPath(), kept = new File("target/start-data").toPath();
		// Boolean.getBoolean is true only when the property equals "true", ignoring case; deleting
		// first leaves copy nothing to restore.
		if (Boolean.getBoolean("start.fresh")) {
			delete(kept);
		}
		// On the first run kept does not exist yet, so copy returns at once and the app starts
		// with empty data.
		copy(kept, data);
		WeatherServer weather = new WeatherServer("stubs/servers/weather_data.json", 0);
		IpifyServer ipify = new IpifyServer(0);
		// commit writes synchronously, so both URLs are stored before the activity is built below.
		app.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putString("weather_api_url", weather.url())
				.putString("ip_lookup_url", ipify.url()).commit();
		AdServer ads = new AdServer();
		ads.addCampaign("wpweathk");
		// Both static URLs are assigned before the activity is built, so they are set by the time
		// it starts.
		VerveAdApi.serverUrl = ads.url();
		ConfigServer config = new ConfigServer();
		ConfigurationRequest.serverUrl = config.url();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Location stays on unless the property is exactly "off"; start.lat and start.lng must
		// parse as doubles, or parseDouble throws.
		if (System.getProperty("start.location", "on").equals("off")) {
			shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		} else {
			MainActivityTest.deviceAt(Double.parseDouble(System.getProperty("start.lat", "59.913")), Double.parseDouble(System.getProperty("start.lng", "10.739")));
		}

		String name = System.getProperty("start.activity", "");
		// An empty name takes the package's launcher intent; any other name builds an explicit
		// intent for that class in the app's package.
		Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app.getPackageName(), name);
		// The class is loaded from the intent's component, and asSubclass throws
		// ClassCastException for a class that is not an Activity.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		Activity activity = controller.get();
		settle();
		// Splitting the default "" yields one empty entry, which the check skips, and "a,,b" taps
		// only a and b.
		for (String tap : System.getProperty("start.tap", "").split(",")) {
			if (!tap.isEmpty()) {
				// An unknown id name makes getIdentifier return 0; findViewById then returns null
				// and performClick throws, stopping the run.
				activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
				settle();
			}
		}

		View root = activity.getWindow().getDecorView();
		// Measuring with EXACTLY and laying out at the origin makes the drawing cover the whole
		// bitmap, whatever layout the activity did before.
		root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, WIDTH, HEIGHT);
		Bitmap shot = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		System.out.println("== " + activity.getClass().getName() + " shows:");
		printTexts(root);
		// Only the most recent dialog and toast are checked, so earlier ones go unprinted.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			printWindow("dialog", dialog.getWindow().getDecorView());
		}
		Toast toast = ShadowToast.getLatestToast();
		// A text-only toast can have no view, and is then skipped.
		if (toast != null && toast.getView() != null) {
			printWindow("toast", toast.getView());
		}
		File png = new File(System.getProperty("start.png", "target/start.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());

		controller.pause().stop().destroy();
		weather.stop();
		ipify.stop();
		ads.stop();
		config.stop();
		// Deleting before copying makes kept an exact mirror of the data directory, so files the
		// app removed during the run do not come back next time.
		delete(kept);
		copy(data, kept);
	}

	/** Lets -Dstart.wait seconds (5 by default) pass on the main thread while background work goes on. */
	private static void settle() throws InterruptedException {
		// The loop runs ten steps per second of start.wait; with the default 5 that is 50 steps,
		// moving the looper clock 5 s while sleeping about 1 s of real time for other threads.
		for (int i = 0; i < 10 * Integer.getInteger("start.wait", 5); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static void printWindow(String name, View view) {
		System.out.println("== " + name + ":");
		// AT_MOST lets a dialog or toast keep its own wrapped size, capped at the screen size.
		view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.AT_MOST));
		// The view is laid out at its measured size, which gives it bounds for the visibility
		// check in printTexts.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		printTexts(view);
	}

	/**
	 * Walks the tree depth-first and prints each view before its children, so output follows the
	 * on-screen order of the hierarchy.
	 */
	private static void printTexts(View view) {
		Rect seen = new Rect();
		// Robolectric neither lays out nor draws web content: a page's text stands for it where its
		// parent shows.
		View shown = view instanceof WebView ? (View)view.getParent() : view;
		// && binds tighter than ||, so a subtree is skipped when the view is not VISIBLE, or when
		// the shown view has no visible rect and has a parent; a parentless root is still walked.
		if (view.getVisibility() != View.VISIBLE || !shown.getGlobalVisibleRect(seen) && shown.getParent() != null) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			// Newlines become spaces so each text prints on one line.
			System.out.println("  " + ((TextView)view).getText().toString().replace("\n", " "));
		} else if (view instanceof WebView && shadowOf((WebView)view).getLastLoadDataWithBaseURL() != null) {
			// Only content given through loadDataWithBaseURL is printed, with every tag replaced
			// by a space.
			System.out.println("  [web: " + shadowOf((WebView)view).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").trim() + "]");
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			System.out.println("  [" + view.getContentDescription() + "]");
		}
		// Children are visited even when the view itself printed something.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				printTexts(((ViewGroup)view).getChildAt(i));
			}
		}
	}

	/**
	 * Files.walk yields a directory before its contents, so each target directory exists before
	 * its files are copied; files already in the target that are absent from the source stay.
	 */
	private static void copy(Path from, Path to) throws Exception {
		if (!Files.exists(from)) {
			return;
		}
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>)files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(target);
				} else {
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void delete(Path dir) throws Exception {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order sorts each child path before its parent, so directories are empty
				// when deleted; results of delete are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
