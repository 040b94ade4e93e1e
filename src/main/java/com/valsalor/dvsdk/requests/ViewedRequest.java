/*
 * Snapshots the viewability figures for a viewed event and turns them into a RequestData record
 * typed ViewedRequest. The constructor keeps the init and measured times, per-orientation
 * accumulations and native flag in final fields and sets the BaseRequest fields.
 * prepareRequestData adds location data, then copies each value unchanged into a new record marked
 * NotSent.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

@SuppressWarnings("ALL")
public class ViewedRequest extends BaseRequest {
    private final long measuredMilliseconds;
    private final long initTimeMilliseconds;
    private final boolean isNative;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * initTimeMilliseconds precedes measuredMilliseconds, and the four accumulations come after
     * the URL builder and log dispatcher, so swapped longs would compile unnoticed.
     */
    public ViewedRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long initTimeMilliseconds, long measuredMilliseconds, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher,
                         long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, boolean isNative) {
        super(context);
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.initTimeMilliseconds = initTimeMilliseconds;
        this.isNative = isNative;
    }

    @Override
    public RequestType getRequestType(){
        return RequestType.ViewedRequest;
    }

    @Override
    public RequestData prepareRequestData(){
        RequestData requestData = new RequestData();

        // Location data goes in first; each call builds a separate record.
        addLocationData(requestData);

        requestData.setInitTimeMilliseconds(initTimeMilliseconds);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        // The status starts at NotSent and the type matches getRequestType.
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.ViewedRequest);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // The totals go to the plain portrait and landscape setters next to the viewable ones.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        requestData.setNative(isNative);

        return requestData;
    }
}
