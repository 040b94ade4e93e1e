/*
 * Downloads a theme's numbered images on a background thread while a progress dialog covers the
 * screen, then reports back on the UI thread. Each image is written to a .part file and renamed
 * once complete, so a file appears under its final name only when fully written. On success,
 * shuffle's image map is rebuilt from every ready theme before the callback runs. Any exception
 * ends the loop and reports failure.
 */
package com.midavia.weatherapps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.midavia.weatherkitty.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the images of a theme the user owns (THEME_1.png to THEME_n.png) from the theme
 * download server (the "theme_server_url" setting) into the app's files, with a progress message
 * meanwhile. Shuffle then takes in the theme's images.
 */
public class ThemeUpdater {
	private final Context context;
	private final Activity activity;
	private final ThemeUpdaterCallback callback;

	public ThemeUpdater(Context context, Activity activity, ThemeUpdaterCallback callback) {
		this.context = context;
		this.activity = activity;
		this.callback = callback;
	}

	public void updateTheme(final String themeKey, final int imageCount, String progressMessage) {
		final ProgressDialog progress = ProgressDialog.show(activity, null, progressMessage, true);
		// The theme_server_url preference can override the server base; otherwise the bundled
		// string is used.
		final String base = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
				.getString("theme_server_url", context.getString(R.string.nav_theme_server_url));
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean done = true;
				try {
					// Images are numbered from 1. For example, key snowy with a count of 3 fetches
					// snowy_1.png to snowy_3.png from base/snowy/.
					for (int i = 1; i <= imageCount; i++) {
						String name = themeKey + "_" + i + ".png";
						File part = new File(context.getFilesDir(), name + ".part");
						InputStream in = new URL(base + "/" + themeKey + "/" + name).openStream();
						FileOutputStream out = new FileOutputStream(part);
						byte[] buffer = new byte[8192];
						// Copies 8 KB at a time until read reports the end of the stream.
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
						in.close();
						out.close();
						part.renameTo(new File(context.getFilesDir(), name));
					}
				} catch (Exception e) {
					// A failure partway through keeps the images already renamed, yet reports
					// failure for the whole theme.
					Crashlytics.logException(e);
					done = false;
				}
				final boolean success = done;
				// Dismissing the dialog and calling back both touch views, so they run on the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						if (success) {
							mixShuffle(context, AlarmScheduler.getInstance(context).getThemeData());
							callback.themeUpdateSucceeded();
						} else {
							callback.themeUpdateFailed();
						}
					}
				});
			}
		}).start();
	}

	/** A theme can show when each of its images is in the app's files or among its drawables. */
	static boolean ready(Context context, JSONObject theme) {
		JSONObject images = theme.optJSONObject("Images");
		try {
			for (Iterator<String> ids = images.keys(); ids.hasNext(); ) {
				String name = images.getJSONObject(ids.next()).getString("Image File Name");
				// An image counts as present if the app's files hold it, or if a drawable has its
				// name without the extension; for example, snowy_1.png matches the drawable
				// snowy_1.
				if (!new File(context.getFilesDir(), name).exists() && context.getResources()
						.getIdentifier(name.replaceFirst("\\.[^.]*$", ""), "drawable", context.getPackageName()) == 0) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			// A missing Images object or a malformed entry makes the theme count as not ready.
			return false;
		}
	}

	/** Shuffle's images are those of every theme that can show, for each time of day and condition. */
	static void mixShuffle(Context context, JSONObject themeData) {
		try {
			JSONObject map = new JSONObject(), images = new JSONObject();
			for (Iterator<String> keys = themeData.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject theme = themeData.getJSONObject(key);
				// Shuffle is skipped so its earlier map isn't merged into itself, and themes that
				// aren't ready add nothing.
				if (key.equals("shuffle") || !ready(context, theme)) {
					continue;
				}
				for (Iterator<String> ids = theme.getJSONObject("Images").keys(); ids.hasNext(); ) {
					String id = ids.next();
					images.put(id, theme.getJSONObject("Images").get(id));
				}
				JSONObject themeMap = theme.getJSONObject("Image Map");
				for (Iterator<String> times = themeMap.keys(); times.hasNext(); ) {
					String time = times.next();
					JSONObject from = themeMap.getJSONObject(time), to = map.optJSONObject(time);
					if (to == null) {
						// Creates each time and condition bucket on first use, then appends every
						// theme's ids. For example, two themes with 2 and 3 ids under the same
						// time and condition give 5.
						map.put(time, to = new JSONObject());
					}
					for (Iterator<String> conditions = from.keys(); conditions.hasNext(); ) {
						String condition = conditions.next();
						JSONArray ids = from.getJSONArray(condition), all = to.optJSONArray(condition);
						if (all == null) {
							to.put(condition, all = new JSONArray());
						}
						for (int i = 0; i < ids.length(); i++) {
							all.put(ids.get(i));
						}
					}
				}
			}
			// Replaces shuffle's Image Map and Images in the object passed in.
			themeData.getJSONObject("shuffle").put("Image Map", map).put("Images", images);
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
	}
}
