/*
 * Defines how each tracking call's request URL is built as a String from an impression id or API
 * key. Most of the calls also take longitude and latitude, and many take four time accumulations
 * split into viewable and total, portrait and landscape. BootstrapData is handed over separately
 * through setBootstrapData rather than passed to each builder. fetchAdvertising takes no arguments
 * and returns nothing.
 */
package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.threads.ViewabilityThread;

/**
 * Builders return the request URL as a String; the viewable and total portrait and landscape times
 * are passed as longs, with longitude and latitude as doubles.
 */
public interface RequestUrlBuilder {
    /**
     * Pause, mute and start share the same parameter list, so the same values can be passed to
     * each.
     */
    String buildPauseUrl(String impressionId, String additionalParams, double longitude, double latitude, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    /**
     * Unlike buildBucketsUrl, this also carries the quarter number, the audio bucket and the additional params.
     */
    String buildVideoBucketsUrl(String impressionId, int quarterNumber, long measuredMilliseconds, long[] buckets, long audioBucket, String additionalParams, double longitude, double latitude, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    String buildMuteUrl(String impressionId, String additionalParams, double longitude, double latitude, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    String buildStartUrl(String impressionId, String additionalParams, double longitude, double latitude, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    /**
     * Visit and sync URLs take no accumulations.
     */
    String buildVisitUrl(String apiKey, String webViewUrl, String mainWindowName, int viewsFoundCount, boolean javaScriptEnabled, double longitude, double latitude, String additionalParams);

    /**
     * Viewed URLs take the init time and measured milliseconds plus an isNative flag; the quartile
     * variant below adds a ViewabilityThread.QuartileEnum.
     */
    String buildViewedUrl(String impressionId, long initTimeMilliseconds, long measuredMilliseconds, double longitude, double latitude, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, boolean isNative);

    String buildViewedQuartileUrl(String impressionId, long initTimeMilliseconds, long measuredMilliseconds, double longitude, double latitude, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, boolean isNative, ViewabilityThread.QuartileEnum quartileEnum);

    /**
     * Returns nothing; BootstrapData is given here instead of as a parameter to each build method.
     */
    void setBootstrapData(BootstrapData bootstrapData);

    /**
     * Sync takes both impressionId and jsImpressionId with the location, and no accumulations or
     * additional params.
     */
    String buildSyncUrl(String impressionId, String jsImpressionId, double longitude, double latitude);

    /**
     * Bootstrap takes only the API key, with no location or impression id.
     */
    String buildBootstrapUrl(String apiKey);

    /**
     * Error URLs carry the message and location but no accumulations.
     */
    String buildErrorUrl(String impressionId, long measuredMilliseconds, String errorMessage, double longitude, double latitude);

    /**
     * Buckets come as a long array with the measured milliseconds and no additional params.
     */
    String buildBucketsUrl(String impressionId, long measuredMilliseconds, long[] buckets, double longitude, double latitude, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    /**
     * Measured URLs also take the ad's width and height as floats.
     */
    String buildMeasuredUrl(String impressionId, float adWidth, float adHeight, String additionalParams, long measuredMilliseconds, double longitude, double latitude, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation);

    void fetchAdvertising();
}
