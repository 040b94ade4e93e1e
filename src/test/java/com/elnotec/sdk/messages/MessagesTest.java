/*
 * Checks that ELNOTECAction and ELNOTECSignal turn JSON payloads into typed fields. Wire names
 * become enum values, unrecognised names fall back to NONE, and absent fields take fixed defaults.
 */
package com.elnotec.sdk.messages;

import static org.junit.Assert.*;

import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.sdk.regions.SignalOriginType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Test
    public void actionMapsItsWireNamesAndDefaults() throws Exception {
        // The payload lists tag "a" twice, so the size of 2 asserted below expects duplicate tags
        // to collapse into one.
        ELNOTECAction action = new ELNOTECAction(new JSONObject(
                "{\"action\":\"Webhook\",\"event\":\"verified\",\"tags\":[\"a\",\"a\",\"b\"],\"valid_times\":[{\"start\":5}]}"));
        assertEquals(ActionPresentationType.WEBHOOK_POSTED, action.getPresentationType());
        assertEquals(ActionTriggerEvent.ENTRY, action.getTriggerEvent());
        assertEquals(2, action.getTags().size());
        assertEquals(5, action.getActiveStartDate());
        // The payload has no expiry and no frequency, so Long.MAX_VALUE and -1 are the values
        // expected when those fields are missing.
        assertEquals(Long.MAX_VALUE, action.getExpiresDate());
        assertEquals(-1, action.getFrequencyMin());
        assertEquals(ActionTriggerEvent.PROXIMITY, new ELNOTECAction(new JSONObject("{\"event\":\"NEAR\"}")).getTriggerEvent());
        // An action name with no matching presentation type yields NONE rather than an exception.
        assertEquals(ActionPresentationType.NONE, new ELNOTECAction(new JSONObject("{\"action\":\"sms\"}")).getPresentationType());
    }

    @Test
    public void signalKeepsItsRawOriginAndNeverNullTags() throws Exception {
        ELNOTECSignal signal = new ELNOTECSignal(new JSONObject("{\"id\":\"s\",\"origin_type\":\"GeoFence\"}"));
        assertEquals(SignalOriginType.GEOFENCE, signal.getType());
        // The description keeps the origin string exactly as sent, while getType() gives the enum.
        // A payload without tags still yields an empty collection.
        assertEquals("GeoFence", signal.getTypeDescription());
        assertTrue(signal.getTags().isEmpty());
        assertEquals(SignalOriginType.NONE, new ELNOTECSignal(new JSONObject("{\"origin_type\":\"nfc\"}")).getType());
    }
}
