package com.midavia.weatherapps;

import com.midavia.weatherapps.utils.AppSettings;
import com.onesignal.OneSignal;

/**
 * A user who answers the age check with no is too young to consent: the consent given in the
 * onboarding is withdrawn, in the app's settings and from OneSignal.
 */
public final class AgeDeclineHandler {
    private AgeDeclineHandler() {
    }

    public static void handleDecline() {
        AppSettings.setConsent(false);
        OneSignal.provideUserConsent(false);
    }
}
