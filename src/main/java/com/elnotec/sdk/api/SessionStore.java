package com.elnotec.sdk.api;

import com.elnotec.sdk.config.Config;
import com.elnotec.sdk.data.QueuedEvent;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This session with the backend: the registration metadata queued for it and the alias the
 * backend holds for this device, which is the id the device goes by once set.
 */
public class SessionStore {
    private static SessionStore instance;
    public final Collection<QueuedEvent> events = new ArrayList<>();
    String alias;

    public static SessionStore getInstance() {
        if (instance == null) instance = new SessionStore();
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public String getDeviceId() {
        return alias != null ? alias : Config.deviceId;
    }

    public Object getMetadata() {
        JSONObject metadata = new JSONObject();
        for (QueuedEvent event : events) {
            try {
                metadata.put(event.key, JSONObject.wrap(event.value));
            } catch (JSONException e) {
                // Only a null key or a non-finite number is refused; such an event is left out.
            }
        }
        return metadata;
    }
}
