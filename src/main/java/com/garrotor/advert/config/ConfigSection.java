package com.garrotor.advert.config;

import org.json.JSONObject;

/**
 * One section of the SDK's configuration, as the configuration server sends it.
 */
public class ConfigSection {
    protected final JSONObject json;

    public ConfigSection(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled");
    }
}
