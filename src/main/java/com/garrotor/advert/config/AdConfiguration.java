/*
 * Wraps the whole configuration JSON and hands out one typed view per top-level section, built
 * fresh on each call. A missing section reaches ConfigSection as null, which swaps in an empty
 * object, so each getter then falls back to its default instead of failing. Only the debug section
 * is reported as absent.
 */
package com.garrotor.advert.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's configuration for a partner keyword: one JSON object with a section per component.
 */
public class AdConfiguration {
    final JSONObject json;

    public AdConfiguration(JSONObject json) {
        this.json = json;
    }

    /**
     * Null when the name is absent or its value is not a JSON object.
     */
    private JSONObject section(String name) {
        return json.optJSONObject(name);
    }

    public LocationConfig getLocationConfig() {
        return new LocationConfig(section("location"));
    }

    public BeaconConfig getBeaconConfig() {
        return new BeaconConfig(section("beacon"));
    }

    public BatteryConfig getBatteryConfig() {
        return new BatteryConfig(section("battery"));
    }

    public ElnotecSettings getElnotecSettings() {
        return new ElnotecSettings(section("elnotec"));
    }

    public SwirlConfig getSwirlConfig() {
        return new SwirlConfig(section("swirl"));
    }

    public ViewabilityConfig getViewability() {
        return new ViewabilityConfig(section("viewability"));
    }

    public ConfigSection getSettingsConfig() {
        return new ConfigSection(section("settings"));
    }

    public ConfigSection getDeviceConfig() {
        return new ConfigSection(section("device"));
    }

    public ConfigSection getProcessesConfig() {
        return new ConfigSection(section("processes"));
    }

    public ConfigSection getHeadingConfig() {
        return new ConfigSection(section("heading"));
    }

    public ConfigSection getDeliverConfig() {
        return new ConfigSection(section("deliver"));
    }

    public RefreshConfig getRefreshConfig() {
        return new RefreshConfig(section("refresh"));
    }

    /** Null when the configuration sets no log level. */
    public DebugConfig getDebugConfig() {
        // The section is looked up twice; with no debug object there is no DebugConfig at all,
        // unlike the other sections.
        return section("debug") != null ? new DebugConfig(section("debug")) : null;
    }

    public static class LocationConfig extends ConfigSection {
        LocationConfig(JSONObject json) {
            super(json);
        }

        /** Fixes less accurate than this many meters are not reported; -1 for no limit. */
        public int getAccuracyLimit() {
            // Example: {"accuracyLimit":50} drops a 65 m fix in LocationController, while without
            // the key -1 lets every fix through.
            return json.optInt("accuracyLimit", -1);
        }
    }

    public static class BeaconConfig extends ConfigSection {
        BeaconConfig(JSONObject json) {
            super(json);
        }

        public boolean isScanEnabled() {
            return json.optBoolean("scan");
        }

        public boolean isReportEnabled() {
            return json.optBoolean("report");
        }

        /** The regions to monitor: {"id","lat","lon","radius"[,"passive"]}. */
        public JSONArray getRegions() {
            JSONArray regions = json.optJSONArray("regions");
            // Gives an empty array rather than null, so callers can loop without a check.
            return regions != null ? regions : new JSONArray();
        }
    }

    public static class BatteryConfig extends ConfigSection {
        BatteryConfig(JSONObject json) {
            super(json);
        }

        /** The battery level, in percent, below which no location is requested. */
        public int getThresholds() {
            // Defaults to 0, which any non-negative battery percentage passes in
            // LocationController.
            return json.optInt("threshold", 0);
        }
    }

    public static class RefreshConfig extends ConfigSection {
        RefreshConfig(JSONObject json) {
            super(json);
        }

        public long getIntervalMillis() {
            // Defaults to 86400000 ms, that is 24 hours.
            return json.optLong("intervalMillis", 86400000L);
        }
    }

    public static class DebugConfig extends ConfigSection {
        DebugConfig(JSONObject json) {
            super(json);
        }

        public int getLogLevel() {
            // 0 when the key is absent or its value cannot be read as a number.
            return json.optInt("logLevel");
        }
    }
}
