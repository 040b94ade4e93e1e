// Stand-in for AppNexus' SDK (an ad mediation host that can't be had here): mediation result codes.
package com.appnexus.opensdk;

public enum ResultCode {
    INVALID_REQUEST, UNABLE_TO_FILL, NETWORK_ERROR, INTERNAL_ERROR
}
