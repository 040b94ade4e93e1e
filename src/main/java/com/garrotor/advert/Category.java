package com.garrotor.advert;

/**
 * Content category of the page that shows an ad; sent to the ad server with each request.
 */
public enum Category {
    NEWS_AND_INFORMATION
}
