/*
 * Wraps one sighting as a BEACON-scope ENTER event stamped with the current time, carrying the
 * beacon id and, as its value, the signal strength. It hands the event to a RecordTask on
 * AsyncTask's shared thread pool, so the caller isn't blocked.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.Date;

/**
 * Keeps a beacon sighting as an event for the event reporter.
 */
public class BeaconReporter {
    public static void reportBeacon(Context context, String beaconId, String rssi) {
        StateEvent event = new StateEvent(StateEvent.EventType.ENTER, new Date(), EventScope.BEACON, beaconId);
        event.value = rssi;
        new RecordTask(context.getApplicationContext(), Collections.singletonList(event)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
