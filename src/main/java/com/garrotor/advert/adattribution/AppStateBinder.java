package com.garrotor.advert.adattribution;

import android.os.Binder;

@SuppressWarnings("unused")
public class AppStateBinder extends Binder {

    protected final VerveSupportService supportService;

    public AppStateBinder(VerveSupportService supportService) {
        this.supportService = supportService;
    }

    private void setDiagnosticConfigEndpoint(String endpoint) {
        this.supportService.setDiagnosticsEndpoint(endpoint);
    }

    private void setPartnerKeywordInternal(String partnerKeyword, String type, boolean nullable) {
        this.supportService.overridePartnerKeyword(partnerKeyword, type, nullable);
    }

    public String getSessionId() {
        return this.supportService.getSessionId();
    }

    public void setAppInBackground(boolean inBackground) {
        this.supportService.setAppInBackground(inBackground);
    }
}
