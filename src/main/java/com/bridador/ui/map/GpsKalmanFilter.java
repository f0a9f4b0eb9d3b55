package com.bridador.ui.map;

import android.location.Location;

/**
 * Bộ lọc Kalman 1D đơn giản cho vị trí GPS.
 * Làm mượt vị trí dựa trên độ chính xác của từng điểm đo.
 */
public class GpsKalmanFilter {
    // Tham số nhiễu quá trình (Process Noise) - m/s
    private static final float Q_METERS_PER_SECOND = 3f;

    /**
     * One variance is shared by lat and lng. It is kept in square metres from accuracy, while the
     * coordinates move in degrees, and the two meet only through the unitless gain.
     */
    private double lat;
    private double lng;
    private long lastTimeMs = -1;
    /**
     * A negative value marks the filter as uninitialised.
     */
    private double variance = -1; // P matrix - phương sai ước lượng

    public GpsKalmanFilter() {}

    /**
     * Only the flags are reset. The next fix then overwrites lat and lng.
     */
    public void reset() {
        variance = -1;
        lastTimeMs = -1;
    }

    /**
     * Xử lý lọc một tọa độ raw GPS.
     * @param rawLocation Tọa độ gốc từ GPS.
     * @return Đối tượng Location mới đã được làm mượt, hoặc chính điểm gốc ở lần đầu.
     */
    public Location process(Location rawLocation) {
        // A fix without accuracy is treated as 50 m.
        float accuracy = rawLocation.hasAccuracy() ? rawLocation.getAccuracy() : 50f;
        long time = rawLocation.getTime();

        if (variance < 0) {
            // Lần khởi tạo đầu tiên
            lat = rawLocation.getLatitude();
            lng = rawLocation.getLongitude();
            variance = accuracy * accuracy;
            lastTimeMs = time;
            return rawLocation; // Trả về điểm đầu tiên không qua lọc
        }

        long timeDeltaMs = time - lastTimeMs;
        // An out-of-order timestamp adds no process noise rather than shrinking the variance.
        if (timeDeltaMs < 0) timeDeltaMs = 0;
        lastTimeMs = time;

        // Bước 1: Dự đoán (Predict)
        double predictionVariance = variance + (timeDeltaMs / 1000.0) * Q_METERS_PER_SECOND * Q_METERS_PER_SECOND;
        // The variance grows by seconds × Q². A 2 s gap adds 2 × 9 = 18 m².
        variance = predictionVariance;

        // Bước 2: Cập nhật (Update / Correct)
        float measurementVariance = accuracy * accuracy; // R matrix - nhiễu đo đạc tại chỗ
        // For example, P = 118 and accuracy 10 m give R = 100 and a gain of 118/218 ≈ 0.54, so the
        // estimate moves about halfway toward the new fix.
        double kalmanGain = predictionVariance / (predictionVariance + measurementVariance);

        lat = lat + (rawLocation.getLatitude() - lat) * kalmanGain;
        lng = lng + (rawLocation.getLongitude() - lng) * kalmanGain;
        variance = (1 - kalmanGain) * variance;

        // Tạo Location mới đã lọc
        Location smoothedLocation = new Location(rawLocation);
        // The copy keeps the raw fix's time, accuracy and other fields; only the coordinates are
        // replaced.
        smoothedLocation.setLatitude(lat);
        smoothedLocation.setLongitude(lng);

        return smoothedLocation;
    }
}
