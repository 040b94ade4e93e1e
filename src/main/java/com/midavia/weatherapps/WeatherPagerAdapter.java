package com.midavia.weatherapps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/** One WeatherPage for each place in the activity's weather data. */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
	private final MainActivity activity;
	private final SparseArray<WeatherPage> pages = new SparseArray<WeatherPage>();

	public WeatherPagerAdapter(MainActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		return WeatherPage.newInstance(position);
	}

	@Override
	public int getCount() {
		return activity.weatherData.size();
	}

	/** The places may have changed order, so every page is made again on a data change. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		WeatherPage page = (WeatherPage)super.instantiateItem(container, position);
		pages.put(position, page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (pages.get(position) == object) {
			pages.remove(position);
		}
		super.destroyItem(container, position, object);
	}

	/** The live page at a position, or null. */
	public WeatherPage getPage(int position) {
		return pages.get(position);
	}
}
