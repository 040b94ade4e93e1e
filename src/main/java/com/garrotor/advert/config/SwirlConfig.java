package com.garrotor.advert.config;

import org.json.JSONObject;

/**
 * How SwirlPing scans for beacons and pings them: intervals in milliseconds, threshold in dBm.
 */
public class SwirlConfig extends ConfigSection {
    SwirlConfig(JSONObject json) {
        super(json);
    }

    public String getApplicationId() {
        return json.optString("applicationId", null);
    }

    public int getPingRate() {
        return json.optInt("pingRate", 300000);
    }

    public int getScanInterval() {
        return json.optInt("scanInterval", 20000);
    }

    public int getWakeupInterval() {
        return json.optInt("wakeupInterval", 120000);
    }

    public int getPingThreshold() {
        return json.optInt("pingThreshold", -90);
    }
}
