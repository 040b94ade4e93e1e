package com.elnotec.sdk.reporting;

import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Reports location fixes to the backend. */
public class LocationDispatcher {
    public static LocationDispatcher instance;

    public enum LocationRequestType {
        /** A fix read on request, when no update had come yet. */
        REMOTEREQUEST,
        /** A fix the device delivered as an update. */
        UPDATE
    }

    public void sendLocation(RoxLocation location, LocationRequestType type, int samples) {
        try {
            JSONObject body = new JSONObject();
            body.put("location", location.toJson());
            body.put("request_type", type.name().toLowerCase());
            body.put("samples", samples);
            ApiClient.postJson(ApiClient.buildPath("<api_root>/devices/<device_id>/location"), body,
                    "Location reported", "Location report failed");
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            Logger.error("Couldn't create the location report", e);
        }
    }
}
