package com.elnotec.sdk.messages;

import org.json.JSONException;
import org.json.JSONObject;

/** The audience segment an event's action was aimed at. */
public class ELNOTECDeviceSegment {
    private final String id;
    private final String name;

    ELNOTECDeviceSegment(JSONObject segmentData) throws JSONException {
        this.id = segmentData.optString("id");
        this.name = segmentData.optString("name");
    }
}
