package com.garrotor.advert.b;

import org.json.JSONObject;

/**
 * Getters of required JSON values.
 */
public class v {
    public static int a(JSONObject json, String key) throws af {
        Object value = json.opt(key);
        if (!(value instanceof Number)) {
            throw new af("No int under " + key);
        }
        return ((Number) value).intValue();
    }

    public static boolean d(JSONObject json, String key) throws af {
        Object value = json.opt(key);
        if (!(value instanceof Boolean)) {
            throw new af("No boolean under " + key);
        }
        return (Boolean) value;
    }
}
