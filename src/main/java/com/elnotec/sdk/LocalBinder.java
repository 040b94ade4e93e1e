package com.elnotec.sdk;

import android.os.Binder;

/**
 * Returned from onBind. In-process clients use it to reach the running service instance directly.
 */
public final class LocalBinder extends Binder {
    final ELNOTECService service;

    public LocalBinder(ELNOTECService service) {
        this.service = service;
    }
}
