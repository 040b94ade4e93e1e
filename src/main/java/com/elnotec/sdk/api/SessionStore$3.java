package com.elnotec.sdk.api;

import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.log.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/** The remove-alias reply: drops the alias once the backend has and tells the app's callback. */
public class SessionStore$3 extends AsyncHttpResponseHandler {
    private final SessionStore sessionStore;
    private final ELNOTECStatusCallback callback;

    public SessionStore$3(SessionStore sessionStore, ELNOTECStatusCallback callback) {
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
