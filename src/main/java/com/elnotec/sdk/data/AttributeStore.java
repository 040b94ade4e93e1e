package com.elnotec.sdk.data;

import java.util.HashMap;
import java.util.Map;

/** The visit metadata the app sets, kept for the visits of this session. */
public class AttributeStore {
    private static AttributeStore instance;
    public final Map<String, Object> attributes = new HashMap<>();

    public static AttributeStore getInstance() {
        if (instance == null) instance = new AttributeStore();
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
