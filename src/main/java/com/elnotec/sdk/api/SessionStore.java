package com.elnotec.sdk.api;

import com.elnotec.sdk.config.Config;
import com.elnotec.sdk.config.ConfigStore;
import com.elnotec.sdk.data.QueuedEvent;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.log.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This session with the backend: the registration metadata queued for it and the alias the
 * backend holds for this device, which is the id the device goes by once set.
 */
public class SessionStore {
    private static SessionStore instance;
    public final Collection<QueuedEvent> events = new ArrayList<>();
    String alias;

    public static SessionStore getInstance() {
        if (instance == null) instance = new SessionStore();
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public String getDeviceId() {
        return alias != null ? alias : Config.deviceId;
    }

    public Object getMetadata() {
        JSONObject metadata = new JSONObject();
        for (QueuedEvent event : events) {
            try {
                metadata.put(event.key, JSONObject.wrap(event.value));
            } catch (JSONException e) {
                // Only a null key or a non-finite number is refused; such an event is left out.
            }
        }
        return metadata;
    }

    /** The registration reply: the alias the backend holds for this device and its settings. */
    public static class RegistrationHandler extends AsyncHttpResponseHandler {
        private final SessionStore sessionStore;

        public RegistrationHandler(SessionStore sessionStore) {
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

    /** The set-alias reply: keeps the alias once the backend has it and tells the app's callback. */
    public static class SetAliasHandler extends AsyncHttpResponseHandler {
        private final SessionStore sessionStore;
        private final String alias;
        private final ELNOTECStatusCallback callback;

        public SetAliasHandler(SessionStore sessionStore, String alias, ELNOTECStatusCallback callback) {
            this.sessionStore = sessionStore;
            this.alias = alias;
            this.callback = callback;
        }

        @Override
        public void onSuccess(int status, Header[] headers, byte[] body) {
            sessionStore.alias = alias;
            if (callback != null) callback.onSuccess();
        }

        @Override
        public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
            String reason = JsonReply.failure(status, body, error);
            Logger.warn("Setting the alias failed, " + reason);
            if (callback != null) callback.onFailure(reason);
        }
    }

    /** The remove-alias reply: drops the alias once the backend has and tells the app's callback. */
    public static class RemoveAliasHandler extends AsyncHttpResponseHandler {
        private final SessionStore sessionStore;
        private final ELNOTECStatusCallback callback;

        public RemoveAliasHandler(SessionStore sessionStore, ELNOTECStatusCallback callback) {
            this.sessionStore = sessionStore;
            this.callback = callback;
        }

        @Override
        public void onSuccess(int status, Header[] headers, byte[] body) {
            sessionStore.alias = null;
            if (callback != null) callback.onSuccess();
        }

        @Override
        public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
            String reason = JsonReply.failure(status, body, error);
            Logger.warn("Removing the alias failed, " + reason);
            if (callback != null) callback.onFailure(reason);
        }
    }
}
