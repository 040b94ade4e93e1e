package com.midavia.weatherapps;

import android.support.v4.app.Fragment;

/** The settings screen, opened by the settings button. */
public class ThemeStoreFragment extends Fragment {
}
