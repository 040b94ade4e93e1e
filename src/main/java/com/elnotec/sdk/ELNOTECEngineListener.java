package com.elnotec.sdk;

/** Told when the engine's service is bound and when it stops. */
public interface ELNOTECEngineListener {
    void onELNOTECEngineStarted();

    void onELNOTECEngineStopped();
}
