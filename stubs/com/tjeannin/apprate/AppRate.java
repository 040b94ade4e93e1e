package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

/**
 * Stand-in for the AppRate rating prompt (com.tjeannin.apprate.AppRate). Its rules are
 * kept in the "apprate_prefs" preferences: the prompt shows once the app was launched often enough
 * over enough days, never after "don't show again", and (if asked) not after a crash. Yes opens
 * the store page and stops it, no stops it, later starts the count again.
 */
public class AppRate implements DialogInterface.OnClickListener {
	private static boolean crashWatched;

	private final Activity activity;
	private final SharedPreferences prefs;
	private AlertDialog.Builder builder;
	private long minDays;
	private long minLaunches;
	private boolean showIfCrashed = true;
	private DialogInterface.OnClickListener listener;

	public AppRate(Activity activity) {
		this.activity = activity;
		prefs = activity.getSharedPreferences("apprate_prefs", 0);
	}

	public AppRate setCustomDialog(AlertDialog.Builder customDialog) {
		builder = customDialog;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long days) {
		minDays = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches) {
		minLaunches = launches;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean show) {
		showIfCrashed = show;
		if (!show && !crashWatched) {
			crashWatched = true;
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					prefs.edit().putBoolean("app_has_crashed", true).commit();
					if (previous != null) {
						previous.uncaughtException(t, e);
					}
				}
			});
		}
		return this;
	}

	public AppRate setOnClickListener(DialogInterface.OnClickListener clickListener) {
		listener = clickListener;
		return this;
	}

	/** Counts this launch and shows the prompt when its rules allow. */
	public void init() {
		if (prefs.getBoolean("dont_show_again", false) || (!showIfCrashed && prefs.getBoolean("app_has_crashed", false))) {
			return;
		}
		long launches = prefs.getLong("launch_count", 0) + 1;
		long first = prefs.getLong("date_firstlaunch", 0);
		if (first == 0) {
			first = System.currentTimeMillis();
		}
		prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", first).commit();
		if (launches >= minLaunches && System.currentTimeMillis() >= first + minDays * 24 * 60 * 60 * 1000) {
			// With no setCustomDialog call the builder is null and this throws, whereas AppRate
			// itself then shows its own default dialog.
			final AlertDialog dialog = builder.create();
			dialog.show();
			for (final int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
				dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppRate.this.onClick(dialog, which);
						dialog.dismiss();
					}
				});
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = prefs.edit();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
			editor.putBoolean("dont_show_again", true);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			editor.putBoolean("dont_show_again", true);
		} else {
			editor.putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis());
		}
		editor.commit();
		if (listener != null) {
			listener.onClick(dialog, which);
		}
	}
}
