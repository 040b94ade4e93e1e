/*
 * Records one event as a serializable snapshot. The signal, action and segment are kept as JSON
 * strings, along with the location fix and the creation time, and each getter builds a fresh
 * object from its stored string on every call.
 */
package com.elnotec.sdk.messages;

import android.location.Location;

import com.elnotec.sdk.actions.ActionDescriptor;
import com.elnotec.sdk.location.LocationFix;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ROXEventInfo implements Serializable {

    private long timestamp;
    private String signalJson;
    private String actionJson;
    private String segmentJson;
    private double longitude;
    private double latitude;
    private float accuracy;

	/**
	 * Turning the descriptors and segment into strings keeps every field serializable; the
	 * timestamp is the wall-clock time of construction, not of the location fix.
	 */
	public ROXEventInfo(ActionDescriptor signalDescriptor, ActionDescriptor actionDescriptor, JSONObject segmentJSON, LocationFix loc) {
        this.signalJson = signalDescriptor.getJson().toString();
        this.actionJson = actionDescriptor.getJson().toString();
        this.segmentJson = segmentJSON.toString();
        this.longitude = loc.longitude;
        this.latitude = loc.latitude;
        this.accuracy = loc.accuracy;
        this.timestamp = System.currentTimeMillis();
	}

    public Location getEventLocation() {
        // The provider name is only a label; only latitude, longitude and accuracy are restored,
        // so other Location fields keep their defaults.
        Location locationObj = new Location("ELNOTEC");
        locationObj.setLatitude(latitude);
        locationObj.setLongitude(longitude);
        locationObj.setAccuracy(accuracy);
        return locationObj;
    }

    public ELNOTECAction getELNOTECAction() {
        // Returns null if the stored text cannot be parsed back into a JSONObject; the error is
        // only printed.
        ELNOTECAction action = null;
        try {
            action = new ELNOTECAction(new JSONObject(actionJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return action;
    }

    public ELNOTECDeviceSegment getELNOTECDeviceSegment() {
        ELNOTECDeviceSegment segment = null;

        try {
            segment = new ELNOTECDeviceSegment(new JSONObject(segmentJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return segment;
    }

    public ELNOTECSignal getELNOTECSignal() {
        ELNOTECSignal signal = null;
        try {
            signal = new ELNOTECSignal(new JSONObject(signalJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return signal;

    }

    public long getTimestamp() {
        return timestamp;
    }
}
