// Stand-in for the Vietmap map SDK: receives the fixes of a LocationEngine.
package vn.vietmap.vietmapsdk.location.engine;

import android.location.Location;

public interface LocationEngineCallback {
    void onLocationChanged(Location location);
}
