package com.elnotec.sdk.messages;

import com.elnotec.sdk.actions.ActionTriggerEvent;
import com.elnotec.system.log.Logger;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Elnotec Action Object.
 * 
 * An action parsed from its JSON data: how it is presented, which signal transition triggers it,
 * how often it may be delivered and when it is valid.
 */
public class ELNOTECAction {
	private String id;
	private String correlationId;
    private long frequencyMin;
    private JSONObject properties;
    private String url;
    private String name;
	private ActionPresentationType presentationType;
	private ActionTriggerEvent triggerEvent;
	private String message;
	private JSONArray tags;
    private JSONArray validTimes;
	
	/**
	 * Keys missing from the JSON give "" for strings, so id, name, message and url are never null.
	 * The enum fields fall back to NONE.
	 */
	ELNOTECAction(JSONObject actionData) {
		String presentation = actionData.optString("action");
		String trigger = actionData.optString("event");
		
		// Matching ignores case. All three proximity zones share one trigger, and "verified"
		// counts as an entry.
		if (trigger.equalsIgnoreCase("far") ||
            trigger.equalsIgnoreCase("near") ||
            trigger.equalsIgnoreCase("immediate")) {
			triggerEvent = ActionTriggerEvent.PROXIMITY;
		} else if (trigger.equalsIgnoreCase("entry") ||
                trigger.equalsIgnoreCase("verified")) {
			triggerEvent = ActionTriggerEvent.ENTRY;
		} else if (trigger.equalsIgnoreCase("exit")) {
			triggerEvent = ActionTriggerEvent.EXIT;
		} else {
			triggerEvent = ActionTriggerEvent.NONE;
		}

		if (presentation.equalsIgnoreCase("notification")) {
			presentationType = ActionPresentationType.NOTIFICATION;
		} else if (presentation.equalsIgnoreCase("request")) {
			presentationType = ActionPresentationType.REQUEST;
		} else if (presentation.equalsIgnoreCase("webview")) {
			presentationType = ActionPresentationType.WEBVIEW;
		} else if (presentation.equalsIgnoreCase("webhook")) {
			// Two wire names map to differently named constants: "webhook" becomes WEBHOOK_POSTED
			// and "place" becomes PLACE_VERIFIED.
			presentationType = ActionPresentationType.WEBHOOK_POSTED;
		} else if (presentation.equalsIgnoreCase("place")) {
            presentationType = ActionPresentationType.PLACE_VERIFIED;
        } else {
			presentationType = ActionPresentationType.NONE;
		}
        this.id = actionData.optString("id");
        this.correlationId = actionData.optString("correlation_id");
        this.name = actionData.optString("name");
		this.message = actionData.optString("message");
        // -1 marks an absent frequency.
        this.frequencyMin = actionData.optLong("frequency", -1);
		// tags, props and valid_times stay null when absent or of the wrong JSON type.
		this.tags = actionData.optJSONArray("tags");
		this.properties = actionData.optJSONObject("props");
		this.url = actionData.optString("url");
        this.validTimes = actionData.optJSONArray("valid_times");
	}
	
	/**
	 * Returns the properties associated with the action.
	 * 
	 * @return action properties
	 */
	public JSONObject getProperties() {
		return properties;
	}
	
	/**
	 * Returns the message that has been associated with the action.
	 * 
	 * @return string message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Returns the frequency of the action, or -1 if it is not set.
	 * 
	 * @return action frequency
	 */
	public long getFrequencyMin() {
		return frequencyMin;
	}

    /**
     * Returns the start of the first valid time window. If there is no valid time window or it
     * cannot be read this method will return 0.
     *
     * @return active time
     */
    public long getActiveStartDate() {
        long start = 0;
        if (validTimes != null) {
            try {
                // Only the first window is read. An empty array or a missing "start" throws
                // JSONException, which leaves 0.
                start = validTimes.getJSONObject(0).getLong("start");
            } catch (JSONException e) {
                Logger.debug("JSON ERROR: " + e);
            }
        }
        return start;
    }

    /**
     * Returns the end of the first valid time window. If there is no valid time window or it
     * cannot be read this method will return Long.MAX_VALUE.
     *
     * @return expire time
     */
    public long getExpiresDate() {
        long end = Long.MAX_VALUE;
        if (validTimes != null) {
            try {
                // An empty array or a missing "end" throws JSONException, which leaves
                // Long.MAX_VALUE, so the action never expires.
                end = validTimes.getJSONObject(0).getLong("end");
            } catch (JSONException e) {
                Logger.debug("JSON ERROR: " + e);
            }
        }
        return end;
    }
	
	/**
	 * Returns the unique ID for this action.
	 * 
	 * @return action id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Returns the correlation id for this action, if the optional correlation id has been added
	 * to this action.
	 *
	 * @return correlation id
	 */
	public String getCorrelationId() {
		return correlationId;
	}
	
	/**
	 * Returns the presentation type of the action. This type describes how the action should be
	 * presented to the user. If the type is not recognized, {@link ActionPresentationType#NONE}
	 * is used.
	 * 
	 * @return presentation type
	 */
	public ActionPresentationType getPresentationType() {
		return presentationType;
	}
	
	/**
	 * Returns the string value of the name of this action.
	 * 
	 * @return action name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the trigger event for this action (e.g. entry, exit, proximity).
	 * 
	 * @return trigger event
	 */
	public ActionTriggerEvent getTriggerEvent() {
		return triggerEvent;
	}

    /**
     * Return the Tags on this Action.
     *
     * @return Set<String> tags
     */
    public Set<String> getTags() {
        // A new set is built on each call, so callers may modify it. Duplicate tags collapse into
        // one entry.
        Set<String> set = new HashSet<>();
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                // Entries that are not strings are turned into strings, and null entries become
                // "".
                set.add(tags.optString(i));
            }
        }
        return set;
    }

    /**
     * Returns the URL of this action.
     *
     * @return url for webpage
     */
    public String getUrl() {
        return this.url;
    }
}
