package com.elnotec.sdk.actions;

import org.json.JSONException;
import org.json.JSONObject;

/** A signal (beacon, geofence ...) by its id and origin type. */
public class SignalDescriptor extends ActionDescriptor {
    public SignalDescriptor(String id, String typeDescription) {
        super(new JSONObject());
        try {
            json.put("id", id);
            json.put("origin_type", typeDescription);
        } catch (JSONException e) {
            // Only a null key is refused.
        }
    }

    public String getId() {
        return json.optString("id");
    }

    public String getTypeDescription() {
        return json.optString("origin_type");
    }
}
