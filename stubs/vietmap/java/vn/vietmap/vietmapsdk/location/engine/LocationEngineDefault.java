// Stand-in for the Vietmap map SDK: the default LocationEngine, fed by Android's LocationManager
// (GPS provider), as on a phone. Under Robolectric, ShadowLocationManager's simulateLocation /
// setLocation feed it.
package vn.vietmap.vietmapsdk.location.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Each getDefaultLocationEngine call makes a new engine on the application context's
 * LocationManager. Each callback keeps at most one GPS listener, so a second request with the same
 * callback replaces the first. Without location permission, a request is logged and not kept, and
 * getLastLocation returns null.
 */
public final class LocationEngineDefault {

    public static final LocationEngineDefault INSTANCE = new LocationEngineDefault();

    private LocationEngineDefault() {}

    public LocationEngine getDefaultLocationEngine(Context context) {
        return new AndroidLocationEngine((LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    private static final class AndroidLocationEngine implements LocationEngine {

        private static final String TAG = "LocationEngine";

        private final LocationManager locationManager;
        private final Map<LocationEngineCallback, LocationListener> listeners = new HashMap<>();

        AndroidLocationEngine(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        @Override
        public synchronized void requestLocationUpdates(LocationEngineRequest request,
                                                        LocationEngineCallback callback, Looper looper) {
            // A second request with the same callback replaces the first.
            removeLocationUpdates(callback);
            LocationListener listener = callback::onLocationChanged;
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        request.getInterval(), 0f, listener, looper);
                listeners.put(callback, listener);
            } catch (SecurityException e) {
                Log.w(TAG, "No location permission", e);
            }
        }

        @Override
        public synchronized void removeLocationUpdates(LocationEngineCallback callback) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) locationManager.removeUpdates(listener);
        }

        @Override
        public Location getLastLocation() {
            try {
                return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                return null;
            }
        }
    }
}
