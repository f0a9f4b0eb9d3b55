package com.bridador.ui.warning;

import android.location.Location;
import android.util.Log;

import com.bridador.data.local.entity.RoadEntity;
import com.bridador.data.repository.RoadRepository;

import java.util.List;

/**
 * Refetches roads within 5 km of the car once it is more than 3 km from the last fetch point. The
 * first call always fetches.
 */
public class RoadSyncManager {

    private static final String TAG = "RoadSyncManager";

    private static final double ROAD_FETCH_RADIUS_KM = 5.0;
    /**
     * Khoảng cách tối thiểu (mét) phải di chuyển trước khi gọi API lấy roads mới.
     * Tránh gọi lặp lại khi xe đứng yên hoặc chỉ di chuyển nhỏ.
     */
    private static final float REFETCH_THRESHOLD_M = 3_000f;

    private final RoadRepository roadRepository;
    private final OnRoadsLoaded callback;

    private Location lastFetchedLocation = null;
    private volatile boolean isFetching = false;

    public interface OnRoadsLoaded {
        void onRoadsLoaded(List<RoadEntity> roads);
    }

    public RoadSyncManager(RoadRepository roadRepository, OnRoadsLoaded callback) {
        this.roadRepository = roadRepository;
        this.callback = callback;
    }

    /**
     * Kiểm tra vị trí hiện tại, nếu đã di chuyển đủ xa thì tải roads mới.
     * Dùng volatile flag, không lock.
     */
    public void checkAndFetchIfNeeded(Location currentLocation) {
        // While a sync is in flight, new locations are dropped instead of queued.
        if (isFetching) return;

        if (lastFetchedLocation != null) {
            float distMeters = currentLocation.distanceTo(lastFetchedLocation);
            // The comparison is negated so that a NaN distance also returns early.
            if (!(distMeters > REFETCH_THRESHOLD_M)) return;
        }

        // Stored before the call; a failed sync clears it, so the next scan tries again.
        lastFetchedLocation = currentLocation;
        isFetching = true;

        roadRepository.syncNearbyRoads(
                currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                ROAD_FETCH_RADIUS_KM,
                new RoadRepository.OnRoadsSyncedCallback() {
                    @Override
                    public void onSuccess(List<RoadEntity> roads) {
                        callback.onRoadsLoaded(roads);
                        isFetching = false;
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e(TAG, "Road sync failed: " + errorMessage);
                        lastFetchedLocation = null;
                        isFetching = false;
                    }
                });
    }

    /** Reset trạng thái đồng bộ. */
    public void reset() {
        // The next check then fetches immediately. A sync already in flight still delivers its
        // roads.
        lastFetchedLocation = null;
        isFetching = false;
    }
}
