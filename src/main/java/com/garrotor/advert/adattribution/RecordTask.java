/*
 * Stores a fixed list of state events on a background thread, with one EventReporter.record call
 * per event using its JSON form.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.AdLogger;
import com.garrotor.advert.tracking.EventReporter;

import java.util.List;

/**
 * Keeps events in the event reporter's store.
 */
class RecordTask extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final List<StateEvent> events;

    RecordTask(Context context, List<StateEvent> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    protected Void doInBackground(String... params) {
        for (StateEvent event : events) {
            try {
                // Each event is recorded on its own, so one that fails to serialise or store is
                // logged and the rest still go through.
                EventReporter.record(context, event.toJson());
            } catch (Exception e) {
                AdLogger.error("RecordTask - " + e);
            }
        }
        return null;
    }
}
