package com.midavia.weatherapps;

import android.support.v4.app.Fragment;

/** The saved locations editor, opened by the locations button. */
public class PopupFragment extends Fragment {
}
