/*
 * Matches a GPS position to a nearby road and reports its speed limit. Roads are kept in a JTS
 * STRtree built from JSON arrays of longitude/latitude pairs. reloadMapData builds a new tree
 * separately and then swaps it into a volatile field, so queries keep using the old tree until the
 * new one is ready. matchRoad picks the nearest road within a small box, filtered by heading.
 * snapToNearestRoad returns only the nearest road's id within a wider box, and getNearbyRoadIds
 * lists ids whose envelopes touch a box. All distances are measured in degrees, not meters.
 */
package com.bridador.ui.warning;

import android.util.Log;

import com.bridador.data.local.entity.RoadEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineSegment;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.strtree.STRtree;

public class SpeedWarningEngine {

    private static final String TAG = "SpeedWarningEngine";

    /**
     * Half-width, in degrees, of the matchRoad query box. At the equator 0.0004° is about 44 m
     * (0.0004 × 111 km).
     */
    private static final double SEARCH_RADIUS_DEG = 0.0004;

    /**
     * Volatile so that a tree swapped in by reloadMapData on one thread is seen by queries on
     * another. Each tree is built once and only read after that.
     */
    private volatile STRtree spatialIndex;

    private final GeometryFactory geometryFactory;

    /**
     * Matches the search box half-width, so a road found in the box but farther than this from the
     * point is still rejected.
     */
    private static final double MAX_SNAP_DISTANCE_DEG = 0.0004;

    private static final float HEADING_TOLERANCE_DEG = 45.0f;

    /**
     * Used only when a road's car limit is zero or negative. The motorcycle limit is stored as
     * given, with no fallback.
     */
    private static final int DEFAULT_SPEED_LIMIT = 60;

    private volatile boolean useMotorcycleSpeed = false;

    /**
     * About 100 m at the equator (0.0009 × 111 km).
     */
    private static final double SNAP_EVENT_RADIUS_DEG = 0.0009;

    // ──────────────────────────────────────────────────────────────────────────
    //  Kết quả match
    // ──────────────────────────────────────────────────────────────────────────

    public static class MatchResult {
        /**
         * Tốc độ giới hạn (km/h).
         */
        public final int speedLimit;
        /**
         * ID đường (RoadEntity.id).
         */
        public final int roadId;

        public MatchResult(int speedLimit, int roadId) {
            this.speedLimit = speedLimit;
            this.roadId = roadId;
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Constructor
    // ──────────────────────────────────────────────────────────────────────────

    public SpeedWarningEngine() {
        this.geometryFactory = new GeometryFactory();
        this.spatialIndex = new STRtree();
        // Building the empty tree lets queries run before the first reload; they simply return no
        // candidates.
        this.spatialIndex.build();
        Log.d(TAG, "SpeedWarningEngine khởi tạo (STRtree rỗng, chờ reloadMapData).");
    }

    /**
     * Chuyển đổi chế độ phương tiện (ô-tô ↔ xe máy).
     */
    public void setVehicleMode(boolean isMotorcycle) {
        // Takes effect on the next matchRoad call. The field is volatile, so a caller on another
        // thread sees the change.
        this.useMotorcycleSpeed = isMotorcycle;
    }

    public void reloadMapData(List<RoadEntity> newRoads) {
        STRtree newIndex = new STRtree();

        int loadedCount = 0;

        // Roads with fewer than two points are skipped. Roads that fail to parse are logged and
        // skipped. Either way loadedCount can end up below newRoads.size().
        for (RoadEntity road : newRoads) {
            try {
                // Parse coordinatesJson: "[[lng, lat], [lng, lat], ...]"
                JSONArray coordArray = new JSONArray(road.coordinatesJson);
                if (coordArray.length() < 2) {
                    continue;
                }

                Coordinate[] coords = new Coordinate[coordArray.length()];
                for (int i = 0; i < coordArray.length(); i++) {
                    JSONArray pair = coordArray.getJSONArray(i);
                    // JTS: (x = longitude, y = latitude)
                    coords[i] = new Coordinate(pair.getDouble(0), pair.getDouble(1));
                }

                LineString lineString = geometryFactory.createLineString(coords);

                // user data lưu [speedCar, speedBike, roadId]
                int speedCar = road.maxSpeed > 0 ? road.maxSpeed : DEFAULT_SPEED_LIMIT;
                int speedBike = road.maxSpeedMotorcycle;
                lineString.setUserData(new int[]{speedCar, speedBike, road.id});

                // Roads are indexed by their bounding envelope, so the tree narrows candidates by
                // box only; exact distance is measured at query time.
                newIndex.insert(lineString.getEnvelopeInternal(), lineString);
                loadedCount++;

            } catch (Exception e) {
                Log.e(TAG, "Lỗi parse coordinatesJson cho road id=" + road.id, e);
            }
        }

        // The tree must be built before it is published. A built STRtree accepts no further
        // inserts, so the tree that queries see is never modified.
        newIndex.build();
        this.spatialIndex = newIndex;

        Log.d(TAG, "reloadMapData hoàn tất: " + loadedCount + "/" + newRoads.size()
                + " đường đã nạp.");
    }

    /**
     * A negative bearingDeg means no bearing is available, which turns off the heading filter.
     * Returns null when no candidate qualifies.
     */
    public MatchResult matchRoad(double lat, double lng, float bearingDeg) {
        double halfBox = SEARCH_RADIUS_DEG;
        // Envelope takes x1, x2, y1, y2, so the longitude bounds come first.
        Envelope searchEnvelope = new Envelope(
                lng - halfBox, lng + halfBox,
                lat - halfBox, lat + halfBox);

        @SuppressWarnings("unchecked")
        List<LineString> candidates = spatialIndex.query(searchEnvelope);

        if (candidates == null || candidates.isEmpty()) return null;

        Point carPoint = geometryFactory.createPoint(new Coordinate(lng, lat));
        Coordinate carCoord = new Coordinate(lng, lat);

        LineString bestMatch = null;
        double bestDistance = Double.MAX_VALUE;

        for (LineString candidate : candidates) {
            // The distance to the nearest point of the polyline, in raw degrees, with latitude and
            // longitude degrees weighted equally.
            double dist = candidate.distance(carPoint);

            // Ngưỡng bán kính trước
            if (dist >= bestDistance || dist > MAX_SNAP_DISTANCE_DEG) continue;

            // Lọc hướng (chỉ khi GPS có bearing hợp lệ)
            boolean hasBearing = bearingDeg >= 0f;
            // Heading is checked only for a candidate that is already within range and closer than
            // the current best, so the segment scan runs only for such candidates.
            if (hasBearing) {
                double roadBearing = computeNearestSegmentBearing(candidate, carCoord);
                // Example: a car bearing of 10 and a road bearing of 190 differ by 180, which is
                // accepted as the opposite direction. A road bearing of 100 differs by 90 and is
                // rejected.
                if (!isHeadingCompatible(bearingDeg, roadBearing)) continue;
            }

            bestDistance = dist;
            bestMatch = candidate;
        }

        if (bestMatch == null) return null;

        // user data: [speedCar, speedBike, roadId]
        int[] data = (int[]) bestMatch.getUserData();
        // Guards the cast and the indexing. Roads inserted by reloadMapData always carry three
        // ints.
        if (data == null || data.length < 3) return null;

        // Chọn tốc độ theo chế độ phương tiện
        int limit = useMotorcycleSpeed ? data[1] : data[0];

        return new MatchResult(limit, data[2]);
    }


    public int snapToNearestRoad(double lat, double lng) {
        double pad = SNAP_EVENT_RADIUS_DEG;
        Envelope searchEnvelope = new Envelope(
                lng - pad, lng + pad,
                lat - pad, lat + pad);

        @SuppressWarnings("unchecked")
        List<LineString> candidates = spatialIndex.query(searchEnvelope);
        // A result of 0 stands for no road found, whether from an empty box, no candidate within
        // range, or missing user data.
        if (candidates == null || candidates.isEmpty()) return 0;

        Point carPoint = geometryFactory.createPoint(new Coordinate(lng, lat));
        LineString bestMatch = null;
        double bestDistance = Double.MAX_VALUE;

        for (LineString candidate : candidates) {
            double dist = candidate.distance(carPoint);
            // Unlike matchRoad, no heading filter is applied. On equal distances the first
            // candidate found is kept.
            if (dist < bestDistance && dist <= SNAP_EVENT_RADIUS_DEG) {
                bestDistance = dist;
                bestMatch = candidate;
            }
        }

        if (bestMatch == null) return 0;

        int[] data = (int[]) bestMatch.getUserData();
        if (data == null || data.length < 3) return 0;
        return data[2];
    }


    public List<Integer> getNearbyRoadIds(double lat, double lng, double radiusKm) {
        // Converts kilometres to degrees at about 111 km per degree, so a 5 km radius gives a
        // half-box of about 0.045°. The same half-width is used for longitude.
        double halfBox = radiusKm / 111.0; // ~111 km / độ vĩ tuyến
        Envelope searchEnvelope = new Envelope(
                lng - halfBox, lng + halfBox,
                lat - halfBox, lat + halfBox);

        @SuppressWarnings("unchecked")
        List<LineString> candidates = spatialIndex.query(searchEnvelope);
        List<Integer> ids = new ArrayList<>();
        // Candidates are roads whose bounding envelopes overlap the box, so a road can be listed
        // even though its line lies outside the box.
        if (candidates != null) {
            for (LineString candidate : candidates) {
                int[] data = (int[]) candidate.getUserData();
                if (data != null && data.length >= 3) {
                    ids.add(data[2]);
                }
            }
        }
        return ids;
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Private helpers
    // ──────────────────────────────────────────────────────────────────────────

    private static double computeNearestSegmentBearing(LineString line, Coordinate carCoord) {
        Coordinate[] coords = line.getCoordinates();
        double minDist = Double.MAX_VALUE;
        // Every segment is scanned and ties keep the lower index. The line needs at least two
        // coordinates, which reloadMapData ensures.
        int bestSegIndex = 0;

        // Tìm đoạn line gần nhất bằng cách duyệt toàn bộ segments
        for (int i = 0; i < coords.length - 1; i++) {
            double dist = new LineSegment(coords[i], coords[i + 1]).distance(carCoord);
            if (dist < minDist) {
                minDist = dist;
                bestSegIndex = i;
            }
        }

        // Tính góc của đoạn line gần nhất (chuẩn compass: Bắc=0°, Đông=90°)
        Coordinate a = coords[bestSegIndex];
        Coordinate b = coords[bestSegIndex + 1];
        // Passing the longitude difference as the first atan2 argument gives compass bearings: a
        // segment heading due east (dx 1, dy 0) gives 90°. Adding 360 and taking the remainder
        // maps -90 to 270.
        double angleRad = Math.atan2(b.x - a.x, b.y - a.y); // swap để bearing chuẩn
        double angleDeg = Math.toDegrees(angleRad);
        return (angleDeg + 360.0) % 360.0;
    }

    private static boolean isHeadingCompatible(float carBearing, double roadBearing) {
        // Folds the difference into 0–180. Example: a car at 350 and a road at 10 differ by 340,
        // which folds to 20 and is within tolerance.
        float diff = Math.abs(carBearing - (float) roadBearing);
        if (diff > 180f) diff = 360f - diff;
        // Chấp nhận cùng chiều (diff ≤ 45°) hoặc ngược chiều (diff ≥ 135°)
        return diff <= HEADING_TOLERANCE_DEG || diff >= (180f - HEADING_TOLERANCE_DEG);
    }
}
