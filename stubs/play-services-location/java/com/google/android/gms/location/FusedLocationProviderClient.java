// Stand-in for Google Play services location: the fused location client, which needs Google Play
// services. This one is backed by Android's LocationManager (GPS provider); under Robolectric,
// ShadowLocationManager's simulateLocation / setLocation feed it. Tasks complete at once and
// their listeners run on the main thread (the tasks library's default executor).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Delivers each GPS fix as a one-fix LocationResult on the looper, no more often than the
     * request's minimum update interval and distance. A callback already registered is replaced.
     * Throws SecurityException without location permission, as the library does.
     */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                                          Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getMinUpdateIntervalMillis(), request.getMinUpdateDistanceMeters(), listener, looper);
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    /** The GPS provider's last known fix, or null. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
