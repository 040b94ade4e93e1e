/*
 * Shows the first-launch intro over the screen. Its close button pops the back stack, and when the
 * view is torn down the activity's full-screen flags are cleared and its navigation is turned back
 * on.
 */
package com.midavia.weatherapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavia.weatherkitty.R;

/** The intro shown over everything on the first launch. Closing it gives the main screen back. */
public class IntroFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_intro, container, false);
		view.findViewById(R.id.main_intro_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Popping removes this fragment, which leads to onDestroyView below.
				getFragmentManager().popBackStack();
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MainActivity activity = (MainActivity)getActivity();
		activity.clearFullscreenFlags();
		activity.enableNavigation();
	}
}
