// Stand-in for the Vietmap map SDK: what the location component is activated with. Only the
// engine is kept; the component reads its last fix.
package vn.vietmap.vietmapsdk.location;

import android.content.Context;

import vn.vietmap.vietmapsdk.location.engine.LocationEngine;
import vn.vietmap.vietmapsdk.location.engine.LocationEngineRequest;
import vn.vietmap.vietmapsdk.maps.Style;

/**
 * Keeps only the engine: the context, style and request given to the builder are dropped here,
 * unlike the SDK's options, which keep them.
 */
public final class LocationComponentActivationOptions {

    private final LocationEngine locationEngine;

    private LocationComponentActivationOptions(LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder();
    }

    public LocationEngine locationEngine() {
        return locationEngine;
    }

    public static final class Builder {

        private LocationEngine locationEngine;

        private Builder() {}

        public Builder locationEngine(LocationEngine locationEngine) {
            this.locationEngine = locationEngine;
            return this;
        }

        public Builder locationEngineRequest(LocationEngineRequest request) {
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(locationEngine);
        }
    }
}
