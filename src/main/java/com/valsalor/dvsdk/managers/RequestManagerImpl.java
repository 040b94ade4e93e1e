/*
 * Sends tracking events as HTTP GET requests through a Volley queue, and reports each request's
 * outcome to RequestService through service intents. addRequest turns a BaseRequest into
 * RequestData and hands it to the service. sendRequest picks a builder by RequestType. Each
 * builder reuses the URL already stored in the data, or builds one with RequestUrlBuilder, then
 * stores it back and queues the request. Completion goes to requestSucceeded or requestFailed,
 * which start the service with the data or request id. The bootstrap flag, the DV callback with
 * its ad id, and the visit callback are shared fields set by receivers or setters and read when
 * requests complete or are sent.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the request manager and the callback that RequestService is given in the
 * constructor, so outcomes and lookups from the service land on this instance.
 */
public class RequestManagerImpl implements RequestManager, RequestManagerCallback {

    /**
     * Local broadcast action; when the receiver registered in the constructor sees it,
     * bootstrapExists becomes true.
     */
    public static final String BOOTSTRAP_RECEIVED = "bootstrap_received";
    final LogsDispatcher logsDispatcher;
    final String userAgent;
    /**
     * Starts false and only ever moves to true, either through the BOOTSTRAP_RECEIVED broadcast or
     * through setBootstrapReceived; isBootstrapExists reports it.
     */
    boolean bootstrapExists = false;
    private Context mContext;
    private RequestQueue queue;
    /**
     * Stays null until setVisitRequestCallback is called; a successful visit only notifies it when
     * it is non-null.
     */
    VisitRequestCallback visitRequestCallback;
    private DBHelper mHelper;
    /**
     * Opened writable once in the constructor and handed out through getDatabase; this class never
     * closes it.
     */
    private SQLiteDatabase mDb;
    /**
     * Insertion-ordered and created empty; this class never adds to it or removes from it, and
     * getPendingRequests returns this same map, so a caller that changes it changes the manager's
     * state.
     */
    private LinkedHashMap<Integer, RequestData> offlineRequestsQueue;
    private final RequestUrlBuilder requestUrlBuilder;
    private DVCallback dvCallback;
    /**
     * Passed to the DVCallback events; stays null until setDVCallback is called.
     */
    private String adId;

    /**
     * Order matters here: the broadcast filter is built, the manager is registered with
     * RequestService, the receiver is registered, the database is opened, and only then is the
     * service started to refresh pending requests.
     */
    RequestManagerImpl(Context context, LogsDispatcher logsDispatcher, RequestUrlBuilder requestUrlBuilder, String userAgent) {
        this.logsDispatcher = logsDispatcher;
        queue = Volley.newRequestQueue(context);
        offlineRequestsQueue = new LinkedHashMap<>();
        final IntentFilter intentFilter = new IntentFilter();
        // Carries a boolean "connectivity_status" extra, which the receiver reads below.
        intentFilter.addAction("connectivity_status_changed");
        intentFilter.addAction(BOOTSTRAP_RECEIVED);

        // let the request service report back to this manager
        RequestService.setManagerCallback(this);

        // Handles both actions in the filter; any other action reaching it is ignored.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("connectivity_status_changed".equals(action)) {

                    // A missing extra defaults to false, so the broadcast is then treated as
                    // offline and nothing is restarted.
                    boolean isConnectedToInternet = intent.getBooleanExtra(
                            "connectivity_status",
                            false
                    );

                    // Only a transition reported as connected restarts the service with
                    // "refresh_pending_requests"; an offline report does nothing here.
                    if (isConnectedToInternet) {
                        Intent serviceIntent = new Intent(context, RequestService.class);
                        serviceIntent.setAction("refresh_pending_requests");
                        context.startService(serviceIntent);
                    }

                } else if (BOOTSTRAP_RECEIVED.equals(action)) {
                    bootstrapExists = true;
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it; it is not unregistered anywhere in this class.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
        mContext = context;
        mHelper = new DBHelper(mContext);
        // getWritableDatabase runs on the constructing thread and may create or upgrade the
        // database before returning.
        mDb = mHelper.getWritableDatabase();

        this.requestUrlBuilder = requestUrlBuilder;

        // start the request service in case there are any persisted requests
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction("refresh_pending_requests");
        context.startService(intent);
        // userAgent is read only inside getHeaders of requests built later, so assigning it after
        // the service start still fills every header.
        this.userAgent = userAgent;

    }

    /**
     * Every builder follows the same pattern: a URL already stored in the data is resent
     * unchanged, so a retry sends the values recorded at first send rather than rebuilding them,
     * and only a fresh request goes through RequestUrlBuilder.
     */
    private Request getBucketsRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildBucketsUrl(data.getImpressionId(),
                    data.getMeasuredMilliseconds(),
                    data.getBuckets(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation()
            );
        }

        // Storing the URL back is what sends the next attempt for this data down the reuse branch.
        data.setRequestUrl(requestUrl);

        return getGenericVolleyRequest("BUCKETS", data, requestUrl);
    }

    /**
     * Differs from getBucketsRequest by adding the quarter number, the audio bucket and the
     * additional params; it logs under the same "BUCKETS" name.
     */
    private Request getBucketsVideoRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildVideoBucketsUrl(data.getImpressionId(),
                    data.getQuarterNumber(),
                    data.getMeasuredMilliseconds(),
                    data.getBuckets(),
                    data.getAudioBucket(),
                    data.getAdditionalParams(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation()
            );
        }

        data.setRequestUrl(requestUrl);

        return getGenericVolleyRequest("BUCKETS", data, requestUrl);
    }

    /**
     * The error message is encoded into the URL once, and later attempts resend that stored URL.
     */
    private Request getErrorRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildErrorUrl(
                    data.getImpressionId(),
                    data.getMeasuredMilliseconds(),
                    data.getErrorMessage(),
                    data.getLongitude(),
                    data.getLatitude()
            );
        }

        data.setRequestUrl(requestUrl);

        return getGenericVolleyRequest("ERROR", data, requestUrl);
    }

    /**
     * Shared by every request type except the visit, which needs a parsed body. The response body
     * is ignored: any response Volley delivers counts as sent, and any VolleyError counts as
     * failed.
     */
    private Request getGenericVolleyRequest(final String eventName, final RequestData data, String requestUrl) {
        return new Request<NetworkResponse>(Request.Method.GET, requestUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage(eventName + " FAILED", LogLevel.ERROR);
                // The failure is reported before the body is decoded, so RequestService hears of
                // it even when decoding throws.
                requestFailed(data.getRequestId(), error);
                try {
                    // Timeouts and connection failures carry no network response, so only the
                    // "FAILED" line is logged for them.
                    if (error.networkResponse != null) {
                        String errorBody = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage(eventName + " LOG:" + errorBody, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected void deliverResponse(NetworkResponse response) {
                // Passes a null impression id; only the visit request supplies one.
                requestSucceeded(data, null);
            }

            @Override
            public Map<String, String> getHeaders() {
                // A new map is built on each call, and it carries only the User-agent header.
                Map<String,String> params = new HashMap<>();

                params.put("User-agent",userAgent);

                return params;
            }

            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                // Wraps the raw response so that deliverResponse receives it; cache headers are
                // taken from the response as Volley parses them.
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }

    /**
     * Also carries the ad width and height, so a resend keeps the size measured at first send.
     */
    private Request getMeasuredRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildMeasuredUrl(data.getImpressionId(),
                    data.getAdWidth(),
                    data.getAdHeight(),
                    data.getAdditionalParams(),
                    data.getMeasuredMilliseconds(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation()
            );
        }

        data.setRequestUrl(requestUrl);

        return getGenericVolleyRequest("MEASURED", data, requestUrl);
    }

    /**
     * Same parameters as getPauseRequest; only the URL builder and the log name differ.
     */
    private Request getMuteRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildMuteUrl(data.getImpressionId(),
                    data.getAdditionalParams(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation()
            );
        }

        data.setRequestUrl(requestUrl);
        return getGenericVolleyRequest("MUTE", data, requestUrl);
    }

    /**
     * Mirrors getMuteRequest with the pause URL builder and the "PAUSE" log name.
     */
    private Request getPauseRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildPauseUrl(data.getImpressionId(),
                    data.getAdditionalParams(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation()
            );
        }

        data.setRequestUrl(requestUrl);
        return getGenericVolleyRequest("PAUSE", data, requestUrl);
    }


    private Request getSyncRequest(final RequestData data) {

        // Logged on every call, including resends that reuse the stored URL.
        logsDispatcher.dispatchMessage("STARTING SYNC REQUEST", LogLevel.INFO);
        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            // Unlike the other builders, the sync URL uses only the two impression ids and the
            // location.
            requestUrl = requestUrlBuilder.buildSyncUrl(data.getImpressionId(),
                    data.getJsImpressionId(),
                    data.getLongitude(),
                    data.getLatitude()
            );
        }

        data.setRequestUrl(requestUrl);

        return getGenericVolleyRequest("SYNC", data, requestUrl);
    }


    /**
     * Builds on the viewed URL by adding the quartile; it is logged as "VIEWED QUARTILE".
     */
    private Request getViewedQuartileRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildViewedQuartileUrl(data.getImpressionId(),
                    data.getInitTimeMilliseconds(),
                    data.getMeasuredMilliseconds(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation(),
                    data.isNative(),
                    data.getQuartile()
            );
        }

        data.setRequestUrl(requestUrl);

        return getGenericVolleyRequest("VIEWED QUARTILE", data, requestUrl);
    }

    private Request getViewedRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            requestUrl = data.getRequestUrl();
        } else {
            requestUrl = requestUrlBuilder.buildViewedUrl(data.getImpressionId(),
                    data.getInitTimeMilliseconds(),
                    data.getMeasuredMilliseconds(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation(),
                    data.isNative()
            );
        }

        data.setRequestUrl(requestUrl);

        return getGenericVolleyRequest("VIEWED", data, requestUrl);
    }
    /**
     * Only the visit expects a JSON body: it is parsed into a Visit, whose impression id is
     * written into the data before success is reported.
     */
    private Request getVisitRequest(final RequestData data) {

        String requestUrl;

        if (data.getRequestUrl() != null) {
            if (data.getAdditionalParams() != null && !data.getRequestUrl().contains("&" + data.getAdditionalParams())) {
                // A stored URL is reused, and additional params it does not carry yet are appended
                // after "&", e.g. "...?k=1" with "x=2" gives "...?k=1&x=2". The result is stored
                // back at the setRequestUrl call below, so a resend does not append them again.
                requestUrl = data.getRequestUrl() + "&" + data.getAdditionalParams();
            } else {
                requestUrl = data.getRequestUrl();
            }
        } else {
            requestUrl = requestUrlBuilder.buildVisitUrl(
                    data.getApiKey(),
                    data.getWebViewUrl(),
                    data.getMainWindowName(),
                    data.getViewsFoundCount(),
                    data.isJavaScriptEnabled(),
                    data.getLongitude(),
                    data.getLatitude(),
                    data.getAdditionalParams()
            );
        }

        data.setRequestUrl(requestUrl);

        // Typed as Visit, so parseNetworkResponse decides success: a body that is not valid JSON
        // becomes an error and goes to the error listener below.
        return new Request<Visit>(Request.Method.GET, requestUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("VISIT FAILED", LogLevel.ERROR);
                // Reported before the error body is logged, as in getGenericVolleyRequest.
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        String errorBody = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("VISIT LOG:" + errorBody, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected void deliverResponse(Visit response) {
                // A null response reports neither success nor failure, and the visit callback is
                // not called.
                if (response != null) {
                    // The impression id is set on the data first, so the RequestData sent to the
                    // service in requestSucceeded already carries it.
                    data.setImpressionId(response.getImpressionId());
                    requestSucceeded(data, response.getImpressionId());
                    logsDispatcher.dispatchMessage("VISIT SUCCEEDED " + data.getViewId(), LogLevel.INFO);
                    logsDispatcher.dispatchMessage("(ID: " + response.getImpressionId() + ")", LogLevel.DEBUG);

                    // The callback gets the whole parsed Visit, after the service has been told of
                    // the success.
                    if (visitRequestCallback != null) {
                        visitRequestCallback.visitRequestFinished(response);
                    }
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();

                params.put("User-agent",userAgent);

                return params;
            }

            @Override
            protected Response<Visit> parseNetworkResponse(NetworkResponse response) {
                Visit parsed = null;
                // Decoded with the platform default charset, while error bodies above are decoded
                // as UTF-8.
                String parsedString = new String(response.data);

                try {
                    parsed = new Visit(new JSONObject(parsedString));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Turning the JSON failure into Response.error routes it to onErrorResponse,
                    // so a malformed visit is reported through requestFailed.
                    return Response.error(new VolleyError(e.getMessage()));
                }

                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }


    @Override
    public boolean addRequest(BaseRequest request) {

        // prepare the request
        RequestData data = request.prepareRequestData();

        // Nothing is sent from here; the prepared data travels to RequestService under the
        // "add_requests_to_que" action.
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("add_requests_to_que");
        // The RequestData is stored under the "get_saved_requests_count" key, the same key
        // requestSucceeded uses.
        intent.putExtra("get_saved_requests_count", data);

        mContext.startService(intent);
        logsDispatcher.dispatchMessage("ADDING REQUEST TYPE " + data.getRequestType(), LogLevel.DEBUG);

        // Always returns true, whatever happens later to the request.
        return true;
    }


    @Override
    public SQLiteDatabase getDatabase() {
        return mDb;
    }

    @Override
    public LinkedHashMap<Integer, RequestData> getPendingRequests() {
        // The live map, not a copy.
        return offlineRequestsQueue;
    }

    @Override
    public boolean isBootstrapExists() {
        return bootstrapExists;
    }

    /**
     * Only the request id reaches the service; the VolleyError itself is not passed on.
     */
    @Override
    public void requestFailed(Integer requestId, VolleyError error) {

        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("request_sent_failed");
        intent.putExtra("extra_request_id", requestId);
        mContext.startService(intent);
    }

    @Override
    public void requestSucceeded(RequestData data, String impressionId) {

        RequestType requestType = data.getRequestType();
        logsDispatcher.dispatchMessage("REQUEST " + requestType + " SENT SUCCESSFULLY ", LogLevel.INFO);

        // Only a successful visit raises an event here, and adId is passed as it is even when
        // null, unlike the null checks in sendRequest.
        if (dvCallback != null) {
            switch (requestType) {
                case VisitRequest:
                    dvCallback.onAdVideoImpression(adId);
                    break;
            }
        }

        // The intent carries the full data, including the URL stored by the builder and, for a
        // visit, the impression id.
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("request_sent_successfully");
        intent.putExtra("get_saved_requests_count", data);
        mContext.startService(intent);
    }

    @Override
    public void sendBootstrapRequest(BootstrapRequest request) {
        // The bootstrap request goes straight onto the Volley queue, without RequestService and
        // without requestSucceeded or requestFailed.
        queue.add(request.getRequest());
    }

    @Override
    public void sendRequest(RequestData data) {

        logsDispatcher.dispatchMessage("SENDING REQUEST " + data.getRequestType(), LogLevel.INFO);

        // A RequestType that has no case here is logged as sending, but nothing is queued.
        switch (data.getRequestType()) {
            case VisitRequest:
                queue.add(getVisitRequest(data));
                break;
            case MeasureRequest:
                // The measured and viewed events fire when the request is queued, before any
                // response, and fire again on each resend of the same data.
                if (dvCallback != null && adId != null) {
                    dvCallback.onAdVideoMeasured(adId);
                }
                queue.add(getMeasuredRequest(data));
                break;
            case ViewedRequest:
                if (dvCallback != null && adId != null) {
                    dvCallback.onAdVideoViewed(adId);
                }
                queue.add(getViewedRequest(data));
                break;
            case MuteRequest:
                queue.add(getMuteRequest(data));
                break;
            case PauseRequest:
                queue.add(getPauseRequest(data));
                break;
            case BucketsRequest:
                queue.add(getBucketsRequest(data));
                break;
            case ErrorRequest:
                queue.add(getErrorRequest(data));
                break;
            case SyncOperation:
                queue.add(getSyncRequest(data));
                break;
            case BucketsVideoRequest:
                queue.add(getBucketsVideoRequest(data));
                break;
            case ViewedQuartileRequest:
                queue.add(getViewedQuartileRequest(data));
                break;
        }
    }

    @Override
    public void setBootstrapReceived() {
        // Has the same effect as receiving the BOOTSTRAP_RECEIVED broadcast.
        bootstrapExists = true;
    }

    @Override
    public void setDVCallback(String adId, DVCallback dvCallback) {
        // Both values are replaced together; calling it with null callback stops all DV events.
        this.dvCallback = dvCallback;
        this.adId = adId;
    }

    @Override
    public void setVisit(Integer impressionId, String viewId) {
        // Only logs; nothing is stored.
        logsDispatcher.dispatchMessage("VISIT RECEIVED " + impressionId + " " + viewId, LogLevel.DEBUG);
    }

    @Override
    public void setVisitRequestCallback(VisitRequestCallback visitRequestCallback) {
        // A later call replaces the earlier callback, so only the last one set is notified.
        this.visitRequestCallback = visitRequestCallback;
    }
}
