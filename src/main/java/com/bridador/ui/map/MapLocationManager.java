/*
 * Wraps the fused location provider for a map fragment by asking for location permission, checking
 * device location settings and streaming filtered positions to a LocationStateListener.
 * requestLocationPermission either continues at once or goes through the permission launcher, and
 * both paths reach ensureGpsAndStart. That method reports readiness directly, or shows the system
 * settings dialog whose result arrives through gpsResolutionLauncher. startFusedLocationTracking
 * is a separate call and only acts once fine permission is held. The tracking callback,
 * stopFusedLocationTracking and isLocationValid share the active flag, the last accepted fix and
 * the Kalman filter, and stopping resets all three.
 */
package com.bridador.ui.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class MapLocationManager {

    /**
     * Fixes with no reported accuracy, or with an accuracy radius above this many metres, are
     * rejected before any other check.
     */
    private static final float MAX_ACCURACY_METERS = 50f;
    /**
     * Age is measured against System.currentTimeMillis, so a device clock that is far off shifts
     * which fixes count as stale.
     */
    private static final long MAX_LOCATION_AGE_MS = 10_000;   // Bỏ qua vị trí cũ hơn 10s
    /**
     * Compared with the speed implied by two consecutive accepted fixes, not with the speed the
     * fix itself reports.
     */
    private static final float MAX_SPEED_MS = 80f;             // Bỏ qua > 288 km/h

    private final Fragment fragment;
    private final LocationStateListener listener;
    private final FusedLocationProviderClient fusedLocationClient;

    private final ActivityResultLauncher<String[]> locationPermissionLauncher;
    private final ActivityResultLauncher<IntentSenderRequest> gpsResolutionLauncher;

    /**
     * Stops a second start from registering another callback; only stopFusedLocationTracking
     * clears it.
     */
    private boolean fusedTrackingActive = false;
    private LocationCallback fusedLocationCallback;
    /**
     * Reference point for the speed check; while null, the next fix that passes accuracy and age
     * is accepted without a speed test.
     */
    private Location lastAcceptedLocation = null;
    private final GpsKalmanFilter kalmanFilter = new GpsKalmanFilter();

    /**
     * registerForActivityResult must run before the fragment is started, so this object has to be
     * built while the fragment is being created.
     */
    public MapLocationManager(Fragment fragment, LocationStateListener listener) {
        this.fragment = fragment;
        this.listener = listener;
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(fragment.requireActivity());

        // Khởi tạo trình xử lý kết quả Cấp quyền
        locationPermissionLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // Only the fine permission decides the outcome, so a user who grants coarse
                    // location alone gets the error message.
                    Boolean fineLocationGranted = permissions.getOrDefault(
                            Manifest.permission.ACCESS_FINE_LOCATION, false);
                    if (fineLocationGranted != null && fineLocationGranted) {
                        ensureGpsAndStart();
                    } else {
                        listener.onLocationError("BridaDor cần quyền vị trí để có thể dẫn đường cho bạn!");
                    }
                }
        );

        // Khởi tạo trình xử lý kết quả Bật GPS
        gpsResolutionLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    // Readiness is reported as soon as the user accepts the dialog, without
                    // checking the settings a second time.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        listener.onLocationReadyToActivate();
                    } else {
                        listener.onLocationError("Vui lòng bật GPS để dùng tính năng định vị!");
                    }
                }
        );
    }

    public void requestLocationPermission() {
        if (hasLocationPermission()) {
            ensureGpsAndStart();
        } else {
            locationPermissionLauncher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    /**
     * Coarse-only access counts as no permission here, so callers go back to the permission prompt
     * in that case.
     */
    public boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(fragment.requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void ensureGpsAndStart() {
        // Used only to describe the needs of the settings check (high accuracy, 3 s); tracking
        // builds its own request.
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 3000).build();

        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .setAlwaysShow(true)
                .build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(fragment.requireActivity());
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(settingsRequest);

        task.addOnSuccessListener(response -> listener.onLocationReadyToActivate());

        // A resolvable failure opens the system dialog, and its outcome comes back through
        // gpsResolutionLauncher. Any other failure asks the user to turn location on by hand.
        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(
                            ((ResolvableApiException) e).getResolution()).build();
                    gpsResolutionLauncher.launch(intentSenderRequest);
                } catch (Exception ex) {
                    listener.onLocationError("Lỗi hệ thống: Không thể mở hộp thoại GPS.");
                }
            } else {
                listener.onLocationError("Không thể kích hoạt GPS. Vui lòng bật thủ công trong Cài đặt.");
            }
        });
    }

    /**
     * Runs three checks in order: accuracy, age, then implied speed. Example: the last accepted
     * fix is 2000 ms older and 200 m away, giving 100 m/s, which is rejected; at 150 m it gives 75
     * m/s, which passes. When dt is zero or negative the speed test is skipped.
     */
    private boolean isLocationValid(Location loc) {
        if (!loc.hasAccuracy() || loc.getAccuracy() > MAX_ACCURACY_METERS) return false;
        if (System.currentTimeMillis() - loc.getTime() > MAX_LOCATION_AGE_MS) return false;
        if (lastAcceptedLocation != null) {
            long dt = loc.getTime() - lastAcceptedLocation.getTime();
            if (dt > 0) {
                float dist = lastAcceptedLocation.distanceTo(loc);
                float speedMs = dist / (dt / 1000f);
                if (speedMs > MAX_SPEED_MS) return false;
            }
        }
        return true;
    }

    public void startFusedLocationTracking() {
        if (fusedTrackingActive || !hasLocationPermission()) return;
        fusedTrackingActive = true;

        // Asks for updates every 2 s but allows them as often as every 1 s, and only after 10 m of
        // movement.
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 2000)
                .setMinUpdateIntervalMillis(1000)
                .setMinUpdateDistanceMeters(10)
                .build();

        fusedLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult result) {
                // Only the newest location in a batch is considered, so earlier fixes in the same
                // result are dropped.
                Location location = result.getLastLocation();
                if (location == null || !isLocationValid(location)) return;
                // The raw fix, not the filtered one, becomes the speed reference, so gating always
                // compares unfiltered positions.
                lastAcceptedLocation = location;
                Location filtered = kalmanFilter.process(location);
                listener.onLocationUpdated(filtered);
            }
        };

        // Callbacks run on the main looper, so the fields they touch are only changed on the main
        // thread.
        fusedLocationClient.requestLocationUpdates(request, fusedLocationCallback, Looper.getMainLooper());
    }

    /**
     * Can be called when tracking never started, since removal is skipped without a callback. The
     * next start then begins with no speed reference and a fresh filter.
     */
    public void stopFusedLocationTracking() {
        if (fusedLocationClient != null && fusedLocationCallback != null) {
            fusedLocationClient.removeLocationUpdates(fusedLocationCallback);
        }
        fusedTrackingActive = false;
        lastAcceptedLocation = null;
        kalmanFilter.reset();
    }

    // === GET LAST KNOWN LOCATION ===
    public void getLastLocation(OnSuccessListener<Location> onSuccess,
                                 @Nullable OnFailureListener onFailure) {
        // Without fine permission this returns without calling either listener.
        if (!hasLocationPermission()) return;
        Task<Location> task = fusedLocationClient.getLastLocation();
        task.addOnSuccessListener(onSuccess);
        if (onFailure != null) {
            task.addOnFailureListener(onFailure);
        }
    }

    // === GPS STATUS CHECK ===
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) fragment.requireContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // Network location alone also counts as enabled.
        return lm != null && (
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
