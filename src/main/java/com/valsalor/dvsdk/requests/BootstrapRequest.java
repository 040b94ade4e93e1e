/*
 * Builds the Volley GET request that fetches bootstrap data for an API key and reports the result
 * to a BootstrapRequestCallback. getRequest asks the RequestUrlBuilder for the URL. It parses the
 * response body as JSON into a BootstrapData kept on the inherited field and hands that object to
 * the callback. A network or parse failure goes to the callback's failure method instead, and both
 * outcomes are logged through the LogsDispatcher.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.BootstrapRequestCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Represents a request to bootstrap api end-point</h1>
 */
public class BootstrapRequest extends BaseRequest {

    private final String apiKey;
    /**
     * May be null; each use below checks it first, so a request without a callback still runs but
     * reports nothing.
     */
    final BootstrapRequestCallback bootstrapRequestCallback;

    public BootstrapRequest(Context context, Integer requestId, String apiKey, LogsDispatcher logsDispatcher, BootstrapRequestCallback bootstrapRequestCallback, RequestUrlBuilder requestUrlBuilder) {
        super(context);
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
        this.bootstrapRequestCallback = bootstrapRequestCallback;
        this.apiKey = apiKey;
        this.requestId = requestId;
    }

    public Request getRequest() {
        final String url = requestUrlBuilder.buildBootstrapUrl(apiKey);

        // Volley runs parseNetworkResponse off the main thread and passes its result to
        // deliverResponse; a network failure or a parse error reaches this error listener instead.
        return new Request<BootstrapData>(Request.Method.GET, url, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("BOOTSTRAP FAILED", LogLevel.ERROR);
                // error.getMessage() may be null, for example for Volley errors built without a
                // message.
                if(bootstrapRequestCallback != null)
                    bootstrapRequestCallback.bootstrapRequestFailed(error.getMessage());
            }


        }) {

            @Override
            protected void deliverResponse(BootstrapData response) {
                if(bootstrapRequestCallback != null) {
                    logsDispatcher.dispatchMessage("BOOTSTRAP SUCCEEDED", LogLevel.INFO);
                    bootstrapRequestCallback.bootstrapRequestFinished(response);
                }
            }

            @Override
            protected Response<BootstrapData> parseNetworkResponse(NetworkResponse response) {

                String json = new String(response.data);

                try {
                    // The parsed object is stored on the inherited field first, because the
                    // success response below reads that field rather than a local variable.
                    setBootstrapData(new BootstrapData(new JSONObject(json)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body becomes a VolleyError carrying the JSON message, so the
                    // error listener above reports it as a failed bootstrap.
                    return Response.error(new VolleyError(e.getMessage()));
                }

                return Response.success(bootstrapData, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BootstrapRequest;
    }

    @Override
    public RequestData prepareRequestData() {
        // Bootstrap builds no RequestData record; its work is done through getRequest.
        return null;
    }
}
