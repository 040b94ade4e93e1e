package com.midavia.weatherapps;

import android.support.v4.app.Fragment;

/** The details of a page's location (arguments lat, lng and isUS), opened from a page. */
public class AdvertisingIdFetcher extends Fragment {
}
