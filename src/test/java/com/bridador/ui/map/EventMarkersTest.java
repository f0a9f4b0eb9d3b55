/*
 * Checks how reported events reach the map: each test puts events on the stub server, signs in,
 * gives a GPS fix or plans a route, and then polls the drawn markers until they match. The first
 * two tests cover the nearby sync into Room and the details sheet opened by a marker tap. The last
 * two cover route events replacing nearby ones and a late route answer after the planner closed.
 * The helpers cached() and lngs() turn the stored events and the drawn markers into sorted lists,
 * so the comparisons do not depend on the order things were fetched or drawn.
 */
package com.bridador.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bridador.AppDriver;
import com.bridador.EventDriver;
import com.bridador.ui.main.MainActivity;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridador.R;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.server.Geo;
import stubs.server.StubServer;
import vn.vietmap.vietmapsdk.annotations.Marker;

@RunWith(RobolectricTestRunner.class)
public class EventMarkersTest {

    /** The sync around the fix fills Room with active events within 10 km; markers show those on the roads nearby. */
    @Test
    public void nearbyEventsShowAsMarkersOnNearbyRoads() throws Exception {
        // Only this event is expected as a marker, at its own position and with its description as
        // the snippet.
        StubServer.Event onRoad = EventDriver.report(4, 1, 21.01, 105.5185, "Va chạm");
        // This event and the next are expected in the Room cache but not on the map.
        StubServer.Event otherRoad = EventDriver.report(4, 0, 21.018, 105.517, null);
        StubServer.Event offRoad = EventDriver.report(4, 2, 21.0125, 105.5175, null);
        // 21.2 lies 0.19° of latitude north of the fix, about 21 km, so it falls outside the 10 km
        // sync and is neither cached nor drawn.
        EventDriver.report(2, 3, 21.2, 105.52, null);
        // An inactive event close to the fix, which must be left out of both the cache and the
        // markers.
        EventDriver.report(2, 0, 21.01, 105.519, null).isActive = false;

        MainActivity main = AppDriver.signIn("google");
        EventDriver.arrive(main, 21.01, 105.518);

        // The sync runs in the background, so this polls for up to 5 s until exactly one marker is
        // drawn.
        assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).size() == 1, 5000));
        Marker m = EventDriver.eventMarkers(main).get(0);
        assertEquals(21.01, m.getPosition().getLatitude(), 1e-9);
        assertEquals(105.5185, m.getPosition().getLongitude(), 1e-9);
        assertEquals("Va chạm", m.getSnippet());
        // cached() sorts the stored ids, so this expects the three reported ids to come out in the
        // order they were reported.
        assertEquals(List.of(onRoad.id, otherRoad.id, offRoad.id), cached());
    }

    /** Tapping an event's marker opens its details: type, description, local time, counts and its photo. */
    @Test
    public void tappingAnEventMarkerOpensItsDetails() throws Exception {
        StubServer.Event e = EventDriver.report(4, 4, 21.01, 105.521, "Chắn một làn");
        e.confirmCount = 2;
        e.incorrectCount = 1;
        // The stamp has no zone and seven fraction digits. The expected "15:30" below is 08:30
        // moved by the +7 hours of the zone set below, so the app must read the stamp as UTC.
        e.createdAt = "2024-05-01T08:30:00.1234567";
        e.pictureUrls = List.of(EventDriver.hostedImage("bridador_events/lane"));
        TimeZone zone = TimeZone.getDefault();
        // Pins the JVM zone so that the local time shown is fixed; the finally block puts the old
        // zone back for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        try {
            MainActivity main = AppDriver.signIn("google");
            Host.gps(21.01, 105.52, 0, 90);
            assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).size() == 1, 5000));
            // Calls the map's click listener directly with the event marker; true means the
            // listener handled the tap.
            assertTrue(AppDriver.map(main).getOnMarkerClickListener().onMarkerClick(EventDriver.eventMarkers(main).get(0)));
            assertTrue(Host.idleUntil(() -> EventDriver.sheet(main, "EventDetailSheet") != null, 3000));
            View v = EventDriver.sheet(main, "EventDetailSheet");
            assertEquals(main.getString(R.string.event_type_blocked_lane), AppDriver.text(v, R.id.tvEventTypeLabel));
            assertEquals("Chắn một làn", AppDriver.text(v, R.id.tvEventDescription));
            assertEquals(main.getString(R.string.reported_at_datetime, "01/05/2024", "15:30"), AppDriver.text(v, R.id.tvCreatedAt));
            assertEquals(main.getString(R.string.confirm_count_format, 2), AppDriver.text(v, R.id.btnConfirmEvent));
            assertEquals(main.getString(R.string.incorrect_count_format, 1), AppDriver.text(v, R.id.btnMarkIncorrect));
            LinearLayout photos = v.findViewById(R.id.llEventPhotosContainer);
            // The one picture URL gives one child view, which starts without its drawable.
            assertEquals(1, photos.getChildCount());
            // Picasso hands its results over in batches 200 ms apart on the device clock, so the clock moves on too.
            assertTrue(Host.idleUntil(() -> {
                // Each poll moves the main looper's clock 100 ms, so Picasso's delayed batch can
                // run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return ((ImageView) photos.getChildAt(0)).getDrawable() != null;
            }, 5000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A planned route fetches the events along it and draws them instead of the nearby ones, until it is closed. */
    @Test
    public void eventsAlongAPlannedRouteAreDrawnWhileItIsShown() throws Exception {
        EventDriver.report(4, 0, 21.006, 105.515, null);
        EventDriver.report(4, 1, 21.01, 105.532, null);
        EventDriver.report(4, 2, 21.018, 105.53, null);
        MainActivity main = AppDriver.signIn("google");
        EventDriver.arrive(main, 21.01, 105.518);
        // Only two of the three reported events are drawn near the fix; lngs() sorts, so the order
        // of the list is fixed.
        assertTrue(Host.idleUntil(() -> lngs(main).equals(List.of(105.515, 105.532)), 5000));

        MapDriver.longPress(main, 21.01, 105.545);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.btnViewRoute), 3000));
        AppDriver.click(main, R.id.btnViewRoute);
        // Once the route is shown, only the event along it stays drawn.
        assertTrue(Host.idleUntil(() -> lngs(main).equals(List.of(105.532)), 5000));
        // A precision-6 geohash of the route's end, expected as a group key on the stub hub while
        // the route is shown.
        String end = Geo.geohash(21.01, 105.545, 6);
        assertTrue(Host.idleUntil(() -> Host.server().hub.groups.containsKey(end), 3000));

        // The planner asks for the route twice (the button and the "my location" observer); both answers are in.
        Host.idleFor(1000);
        AppDriver.click(main, R.id.btnBackFromRoutePlanner);
        assertTrue(Host.idleUntil(() -> lngs(main).equals(List.of(105.515, 105.532)), 3000));
        // Closing the route must also remove the end's hub group.
        assertTrue(Host.idleUntil(() -> !Host.server().hub.groups.containsKey(end), 3000));
        // A new event near the fix, reported after the route closed, must join the nearby markers.
        EventDriver.report(2, 3, 21.01, 105.5205, null);
        assertTrue(Host.idleUntil(() -> lngs(main).equals(List.of(105.515, 105.5205, 105.532)), 3000));
    }

    /** Closing the route while its events are still being fetched: their late answer draws no route markers. */
    @Test
    public void routeEventsArrivingAfterTheRouteClosedAreDropped() throws Exception {
        EventDriver.report(4, 0, 21.008, 105.515, null);
        MainActivity main = AppDriver.signIn("google");
        Host.gps(21.01, 105.518, 0, 90);
        assertTrue(Host.idleUntil(() -> lngs(main).equals(List.of(105.515)), 5000));
        MapDriver.longPress(main, 21.01, 105.545);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.btnViewRoute), 3000));
        // Counts the nearby requests made so far, so the next check can see when the route's fetch
        // has been sent.
        long syncs = Host.server().requests.stream().filter("GET api/events/nearby"::equals).count();
        // Holding the server's monitor keeps its answers back while the route is opened and then
        // closed.
        synchronized (Host.server()) { // the server holds its answers until the route is closed
            AppDriver.click(main, R.id.btnViewRoute);
            assertTrue(Host.idleUntil(() -> Host.server().requests.stream().filter("GET api/events/nearby"::equals)
                    .count() > syncs, 5000));
            Host.idleFor(500);
            AppDriver.click(main, R.id.btnBackFromRoutePlanner);
        }
        // After the lock is released the held answer arrives; a second lets it be handled before
        // the check.
        Host.idleFor(1000);
        assertEquals(List.of(105.515), lngs(main));
    }

    /**
     * Ids of the events in Room, sorted.
     */
    private static List<Integer> cached() {
        return EventDriver.storedEvents().stream().map(e -> e.id).sorted().collect(Collectors.toList());
    }

    /**
     * Longitudes of the drawn event markers, sorted, which is enough to tell the test events
     * apart.
     */
    private static List<Double> lngs(MainActivity main) {
        return EventDriver.eventMarkers(main).stream().map(m -> m.getPosition().getLongitude()).sorted()
                .collect(Collectors.toList());
    }
}
