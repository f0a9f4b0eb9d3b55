// Stand-in for Google Play services location: how often fused fixes are wanted. The minimum
// update interval defaults to the interval, as in the library.
package com.google.android.gms.location;

public final class LocationRequest {

    private final long minUpdateIntervalMillis;
    private final float minUpdateDistanceMeters;

    private LocationRequest(Builder builder) {
        this.minUpdateIntervalMillis = builder.minUpdateIntervalMillis >= 0
                ? builder.minUpdateIntervalMillis : builder.intervalMillis;
        this.minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public float getMinUpdateDistanceMeters() {
        return minUpdateDistanceMeters;
    }

    public static final class Builder {

        private final long intervalMillis;
        private long minUpdateIntervalMillis = -1;
        private float minUpdateDistanceMeters;

        /** The priority is not kept: fixes always come from the GPS provider. */
        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
            this.minUpdateDistanceMeters = minUpdateDistanceMeters;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
