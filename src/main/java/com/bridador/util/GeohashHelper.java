package com.bridador.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Standard base32 geohash cells used as the live-event hub's subscription groups. Precision 6 gives
 * cells of about 1.2 km x 0.6 km; the hub files each event under the cell of the same precision.
 */
public final class GeohashHelper {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final int PRECISION = 6;

    private GeohashHelper() {
    }

    /**
     * The precision-6 geohash of a point. Bits alternate starting with longitude, as in every
     * geohash implementation, so the hub computes the same cell for the same point.
     */
    public static String encode(double lat, double lng) {
        double minLat = -90, maxLat = 90;
        double minLng = -180, maxLng = 180;
        StringBuilder hash = new StringBuilder(PRECISION);
        boolean evenBit = true;
        int bit = 0;
        int ch = 0;
        while (hash.length() < PRECISION) {
            if (evenBit) {
                double mid = (minLng + maxLng) / 2;
                if (lng >= mid) {
                    ch = (ch << 1) | 1;
                    minLng = mid;
                } else {
                    ch = ch << 1;
                    maxLng = mid;
                }
            } else {
                double mid = (minLat + maxLat) / 2;
                if (lat >= mid) {
                    ch = (ch << 1) | 1;
                    minLat = mid;
                } else {
                    ch = ch << 1;
                    maxLat = mid;
                }
            }
            evenBit = !evenBit;
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /**
     * The point's own cell followed by its 8 neighbours (a 3x3 block), so an event just across a
     * cell border is still received. Neighbours are found by encoding points one cell height/width
     * away from the cell's centre; at the poles duplicates are dropped.
     */
    public static List<String> getCellsForArea(double lat, double lng) {
        double[] cell = bounds(encode(lat, lng));
        double centerLat = (cell[0] + cell[1]) / 2;
        double centerLng = (cell[2] + cell[3]) / 2;
        double height = cell[1] - cell[0];
        double width = cell[3] - cell[2];

        List<String> cells = new ArrayList<>(9);
        cells.add(encode(lat, lng));
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) continue;
                double nLat = centerLat + dy * height;
                if (nLat > 90 || nLat < -90) continue;
                double nLng = centerLng + dx * width;
                // Wrap across the antimeridian.
                if (nLng > 180) nLng -= 360;
                if (nLng < -180) nLng += 360;
                String neighbour = encode(nLat, nLng);
                if (!cells.contains(neighbour)) cells.add(neighbour);
            }
        }
        return cells;
    }

    /** {minLat, maxLat, minLng, maxLng} of a geohash cell. */
    private static double[] bounds(String hash) {
        double minLat = -90, maxLat = 90;
        double minLng = -180, maxLng = 180;
        boolean evenBit = true;
        for (int i = 0; i < hash.length(); i++) {
            int value = BASE32.indexOf(hash.charAt(i));
            for (int shift = 4; shift >= 0; shift--) {
                int bitValue = (value >> shift) & 1;
                if (evenBit) {
                    double mid = (minLng + maxLng) / 2;
                    if (bitValue == 1) minLng = mid; else maxLng = mid;
                } else {
                    double mid = (minLat + maxLat) / 2;
                    if (bitValue == 1) minLat = mid; else maxLat = mid;
                }
                evenBit = !evenBit;
            }
        }
        return new double[]{minLat, maxLat, minLng, maxLng};
    }
}
