/*
 * Tracks the device location through the GPS and network providers and reports to one settable
 * callback. Updates start only once the fine-location permission is granted, and isLocationEnabled
 * retries that, so a later grant is picked up on the next check. Each fix is stored here and on
 * the activity, and its coordinates go to the settings. A posted notFound task reports
 * locationNotFound after FIX_TIMEOUT if no fix has come by then.
 */
package com.midavia.weatherapps;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;

import com.midavia.weatherkitty.R;

/**
 * The device's location, from Android's location providers. It keeps the latest fix, saves its
 * coordinates in the settings, and tells the callback when a fix comes, when none comes, and when
 * location is off. It starts listening as soon as the location permission is granted.
 */
public class LocationHelper implements LocationListener {
	public interface LocationHelperCallback {
		void locationFound(Location location);

		void locationNotFound();

		void gpsDisabled();
	}

	/** How long to wait for a first fix before telling that none was found. */
	private static final long FIX_TIMEOUT = 30000;

	public LocationHelperCallback callback;
	public Location lastLocation;
	private final MainActivity activity;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean listening;
	/**
	 * Runs after FIX_TIMEOUT and reports only if no fix has been stored, so a fix that came in
	 * meanwhile keeps it quiet.
	 */
	private final Runnable notFound = new Runnable() {
		@Override
		public void run() {
			if (lastLocation == null && callback != null) {
				callback.locationNotFound();
			}
		}
	};

	public LocationHelper(MainActivity activity) {
		this.activity = activity;
		manager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		listen();
	}

	public boolean isLocationEnabled() {
		// Either provider counts as on. When one is, listening is tried again; listen returns at
		// once if it is already listening or the permission is still missing.
		boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (enabled) {
			listen();
		}
		return enabled;
	}

	public boolean hasLocation() {
		return lastLocation != null;
	}

	public void requestLocation() {
		if (!isLocationEnabled()) {
			if (callback != null) {
				callback.gpsDisabled();
			}
		} else if (lastLocation == null) {
			// Removing first keeps a single pending timeout, so repeated requests restart the 30 s
			// wait instead of stacking reports.
			handler.removeCallbacks(notFound);
			handler.postDelayed(notFound, FIX_TIMEOUT);
		}
	}

	/** Asks the user to turn location on in the system settings. */
	public void promptEnableLocation() {
		// Set before the dialog appears, whichever button the user then picks.
		activity.gpsPrompted = true;
		new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom))
				.setTitle(R.string.main_location_off_title)
				.setMessage(R.string.main_location_off)
				.setPositiveButton(R.string.main_location_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.awaitingLocationSettings = true;
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.main_location_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.gpsDisabled();
						}
					}
				})
				.show();
	}

	private void listen() {
		// Returns without setting listening when permission is missing, so a later call can still
		// start the updates.
		if (listening || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		listening = true;
		Location best = null;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (manager.getAllProviders().contains(provider)) {
				// Asks for updates at most every 5 minutes (300000 ms) or after 500 m of movement,
				// delivered on the main looper.
				manager.requestLocationUpdates(provider, 5 * 60 * 1000, 500, this, Looper.getMainLooper());
				Location known = manager.getLastKnownLocation(provider);
				// Keeps the newest cached fix across both providers; for example, a minute-old
				// network fix wins over an hour-old GPS fix.
				if (known != null && (best == null || known.getTime() > best.getTime())) {
					best = known;
				}
			}
		}
		if (best != null) {
			final Location location = best;
			// Posted rather than called directly, so the callback, which can only be assigned
			// after the constructor returns, is in place when the cached fix arrives.
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLocationChanged(location);
				}
			});
		} else {
			handler.postDelayed(notFound, FIX_TIMEOUT);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix that arrives after the activity is destroyed stops all updates to this listener
		// and is dropped.
		if (activity.isDestroyed()) {
			manager.removeUpdates(this);
			return;
		}
		lastLocation = location;
		activity.lastLocation = location;
		handler.removeCallbacks(notFound);
		activity.settings.setLastLatitude(location.getLatitude());
		activity.settings.setLastLongitude(location.getLongitude());
		if (callback != null) {
			callback.locationFound(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// One provider turning off reports gpsDisabled only when the other is off as well.
		if (!isLocationEnabled() && callback != null) {
			callback.gpsDisabled();
		}
	}
}
