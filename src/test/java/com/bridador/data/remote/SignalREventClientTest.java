package com.bridador.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridador.AppDriver;
import com.bridador.EventDriver;
import com.bridador.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.server.Geo;
import stubs.server.Hub;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignalREventClientTest {

    /** The hub client joins the 3x3 cells around the driver; other drivers' new and changed events arrive pushed. */
    @Test
    public void otherDriversEventsArriveLiveWithoutASync() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        Host.gps(21.01, 105.52, 0, 90);
        String cell = Geo.geohash(21.01, 105.52, 6);
        assertTrue(Host.idleUntil(() -> Host.server().hub.connections.values().stream()
                .anyMatch(c -> c.userId == 1 && c.cells.contains(cell) && c.cells.size() == 9), 5000));
        Hub.Conn conn = Host.server().hub.connections.values().iterator().next();
        assertTrue(conn.cells.contains(Geo.geohash(21.01 + 0.0055, 105.52 - 0.011, 6)));
        assertTrue(Host.idleUntil(() -> Host.server().requests.contains("GET api/events/nearby"), 3000));
        long syncs = Host.server().requests.stream().filter("GET api/events/nearby"::equals).count();

        StubServer.Event e = EventDriver.report(4, 1, 21.01, 105.5215, "Tai nạn");
        assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).size() == 1, 3000));
        assertEquals("Tai nạn", EventDriver.eventMarkers(main).get(0).getSnippet());

        Host.server().call(2, "POST", "api/events/" + e.id + "/confirm", "");
        assertTrue(Host.idleUntil(() -> confirms(e.id) == 1, 3000));

        for (int user : new int[]{2, 3, 4}) Host.server().call(user, "POST", "api/events/" + e.id + "/flag", "");
        assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).isEmpty(), 3000));
        assertEquals(syncs, Host.server().requests.stream().filter("GET api/events/nearby"::equals).count());
    }

    private static int confirms(int id) {
        return EventDriver.storedEvents().stream().filter(x -> x.id == id).mapToInt(x -> x.confirmCount).findFirst()
                .orElse(-1);
    }
}
