/*
 * Told when a GeofenceRegistrar add or remove call throws, along with which operation it was.
 */
package com.garrotor.advert.adattribution;

interface GeofenceOperationListener {
    void onError(GeofenceRegistrar.GeofenceOperation operation, Exception error);
}
