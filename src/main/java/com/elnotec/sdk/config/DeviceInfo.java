package com.elnotec.sdk.config;

import org.json.JSONException;
import org.json.JSONObject;

/** What the device is, filled on the engine's first run and sent with the registration. */
public class DeviceInfo {
    public static String osVersion;
    public static String model;
    public static String product;
    public static String osName;
    public static String carrier;
    public static String macAddress;

    public static JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("os_version", osVersion);
            json.putOpt("model", model);
            json.putOpt("product", product);
            json.putOpt("os_name", osName);
            json.putOpt("carrier", carrier);
            json.putOpt("mac_address", macAddress);
        } catch (JSONException e) {
            // putOpt only throws for non-finite numbers.
        }
        return json;
    }
}
