package com.elnotec.sdk.api;

import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.log.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/** The set-alias reply: keeps the alias once the backend has it and tells the app's callback. */
public class SessionStore$2 extends AsyncHttpResponseHandler {
    private final SessionStore sessionStore;
    private final String alias;
    private final ELNOTECStatusCallback callback;

    public SessionStore$2(SessionStore sessionStore, String alias, ELNOTECStatusCallback callback) {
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
