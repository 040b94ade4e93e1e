package com.google.android.gms.ads.mediation;

/** Stand-in for Google Mobile Ads' MediationAdRequest: the request a custom event is handed. */
public interface MediationAdRequest {
}
