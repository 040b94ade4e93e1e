/*
 * Scope of a StateEvent: a geofenced region or a sighted beacon.
 */
package com.garrotor.advert.adattribution;

enum EventScope {
    REGION, BEACON
}
