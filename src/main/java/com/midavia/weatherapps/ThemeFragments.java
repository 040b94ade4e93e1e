/*
 * Builds both the theme store and the my-themes list from one ListFragment class, told apart by a
 * store argument, and holds the constants the ad setup reads. Both lists come from the theme data
 * JSON. A store row buys a theme through the billing helper or downloads its images, while a
 * my-themes row makes that theme the current one. Purchases and finished downloads redraw the list
 * only while the fragment is still attached.
 */
package com.midavia.weatherapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.garrotor.advert.Category;
import com.midavia.weatherkitty.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** The theme screens, and what the ads are told about the app. */
public class ThemeFragments {
	public static final String[] AD_KEYWORDS = {"weather", "forecast", "temperature", "rain", "snow", "sun", "clouds",
			"storm", "wind", "humidity", "outdoors", "travel", "cats", "kitty", "wallpaper", "themes", "local", "news", "radar"};
	public static final Category AD_CATEGORY = Category.NEWS_AND_INFORMATION;
	/** Wallpaper image ids kept for users who completed the viral loop. */
	public static final String[] RESTRICTED_WALLPAPERS = {};
	/** The store item that turns the ads off; each theme's item is its theme key. */
	public static final String ADS_OFF_SKU = "remove_ads";
	static final int PURCHASE_REQUEST = 10001;

	public static Fragment newStoreFragment() {
		return newThemeList(true);
	}

	public static Fragment newMyThemesFragment() {
		return newThemeList(false);
	}

	/**
	 * The store flag travels in the arguments, so it survives the fragment being recreated from
	 * them.
	 */
	private static Fragment newThemeList(boolean store) {
		Fragment fragment = new ThemeList();
		Bundle args = new Bundle();
		args.putBoolean("store", store);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The store lists the themes of the theme data that are sold, and the ads-off item, each with
	 * its state; buying goes through the billing helper, and a bought theme's images are then
	 * downloaded. My themes lists the free default, the bought themes whose images are there, and
	 * shuffle; picking one makes it the theme.
	 */
	public static class ThemeList extends ListFragment implements IabHelper.OnIabPurchaseFinishedListener, ThemeUpdaterCallback {
		private final List<String> keys = new ArrayList<String>();
		private MainActivity activity;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			activity = (MainActivity)getActivity();
			View view = inflater.inflate(R.layout.nav_theme_list, container, false);
			((TextView)view.findViewById(R.id.nav_theme_list_title)).setText(store() ? R.string.nav_store : R.string.nav_my_themes);
			if (store()) {
				// Opening either list marks it as entered; the store also sets themeStoreViewed.
				activity.settings.setThemeStoreViewed(true);
				activity.settings.enteredStore = true;
			} else {
				activity.settings.enteredThemes = true;
			}
			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			show();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			activity.clearFullscreenFlags();
		}

		private boolean store() {
			return getArguments().getBoolean("store");
		}

		private void show() {
			SettingsStore settings = activity.settings;
			JSONObject themeData = AlarmScheduler.getInstance(activity).getThemeData();
			List<String> rows = new ArrayList<String>();
			// keys runs parallel to rows, so a clicked position maps back to its key. Both are
			// rebuilt together on each redraw.
			keys.clear();
			for (Iterator<String> it = themeData.keys(); it.hasNext(); ) {
				String key = it.next();
				// outdoorsy and shuffle count as owned without a purchase. shuffle always counts
				// as ready, because its images come from the other themes.
				boolean free = key.equals("outdoorsy") || key.equals("shuffle");
				boolean owned = free || settings.themeItems.containsValue(key);
				boolean ready = key.equals("shuffle") || ThemeUpdater.ready(activity, themeData.optJSONObject(key));
				String name = themeData.optJSONObject(key).optString("Name", key);
				// Store rows skip the free themes and label the others buy, owned or download; a
				// bought theme with an image missing reads download. My-themes keeps only the
				// owned themes that are ready.
				if (store() && !free) {
					keys.add(key);
					rows.add(getString(R.string.nav_store_item, name, getString(!owned ? R.string.nav_store_buy : ready ? R.string.nav_store_owned : R.string.nav_store_download)));
				} else if (!store() && owned && ready) {
					keys.add(key);
					rows.add(name);
				}
			}
			if (store()) {
				// Added after every theme, so it is always the last store row.
				keys.add(ADS_OFF_SKU);
				rows.add(getString(R.string.nav_store_item, getString(R.string.nav_store_ads_off), getString(settings.adsEnabled ? R.string.nav_store_buy : R.string.nav_store_owned)));
			}
			setListAdapter(new ArrayAdapter<String>(activity, store() ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_single_choice, rows));
			if (!store()) {
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				getListView().setItemChecked(keys.indexOf(settings.getTheme()), true);
			}
		}

		@Override
		public void onListItemClick(ListView list, View view, int position, long id) {
			String key = keys.get(position);
			SettingsStore settings = activity.settings;
			if (!store()) {
				settings.setTheme(key);
				activity.saveToSharedPreferences();
				// Redraws the background for the pager's current page before the list closes.
				activity.updateBackground(true, activity.weatherPager.getCurrentItem(), "ThemeFragments - theme picked");
				getFragmentManager().popBackStack();
			} else if (key.equals(ADS_OFF_SKU) ? settings.adsEnabled : !settings.themeItems.containsValue(key)) {
				AlarmScheduler.getInstance(activity).getBillingHelper().launchPurchaseFlow(activity, key, PURCHASE_REQUEST, this);
			} else if (!key.equals(ADS_OFF_SKU)) {
				download(key);
			}
		}

		/** A bought item is kept in the settings: a theme among the theme items, the ads-off item as ads off. */
		@Override
		public void onIabPurchaseFinished(boolean purchased, String sku) {
			// A cancelled or failed purchase changes nothing.
			if (!purchased) {
				return;
			}
			if (sku.equals(ADS_OFF_SKU)) {
				activity.settings.adsEnabled = false;
			} else {
				// Stored with the sku as both the item id and the theme name; the containsValue
				// ownership checks look at the name.
				activity.settings.themeItems.put(sku, sku);
			}
			activity.saveToSharedPreferences();
			// The purchase can finish after the user has left the list, so the redraw happens only
			// while attached. The download starts either way.
			if (isAdded()) {
				show();
			}
			if (!sku.equals(ADS_OFF_SKU)) {
				download(sku);
			}
		}

		private void download(String key) {
			// Skips the download when every image is already present. Otherwise the count is the
			// number of entries in the theme's Images.
			if (!ThemeUpdater.ready(activity, AlarmScheduler.getInstance(activity).getThemeData().optJSONObject(key))) {
				int count = AlarmScheduler.getInstance(activity).getThemeData().optJSONObject(key).optJSONObject("Images").length();
				new ThemeUpdater(activity, activity, this).updateTheme(key, count, activity.getString(R.string.updating_theme));
			}
		}

		@Override
		public void themeUpdateSucceeded() {
			// The same attachment check as after a purchase, since the download finishes in the
			// background.
			if (isAdded()) {
				show();
			}
		}

		@Override
		public void themeUpdateFailed() {
			activity.showErrorToast(R.string.error_general_title, R.string.nav_download_failed, Toast.LENGTH_LONG, 70, activity);
		}
	}
}
