package com.midavia.weatherapps.ui.onboarding.subscription;

import android.view.View;

import androidx.fragment.app.FragmentManager;

/** The paywall's close button: back to the screen below it, or out of its host when it is the first. */
final class CloseClickListener implements View.OnClickListener {
    private final SubscriptionFragment fragment;

    CloseClickListener(SubscriptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        FragmentManager manager = fragment.getParentFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            fragment.requireActivity().finish();
        }
    }
}
