package com.garrotor.advert.adattribution;

import org.json.JSONObject;

/** A region the configuration marks "passive": known, but not registered for transitions. */
class PassiveGeofence extends GeofenceItem {
    PassiveGeofence(JSONObject region) {
        super(region);
    }
}
