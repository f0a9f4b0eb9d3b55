/*
 * Exercises the route planner: a long press names a point and shows the sheet, View route fetches
 * and draws a route, and the planner's fields, search rows and swap button change the origin or
 * destination and refetch. routeBetween() checks a drawn route by comparing the first two
 * coordinates in the primary route's options with the expected ends. routeShownToPho() gives a
 * signed-in screen with that route already drawn, which two of the tests start from.
 * NavigationTest reuses the constants and both helpers.
 */
package com.bridador.ui.map;

import static com.bridador.ui.map.MapDriver.drawn;
import static com.bridador.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.host.Host;
import stubs.server.StubServer;
import vn.vietmap.vietmapsdk.maps.VietMapGL;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    /** A spot on Đại lộ Thăng Long, and Quán phở Bà Hạnh by Quốc lộ 21. */
    static final double LAT0 = 21.01, LNG0 = 105.52, PHO_LAT = 21.0065, PHO_LNG = 105.5257;

    /** True when the primary route drawn runs between these points. */
    static boolean routeBetween(MainActivity a, double oLat, double oLng, double dLat, double dLng) {
        List<DirectionsRoute> routes = drawn(a);
        // No drawn route counts as false, so callers can poll until one appears.
        if (routes.isEmpty()) return false;
        // The request's coordinates: index 0 is the origin and index 1 the destination, each
        // matched within 1e-6°.
        List<Point> c = routes.get(0).routeOptions().coordinates();
        return Math.abs(c.get(0).latitude() - oLat) < 1e-6 && Math.abs(c.get(0).longitude() - oLng) < 1e-6
                && Math.abs(c.get(1).latitude() - dLat) < 1e-6 && Math.abs(c.get(1).longitude() - dLng) < 1e-6;
    }

    /** Signed in with a fix at the start spot; the route to the phở place, picked on the map, is shown. */
    static MainActivity routeShownToPho() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        Host.gps(LAT0, LNG0, 0f, -1f);
        MapDriver.longPress(a, PHO_LAT, PHO_LNG);
        assertTrue(Host.idleUntil(() -> "Quán phở Bà Hạnh".equals(text(a, R.id.tvDestinationName)), 3000));
        AppDriver.click(a, R.id.btnViewRoute);
        assertTrue(Host.idleUntil(() -> routeBetween(a, LAT0, LNG0, PHO_LAT, PHO_LNG), 3000));
        return a;
    }

    /** A long press names the point by reverse geocoding, or keeps its coordinates; closing the sheet clears it. */
    @Test
    public void longPressNamesThePointAndCloseClearsIt() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        VietMapGL map = AppDriver.map(a);
        // This point finds no place nearby, which leads to the coordinate fallback below.
        MapDriver.longPress(a, 21.06, 105.60);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.bottomSheet), 3000));
        // Gives the reverse geocoding time to answer before the fallback name is checked.
        Host.idleFor(300);
        // The fallback name is the point's coordinates to four decimals.
        assertEquals("21.0600, 105.6000", text(a, R.id.tvDestinationName));
        assertEquals(a.getString(R.string.country_name), text(a, R.id.tvDestinationAddress));

        MapDriver.longPress(a, 21.0066, 105.5256);
        assertTrue(Host.idleUntil(() -> "Quán phở Bà Hạnh".equals(text(a, R.id.tvDestinationName)), 3000));
        // The address has the place's address and then the pressed point's coordinates.
        assertEquals("Quốc lộ 21, Thạch Thất, Hà Nội\n21.0066, 105.5256", text(a, R.id.tvDestinationAddress));
        assertEquals(1, map.getMarkers().size());
        assertEquals("Quán phở Bà Hạnh", map.getMarkers().get(0).getTitle());
        // The destination keeps the pressed longitude, not the place's longitude (105.5257).
        assertEquals(105.5256, MapDriver.vm(a).getCurrentDestination().longitude(), 1e-9);

        AppDriver.click(a, R.id.btnCloseSheet);
        assertTrue(Host.idleUntil(() -> !AppDriver.shown(a, R.id.bottomSheet), 3000));
        assertTrue(map.getMarkers().isEmpty());
        // Closing clears the destination as well as the marker.
        assertNull(MapDriver.vm(a).getCurrentDestination());
        assertEquals(a.getString(R.string.search_hint), text(a, R.id.tvSearchTrigger));
    }

    /**
     * With no fix yet the route can't start; with one the stand-in's route is drawn and its distance
     * and time shown; a point off the road network finds none; Back leaves the planner.
     */
    @Test
    public void viewRouteFromMyLocation() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        MapDriver.longPress(a, PHO_LAT, PHO_LNG);
        assertTrue(Host.idleUntil(() -> "Quán phở Bà Hạnh".equals(text(a, R.id.tvDestinationName)), 3000));
        AppDriver.click(a, R.id.btnViewRoute);
        Host.idleFor(100);
        // No fix has arrived yet, so the route cannot start.
        assertEquals(a.getString(R.string.location_not_determined), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.shown(a, R.id.routePlannerCard));
        assertEquals(a.getString(R.string.my_location), text(a, R.id.tvOriginInput));
        assertEquals("Quán phở Bà Hạnh", text(a, R.id.tvDestinationInput));
        // The planner still opens with both fields filled, but without Start.
        assertFalse(AppDriver.shown(a, R.id.btnStartFromPlanner));

        AppDriver.click(a, R.id.btnBackFromRoutePlanner);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.searchCard), 3000));
        assertFalse(AppDriver.shown(a, R.id.routePlannerCard));
        // Back from the planner also clears the destination.
        assertNull(MapDriver.vm(a).getCurrentDestination());

        Host.gps(LAT0, LNG0, 0f, -1f);
        MapDriver.longPress(a, PHO_LAT, PHO_LNG);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.btnViewRoute), 3000));
        AppDriver.click(a, R.id.btnViewRoute);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.btnStartFromPlanner), 3000));
        assertTrue(routeBetween(a, LAT0, LNG0, PHO_LAT, PHO_LNG));
        DirectionsRoute r = drawn(a).get(0);
        // About 910 m, with 60 m of tolerance.
        assertEquals(910, r.distance(), 60);
        assertEquals("Quốc lộ 21", r.legs().get(0).steps().get(1).name());
        assertEquals("right", r.legs().get(0).steps().get(1).maneuver().modifier());
        // The info text is built from the route's distance in km and duration in minutes.
        assertEquals(a.getString(R.string.route_info_format, r.distance() / 1000, r.duration() / 60),
                text(a, R.id.tvRoutePlannerInfo));
        assertTrue(AppDriver.shown(a, R.id.tvRoutePlannerInfo));

        AppDriver.click(a, R.id.btnBackFromRoutePlanner);
        // Back removes the drawn route.
        assertTrue(drawn(a).isEmpty());
        MapDriver.longPress(a, 21.06, 105.60);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.btnViewRoute), 3000));
        AppDriver.click(a, R.id.btnViewRoute);
        // This point is off the road network, so no route is found.
        assertTrue(Host.idleUntil(() -> a.getString(R.string.nav_route_not_found)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertFalse(AppDriver.shown(a, R.id.btnStartFromPlanner));
        assertTrue(drawn(a).isEmpty());
    }

    /**
     * The planner's destination and origin fields, the "my location" row and swap each
     * refetch; Start shows only from my location, and the trip it records carries the names shown.
     */
    @Test
    public void changeDestinationOriginSwapAndStart() throws Exception {
        MainActivity a = routeShownToPho();

        RecyclerView rv = MapDriver.type(a, R.id.tvDestinationInput, "bến xe");
        assertTrue(Host.idleUntil(() -> rv.getAdapter().getItemCount() == 1, 3000));
        MapDriver.tap(rv, 0);
        // The new destination is Bến xe Hòa Lạc; the origin stays the fix.
        assertTrue(Host.idleUntil(() -> routeBetween(a, LAT0, LNG0, 21.0012, 105.5258), 3000));
        assertEquals("Bến xe Hòa Lạc", text(a, R.id.tvDestinationInput));
        assertTrue(AppDriver.shown(a, R.id.btnStartFromPlanner));

        RecyclerView origins = MapDriver.type(a, R.id.tvOriginInput, "chợ tân");
        // Two rows match; the second one is Chợ Tân Xã.
        assertTrue(Host.idleUntil(() -> origins.getAdapter().getItemCount() == 2, 3000));
        MapDriver.tap(origins, 1);
        assertTrue(Host.idleUntil(() -> routeBetween(a, 21.0027, 105.5175, 21.0012, 105.5258), 3000));
        assertEquals("Chợ Tân Xã", text(a, R.id.tvOriginInput));
        // Start shows only when the origin is my location, so it is hidden now.
        assertFalse(AppDriver.shown(a, R.id.btnStartFromPlanner));

        AppDriver.click(a, R.id.btnSwapLocations);
        // Swap reverses the ends and refetches.
        assertTrue(Host.idleUntil(() -> routeBetween(a, 21.0012, 105.5258, 21.0027, 105.5175), 3000));
        assertEquals("Bến xe Hòa Lạc", text(a, R.id.tvOriginInput));
        assertEquals("Chợ Tân Xã", text(a, R.id.tvDestinationInput));
        assertFalse(AppDriver.shown(a, R.id.btnStartFromPlanner));

        // With an empty query, row 0 is the "my location" row.
        MapDriver.tap(MapDriver.type(a, R.id.tvOriginInput, ""), 0);
        assertTrue(Host.idleUntil(() -> routeBetween(a, LAT0, LNG0, 21.0027, 105.5175), 3000));
        assertEquals(a.getString(R.string.my_location), text(a, R.id.tvOriginInput));
        // Back to my location as origin, so Start shows again.
        assertTrue(AppDriver.shown(a, R.id.btnStartFromPlanner));

        AppDriver.click(a, R.id.btnStartFromPlanner);
        assertTrue(Host.idleUntil(() -> !Host.server().trips.isEmpty(), 3000));
        StubServer.Trip trip = Host.server().trips.values().iterator().next();
        assertEquals(a.getString(R.string.my_location), trip.originName);
        assertEquals("Chợ Tân Xã", trip.destinationName);
        assertEquals(21.0027, trip.destLat, 1e-9);
        // The trip's origin is the fix's latitude, because the origin is my location.
        assertEquals(LAT0, trip.originLat, 1e-9);
    }

    /** Picking the destination as origin is refused; a routing server out of reach shows the network message. */
    @Test
    public void sameOriginRefusedAndRoutingUnreachable() throws Exception {
        MainActivity a = routeShownToPho();

        // Two rows match; the second one is the current destination.
        RecyclerView rv = MapDriver.type(a, R.id.tvOriginInput, "phở bà");
        assertTrue(Host.idleUntil(() -> rv.getAdapter().getItemCount() == 2, 3000));
        MapDriver.tap(rv, 1);
        assertTrue(Host.idleUntil(() -> a.getString(R.string.error_same_origin_dest)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        // The refusal leaves the origin as my location, in the field and in the ViewModel.
        assertEquals(a.getString(R.string.my_location), text(a, R.id.tvOriginInput));
        assertEquals(LAT0, MapDriver.vm(a).getCurrentOrigin().latitude(), 1e-9);

        // Points the routing URL property at a local port, where the swap's refetch is expected to
        // fail with the network message.
        System.setProperty("bridador.vietmap.url", "http://127.0.0.1:9/");
        AppDriver.click(a, R.id.btnSwapLocations);
        assertTrue(Host.idleUntil(() -> a.getString(R.string.error_network)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The swap itself still took effect in the fields even though the refetch failed.
        assertEquals("Quán phở Bà Hạnh", text(a, R.id.tvOriginInput));
    }
}
