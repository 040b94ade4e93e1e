/*
 * Builds backend URLs from path templates and posts JSON bodies with one shared asynchronous HTTP
 * client. Every endpoint path goes through buildPath. postJson wraps a body in a UTF-8 entity and
 * only logs the outcome, so callers get no result to act on.
 */
package com.elnotec.sdk.api;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.config.Config;
import com.elnotec.system.log.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/** The SDK's HTTP client to its backend, whose root is the setting Config.getApiRoot(). */
public class ApiClient {
    private static ApiClient instance;
    public final AsyncHttpClient httpClient = new AsyncHttpClient();

    public static ApiClient getInstance() {
        if (instance == null) instance = new ApiClient();
        return instance;
    }

    /** Fills <api_root>, <device_id> and <application_id> into a path template. */
    public static String buildPath(String template) throws UnsupportedEncodingException {
        // Loads the stored device id, or makes and stores one, before it is read below. Without
        // this the template could get the default UNKNOWN.
        Config.getInstance();
        // The root goes in as it is and the ids are URL-encoded. For example,
        // <api_root>/devices/<device_id>/register becomes the root, then /devices/, the encoded id
        // and /register.
        return template.replace("<api_root>", Config.getApiRoot())
                .replace("<device_id>", URLEncoder.encode(Config.deviceId, "UTF-8"))
                .replace("<application_id>", URLEncoder.encode(String.valueOf(Config.applicationId), "UTF-8"));
    }

    /** Posts body as JSON to path and logs the outcome: done, or failed with the HTTP status. */
    public static void postJson(String path, JSONObject body, final String done, final String failed) {
        // The explicit charset makes any non-ASCII text in the body go out as UTF-8.
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        entity.setContentType("application/json");
        getInstance().httpClient.post(ELNOTECService.appContext, path, entity, "application/json",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] reply) {
                        Logger.debug(done);
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] reply, Throwable error) {
                        Logger.warn(failed + ": HTTP " + status);
                    }
                });
    }
}
