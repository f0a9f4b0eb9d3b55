/*
 * Checks the live event channel against the stub hub. The first case places the driver and waits
 * for a subscription to the nine geohash cells around it. Other users then report, confirm and
 * flag an event through the REST API, and the marker, the stored confirm count and the marker's
 * removal must all arrive without another nearby-events request. The second case checks that
 * connect and updateSubscription, called from a thread that holds the client's monitor, both
 * complete instead of blocking each other.
 */
package com.bridador.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridador.AppDriver;
import com.bridador.EventDriver;
import com.bridador.MyApplication;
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
        // The subscription must contain the driver's own precision-6 cell and exactly nine cells,
        // the 3x3 block around it.
        String cell = Geo.geohash(21.01, 105.52, 6);
        assertTrue(Host.idleUntil(() -> Host.server().hub.connections.values().stream()
                .anyMatch(c -> c.userId == 1 && c.cells.contains(cell) && c.cells.size() == 9), 5000));
        Hub.Conn conn = Host.server().hub.connections.values().iterator().next();
        // A precision-6 geohash cell is about 0.0055 degrees tall and 0.011 degrees wide, so this
        // offset lands in the north-west neighbour, proving the block extends beyond the driver's
        // own cell.
        assertTrue(conn.cells.contains(Geo.geohash(21.01 + 0.0055, 105.52 - 0.011, 6)));
        assertTrue(Host.idleUntil(() -> Host.server().requests.contains("GET api/events/nearby"), 3000));
        // The count of nearby syncs so far is the baseline; the last assertion requires it
        // unchanged, so every later change must arrive by push.
        long syncs = Host.server().requests.stream().filter("GET api/events/nearby"::equals).count();

        // User 4's event sits 0.0015 degrees of longitude east of the driver, inside the
        // subscribed cells.
        StubServer.Event e = EventDriver.report(4, 1, 21.01, 105.5215, "Tai nạn");
        assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).size() == 1, 3000));
        assertEquals("Tai nạn", EventDriver.eventMarkers(main).get(0).getSnippet());

        Host.server().call(2, "POST", "api/events/" + e.id + "/confirm", "");
        // The count is read from the app's stored events, so it passes only once the pushed update
        // is saved; -1 means the event is not stored at all.
        assertTrue(Host.idleUntil(() -> confirms(e.id) == 1, 3000));

        // Flags from users 2, 3 and 4 must take the event down, and its marker must then leave the
        // map.
        for (int user : new int[]{2, 3, 4}) Host.server().call(user, "POST", "api/events/" + e.id + "/flag", "");
        assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).isEmpty(), 3000));
        assertEquals(syncs, Host.server().requests.stream().filter("GET api/events/nearby"::equals).count());
    }

    /**
     * A cell change as the connection comes up: the start's completion waits for the client's
     * lock, which updateSubscription holds while it sends to the hub; both go through.
     */
    @Test
    public void cellChangeAsTheConnectionComesUp() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        SignalREventClient client = ((MyApplication) main.getApplication()).appContainer.getSignalREventClient();
        // Disconnecting first lets the thread below drive connect itself from a state with no hub
        // connection.
        client.disconnect();
        assertTrue(Host.idleUntil(() -> Host.server().hub.connections.isEmpty() && !client.isConnected(), 5000));
        Thread caller = new Thread(() -> {
            // The thread holds the client's monitor while connect completes and updateSubscription
            // sends, spinning up to 3 s for the connection; if those steps waited on each other,
            // the thread would still be alive after the join.
            synchronized (client) {
                client.connect();
                long end = System.currentTimeMillis() + 3000;
                while (!client.isConnected() && System.currentTimeMillis() < end) Thread.onSpinWait();
                client.updateSubscription(21.2, 105.8);
            }
        });
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
        // The hub holding the cell around 21.2, 105.8 shows the subscription change was delivered
        // once the connection was up.
        String cell = Geo.geohash(21.2, 105.8, 6);
        assertTrue(Host.idleUntil(() -> Host.server().hub.connections.values().stream()
                .anyMatch(c -> c.cells.contains(cell)), 3000));
    }

    private static int confirms(int id) {
        return EventDriver.storedEvents().stream().filter(x -> x.id == id).mapToInt(x -> x.confirmCount).findFirst()
                .orElse(-1);
    }
}
