package com.elnotec.sdk.api;

import com.elnotec.sdk.config.Config;
import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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
        Config.getInstance();
        return template.replace("<api_root>", Config.getApiRoot())
                .replace("<device_id>", URLEncoder.encode(Config.deviceId, "UTF-8"))
                .replace("<application_id>", URLEncoder.encode(String.valueOf(Config.applicationId), "UTF-8"));
    }
}
