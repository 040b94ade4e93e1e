/*
 * Turns a video event into a RequestData record. The constructor fills the request id, bootstrap
 * data, visit, URL builder and log dispatcher held by BaseRequest. prepareRequestData builds a
 * fresh record on each call with location data, view id and request id, marked NotSent.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.util.Dictionary;

public class VideoRequest extends BaseRequest {
    private final Dictionary dictionaryData;

    public VideoRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, Dictionary dictionaryData, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.dictionaryData = dictionaryData;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestType getRequestType(){
        return RequestType.VideoRequest;
    }

    @Override
    public RequestData prepareRequestData(){
        RequestData requestData = new RequestData();

        // Location is added before the identifying fields, as in the other requests here.
        addLocationData(requestData);

        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.MeasureRequest);

        return requestData;
    }
}
