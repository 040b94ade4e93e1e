/*
 * Builds a JSON body that describes the device, the app and SDK state, and the session metadata,
 * then posts it asynchronously to the device register endpoint. run() reads Config fields,
 * DeviceInfo and ELNOTECService.appContext as they stand when it runs, so they must already be
 * set. The push token is added only when it can be read and is non-empty. A failure while reading
 * the token never stops the request.
 */
package com.elnotec.sdk;

import android.text.TextUtils;

import cz.msebera.android.httpclient.entity.StringEntity;

import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.api.SessionStore;
import com.elnotec.sdk.config.Config;
import com.elnotec.sdk.config.DeviceInfo;
import com.elnotec.sdk.config.DeviceState;
import com.elnotec.sdk.gcm.GcmRegistrar;
import com.elnotec.system.log.Logger;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the device registration request. It relies on the DeviceInfo and Config statics filled by
 * FirstRunActions, which schedules it.
 */
final class DeviceRegistration
        implements Runnable {

    @Override
    public final void run() {
        SessionStore sessionStore = SessionStore.getInstance();
        JSONObject params = new JSONObject();
        try {
            // putOpt does nothing for a null value, so a null Config or DeviceInfo field leaves
            // its key out of the body instead of failing.
            params.putOpt("device_type", "Android");
            params.putOpt("application_id", Config.applicationId);
            params.putOpt("device_id", Config.deviceId);
            params.putOpt("device_info", DeviceInfo.toJson());
            params.putOpt("device_state", DeviceState.getDeviceState());
            params.putOpt("application_state", DeviceState.getApplicationState());
            params.putOpt("sdk_build", 44);
            params.putOpt("sdk_version", "2.0.44");
            params.putOpt("sdk_location_activated", Config.locationActivated);
            params.putOpt("sdk_targeting_limited", Config.targetingLimited);
            params.putOpt("sdk_local_notifications_enabled", Config.localNotificationsEnabled);
            params.putOpt("metadata", sessionStore.getMetadata());
            // The token lookup has its own catch, so an exception from the registrar only drops
            // device_token and the registration is still sent.
            try {
                String token = GcmRegistrar.getRegistrationId(ELNOTECService.appContext);
                if (!TextUtils.isEmpty(token)) {
                    params.put("device_token", token);
                }
            } catch (Exception e) {
                Logger.info("Registration: Cannot get GCM registration id!");
            }
            ApiClient apiClient = ApiClient.getInstance();
            SessionStore.RegistrationHandler responseHandler = new SessionStore.RegistrationHandler(sessionStore);
            // StringEntity throws UnsupportedEncodingException, which the outer catch handles; in
            // that case, as with a JSONException, nothing is posted.
            StringEntity entity = new StringEntity(params.toString());
            entity.setContentType("application/json");
            // Filling in the placeholders of this template is left to ApiClient.buildPath.
            String path = ApiClient.buildPath("<api_root>/devices/<device_id>/register");
            Logger.debug("Registration path: " + path);
            Logger.debug("Registration POST json: " + params.toString());
            // The asynchronous reply is handled by SessionStore.RegistrationHandler against the same session store.
            apiClient.httpClient.post(ELNOTECService.appContext, path, entity, "application/json", responseHandler);
        } catch (JSONException e) {
            Logger.error("Couldn't create registration params, json exception", e);
        } catch (UnsupportedEncodingException e) {
            Logger.error("Couldn't create registration params, unsupported encoding", e);
        }
    }


}
