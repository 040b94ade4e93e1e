package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.threads.ViewabilityThread;

/**
 * Builders return the request URL as a String; view geometry is passed as x, y, width and height
 * longs, with latitude and longitude as doubles.
 */
public interface RequestUrlBuilder {
    String buildPauseUrl(String eventString, String sessionId, double latitude, double longitude, long viewX, long viewY, long viewWidth, long viewHeight);

    /**
     * Unlike buildBucketsUrl, this also carries adView, a duration and the session id.
     */
    String buildVideoBucketsUrl(String eventString, int adView, long timestamp, long[] buckets, long duration, String sessionId, double latitude, double longitude, long viewX, long viewY, long viewWidth, long viewHeight);

    String buildMuteUrl(String eventString, String sessionId, double latitude, double longitude, long viewX, long viewY, long viewWidth, long viewHeight);

    String buildStartUrl(String eventString, String sessionId, double latitude, double longitude, long viewX, long viewY, long viewWidth, long viewHeight);

    /**
     * Visit and sync URLs take no view geometry.
     */
    String buildVisitUrl(String eventString, String impressionId, String pluginType, int sourceId, boolean isVideo, double latitude, double longitude, String sessionId);

    String buildViewedUrl(String eventString, long timestamp, long viewedTime, double latitude, double longitude, long viewX, long viewY, long viewWidth, long viewHeight, boolean isVideo);

    String buildViewedQuartileUrl(String eventString, long timestamp, long viewedTime, double latitude, double longitude, long viewX, long viewY, long viewWidth, long viewHeight, boolean isVideo, ViewabilityThread.QuartileEnum quartileEnum);

    void setBootstrapData(BootstrapData bootstrapData);

    String buildSyncUrl(String eventString, String sessionId, double latitude, double longitude);

    String buildBootstrapUrl(String impressionId);

    /**
     * Error URLs carry the message and location but no session id or geometry.
     */
    String buildErrorUrl(String eventString, long timestamp, String errorMessage, double latitude, double longitude);

    String buildBucketsUrl(String eventString, long timestamp, long[] buckets, double latitude, double longitude, long viewX, long viewY, long viewWidth, long viewHeight);

    String buildMeasuredUrl(String eventString, float screenWidth, float screenHeight, String sessionId, long timestamp, double latitude, double longitude, long viewX, long viewY, long viewWidth, long viewHeight);

    void fetchAdvertising();
}
