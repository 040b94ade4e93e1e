package com.elnotec.sdk.config;

/** The configuration under another name: its flags are Config's. */
public class SdkConfig extends Config {
    private SdkConfig() {
    }
}
