// Stand-in for AppNexus' SDK (an ad mediation host that can't be had here): the host's part only.
// Where AppNexus' server would name a mediated class for a placement, the caller names it; the
// controller creates that class, runs it and keeps the result it reports.
package com.appnexus.opensdk;

public abstract class MediatedAdViewController {
    public boolean loaded;
    public ResultCode failure;

    static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    public void onAdLoaded() {
        loaded = true;
    }

    public void onAdFailed(ResultCode code) {
        failure = code;
    }
}
