package com.midavia.weatherapps.flow.consent;

import androidx.fragment.app.Fragment;

/** The screens of the consent flow; it asks for the consent, whatever the entry point. */
public final class ConsentFlowFragments {
    private ConsentFlowFragments() {
    }

    public static Fragment create(int entryPoint, int userType) {
        return new ConsentFragment();
    }
}
