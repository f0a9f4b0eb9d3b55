package com.bridador.data.repository;

import android.util.Log;

import androidx.annotation.Nullable;

import com.bridador.api.BridaDorApi;
import com.bridador.data.local.AppDatabase;
import com.bridador.data.local.dao.RoadDao;
import com.bridador.data.local.entity.RoadEntity;
import com.bridador.data.model.road.RoadDto;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Repository quản lý việc đồng bộ và truy xuất dữ liệu đường bộ.
 */
public class RoadRepository {

    private static final String TAG = "RoadRepository";

    private final BridaDorApi api;
    private final RoadDao dao;

    public RoadRepository(BridaDorApi api, RoadDao dao) {
        this.api = api;
        this.dao = dao;
    }

    /**
     * Callback nhận kết quả đồng bộ dữ liệu đường.
     */
    public interface OnRoadsSyncedCallback {
        void onSuccess(List<RoadEntity> roads);

        void onError(String message);
    }

    /**
     * Tải dữ liệu đường xung quanh tọa độ người dùng từ API về Room.
     *
     * @param lat      vĩ độ hiện tại
     * @param lng      kinh độ hiện tại
     * @param radiusKm bán kính tìm kiếm (Km)
     * @param listener callback nhận kết quả lấy đường
     */
    public void syncNearbyRoads(double lat, double lng, double radiusKm, @Nullable OnRoadsSyncedCallback listener) {
        // The listener is called on the database executor thread, not the main thread.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            try {
                Response<List<RoadDto>> response = api.getNearbyRoads(lat, lng, radiusKm).execute();
                if (response.isSuccessful() && response.body() != null) {
                    List<RoadDto> roads = response.body();
                    List<RoadEntity> entities = new ArrayList<>(roads.size());

                    for (RoadDto road : roads) {
                        RoadEntity entity = new RoadEntity();
                        // Only the id, both speed limits and the coordinate JSON are copied from
                        // the DTO.
                        entity.id = road.id;
                        entity.maxSpeed = road.maxSpeed;
                        entity.maxSpeedMotorcycle = road.maxSpeedMotorcycle;
                        entity.coordinatesJson = road.coordinatesJson;
                        entities.add(entity);
                    }

                    // Xóa các bản ghi đường cũ và cập nhật dữ liệu mới
                    dao.deleteAllRoads();
                    dao.insertAll(entities);

                    // The listener receives rows re-read from Room after the insert rather than
                    // the built list. A successful empty response therefore yields an empty table
                    // and an empty list.
                    List<RoadEntity> finalRoads = dao.getAllRoads();
                    Log.d(TAG, "Đồng bộ đường thành công: " + finalRoads.size() + " đường quanh (" + lat + ", " + lng + ")");

                    if (listener != null) {
                        listener.onSuccess(finalRoads);
                    }
                } else {
                    // A failed response keeps the previously stored roads.
                    String errMsg = "API lấy đường thất bại: HTTP " + response.code();
                    Log.e(TAG, errMsg);
                    if (listener != null) {
                        listener.onError(errMsg);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Lỗi khi tải dữ liệu đường từ API", e);
                if (listener != null) {
                    // getMessage() may be null, so onError can receive null.
                    listener.onError(e.getMessage());
                }
            }
        });
    }
}
