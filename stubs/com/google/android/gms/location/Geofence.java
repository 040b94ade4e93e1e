package com.google.android.gms.location;

/** Stand-in for Google Play services' Geofence: a circular region with the transitions to report. */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private final CircularGeofence geofence = new CircularGeofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            geofence.duration = durationMillis;
            return this;
        }

        public Geofence build() {
            // Only the request id is checked, and duration defaults to never expiring, whereas
            // Google's builder also throws when the region, transition types or expiration
            // duration were not set.
            if (geofence.requestId == null) throw new IllegalArgumentException("Request ID not set.");
            return geofence.copy();
        }
    }
}

/** The geofence a Builder makes, or one named in a transition intent (request id only). */
final class CircularGeofence implements Geofence {
    String requestId;
    double latitude;
    double longitude;
    float radius;
    int transitionTypes;
    long duration = NEVER_EXPIRE;

    CircularGeofence copy() {
        CircularGeofence copy = new CircularGeofence();
        copy.requestId = requestId;
        copy.latitude = latitude;
        copy.longitude = longitude;
        copy.radius = radius;
        copy.transitionTypes = transitionTypes;
        copy.duration = duration;
        return copy;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
