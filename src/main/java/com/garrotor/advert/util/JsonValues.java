/*
 * Reads a required int or boolean from a JSON object and throws JsonValueException when the key is
 * absent or holds another type.
 */
package com.garrotor.advert.util;

import org.json.JSONObject;

/**
 * Getters of required JSON values.
 */
public class JsonValues {
    public static int getInt(JSONObject json, String key) throws JsonValueException {
        Object value = json.opt(key);
        // opt returns null for a missing key, which fails this check. The string "5" is rejected
        // too. A double such as 2.7 passes and is truncated to 2.
        if (!(value instanceof Number)) {
            throw new JsonValueException("No int under " + key);
        }
        return ((Number) value).intValue();
    }

    public static boolean getBoolean(JSONObject json, String key) throws JsonValueException {
        Object value = json.opt(key);
        if (!(value instanceof Boolean)) {
            throw new JsonValueException("No boolean under " + key);
        }
        return (Boolean) value;
    }
}
