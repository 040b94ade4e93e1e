/*
 * Carries one measurement for a view: ad width and height, measured time, extra parameters, and
 * the viewable and total portrait and landscape accumulations. The constructor only stores these
 * values. prepareRequestData copies them, together with the inherited requestId and viewId, into a
 * new RequestData marked NotSent and typed MeasureRequest.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

/**
 * <h1>Represents a measure request to api end-point</h1>
 */
public class MeasuredRequest extends BaseRequest {

    /**
     * Ad size as floats, passed to the record unchanged with no unit conversion.
     */
    private final float adWidth;
    private final float adHeight;
    private final long measuredMilliseconds;
    private final String additionalParams;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * The four accumulations come last here, after the LogsDispatcher, whereas
     * DisplayBucketsRequest takes them before the RequestUrlBuilder, so callers must follow each
     * signature's own order.
     */
    public MeasuredRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, float adWidth, float adHeight, String additionalParams, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        super(context);
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;

        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.adWidth = adWidth;
        this.adHeight = adHeight;

        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.MeasureRequest;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();
        // Called before the specific setters, so these values win over anything the inherited
        // helper writes to the same fields.
        addLocationData(requestData);
        requestData.setAdWidth(adWidth);
        requestData.setAdHeight(adHeight);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.MeasureRequest);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // The total accumulations go through setPortraitAccumulation and setLandscapeAccumulation,
        // which fill RequestData's total fields.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        // Set last; RequestData ignores a null argument, so additionalParams stays null in this
        // fresh record.
        requestData.setAdditionalParams(additionalParams);
        return requestData;
    }
}
