package com.elnotec.sdk.actions;

import org.json.JSONObject;

/** An action, or the signal that fired it, as the backend describes it. */
public class ActionDescriptor {
    protected final JSONObject json;

    public ActionDescriptor(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
