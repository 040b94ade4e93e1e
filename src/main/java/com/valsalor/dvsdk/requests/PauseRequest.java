/*
 * Records a pause event for a view as an unsent RequestData of type PauseRequest, with extra
 * parameters and the viewable and total portrait and landscape accumulations. Its layout matches
 * MuteRequest, and only the RequestType differs. No measured time or ad size is set here. Each
 * prepareRequestData call returns a new record.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class PauseRequest extends BaseRequest {

    private final String additionalParams;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public PauseRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.bootstrapData = bootstrapData;
        this.visit = visit;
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
    public RequestType getRequestType() {
        return RequestType.PauseRequest;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();
        // Filled before the specific fields, so values set below override anything the inherited
        // helper wrote to the same field.
        addLocationData(requestData);
        requestData.setRequestId(requestId);
        requestData.setViewId(viewId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        // The type is written here as well as returned by getRequestType, so both must change
        // together.
        requestData.setRequestType(RequestType.PauseRequest);
        // A null additionalParams is ignored by the setter and leaves the field null.
        requestData.setAdditionalParams(additionalParams);
        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        // The total accumulations use RequestData's unprefixed portrait and landscape setters.
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);
        return requestData;
    }


}
