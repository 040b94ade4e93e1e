package com.garrotor.advert.adattribution;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A region or beacon event, or a position event, kept for the event reporter.
 */
class StateEvent {
    enum EventType {
        START, END, ENTER, EXIT;

        /** The local broadcast action sent for this event. */
        String getStateValue(Context context) {
            return context.getPackageName() + ".verve." + name();
        }
    }

    private final EventType type;
    private final Date date;
    private final EventScope scope;
    private final String id;
    private final double latitude;
    private final double longitude;
    /** An extra reading, such as a beacon's signal strength. */
    String value;

    StateEvent(EventType type, Date date, EventScope scope, String id) {
        this.type = type;
        this.date = date;
        this.scope = scope;
        this.id = id;
        latitude = longitude = Double.NaN;
    }

    StateEvent(EventType type, Date date, double latitude, double longitude) {
        this.type = type;
        this.date = date;
        this.scope = null;
        this.id = null;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("type", type.name()).put("time", date.getTime())
                .putOpt("scope", scope != null ? scope.name() : null).putOpt("id", id).putOpt("value", value);
        return Double.isNaN(latitude) ? json : json.put("lat", latitude).put("lon", longitude);
    }
}
