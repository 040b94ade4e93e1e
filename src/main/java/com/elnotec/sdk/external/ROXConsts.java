package com.elnotec.sdk.external;

/** Keys of the engine's options map. */
public class ROXConsts {
    /** Boolean: true silences the SDK's log. */
    public static final String ENGINE_OPTIONS_MUTE_LOGGING = "mute_logging";
}
