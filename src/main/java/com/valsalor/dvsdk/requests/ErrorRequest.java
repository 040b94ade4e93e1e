/*
 * Wraps an error message and a measured time for a view into an unsent RequestData record of type
 * ErrorRequest; the constructor stores the values and prepareRequestData copies them into a new
 * record on each call.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class ErrorRequest extends BaseRequest {
    private final long measuredMilliseconds;
    private final String message;

    public ErrorRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, String message, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.message = message;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ErrorRequest;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();
        // Location data is filled first and the error fields follow; viewId comes from the
        // inherited field, which this constructor leaves untouched.
        addLocationData(requestData);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        // A null message is stored as null, because setErrorMessage has no null check, unlike
        // setAdditionalParams.
        requestData.setErrorMessage(message);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.ErrorRequest);
        return requestData;
    }
}
