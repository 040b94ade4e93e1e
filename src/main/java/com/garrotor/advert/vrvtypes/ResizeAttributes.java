/*
 * Holds one flag for whether a resize should animate, and converts it to and from a JSON object
 * with the single key "animateTransition". getJson writes that key and parseFromJson reads the
 * same key back, so a string produced by one can be read by the other.
 */
package com.garrotor.advert.vrvtypes;

import com.garrotor.advert.util.JsonValueException;
import com.garrotor.advert.util.JsonValues;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeAttributes {
    private boolean resizeAnimation;

    public ResizeAttributes() {
    }

    public ResizeAttributes(boolean resizeAnimation) {
        this.resizeAnimation = resizeAnimation;
    }

    public String getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("animateTransition", this.resizeAnimation);

        return json.toString();
    }

    public boolean isResizeAnimation() {
        return this.resizeAnimation;
    }

    /**
     * Replaces the flag with the value read from the text; malformed text raises JSONException,
     * and the lookup helper may raise JsonValueException.
     */
    public void parseFromJson(String jsonString) throws JsonValueException, JSONException {
        JSONObject json = new JSONObject(jsonString);
        this.resizeAnimation = JsonValues.getBoolean(json, "animateTransition");
    }
}
