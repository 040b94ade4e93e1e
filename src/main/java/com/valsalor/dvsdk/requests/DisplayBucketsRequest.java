/*
 * Captures one bucket report for a view and turns it into an unsent RequestData record of type
 * BucketsRequest. The report holds the measured time, the caller's bucket array, and the viewable
 * and total portrait and landscape accumulations. The constructor only stores values, and
 * prepareRequestData builds a fresh record on each call, so one request can produce several
 * independent records.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class DisplayBucketsRequest extends BaseRequest {

    /**
     * Held by reference and passed on unchanged, so changes the caller makes to the array after
     * construction show up in every record built from it.
     */
    private final long[] buckets;
    private final long measuredMilliseconds;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public DisplayBucketsRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, long[] buckets, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.buckets = buckets;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = requestId;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsRequest;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();
        // The inherited location helper runs before the request-specific setters, so any field
        // that both write ends with the value set here.
        addLocationData(requestData);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setBuckets(buckets);
        // viewId is an inherited field that this constructor does not assign.
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.BucketsRequest);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        return requestData;
    }
}
