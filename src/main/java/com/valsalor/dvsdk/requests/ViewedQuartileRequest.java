/*
 * Snapshots the viewability figures reached at a video quartile and turns them into a RequestData
 * record typed ViewedQuartileRequest. The constructor keeps the timing, per-orientation
 * accumulations, native flag and quartile in final fields and sets the BaseRequest fields.
 * prepareRequestData adds location data, then copies each value into a new record marked NotSent.
 * It carries the same fields as ViewedRequest plus the quartile.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.threads.ViewabilityThread.QuartileEnum;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

@SuppressWarnings("ALL")
public class ViewedQuartileRequest extends BaseRequest {
    private final long measuredMilliseconds;
    private final long initTimeMilliseconds;
    private final boolean isNative;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;
    private final QuartileEnum quartileIndex;

    /**
     * initTimeMilliseconds comes before measuredMilliseconds, and the URL builder and log
     * dispatcher sit between the timing and the accumulation values, so a caller that swaps two
     * longs would still compile.
     */
    public ViewedQuartileRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long initTimeMilliseconds, long measuredMilliseconds,
                                 RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher, long viewablePortraitAccumulation, long viewableLandscapeAccumulation,
                                 long totalPortraitAccumulation, long totalLandscapeAccumulation, boolean isNative, QuartileEnum quartileIndex) {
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
        this.quartileIndex = quartileIndex;
    }

    @Override
    public RequestType getRequestType(){
        return RequestType.ViewedQuartileRequest;
    }

    @Override
    public RequestData prepareRequestData(){
        RequestData requestData = new RequestData();

        // Location data goes in first; a new record is built on every call.
        addLocationData(requestData);

        requestData.setInitTimeMilliseconds(initTimeMilliseconds);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        // The record starts as NotSent, and its type matches what getRequestType returns.
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.ViewedQuartileRequest);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // Nothing is derived here: the totals go to the plain portrait and landscape setters and
        // the viewable values to their own setters, unchanged.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        requestData.setNative(isNative);
        // The quartile is the one field that sets this record apart from a ViewedRequest record.
        requestData.setQuartile(quartileIndex);

        return requestData;
    }
}
