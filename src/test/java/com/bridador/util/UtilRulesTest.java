/*
 * Pins the utility classes to worked values: great-circle distance, polyline decoding and route
 * bounds, event filtering along a route, geohash cells, date formatting in the device zone, and
 * the network-error marker. Each test runs on fixed inputs, and the one that changes the default
 * time zone puts it back.
 */
package com.bridador.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridador.data.local.entity.EventEntity;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import vn.vietmap.vietmapsdk.geometry.LatLng;

/** The rules the utility classes hold, on known values. */
public class UtilRulesTest {

    /** (21.0, 105.5) -> (21.0, 105.51), polyline6. */
    private static final String ROUTE = "_sv`g@_uefhE?_pR";

    @Test
    public void distancesAndRoutes() {
        // One degree of latitude on a sphere of radius 6371 km: 6371 × π / 180 ≈ 111.195 km.
        assertEquals(111.195, GeometryUtils.haversineKm(21, 105, 22, 105), 0.001);
        assertEquals(0, GeometryUtils.haversineKm(21, 105, 21, 105), 0);

        // The routing stand-in encodes polyline6: the classic sample string read at 1e6.
        List<LatLng> pts = GeometryUtils.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(Arrays.asList(new LatLng(3.85, -12.02), new LatLng(4.07, -12.095),
                new LatLng(4.3252, -12.6453)), pts);
        // A truncated string gives an empty list, as does null.
        assertTrue(GeometryUtils.decodePolyline("_p~iF~p").isEmpty());
        assertTrue(GeometryUtils.decodePolyline(null).isEmpty());

        GeometryUtils.RouteBounds b = GeometryUtils.computeRouteBounds(ROUTE);
        // The centre is the midpoint of 105.5 and 105.51; the radius is half the 0.01° span at
        // latitude 21: 111.195 × 0.01 × cos 21° ≈ 1.038 km, halved to 0.519.
        assertEquals(21.0, b.centerLat, 1e-9);
        assertEquals(105.505, b.centerLng, 1e-9);
        assertEquals(0.519, b.radiusKm, 0.001);
        // An empty route gives null bounds, not an empty box.
        assertNull(GeometryUtils.computeRouteBounds(""));

        EventEntity near = event(1, 21.0004, 105.505);     // ~45 m off the road
        EventEntity far = event(2, 21.002, 105.505);       // ~220 m off
        EventEntity past = event(3, 21.0, 105.513);        // ~310 m past the end
        EventEntity first = event(4, 20.9996, 105.501);
        // Offsets are 0.0004° of latitude ≈ 44 m, 0.002° ≈ 222 m, and 0.003° of longitude past
        // 105.51 ≈ 311 m; only the two near points stay, in their input order.
        assertEquals(Arrays.asList(near, first),
                GeometryUtils.filterEventsOnRoute(Arrays.asList(near, far, past, first), ROUTE));
        assertTrue(GeometryUtils.filterEventsOnRoute(null, ROUTE).isEmpty());
        // An undecodable route keeps no events, and a null list gives an empty result.
        assertTrue(GeometryUtils.filterEventsOnRoute(Arrays.asList(near), "not a polyline").isEmpty());
    }

    @Test
    public void geohashCells() {
        // The well-known geohash example point, at six characters.
        assertEquals("u4pruy", GeohashHelper.encode(57.64911, 10.40744));
        List<String> cells = GeohashHelper.getCellsForArea(21.0135, 105.526);
        // Only the first cell is checked by position; the rest are compared as a set of nine, so
        // their order is free.
        assertEquals("w7ep93", cells.get(0));
        assertEquals(new HashSet<>(Arrays.asList("w7ep90", "w7ep91", "w7ep92", "w7ep93", "w7ep94",
                "w7ep96", "w7ep98", "w7ep99", "w7ep9d")), new HashSet<>(cells));
    }

    @Test
    public void datesShowInTheDeviceZone() {
        TimeZone saved = TimeZone.getDefault();
        // UTC+7 with no daylight saving, so each expected time is the UTC time plus seven hours;
        // the finally block restores the default for later tests in the same JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        try {
            // No offset is read as UTC, so 10:15 + 7 h = 17:15; the +02:00 time is 08:15 UTC,
            // giving 15:15; 23:59Z rolls into the next day at 06:59.
            assertEquals("05/03/2024 17:15", DateTimeUtils.toLocalDateTime("2024-03-05T10:15:30.1234567"));
            assertEquals("05/03/2024 15:15", DateTimeUtils.toLocalDateTime("2024-03-05T10:15:30+02:00"));
            assertArrayEquals(new String[]{"06/03/2024", "06:59"},
                    DateTimeUtils.toLocalDateTimeParts("2024-03-05T23:59Z"));
            // null gives an empty string and unparseable text comes back unchanged, while the
            // parts form returns null for it.
            assertEquals("", DateTimeUtils.toLocalDateTime(null));
            assertEquals("hôm qua", DateTimeUtils.toLocalDateTime("hôm qua"));
            assertNull(DateTimeUtils.toLocalDateTimeParts("hôm qua"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void unreachableServerBecomesTheNetworkMarker() {
        // A timeout becomes the marker; the other exception here yields its own message.
        assertEquals("__network_error__", NetworkErrorHelper.toErrorMessage(new SocketTimeoutException("t")));
        assertEquals("bad json", NetworkErrorHelper.toErrorMessage(new IllegalStateException("bad json")));
    }

    private static EventEntity event(int id, double lat, double lng) {
        EventEntity e = new EventEntity();
        e.id = id;
        e.latitude = lat;
        e.longitude = lng;
        return e;
    }
}
