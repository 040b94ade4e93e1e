package com.garrotor.advert.adattribution;

/** The binder a debug tool gets: it can also point the configuration and keyword elsewhere. */
public class DebugServiceBinder extends AppStateBinder {
    DebugServiceBinder(VerveSupportService supportService) {
        super(supportService);
    }

    public void setDiagnosticsEndpoint(String endpoint) {
        supportService.setDiagnosticsEndpoint(endpoint);
    }

    public void overridePartnerKeyword(String keyword, String sign, boolean managed) {
        supportService.overridePartnerKeyword(keyword, sign, managed);
    }
}
