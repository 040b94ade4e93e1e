/*
 * Reads the elnotec section: an application id, null when absent, and a free-form options object.
 */
package com.garrotor.advert.config;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * How the Elnotec engine runs: its application id and engine options.
 */
public class ElnotecSettings extends ConfigSection {
    ElnotecSettings(JSONObject json) {
        super(json);
    }

    public String getApplicationId() {
        return json.optString("applicationId", null);
    }

    /**
     * Builds a new map on each call holding the top-level entries of "options" as they are in the
     * JSON, nested values included; no options object gives an empty map.
     */
    public HashMap<String, Object> getOptions() {
        HashMap<String, Object> options = new HashMap<>();
        JSONObject values = json.optJSONObject("options");
        for (Iterator<String> keys = values != null ? values.keys() : null; keys != null && keys.hasNext(); ) {
            String key = keys.next();
            options.put(key, values.opt(key));
        }
        return options;
    }
}
