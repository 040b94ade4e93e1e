package com.elnotec.sdk.api;

import com.elnotec.system.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a backend reply body as JSON; an empty or unreadable body is an empty object. */
final class JsonReply {
    static JSONObject parse(byte[] body) {
        try {
            return body == null || body.length == 0 ? new JSONObject() : new JSONObject(new String(body, "UTF-8"));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            Logger.warn("Unreadable backend reply: " + e.getMessage());
            return new JSONObject();
        }
    }

    static String failure(int status, byte[] body, Throwable error) {
        String reason = parse(body).optString("error", error != null ? String.valueOf(error.getMessage()) : "");
        return "HTTP " + status + ": " + reason;
    }
}
