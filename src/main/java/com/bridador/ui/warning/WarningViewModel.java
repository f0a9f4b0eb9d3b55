package com.bridador.ui.warning;

import android.content.SharedPreferences;
import android.location.Location;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.local.AppDatabase;
import com.bridador.data.local.dao.MapObjectDao;
import com.bridador.data.local.entity.MapObjectEntity;
import com.bridador.data.repository.MapObjectRepository;
import com.bridador.data.repository.RoadRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages warning state and speed-limit data for the active ride session.
 *
 * <h3>Architecture</h3>
 * The heavy lifting is delegated to collaborators:
 * <ul>
 *   <li>{@link SpeedWarningEngine} — road matching and road speed limits.</li>
 *   <li>{@link WarningStateMachine} — stateful speed-suggestion and warning-selection logic;
 *       no Android dependencies so it runs on the background thread.</li>
 *   <li>{@link RoadSyncManager} — fetches road data and reloads it into the engine.</li>
 * </ul>
 *
 * <h3>What the ViewModel does</h3>
 * <ul>
 *   <li>Syncs map objects around the current position after moving more than
 *       {@value #RESYNC_THRESHOLD_KM} km.</li>
 *   <li>Per-location-update: query the DB for the nearby box and call
 *       {@link WarningStateMachine#scan} to locate the warning object and emit:
 *       <ul>
 *         <li>{@code LiveData<WarningEvent> currentWarning} — the object to display (or null if no warning should be shown).</li>
 *         <li>{@code LiveData<Integer> currentMaxSpeedLimit} — the speed suggestion.</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public class WarningViewModel extends ViewModel {

    private static final String TAG             = "WarningVM";

    /**
     * Re-syncing at half the sync radius keeps the car at least 25 km inside the last synced area.
     */
    private static final float SYNC_RADIUS_KM           = 50.0f;  // fetch map objects within 50 km
    /** Re-sync map objects after moving more than this distance from the last sync point. */
    private static final float RESYNC_THRESHOLD_KM      = 25.0f;  // re-sync threshold

    // Wrapper class to push a warning to the UI and the TTS player
    public static class WarningEvent {
        public final MapObjectEntity entity;
        public final double distanceKm;

        public WarningEvent(MapObjectEntity entity, double distanceKm) {
            this.entity = entity;
            this.distanceKm = distanceKm;
        }
    }

    public final MutableLiveData<WarningEvent> currentWarning        = new MutableLiveData<>();
    public final MutableLiveData<Integer>      currentMaxSpeedLimit   = new MutableLiveData<>(0);
    public final MutableLiveData<Integer>      currentSpeed           = new MutableLiveData<>(0);

    private Location lastScannedLocation = null;
    /** Center of the last bounding-box query that filled {@link #cachedNearbyObjects}. */
    private Location cacheCenterLocation = null;
    /**
     * Location at which the most recent map-object sync was made.
     * - null: sync has never been performed → must perform sync.
     * - Non-null: sync again only when the driver is more than
     *   {@value #RESYNC_THRESHOLD_KM} km away from it.
     */
    private volatile Location lastSyncLocation = null;

    /**
     * Bearing used to determine the driving direction.
     * Updated only when {@code location.hasBearing() == true}.
     * Until a bearing is known the value is {@code -1f} and the scan is skipped.
     */
    private float lastKnownBearing = -1f;

    private List<MapObjectEntity> cachedNearbyObjects = new ArrayList<>();

    private final WarningStateMachine stateMachine = new WarningStateMachine();

    private SpeedWarningEngine speedWarningEngine;

    private boolean isMotorcycleMode = false;
    private volatile boolean isCleared = false;

    private RoadSyncManager roadSyncManager;

    private final MapObjectRepository mapObjectRepository;

    private final MapObjectDao mapObjectDao;

    private final RoadRepository roadRepository;

    private final SharedPreferences prefs;


    /**
     * Warning distance in km (threshold for firing a warning).
     * Set from {@link #setWarningDistanceMeters(int)}.
     */
    private double warningRadiusKm = 0.3; // default 300 m

    /**
     * Updates the warning distance threshold.
     *
     * @param meters distance in metres (e.g. 300)
     */
    public void setWarningDistanceMeters(int meters) {
        // 300 m becomes 0.3 km; 0 or negative values leave no object in range.
        this.warningRadiusKm = meters / 1000.0;
    }

    public WarningViewModel(MapObjectRepository mapObjectRepository,
                            MapObjectDao mapObjectDao,
                            RoadRepository roadRepository,
                            SharedPreferences prefs) {
        this.mapObjectRepository = mapObjectRepository;
        this.mapObjectDao  = mapObjectDao;
        this.roadRepository = roadRepository;
        this.prefs = prefs;
    }

    public void initSpeedEngine() {
        if (speedWarningEngine == null) {
            speedWarningEngine = new SpeedWarningEngine();
            // The vehicle mode is read from preferences only when the engine is first created.
            // Later changes arrive through setVehicleMode.
            isMotorcycleMode = "motorcycle".equals(prefs.getString("pref_vehicle_mode", "car"));
            speedWarningEngine.setVehicleMode(isMotorcycleMode);
        }
        if (roadSyncManager == null) {
            // onCleared() nulls the engine, so the callback checks it before reloading.
            roadSyncManager = new RoadSyncManager(roadRepository, data -> {
                if (speedWarningEngine != null) speedWarningEngine.reloadMapData(data);
            });
        }
    }

    public SpeedWarningEngine getSpeedWarningEngine() {
        return speedWarningEngine;
    }

    /**
     * Updates the vehicle mode of the speed engine.
     *
     * @param isMotorcycle true = motorcycle mode, false = car mode
     */
    public void setVehicleMode(boolean isMotorcycle) {
        this.isMotorcycleMode = isMotorcycle;
        if (speedWarningEngine != null) {
            speedWarningEngine.setVehicleMode(isMotorcycle);
        }
    }

    /**
     * Syncs map-object data when the driver has traveled more than {@value #RESYNC_THRESHOLD_KM} km
     * since the last sync (or no sync was done yet). Fetches objects within
     * {@value #SYNC_RADIUS_KM} km and clears the nearby cache.
     *
     * @param location current location
     */
    public void checkAndSyncDataIfNeeded(Location location) {
        // A latitude of exactly 0 is treated as no fix, so points on the equator are skipped too.
        if (location == null || location.getLatitude() == 0) return;

        // Re-sync only when more than 25 km has been traveled
        if (lastSyncLocation != null
                && location.distanceTo(lastSyncLocation) <= RESYNC_THRESHOLD_KM * 1000) {
            return; // still within synced area
        }
        // Recorded before the request is issued, so the next fix inside 25 km does not trigger
        // another sync; a failed sync clears it, so the next fix tries again.
        lastSyncLocation = location;

        mapObjectRepository.syncNearbyObjects(location.getLatitude(), location.getLongitude(),
                SYNC_RADIUS_KM, () -> lastSyncLocation = null);

        // Clear cache so the next scanForWarnings re-queries Room. Both are reset together on the
        // background thread, after the sync queued there has written, so a scan never sees them
        // change midway and none refills the cache from before the sync.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            cachedNearbyObjects = new ArrayList<>();
            cacheCenterLocation = null;
        });
    }

    /**
     * Computes a warning for the current location then offloads heavy work to
     * databaseWriteExecutor:
     * <ul>
     *   <li>Queries Room for objects in a ~2 km bounding box, refreshed after moving more than 1 km.</li>
     *   <li>Evaluates the warning logic against the cached list and recalculates the speed limit.</li>
     * </ul>
     *
     * Skipped while no bearing is known or if the distance travelled is less than 15 m.
     *
     * @param location current GPS location (may be null)
     */
    public void scanForWarnings(Location location) {
        if (location == null || location.getLatitude() == 0) return;

        if (location.hasBearing()) {
            // The last known bearing is kept across fixes without one. It stays -1 only until the
            // first fix that has a bearing.
            lastKnownBearing = location.getBearing();
        }
        // Bearing is unknown (-1f) — direction is required for the scan.
        if (lastKnownBearing < 0f) return;

        if (lastScannedLocation != null
                && location.distanceTo(lastScannedLocation) < 15f) {
            return; // moved less than 15 m → skip
        }
        // Updated before the background work runs, so fixes arriving meanwhile are measured from
        // this point.
        lastScannedLocation = location;

        if (roadSyncManager != null) {
            roadSyncManager.checkAndFetchIfNeeded(location);
        }

        // Heavy-work offloading: Room.getObjectsInBoundingBox + repeated haversineKm ops.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            // Check isCleared first — onCleared() may have released the cached state.
            if (isCleared) return;

            final double     lat     = location.getLatitude();
            final double     lng     = location.getLongitude();
            // lastKnownBearing is read when the task runs, so it may come from a fix newer than
            // location.
            final float      bearing = lastKnownBearing;

            // Query the DB for objects within a 2 km bounding box when the cache is cold
            // or the car has moved more than 1 km from its center.
            if (cacheCenterLocation == null || location.distanceTo(cacheCenterLocation) > 1000f) {
                // One degree of latitude is about 111 km, so 2 km is about 0.018 degrees.
                // Longitude degrees shrink by cos(lat): at 60 degrees, lngDelta is about 0.036
                // degrees.
                final double latDelta = 2.0 / 111.0;
                final double cosLat   = Math.cos(Math.PI * lat / 180.0);
                final double lngDelta = 2.0 / (111.0 * cosLat);
                // The box reaches 2 km from its center and is refreshed after 1 km. The car
                // therefore always has at least 1 km of coverage on each axis, more than the
                // warning radius.
                cachedNearbyObjects = mapObjectDao.getObjectsInBoundingBox(
                        lat - latDelta, lat + latDelta,
                        lng - lngDelta, lng + lngDelta);
                cacheCenterLocation = location;
            }

            // ── State machine scan ────────────────────────────────────────────────
            // Read once: onCleared() may release the list meanwhile.
            final List<MapObjectEntity> nearby = cachedNearbyObjects;
            if (nearby == null) return;
            WarningStateMachine.ScanResult result = stateMachine.scan(
                    lat, lng, bearing, nearby, warningRadiusKm);

            // - If an object should appear: post WarningEvent
            // - If no warning should appear:   post null to clear it
            currentWarning.postValue(result.activeWarning != null
                    ? new WarningEvent(result.activeWarning, result.distanceKm)
                    : null);
            // Posted only when a state sign was processed in this scan. recalculateSpeedLimit may
            // post again afterwards from the updated state.
            if (result.newSpeedLimit != null) {
                currentMaxSpeedLimit.postValue(result.newSpeedLimit);
            }

            // Queued as its own task; its post reflects the state machine after this scan's sign
            // changes.
            recalculateSpeedLimit(location, bearing);
        });
    }

    /**
     * Runs the speed-suggestion flow (road match + state machine) on the background thread.
     * Value posted to currentMaxSpeedLimit:
     * <ul>
     *   <li>Road matched → effective speed limit from {@link WarningStateMachine}, or -1 in
     *       motorcycle mode when the matched road has speed limit 0.</li>
     *   <li>No match for more than 3 seconds → fallback speed (50 in a populated area, otherwise 0);
     *       within the grace period nothing is posted.</li>
     * </ul>
     */
    private void recalculateSpeedLimit(Location location, float bearingDeg) {
        // The engine is null before initSpeedEngine() and after onCleared().
        if (location == null || speedWarningEngine == null) return;

        AppDatabase.databaseWriteExecutor.execute(() -> {
            // Race condition guard: the ViewModel could be cleared while waiting in the queue, or
            // while this runs, so the engine is read once.
            final SpeedWarningEngine engine = speedWarningEngine;
            if (isCleared || engine == null) return;

            final double lat = location.getLatitude();
            final double lng = location.getLongitude();

            SpeedWarningEngine.MatchResult match =
                    engine.matchRoad(lat, lng, bearingDeg);

            if (match != null) {
                // Road matched → apply the match result (update speed)
                stateMachine.applyRoadMatch(match);
                
                // Motorcycle mode + road speed limit 0 → post -1
                if (isMotorcycleMode && match.speedLimit == 0) {
                    // Posting -1 distinguishes motorcycle mode on a road with limit 0. The state
                    // machine is still updated first.
                    currentMaxSpeedLimit.postValue(-1);
                } else {
                    currentMaxSpeedLimit.postValue(stateMachine.getEffectiveSpeedLimit());
                }
            } else {
                // No road matched
                int result = stateMachine.applyNoMatch(System.currentTimeMillis());
                // result == -1 → still within grace period; keep the current speed
                if (result >= 0) {
                    // 0 is posted as well, clearing any shown limit outside a populated area.
                    currentMaxSpeedLimit.postValue(result);
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Set before references are dropped, so queued tasks that check it return before touching
        // them.
        isCleared = true;

        // Drop references so still-queued Runnables on databaseWriteExecutor do no work.
        speedWarningEngine = null;
        cachedNearbyObjects = null;
        
        stateMachine.reset(); // cleanup WarningStateMachine

        if (roadSyncManager != null) {
            roadSyncManager.reset();
            roadSyncManager = null;
        }
    }
}
