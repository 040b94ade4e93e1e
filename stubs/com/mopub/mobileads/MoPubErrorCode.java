// Stand-in for MoPub's SDK (an ad mediation host that can't be had here): its error codes.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR, NETWORK_INVALID_STATE, NETWORK_NO_FILL
}
