/*
 * Turns a JavaScript impression id for a view into an unsent RequestData of type SyncOperation;
 * the constructor stores the values and prepareRequestData copies them, with the inherited
 * requestId and viewId, into a new record on each call.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.RequestManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class SyncRequest extends BaseRequest {

    /**
     * Passed to the record unchanged, including when it is null.
     */
    private final String jsImpressionId;

    public SyncRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, String jsImpressionId, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher, RequestManager manager) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.jsImpressionId = jsImpressionId;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestType getRequestType() {
        // Matches the SyncOperation type that prepareRequestData writes into the record, so both
        // must change together.
        return RequestType.SyncOperation;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData requestData = new RequestData();
        // Location is set first and the sync fields follow, so these setters win for any field
        // that both write.
        addLocationData(requestData);
        requestData.setJsImpressionId(jsImpressionId);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.SyncOperation);
        return requestData;
    }
}
