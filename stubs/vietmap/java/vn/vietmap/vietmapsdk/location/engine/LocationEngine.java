// Stand-in for the Vietmap map SDK: a source of location fixes. The app only passes it around;
// the navigation stand-in follows its fixes.
package vn.vietmap.vietmapsdk.location.engine;

import android.location.Location;
import android.os.Looper;

public interface LocationEngine {

    /** Delivers fixes to the callback on the looper until removeLocationUpdates. */
    void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback callback, Looper looper);

    void removeLocationUpdates(LocationEngineCallback callback);

    /** The latest known fix, or null. */
    Location getLastLocation();
}
