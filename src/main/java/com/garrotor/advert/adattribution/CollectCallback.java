/*
 * Runs once the advertising id is known. It gives the id to the service's event reporter, then
 * either collects one event under name or delivers the stored events. The command's requestCode is
 * reported done right after collecting, or only when delivery calls back. With no event reporter,
 * it is reported done at once.
 */
package com.garrotor.advert.adattribution;

import com.garrotor.advert.tracking.AdTrackingInfo;
import com.garrotor.advert.util.CommandDispatcher;

/** Runs start_collect (keeps a collect event of that name) or start_deliver (sends the events). */
class CollectCallback implements AdvertisingIdFetcher.FetchCallback {
    private final VerveSupportService service;
    private final boolean collect;
    private final String name;
    private final int requestCode;

    CollectCallback(VerveSupportService service, boolean collect, String name, int requestCode) {
        this.service = service;
        this.collect = collect;
        this.name = name;
        this.requestCode = requestCode;
    }

    @Override
    public void onFetched(AdTrackingInfo info) {
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                CommandDispatcher.getInstance().commandDone(requestCode);
            }
        };
        if (service.eventReporter == null) {
            done.run();
            return;
        }
        service.eventReporter.setAdTrackingInfo(info);
        if (collect) {
            service.eventReporter.collect(name);
            done.run();
        } else {
            service.eventReporter.deliver(done);
        }
    }
}
