package com.elnotec.sdk.reporting;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.system.log.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/** Reports location fixes to the backend. */
public class LocationDispatcher {
    public static LocationDispatcher instance;

    public enum LocationRequestType {
        /** A fix read on request, when no update had come yet. */
        REMOTEREQUEST,
        /** A fix the device delivered as an update. */
        UPDATE
    }

    public void sendLocation(RoxLocation location, LocationRequestType type, int samples) {
        try {
            JSONObject body = new JSONObject();
            body.put("location", location.toJson());
            body.put("request_type", type.name().toLowerCase());
            body.put("samples", samples);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/json");
            ApiClient.getInstance().httpClient.post(ELNOTECService.appContext,
                    ApiClient.buildPath("<api_root>/devices/<device_id>/location"), entity, "application/json",
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int status, Header[] headers, byte[] reply) {
                            Logger.debug("Location reported");
                        }

                        @Override
                        public void onFailure(int status, Header[] headers, byte[] reply, Throwable error) {
                            Logger.warn("Location report failed: HTTP " + status);
                        }
                    });
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            Logger.error("Couldn't create the location report", e);
        }
    }
}
