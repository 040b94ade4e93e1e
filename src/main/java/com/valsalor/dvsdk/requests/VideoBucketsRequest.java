/*
 * Captures one video-buckets measurement as a fixed snapshot and turns it into a RequestData
 * record typed BucketsVideoRequest. The constructor fills its own final fields and the request id,
 * bootstrap data, visit, URL builder and log dispatcher held by BaseRequest. prepareRequestData
 * then adds location data and copies each value into a new record marked NotSent. No value is
 * computed here; everything passes through as given.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.BucketsManager.BucketsType;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

@SuppressWarnings("ALL")
public class VideoBucketsRequest extends BaseRequest {
    private final long measuredMilliseconds;
    /**
     * Stored by reference, not copied, so later writes by the caller to this array are visible
     * through this field and in the array handed to setBuckets.
     */
    private final long[] videoBuckets;
    private final long audioBucket;
    private final String additionalParams;
    private final BucketsType bucketsType;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * Arguments include four longs in a row for the accumulations, in viewable portrait, viewable
     * landscape, total portrait, total landscape order, so swapped values would compile without
     * complaint.
     */
    public VideoBucketsRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, long[] videoBuckets, long audioBucket, String additionalParams,
                               BucketsType bucketsType, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation,
                               RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.bucketsType = bucketsType;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.videoBuckets = videoBuckets;
        this.audioBucket = audioBucket;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = requestId;
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    @Override
    public RequestType getRequestType(){
        return RequestType.BucketsVideoRequest;
    }

    @Override
    public RequestData prepareRequestData(){
        RequestData requestData = new RequestData();

        // Location goes in before the measurement fields, and each call builds a fresh record, so
        // two calls give two records with the same values.
        addLocationData(requestData);

        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setBuckets(videoBuckets);
        requestData.setAudioBucket(audioBucket);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        // Every record leaves here as NotSent, with its type set to BucketsVideoRequest to match
        // getRequestType.
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.BucketsVideoRequest);
        // The bucket type is stored in the record's quarter-number slot, as there is no separate
        // setter for it here.
        requestData.setQuarterNumber(bucketsType);
        requestData.setAdditionalParams(additionalParams);

        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // The total accumulations go to the plain portrait and landscape setters, next to the
        // viewable ones.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);

        return requestData;
    }
}
