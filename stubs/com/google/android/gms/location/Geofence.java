// Stand-in for Google Play services geofencing (a device service of Google Play services, which these
// machines lack): a circular region whose entry the app wants to hear of.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    long getExpirationTime();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * This stub's build checks nothing, so a missing request id, region, transition types or
         * expiration still gives a Geofence, whereas the Play services builder throws for these.
         */
        public Geofence build() {
            final String id = requestId;
            final double lat = latitude;
            final double lng = longitude;
            final float r = radius;
            final int types = transitionTypes;
            final long expirationTime = expirationDuration < 0 ? -1L : System.currentTimeMillis() + expirationDuration;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public double getLatitude() {
                    return lat;
                }

                @Override
                public double getLongitude() {
                    return lng;
                }

                @Override
                public float getRadius() {
                    return r;
                }

                @Override
                public int getTransitionTypes() {
                    return types;
                }

                @Override
                public long getExpirationTime() {
                    return expirationTime;
                }
            };
        }
    }
}
