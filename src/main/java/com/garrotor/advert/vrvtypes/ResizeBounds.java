/*
 * Holds a rectangle as integer x, y, width and height and converts it to and from a JSON object
 * keyed "x", "y", "width" and "height". getJson and parseFromJson use the same four keys, so a
 * string written by one round-trips through the other.
 */
package com.garrotor.advert.vrvtypes;

import com.garrotor.advert.util.JsonValueException;
import com.garrotor.advert.util.JsonValues;

import org.json.JSONException;
import org.json.JSONObject;

public class ResizeBounds {
    private int x;
    private int y;
    private int width;
    private int height;

    public ResizeBounds() {
    }

    public ResizeBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Writes each field as a number, e.g. bounds (10, 20, 300, 250) become an object with x 10, y
     * 20, width 300 and height 250.
     */
    public String getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("x", this.x);
        json.put("y", this.y);
        json.put("width", this.width);
        json.put("height", this.height);

        return json.toString();
    }

    public int getWidth() {
        return this.width;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    /**
     * Fields are overwritten one at a time in the order x, y, width, height, so if a later lookup
     * throws, the earlier fields already hold the new values.
     */
    public void parseFromJson(String jsonString) throws JsonValueException, JSONException {
        JSONObject json = new JSONObject(jsonString);
        this.x = JsonValues.getInt(json, "x");
        this.y = JsonValues.getInt(json, "y");
        this.width = JsonValues.getInt(json, "width");
        this.height = JsonValues.getInt(json, "height");
    }
}
