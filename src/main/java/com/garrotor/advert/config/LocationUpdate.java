package com.garrotor.advert.config;

import org.json.JSONObject;

/** The Swirl beacon-ping section of the configuration (see location.LocationUpdate). */
public class LocationUpdate extends com.garrotor.advert.location.LocationUpdate {
    LocationUpdate(JSONObject json) {
        super(json);
    }
}
