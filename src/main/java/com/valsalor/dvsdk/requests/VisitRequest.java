/*
 * Builds the visit record. It gathers the API key, a WebView's URL and JavaScript setting, the
 * activity's class name, a WebView count and extra params, and stores them in a RequestData marked
 * NotSent with impression id "visit". It also sets the request URL from the same values. The
 * WebView is read through a task posted to the main looper while the calling thread waits on a
 * latch, so prepareRequestData blocks until that task has run. The WebView and activity are held
 * only through weak references.
 */
package com.valsalor.dvsdk.requests;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class VisitRequest extends BaseRequest {
    private final String apiKey;
    /**
     * A weak reference, so once the WebView is collected the URL stays "" and the JavaScript flag
     * stays false instead of the view being kept alive.
     */
    final WeakReference<WebView> weakWebViewWrapper;
    private final WeakReference<Activity> activity;
    private final int webViewsFoundCount;
    private final String additionalParams;

    public VisitRequest(Context context, Integer requestId, BootstrapData bootstrapData, String apiKey, WeakReference<WebView> weakWebViewWrapper,
                        WeakReference<Activity> activity, RequestUrlBuilder requestUrlBuilder, int webViewsFoundCount, String additionalParams) {
        super(context);
        this.requestId = requestId;
        this.activity = activity;
        this.bootstrapData = bootstrapData;
        this.apiKey = apiKey;
        this.weakWebViewWrapper = weakWebViewWrapper;
        this.requestUrlBuilder = requestUrlBuilder;
        this.webViewsFoundCount = webViewsFoundCount;
        this.additionalParams = additionalParams;
    }

    @Override
    public RequestType getRequestType(){
        return RequestType.VisitRequest;
    }

    @Override
    public RequestData prepareRequestData(){
        RequestData requestData = new RequestData();

        // Holders filled on the main thread, where the WebView has to be accessed
        final String[] webViewUrl = {""};
        final boolean[] javascriptEnabled = new boolean[1];

        // With no wrapper or a cleared one, no task is posted, nothing waits, and the holders keep
        // "" and false.
        if (weakWebViewWrapper != null && weakWebViewWrapper.get() != null) {
            Handler mainThread = new Handler(context.getMainLooper());
            final CountDownLatch filled = new CountDownLatch(1);

            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    WebView webView = weakWebViewWrapper.get();
                    // The reference can be cleared between the check above and this task running,
                    // so it is checked again here.
                    if (webView != null) {
                        webViewUrl[0] = webView.getUrl();
                        javascriptEnabled[0] = webView.getSettings().getJavaScriptEnabled();
                    }
                    // countDown is outside the null check so the waiting thread is released even
                    // when the WebView is gone.
                    filled.countDown();
                }
            });
            // The holders are read below, so wait until the posted task has filled them.
            try {
                filled.await();
            } catch (InterruptedException e) {
                // On interruption the flag is restored and the method carries on, possibly reading
                // the holders before the task has filled them.
                Thread.currentThread().interrupt();
            }
        }

        addLocationData(requestData);

        String mainWindowName = null;
        // Without a live activity the window name stays null, both in the record and in the URL.
        if (activity != null && activity.get() != null) {
            mainWindowName = activity.get().getLocalClassName();
        }

        requestData.setApiKey(apiKey);
        requestData.setWebViewUrl(webViewUrl[0]);
        requestData.setMainWindowName(mainWindowName);
        requestData.setViewsFoundCount(this.webViewsFoundCount);
        requestData.setJavaScriptEnabled(javascriptEnabled[0]);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.VisitRequest);
        requestData.setImpressionId("visit");
        requestData.setAdditionalParams(this.additionalParams);

        // The URL gets the same API key, WebView URL, window name, count, JavaScript flag and
        // additional params that were just set on requestData, so the two agree.
        requestData.setRequestUrl(requestUrlBuilder.buildVisitUrl(apiKey,
                webViewUrl[0],
                mainWindowName,
                this.webViewsFoundCount,
                javascriptEnabled[0],
                requestData.getLongitude(),
                requestData.getLatitude(),
                requestData.getAdditionalParams()));

        return requestData;
    }
}
