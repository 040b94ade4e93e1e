/*
 * Sends the outcome of actions to the backend through one lazily made dispatcher, whose single
 * ActionResultHandler is shared by every caller. registerResult builds a JSON body and hands it to
 * ApiClient.postJson, which only logs whether the post went through.
 */
package com.elnotec.sdk.actions;

import com.elnotec.sdk.api.ApiClient;
import com.elnotec.system.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/** Hands actions' outcomes on: the results the app registers go to the backend. */
public class ActionDispatcher {
    private static ActionDispatcher instance;
    private final ActionResultHandler resultHandler = new ActionResultHandler();

    public static ActionDispatcher getInstance() {
        if (instance == null) instance = new ActionDispatcher();
        return instance;
    }

    public ActionResultHandler getActionResultHandler() {
        return resultHandler;
    }

    public static class ActionResultHandler {
        /** Posts one result of an action to <api_root>/devices/<device_id>/actions/<id>/result. */
        public void registerResult(String description, String actionId, String correlationId,
                SignalDescriptor signal, boolean appReported) {
            try {
                JSONObject body = new JSONObject();
                body.put("description", description);
                body.put("correlation_id", correlationId);
                body.put("signal", signal.getJson());
                body.put("app_reported", appReported);
                // buildPath fills in the root and the device id, and the action id is URL-encoded
                // on its own so it stays one path segment; for example, an id of a/b goes out as
                // a%2Fb.
                String path = ApiClient.buildPath("<api_root>/devices/<device_id>/actions/")
                        + java.net.URLEncoder.encode(actionId, "UTF-8") + "/result";
                ApiClient.postJson(path, body, "Action result registered", "Action result not registered");
            } catch (JSONException | java.io.UnsupportedEncodingException e) {
                // If the body or its encoding fails, the error is logged and nothing is posted.
                // The caller is not told.
                Logger.error("Couldn't create the action result", e);
            }
        }
    }
}
