package com.elnotec.sdk.c;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.SignalDescriptor;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.system.log.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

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
                StringEntity entity = new StringEntity(body.toString(), "UTF-8");
                entity.setContentType("application/json");
                String path = ApiClient.buildPath("<api_root>/devices/<device_id>/actions/")
                        + java.net.URLEncoder.encode(actionId, "UTF-8") + "/result";
                ApiClient.getInstance().httpClient.post(ELNOTECService.appContext, path, entity, "application/json",
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int status, Header[] headers, byte[] reply) {
                                Logger.debug("Action result registered");
                            }

                            @Override
                            public void onFailure(int status, Header[] headers, byte[] reply, Throwable error) {
                                Logger.warn("Action result not registered: HTTP " + status);
                            }
                        });
            } catch (JSONException | java.io.UnsupportedEncodingException e) {
                Logger.error("Couldn't create the action result", e);
            }
        }
    }
}
