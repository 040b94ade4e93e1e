/*
 * Holds flags for three viewability measurements and a key, read from the viewability section.
 */
package com.garrotor.advert.config;

import org.json.JSONObject;

/**
 * Which viewability measurements ads run with.
 */
public class ViewabilityConfig extends ConfigSection {
    ViewabilityConfig(JSONObject json) {
        super(json);
    }

    /**
     * Each flag is false unless the section sets it to true; getDvKey is null when unset.
     */
    public boolean isMoatEnabled() {
        return json.optBoolean("moat");
    }

    public boolean isIasEnabled() {
        return json.optBoolean("ias");
    }

    public boolean isDvEnabled() {
        return json.optBoolean("dv");
    }

    public String getDvKey() {
        return json.optString("dvKey", null);
    }
}
