package com.elnotec.sdk.api;

import com.elnotec.sdk.config.ConfigStore;
import com.elnotec.system.log.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/** The registration reply: the alias the backend holds for this device and its settings. */
public class SessionStore$1 extends AsyncHttpResponseHandler {
    private final SessionStore sessionStore;

    public SessionStore$1(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    @Override
    public void onSuccess(int status, Header[] headers, byte[] body) {
        JSONObject reply = JsonReply.parse(body);
        sessionStore.alias = reply.isNull("alias") ? null : reply.optString("alias");
        JSONObject config = reply.optJSONObject("config");
        if (config != null) ConfigStore.getInstance().remoteConfig = config;
        Logger.info("Device registered");
    }

    @Override
    public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
        Logger.warn("Device registration failed, " + JsonReply.failure(status, body, error));
    }
}
