/*
 * Binds two switches to the shared settings. Each change goes into the store and is then saved
 * through the activity. The units switch also redraws every page, and the notification switch
 * sends an AppUpdates tag to OneSignal.
 */
package com.midavia.weatherapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.crashlytics.android.Crashlytics;
import com.midavia.weatherkitty.R;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/** The settings screen, opened by the settings button: the units the pages use and the update notifications. */
public class SettingsFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final MainActivity activity = (MainActivity)getActivity();
		final SettingsStore settings = activity.settings;
		View view = inflater.inflate(R.layout.nav_settings, container, false);
		CompoundButton metric = (CompoundButton)view.findViewById(R.id.nav_settings_metric);
		// The state is set before the listener is attached, so the initial value doesn't trigger a
		// save or a redraw.
		metric.setChecked(settings.isMetricSystem());
		metric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean on) {
				settings.setMetricSystem(on);
				activity.saveToSharedPreferences();
				activity.refreshAllPages();
			}
		});
		CompoundButton push = (CompoundButton)view.findViewById(R.id.nav_settings_push);
		push.setChecked(settings.isPushUpdates());
		push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean on) {
				settings.setPushUpdates(on);
				activity.saveToSharedPreferences();
				// JSONObject.put declares JSONException. Any failure here is only logged to
				// Crashlytics, and the setting stays saved either way.
				try {
					OneSignal.sendTags(new JSONObject().put("AppUpdates", on));
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		});
		return view;
	}
}
