/*
 * Clears the service's fetchingAdId flag and passes the fetched or cached advertising id to the
 * service's onAdTrackingChanged.
 */
package com.garrotor.advert.adattribution;

import com.garrotor.advert.tracking.AdTrackingInfo;

/** Applies a newly read advertising id to the service. */
class AdIdCallback implements AdvertisingIdFetcher.FetchCallback {
    private final VerveSupportService service;

    AdIdCallback(VerveSupportService service) {
        this.service = service;
    }

    @Override
    public void onFetched(AdTrackingInfo info) {
        service.fetchingAdId = false;
        service.onAdTrackingChanged(info);
    }
}
