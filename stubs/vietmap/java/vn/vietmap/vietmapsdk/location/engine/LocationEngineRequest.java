// Stand-in for the Vietmap map SDK: how often a LocationEngine should deliver fixes. Only the
// interval is used (as the LocationManager's minimum time between fixes).
package vn.vietmap.vietmapsdk.location.engine;

public final class LocationEngineRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 0;

    private final long interval;

    private LocationEngineRequest(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }

    public static final class Builder {

        private final long interval;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setFastestInterval(long fastestInterval) {
            return this;
        }

        public Builder setPriority(int priority) {
            return this;
        }

        public LocationEngineRequest build() {
            return new LocationEngineRequest(interval);
        }
    }
}
