/*
 * Fetches traffic signs, cameras and construction sites around a point, merges them into
 * `MapObjectEntity` rows tagged with an `ObjectCategory`, and replaces the stored map objects with
 * them. The work runs on `AppDatabase.databaseWriteExecutor`, and the caller's `onFailure` is run
 * on that thread when any request fails.
 */
package com.bridador.data.repository;

import android.util.Log;

import com.bridador.api.BridaDorApi;
import com.bridador.data.local.AppDatabase;
import com.bridador.data.local.dao.MapObjectDao;
import com.bridador.data.local.entity.MapObjectEntity;
import com.bridador.data.local.entity.ObjectCategory;
import com.bridador.data.model.mapObject.CameraDto;
import com.bridador.data.model.mapObject.ConstructionSiteDto;
import com.bridador.data.model.mapObject.TrafficSignDto;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class MapObjectRepository {
    private static final String TAG = "MapObjectRepository";
    private final BridaDorApi api;
    private final MapObjectDao dao;

    public MapObjectRepository(BridaDorApi api, MapObjectDao dao) {
        this.api = api;
        this.dao = dao;
    }

    /**
     * `onFailure` is run without a null check, so callers must pass one.
     */
    public void syncNearbyObjects(double lat, double lng, double radiusKm, Runnable onFailure) {
        AppDatabase.databaseWriteExecutor.execute(() -> {
            try {
                Log.d(TAG, "Syncing map objects from server...");
                // The three requests run one after another. An exception in any of them skips the
                // rest, leaves the table untouched and reports a failure.
                Response<List<TrafficSignDto>> signResp = api.getNearbyTrafficSigns(lat, lng, radiusKm).execute();
                Response<List<CameraDto>> cameraResp = api.getNearbyCameras(lat, lng, radiusKm).execute();
                Response<List<ConstructionSiteDto>> constructionResp = api.getNearbyConstructionSites(lat, lng, radiusKm)
                        .execute();

                List<MapObjectEntity> entities = new ArrayList<>();

                if (signResp.isSuccessful() && signResp.body() != null) {
                    for (TrafficSignDto dto : signResp.body()) {
                        // A null sign value is stored as 0; otherwise it is converted with
                        // `intValue`.
                        int spdVal = (dto.value != null) ? dto.value.intValue() : 0;
                        entities.add(new MapObjectEntity(
                                dto.id, ObjectCategory.TRAFFIC_SIGN, dto.type, dto.latitude, dto.longitude,
                                dto.bearing, spdVal, null));
                    }
                }
                if (cameraResp.isSuccessful() && cameraResp.body() != null) {
                    for (CameraDto dto : cameraResp.body()) {
                        // Cameras keep their bearing and name but have a fixed type and value of
                        // 0.
                        entities.add(new MapObjectEntity(
                                dto.id, ObjectCategory.CAMERA, 0, dto.latitude, dto.longitude,
                                dto.bearing, 0, dto.name));
                    }
                }
                if (constructionResp.isSuccessful() && constructionResp.body() != null) {
                    for (ConstructionSiteDto dto : constructionResp.body()) {
                        // Construction sites get a fixed bearing of -1.0f instead of a bearing
                        // from the server, plus type 0, value 0 and their name.
                        entities.add(new MapObjectEntity(
                                dto.id, ObjectCategory.CONSTRUCTION_SITE, 0, dto.latitude, dto.longitude,
                                -1.0f, 0, dto.name));
                    }
                }

                // The table is replaced only when all three succeeded and at least one object
                // arrived. A failed one keeps the stored objects until the retry it leads to.
                if (!signResp.isSuccessful() || !cameraResp.isSuccessful() || !constructionResp.isSuccessful()) {
                    onFailure.run();
                    return;
                }
                // If all three requests succeed but return nothing, the stored objects are kept
                // and `onFailure` is not run.
                if (!entities.isEmpty()) {
                    dao.deleteAll();
                    dao.insertAll(entities);
                    Log.d(TAG, "Sync complete: " + entities.size() + " objects stored.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Sync failed: ", e);
                onFailure.run();
            }
        });
    }
}
