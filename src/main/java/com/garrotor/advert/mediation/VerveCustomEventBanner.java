package com.garrotor.advert.mediation;

import android.support.annotation.Keep;

/**
 * The DFP banner adapter under the name the app registers its custom-event extras for.
 */
@Keep
public class VerveCustomEventBanner extends VWDFPCustomEventBanner_Android {
}
