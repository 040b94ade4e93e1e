/*
 * Serializable value holder for one outgoing request. It holds identifiers, timing, bucket arrays,
 * orientation accumulations, location, ad size, web view details and a send status. The request
 * classes create one per prepareRequestData call, fill it through setters and mark it NotSent.
 * Apart from setAdditionalParams and setQuarterNumber, each accessor just reads or writes one
 * field.
 */
package com.valsalor.dvsdk.requests;

import com.valsalor.dvsdk.managers.BucketsManager.BucketsType;
import com.valsalor.dvsdk.threads.ViewabilityThread.QuartileEnum;

import java.io.Serializable;

public class RequestData implements Serializable {
    private String apiKey;
    private String impressionId;
    private String errorMessage;
    private long initTimeMilliseconds;
    private long measuredMilliseconds;
    private long audioBucket;
    /**
     * Set only from a BucketsType by setQuarterNumber, which writes 1 to 4; it stays 0 until that
     * method is called.
     */
    private int quarterNumber;
    /**
     * Stored by reference: setBuckets keeps the caller's array and getBuckets returns that same
     * array, so a change made through either side is visible to both.
     */
    private long[] buckets;
    private int viewId;
    private int requestId;
    private long viewablePortraitAccumulation;
    private long viewableLandscapeAccumulation;
    /**
     * The two total accumulations are exposed as getPortraitAccumulation and
     * getLandscapeAccumulation and are written by the matching unprefixed setters.
     */
    private long totalPortraitAccumulation;
    private long totalLandscapeAccumulation;
    private int orientation;
    private RequestType type;
    /**
     * Null until setRequestStatus is called; each request class shown sets NotSent when it builds
     * the record.
     */
    private RequestStatus requestStatus;
    private int viewsFoundCount;
    private double latitude;
    private double longitude;
    /**
     * Holds a QuartileEnum value, read and written through getQuartile and setQuartile.
     */
    private QuartileEnum quartileIndex;
    private String jsImpressionId;
    private String webViewUrl;
    private boolean isNative;
    private float adWidth;
    private float adHeight;
    private String additionalParams;
    private String requestUrl;
    private String mainWindowName;
    private boolean javaScriptEnabled;

    /**
     * No method here assigns it, so it stays null; only setAdditionalParams reads it.
     */
    private String tagInfo;

    public float getAdHeight() {
        return this.adHeight;
    }

    public float getAdWidth() {
        return this.adWidth;
    }

    public String getAdditionalParams() {
        return this.additionalParams;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public long getAudioBucket() {
        return this.audioBucket;
    }

    public long[] getBuckets() {
        return this.buckets;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getImpressionId() {
        return this.impressionId;
    }

    public long getInitTimeMilliseconds() {
        return this.initTimeMilliseconds;
    }

    public String getJsImpressionId() {
        return this.jsImpressionId;
    }

    /**
     * Returns the total landscape accumulation, not the viewable one.
     */
    public long getLandscapeAccumulation() {
        return this.totalLandscapeAccumulation;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getMainWindowName() {
        return this.mainWindowName;
    }

    public long getMeasuredMilliseconds() {
        return this.measuredMilliseconds;
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Returns the total portrait accumulation, not the viewable one.
     */
    public long getPortraitAccumulation() {
        return this.totalPortraitAccumulation;
    }

    public int getQuarterNumber() {
        return this.quarterNumber;
    }

    public QuartileEnum getQuartile() {
        return this.quartileIndex;
    }

    public int getRequestId() {
        return this.requestId;
    }

    public RequestStatus getRequestStatus() {
        return this.requestStatus;
    }

    public RequestType getRequestType() {
        return this.type;
    }

    public String getRequestUrl() {
        return this.requestUrl;
    }

    public int getViewId() {
        return this.viewId;
    }

    public long getViewableLandscapeAccumulation() {
        return this.viewableLandscapeAccumulation;
    }

    public long getViewablePortraitAccumulation() {
        return this.viewablePortraitAccumulation;
    }

    public int getViewsFoundCount() {
        return this.viewsFoundCount;
    }

    public String getWebViewUrl() {
        return this.webViewUrl;
    }

    public boolean isJavaScriptEnabled() {
        return this.javaScriptEnabled;
    }

    public boolean isNative() {
        return this.isNative;
    }

    public void setAdHeight(float adHeight) {
        this.adHeight = adHeight;
    }

    public void setAdWidth(float adWidth) {
        this.adWidth = adWidth;
    }

    public void setAdditionalParams(String additionalParams) {
        // A null argument keeps the earlier value instead of clearing it, and so does a string
        // equal to tagInfo ignoring case. equalsIgnoreCase returns false for a null argument and
        // tagInfo stays null, so every non-null string is stored.
        if ((additionalParams == null) || (additionalParams.equalsIgnoreCase(this.tagInfo)))
            return;
        this.additionalParams = additionalParams;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAudioBucket(long audioBucket) {
        this.audioBucket = audioBucket;
    }

    public void setBuckets(long[] buckets) {
        this.buckets = buckets;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    public void setInitTimeMilliseconds(long initTimeMilliseconds) {
        this.initTimeMilliseconds = initTimeMilliseconds;
    }

    public void setJavaScriptEnabled(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
    }

    public void setJsImpressionId(String jsImpressionId) {
        this.jsImpressionId = jsImpressionId;
    }

    public void setLandscapeAccumulation(long totalLandscapeAccumulation) {
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMainWindowName(String mainWindowName) {
        this.mainWindowName = mainWindowName;
    }

    public void setMeasuredMilliseconds(long measuredMilliseconds) {
        this.measuredMilliseconds = measuredMilliseconds;
    }

    public void setNative(boolean isNative) {
        this.isNative = isNative;
    }

    /**
     * Stored as a plain int, with no range check.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPortraitAccumulation(long totalPortraitAccumulation) {
        this.totalPortraitAccumulation = totalPortraitAccumulation;
    }

    /**
     * Maps the bucket type to a quarter from 1 to 4. For example, MidQuartileVideoBuckets gives 2
     * and CompleteVideoBuckets gives 4. Any other constant falls to the default and gives 1, and a
     * null argument throws a NullPointerException at the switch.
     */
    public void setQuarterNumber(BucketsType bucketsType) {
        switch (bucketsType) {
        case FirstQuartileVideoBuckets:
            this.quarterNumber = 1;
            break;
        case MidQuartileVideoBuckets:
            this.quarterNumber = 2;
            break;
        case ThirdQuartileVideoBuckets:
            this.quarterNumber = 3;
            break;
        case CompleteVideoBuckets:
            this.quarterNumber = 4;
            break;
        // After this branch, an unlisted type cannot be told apart from FirstQuartileVideoBuckets.
        default:
            this.quarterNumber = 1;
            break;
        }
    }

    public void setQuartile(QuartileEnum quartileEnum) {
        this.quartileIndex = quartileEnum;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setRequestStatus(RequestStatus status) {
        this.requestStatus = status;
    }

    public void setRequestType(RequestType requestType) {
        this.type = requestType;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public void setViewableLandscapeAccumulation(long viewableLandscapeAccumulation) {
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
    }

    public void setViewablePortraitAccumulation(long viewablePortraitAccumulation) {
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
    }

    public void setViewsFoundCount(int viewsFoundCount) {
        this.viewsFoundCount = viewsFoundCount;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    /**
     * Send state of a record; the request classes start it at NotSent, and only setRequestStatus
     * changes it.
     */
    public enum RequestStatus {
        Failed,
        NotSent,
        Sent;

        private RequestStatus() {
        }
    }
}
