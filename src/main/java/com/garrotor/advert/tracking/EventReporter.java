/*
 * Stores events as a JSON array string in private shared preferences. An EventReporter instance
 * stamps each event with the current session and background state before appending it. The static
 * deliver reads the stored array and POSTs it on a worker thread. After a 200 response it removes
 * only the entries it sent. The setters swap session, tracking info and configuration between
 * calls, and the instance deliver uses the tracking info current at call time.
 */
package com.garrotor.advert.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garrotor.advert.AdLogger;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.config.AdConfiguration;
import com.garrotor.advert.config.ConfigurationRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the SDK's events (collections, location fixes, region and beacon events) and delivers
 * them: POST {configuration server}/events?keyword=K[&adid=ID] with a JSON array; the delivered
 * events are dropped on 200. The advertising id is left out when ad tracking is limited.
 */
public class EventReporter {
    private static final String STORE = "EventReporter.Events";
    private final Context context;
    private AdTrackingInfo info;
    private AdConfiguration config;
    private boolean inBackground;
    /**
     * Events recorded before setSessionId is called carry session "0".
     */
    private String sessionId = "0";

    public EventReporter(Context context, AdTrackingInfo info, AdConfiguration config, boolean inBackground) {
        // The application context is kept so that the reporter does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.info = info;
        this.config = config;
        this.inBackground = inBackground;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setAdTrackingInfo(AdTrackingInfo info) {
        this.info = info;
    }

    public void setConfig(AdConfiguration config) {
        this.config = config;
    }

    public void setAppInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void stop() {
        AdLogger.info("EventReporter - stopped, session " + sessionId);
    }

    /**
     * Every event starts with these four fields; collect and addLocation then add their own fields
     * to it.
     */
    private JSONObject event(String type) throws JSONException {
        return new JSONObject().put("type", type).put("time", System.currentTimeMillis())
                .put("session", sessionId).put("background", inBackground);
    }

    public void collect(String name) {
        try {
            record(context, event("collect").put("name", name));
        } catch (JSONException e) {
            AdLogger.error("EventReporter - " + e);
        }
    }

    public void addLocation(Location location) {
        try {
            record(context, event("location").put("lat", location.getLatitude()).put("lon", location.getLongitude())
                    .put("accuracy", location.getAccuracy()));
        } catch (JSONException e) {
            AdLogger.error("EventReporter - " + e);
        }
    }

    public void deliver(Runnable done) {
        deliver(context, info, done);
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * This is a read-modify-write of the whole array. Because it is synchronized on the class, two
     * concurrent records cannot overwrite each other. commit writes before the method returns.
     */
    public static synchronized void record(Context context, JSONObject event) {
        try {
            JSONArray events = new JSONArray(store(context).getString(STORE, "[]"));
            store(context).edit().putString(STORE, events.put(event).toString()).commit();
        } catch (JSONException e) {
            // If the stored string is not a JSON array, the new event is logged and dropped, and
            // the store stays unchanged.
            AdLogger.error("EventReporter - " + e);
        }
    }

    /**
     * Removes the first count entries and keeps the rest. Events recorded while a delivery was in
     * flight are appended after the ones sent, so they survive.
     */
    private static synchronized void take(Context context, int count) throws JSONException {
        JSONArray events = new JSONArray(store(context).getString(STORE, "[]"));
        JSONArray rest = new JSONArray();
        // Example: 3 events are sent, and 2 more are recorded before the response arrives. The
        // store then holds 5, and take(context, 3) keeps entries 3 and 4.
        for (int i = count; i < events.length(); i++) {
            rest.put(events.get(i));
        }
        store(context).edit().putString(STORE, rest.toString()).commit();
    }

    /** Sends the kept events on a background thread, then runs done on the main thread. */
    public static void deliver(final Context context, final AdTrackingInfo info, final Runnable done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String events = store(context).getString(STORE, "[]");
                    // The count is taken from this same snapshot, so that take later removes
                    // exactly the events that were in the body.
                    int count = new JSONArray(events).length();
                    // With nothing stored, no request is made, but done is still posted.
                    if (count > 0) {
                        // The adid parameter is added only when tracking info is present, not
                        // limited, and has an id. Otherwise the URL carries the keyword alone.
                        String adId = info != null && !info.limited && info.advertisingId != null ? "&adid=" + Uri.encode(info.advertisingId) : "";
                        HttpURLConnection connection = (HttpURLConnection) new URL(ConfigurationRequest.serverUrl + "/events?keyword="
                                + Uri.encode(SupportServiceUtils.getPartnerKeyword(context)) + adId).openConnection();
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(events.getBytes("UTF-8"));
                        }
                        // Any status other than 200 leaves every event in place for the next
                        // deliver.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            take(context, count);
                        }
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Network and JSON failures also keep the events, since take is never reached.
                    AdLogger.error("EventReporter - delivery failed: " + e);
                }
                // done runs on the main thread whatever the outcome, so callers cannot tell
                // success from failure through it.
                if (done != null) {
                    new Handler(Looper.getMainLooper()).post(done);
                }
            }
        }).start();
    }
}
