/*
 * Runs turn-by-turn navigation from a planned route. start() signs in at LAT0/LNG0, picks the phở
 * place as destination and starts guidance. trip() returns the trip the stub server recorded.
 * spoken() reads the last instruction from the navigation voice. The tests feed fixes along, off
 * and past the route and check the turn card, the spoken text, rerouting, arrival, Stop, and the
 * trip record on the server.
 */
package com.bridador.ui.map;

import static com.bridador.ui.map.MapDriver.drawn;
import static com.bridador.AppDriver.text;
import static com.bridador.ui.map.RoutePlannerTest.LAT0;
import static com.bridador.ui.map.RoutePlannerTest.LNG0;
import static com.bridador.ui.map.RoutePlannerTest.PHO_LAT;
import static com.bridador.ui.map.RoutePlannerTest.PHO_LNG;
import static com.bridador.ui.map.RoutePlannerTest.routeBetween;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import androidx.recyclerview.widget.RecyclerView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.service.OverlayFloatingService;
import com.bridador.ui.history.RouteHistoryTest;
import com.bridador.ui.main.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;
import vn.vietmap.vietmapsdk.camera.CameraUpdateFactory;
import vn.vietmap.vietmapsdk.geometry.LatLng;
import vn.vietmap.vietmapsdk.location.LocationComponent;
import vn.vietmap.vietmapsdk.maps.VietMapGL;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** Signed in at the start spot, a route previewed to the destination picked in the planner, navigation started. */
    static void start(MainActivity a) {
        // A still fix at the start spot gives the planner its "my location" origin.
        Host.gps(LAT0, LNG0, 0f, -1f);
        // Picks another point first; the planner's destination field then replaces it with the
        // place found by search.
        MapDriver.longPress(a, 21.0012, 105.5258);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.btnViewRoute), 3000));
        AppDriver.click(a, R.id.btnViewRoute);
        RecyclerView rv = MapDriver.type(a, R.id.tvDestinationInput, "phở bà");
        // The query is expected to match exactly one row, which is tapped next.
        assertTrue(Host.idleUntil(() -> rv.getAdapter().getItemCount() == 1, 3000));
        MapDriver.tap(rv, 0);
        // Start is only usable once the route from the fix to the place has been drawn.
        assertTrue(Host.idleUntil(() -> routeBetween(a, LAT0, LNG0, PHO_LAT, PHO_LNG)
                && AppDriver.shown(a, R.id.btnStartFromPlanner), 3000));
        AppDriver.click(a, R.id.btnStartFromPlanner);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.navInstructionCard), 3000));
        assertTrue(AppDriver.shown(a, R.id.btnStopNavigation));
        assertFalse(AppDriver.shown(a, R.id.searchCard));
        assertFalse(AppDriver.shown(a, R.id.routePlannerCard));
    }

    /** The trip navigation recorded on the server, once its id is back in the app. */
    static StubServer.Trip trip() {
        // Waits for the server to record the trip, then idles so that the app can handle the
        // reply.
        assertTrue(Host.idleUntil(() -> !Host.server().trips.isEmpty(), 3000));
        Host.idleFor(100);
        // The first trip recorded; these tests expect only one.
        return Host.server().trips.values().iterator().next();
    }

    /**
     * Null until the navigation voice has spoken.
     */
    static String spoken(MainActivity a) {
        return shadowOf(MapDriver.voice(a)).getLastSpokenText();
    }

    /**
     * The trip is recorded with the planner's destination; fixes move the turn card
     * and speak the turn; leaving the route reroutes from there; within 30 m the trip completes.
     */
    @Test
    public void driveRerouteAndArrive() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        start(a);
        StubServer.Trip trip = trip();
        assertEquals("Quán phở Bà Hạnh", trip.destinationName);
        // The origin is recorded under the "my location" label, not as a place name.
        assertEquals(a.getString(R.string.my_location), trip.originName);
        assertEquals(PHO_LAT, trip.destLat, 1e-9);
        assertNull(trip.completedAt);

        Host.gps(21.01, 105.5205, 12f, 90f);
        assertTrue(Host.idleUntil(() -> "Rẽ phải vào Quốc lộ 21".equals(text(a, R.id.tvTurnInstruction)), 3000));
        // The distance to the turn may vary by a few meters, so a pattern accepts 460 to 479 m.
        assertTrue(text(a, R.id.tvTurnDistance), text(a, R.id.tvTurnDistance).matches("4[67]\\d m"));
        assertTrue(spoken(a), spoken(a).matches("Sau 4[67]\\d mét, rẽ phải vào Quốc lộ 21"));

        // A fix north of the route, off the road, must trigger a reroute starting from this point.
        Host.gps(21.0115, 105.521, 12f, 90f);
        assertTrue(Host.idleUntil(() -> routeBetween(a, 21.0115, 105.521, PHO_LAT, PHO_LNG), 3000));
        assertEquals(a.getString(R.string.rerouting), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.shown(a, R.id.btnStopNavigation));

        double[][] road = {{21.01, 105.522}, {21.01, 105.5235}, {21.01, 105.5243}};
        // Three fixes eastward along latitude 21.01 bring the turn within 100 m, so the spoken
        // distance has two digits.
        for (double[] p : road) Host.gps(p[0], p[1], 12f, 90f);
        assertTrue(Host.idleUntil(() -> spoken(a).matches("Sau \\d{2} mét, rẽ phải vào Quốc lộ 21"), 3000));
        double[][] toEnd = {{21.01, 105.525}, {21.009, 105.525}, {21.008, 105.525}, {21.0072, 105.525}};
        // Heading 180° southward toward the end; guidance must still be running after these.
        for (double[] p : toEnd) Host.gps(p[0], p[1], 12f, 180f);
        assertTrue(AppDriver.shown(a, R.id.navInstructionCard));
        // This last fix, slower and closer to the destination, must end the trip as arrived.
        Host.gps(21.0067, 105.525, 5f, 180f);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.searchCard), 3000));
        assertEquals(a.getString(R.string.arrived), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.idleUntil(() -> trip.completedAt != null, 3000));
        assertTrue(trip.wasCompleted);
        assertFalse(AppDriver.shown(a, R.id.navControls));
        assertFalse(AppDriver.shown(a, R.id.routePlannerCard));
        // Arrival clears the destination marker and the drawn route as well as the UI.
        assertTrue(AppDriver.map(a).getMarkers().isEmpty());
        assertTrue(drawn(a).isEmpty());
    }

    /**
     * Overview fits the route, recenter follows again, Stop abandons the trip and ends
     * guidance, also with a reroute still on its way; the overlay runs while navigating.
     */
    @Test
    public void overviewRecenterAndStopEarly() throws Exception {
        // The overlay needs the setting on and the overlay permission granted, so that the
        // floating service starts with navigation.
        Host.app().getSharedPreferences("bridador_settings", 0).edit().putBoolean("pref_overlay_enabled", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = AppDriver.signIn("google");
        start(a);
        assertNotNull(Host.services(OverlayFloatingService.class));
        StubServer.Trip trip = trip();
        VietMapGL map = AppDriver.map(a);
        LocationComponent lc = map.getLocationComponent();
        // Moves the camera away and switches to another mode, so that Overview and Recenter each
        // have a visible effect.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.03, 105.55), 12));
        lc.setCameraMode(8, 0, null, null, null, null);

        AppDriver.click(a, R.id.btnOverview);
        Host.idleFor(50);
        // Overview centers on the midpoint of the start and the place, with no tilt.
        assertEquals((LAT0 + PHO_LAT) / 2, map.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals((LNG0 + PHO_LNG) / 2, map.getCameraPosition().target.getLongitude(), 1e-6);
        assertEquals(0, map.getCameraPosition().tilt, 0);
        AppDriver.click(a, R.id.btnRecenter);
        assertEquals(34, lc.getCameraMode());

        Host.gps(21.01, 105.5205, 12f, 90f);
        assertTrue(Host.idleUntil(() -> "Rẽ phải vào Quốc lộ 21".equals(text(a, R.id.tvTurnInstruction)), 3000));
        // Holding the server's monitor keeps the reroute's answer back until Stop has been
        // pressed.
        synchronized (Host.server()) { // the server holds the reroute's answer until after Stop
            Host.gps(21.0115, 105.521, 12f, 90f);
            assertTrue(Host.idleUntil(() -> a.getString(R.string.rerouting).equals(ShadowToast.getTextOfLatestToast()), 3000));
            AppDriver.click(a, R.id.btnStopNavigation);
        }
        assertTrue(Host.idleUntil(() -> trip.completedAt != null, 3000));
        // Stop also ends the floating overlay service.
        assertNull(Host.services(OverlayFloatingService.class));
        // Stopped early, the trip is closed but not marked completed.
        assertFalse(trip.wasCompleted);
        assertTrue(AppDriver.shown(a, R.id.searchCard));
        assertFalse(AppDriver.shown(a, R.id.navInstructionCard));
        // The reroute answer that arrives after Stop draws no route.
        assertTrue(drawn(a).isEmpty());

        // Cleared so that the null check below can show that no fix after Stop is spoken.
        shadowOf(MapDriver.voice(a)).clearLastSpokenText();
        Host.gps(21.01, 105.5243, 12f, 90f);
        Host.idleFor(100);
        assertNull(spoken(a));
        // The stopped trip is not recorded again or twice.
        assertEquals(1, Host.server().trips.size());

        // Planned again from the history, the trip is previewed afresh and navigated with one
        // faster-route listener.
        RouteHistoryTest.openHistory(a, 1).getChildAt(0).performClick();
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.btnStartFromPlanner), 5000));
        AppDriver.click(a, R.id.btnStartFromPlanner);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.navInstructionCard), 3000));
        // Starting again from history must leave exactly one faster-route listener on the
        // navigation object.
        assertEquals(1, ((List<?>) AppDriver.field(MapDriver.helper(a), "navigation", "fasterRouteListeners")).size());
    }

    /**
     * With history off no trip is recorded; leaving the route near a turn or near the end does not
     * reroute; voice language and volume changed while driving apply to the next instruction.
     */
    @Test
    public void historyOffNoRerouteNearEndsAndLiveVoiceSettings() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        SharedPreferences prefs = a.getSharedPreferences("bridador_settings", Context.MODE_PRIVATE);
        // With history saving off, starting must not record a trip; the last check confirms this.
        prefs.edit().putBoolean("pref_save_route_history", false).commit();
        start(a);
        Host.gps(21.01, 105.5205, 12f, 90f);
        assertTrue(Host.idleUntil(() -> spoken(a) != null && spoken(a).startsWith("Sau "), 3000));

        // Changed mid-drive; the next instruction must be in English at volume 40, played as 0.4.
        prefs.edit().putString("pref_voice_lang", "en").putInt("pref_voice_volume", 40).commit();
        Host.gps(21.01, 105.5243, 12f, 90f);
        assertTrue(Host.idleUntil(() -> spoken(a).matches("In \\d{2} meters, turn right onto Quốc lộ 21"), 3000));
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 1e-6);

        // These fixes stray near the turn and near the end, where leaving the route must not
        // reroute.
        Host.gps(21.01, 105.5247, 12f, 90f);
        Host.gps(21.0115, 105.5247, 12f, 0f);
        Host.gps(21.0085, 105.525, 12f, 180f);
        Host.gps(21.0072, 105.525, 12f, 180f);
        Host.gps(21.0072, 105.5265, 12f, 90f);
        Host.idleFor(300);
        assertFalse(a.getString(R.string.rerouting).equals(ShadowToast.getTextOfLatestToast()));
        // The original route from the start spot is still the one drawn.
        assertTrue(routeBetween(a, LAT0, LNG0, PHO_LAT, PHO_LNG));
        assertTrue(AppDriver.shown(a, R.id.navInstructionCard));
        assertTrue(Host.server().trips.isEmpty());
    }
}
