package com.elnotec.sdk.config;

import org.json.JSONObject;

/** The settings the backend sent with the registration reply. */
public class ConfigStore {
    public static ConfigStore instance;
    public JSONObject remoteConfig = new JSONObject();

    public static ConfigStore getInstance() {
        if (instance == null) instance = new ConfigStore();
        return instance;
    }
}
