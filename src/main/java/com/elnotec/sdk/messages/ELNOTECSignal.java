/*
 * Builds a signal from its JSON data. The id, name, origin-type text and tags are read with opt
 * calls, so missing keys give empty values instead of exceptions. The origin text is matched
 * case-insensitively to a SignalOriginType.
 */
package com.elnotec.sdk.messages;

import com.elnotec.sdk.regions.SignalOriginType;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELNOTECSignal {
    private String id;
    private String name;
    private String typeDescription;
    private SignalOriginType type;
    private Set<String> tags;

    public ELNOTECSignal(JSONObject signalData) {
        this.id = signalData.optString("id");
        this.name = signalData.optString("name");
        this.typeDescription = signalData.optString("origin_type");

        // An unrecognized or missing origin_type, which optString returns as an empty string, maps
        // to NONE, while typeDescription keeps the raw text.
        if (typeDescription.equalsIgnoreCase("beacon")) {
            type = SignalOriginType.BEACON;
        } else if (typeDescription.equalsIgnoreCase("geofence")) {
            type = SignalOriginType.GEOFENCE;
        } else if (typeDescription.equalsIgnoreCase("wifi")) {
            type = SignalOriginType.WIFI;
        } else if (typeDescription.equalsIgnoreCase("place")) {
            type = SignalOriginType.PLACE;
        } else if (typeDescription.equalsIgnoreCase("gps")) {
            type = SignalOriginType.GPS;
        } else {
            type = SignalOriginType.NONE;
        }

        // A missing or non-array tags value becomes an empty array, so parseTags never gets null
        // and the signal always has a non-null, possibly empty, tag set.
        JSONArray tags = signalData.optJSONArray("tags") != null ? signalData.optJSONArray("tags") : new JSONArray();
        this.tags = parseTags(tags);
    }

    private static Set<String> parseTags(JSONArray tags) {
        Set<String> set = new HashSet<>();

        // Duplicate tags collapse in the set, so an array of ["a","a"] yields one entry.
        for (int i = 0; i < tags.length(); i++) {
            set.add(tags.optString(i));
        }

        return set;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<String> getTags() {
        return tags;
    }

    public SignalOriginType getType() {
        return type;
    }

    public String getTypeDescription() {
        return typeDescription;
    }
}
