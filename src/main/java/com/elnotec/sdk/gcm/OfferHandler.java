/*
 * Fetches one offer by id from the backend and, when it arrives, opens the response body in
 * ROXWebviewActivity. A failed fetch, or a path that can't be built, is only logged, so the caller
 * never learns the outcome.
 */
package com.elnotec.sdk.gcm;

import android.content.Context;
import android.content.Intent;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.activities.ROXWebviewActivity;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.config.Config;
import com.elnotec.system.log.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Shows an offer a push names: fetches it from <api_root>/offers/<id> and opens its page
 * ("message_url") in ROXWebviewActivity, over the app's notification activity when one is
 * registered.
 */
public class OfferHandler {
    public static void handleOffer(int offerId) {
        try {
            // The id is appended as decimal text, so 42 gives <api_root>/offers/42. buildPath can
            // throw UnsupportedEncodingException, which the catch below logs.
            String path = ApiClient.buildPath("<api_root>/offers/" + offerId);
            ApiClient.getInstance().httpClient.get(ELNOTECService.appContext, path, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, byte[] body) {
                    // When a notification target is set, it starts the activity and no new-task
                    // flag is added. Otherwise the application context starts it, and Android
                    // needs FLAG_ACTIVITY_NEW_TASK for a start from outside an activity.
                    Context context = Config.notificationTarget != null ? Config.notificationTarget : ELNOTECService.appContext;
                    Intent intent = new Intent(context, ROXWebviewActivity.class)
                            .putExtra("message_data", new String(body));
                    if (Config.notificationTarget == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                @Override
                public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                    Logger.warn("Offer " + offerId + " not fetched: HTTP " + status);
                }
            });
        } catch (java.io.UnsupportedEncodingException e) {
            Logger.error("Couldn't build the offer path", e);
        }
    }
}
