package com.bridador.util;

import com.bridador.data.local.entity.EventEntity;

import java.util.ArrayList;
import java.util.List;

import vn.vietmap.vietmapsdk.geometry.LatLng;

/**
 * Distances on the earth and helpers for route polylines. Route geometry arrives as an encoded
 * polyline with 6 decimal places (polyline6), as the navigation routes are requested.
 */
public final class GeometryUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;

    /** polyline6: coordinates are stored as integers of 1e-6 degrees. */
    private static final double POLYLINE_FACTOR = 1e6;

    /**
     * How far off the route line an event may lie and still count as on the route. About 80 m
     * covers the width of a large road plus GPS error of the reporter, close to the 0.0009 degree
     * road-snap radius the warning engine uses.
     */
    private static final double ROUTE_CORRIDOR_KM = 0.08;

    private GeometryUtils() {
    }

    /** Centre and radius of a circle that holds every point of a route. */
    public static final class RouteBounds {
        public double centerLat;
        public double centerLng;
        public double radiusKm;
    }

    /**
     * Great-circle distance in km between two points given in degrees. Symmetric and 0 for the same
     * point.
     */
    public static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Rounding can push a slightly above 1 for antipodal points; clamp so asin stays defined.
        double c = 2 * Math.asin(Math.sqrt(Math.min(1.0, a)));
        return EARTH_RADIUS_KM * c;
    }

    /**
     * The centre of the route's bounding box and the largest distance from it to any route point.
     * Returns null for a null, empty or undecodable polyline, so the caller can fall back to its
     * own area.
     */
    public static RouteBounds computeRouteBounds(String encodedPolyline) {
        List<LatLng> points = decodePolyline(encodedPolyline);
        if (points.isEmpty()) return null;

        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (LatLng p : points) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLng = Math.min(minLng, p.getLongitude());
            maxLng = Math.max(maxLng, p.getLongitude());
        }
        RouteBounds bounds = new RouteBounds();
        bounds.centerLat = (minLat + maxLat) / 2;
        bounds.centerLng = (minLng + maxLng) / 2;
        double radius = 0;
        for (LatLng p : points) {
            radius = Math.max(radius,
                    haversineKm(bounds.centerLat, bounds.centerLng, p.getLatitude(), p.getLongitude()));
        }
        bounds.radiusKm = radius;
        return bounds;
    }

    /**
     * The events lying within ROUTE_CORRIDOR_KM of any segment of the route, in their input order.
     * Never null: a null posted to the route list means "routing ended" to the marker manager, so
     * no match (or a null list, or an undecodable route) gives an empty list.
     */
    public static List<EventEntity> filterEventsOnRoute(List<EventEntity> events, String encodedPolyline) {
        List<EventEntity> result = new ArrayList<>();
        if (events == null || events.isEmpty()) return result;
        List<LatLng> route = decodePolyline(encodedPolyline);
        if (route.isEmpty()) return result;

        for (EventEntity ev : events) {
            if (ev != null && distanceToRouteKm(ev.latitude, ev.longitude, route) <= ROUTE_CORRIDOR_KM) {
                result.add(ev);
            }
        }
        return result;
    }

    /**
     * Decodes an encoded polyline (lat before lng, 1e-6 degrees). Never null: null, empty or
     * malformed input gives an empty list.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        if (encoded == null || encoded.isEmpty()) return points;

        int index = 0;
        long lat = 0;
        long lng = 0;
        int len = encoded.length();
        while (index < len) {
            long[] latStep = readValue(encoded, index);
            if (latStep == null) return new ArrayList<>();
            index = (int) latStep[1];
            long[] lngStep = readValue(encoded, index);
            if (lngStep == null) return new ArrayList<>();
            index = (int) lngStep[1];
            lat += latStep[0];
            lng += lngStep[0];
            points.add(new LatLng(lat / POLYLINE_FACTOR, lng / POLYLINE_FACTOR));
        }
        return points;
    }

    /**
     * Reads one zig-zag varint starting at index. Returns {value, next index}, or null when a
     * character is outside the polyline alphabet or the text ends inside a value.
     */
    private static long[] readValue(String encoded, int index) {
        long result = 0;
        int shift = 0;
        while (true) {
            if (index >= encoded.length() || shift > 60) return null;
            int b = encoded.charAt(index++) - 63;
            if (b < 0 || b > 63) return null;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
            if (b < 0x20) break;
        }
        long value = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        return new long[]{value, index};
    }

    /** Shortest distance in km from a point to the route line (a single point counts too). */
    private static double distanceToRouteKm(double lat, double lng, List<LatLng> route) {
        if (route.size() == 1) {
            LatLng only = route.get(0);
            return haversineKm(lat, lng, only.getLatitude(), only.getLongitude());
        }
        double best = Double.MAX_VALUE;
        for (int i = 1; i < route.size(); i++) {
            best = Math.min(best, distanceToSegmentKm(lat, lng, route.get(i - 1), route.get(i)));
        }
        return best;
    }

    /**
     * Point-to-segment distance on a flat projection centred at the point. At corridor scale (tens
     * of metres) the projection error is far below GPS error.
     */
    private static double distanceToSegmentKm(double lat, double lng, LatLng a, LatLng b) {
        double kmPerDegLat = Math.toRadians(EARTH_RADIUS_KM);
        double kmPerDegLng = kmPerDegLat * Math.cos(Math.toRadians(lat));
        double ax = (a.getLongitude() - lng) * kmPerDegLng;
        double ay = (a.getLatitude() - lat) * kmPerDegLat;
        double bx = (b.getLongitude() - lng) * kmPerDegLng;
        double by = (b.getLatitude() - lat) * kmPerDegLat;
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSq = dx * dx + dy * dy;
        // Fraction along the segment of the point nearest the origin, clamped to the ends.
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSq));
        double px = ax + t * dx;
        double py = ay + t * dy;
        return Math.sqrt(px * px + py * py);
    }
}
