/*
 * Checks voting on map events: confirming, marking incorrect and flagging, from the event detail
 * sheet and from the proximity card shown while driving. Events are created on the server with
 * EventDriver.report and then loaded by the signed-in app. Votes are checked on the server's event
 * objects, and pushed results in the app's stored events and map markers. Events lie along one
 * latitude a few tens of metres apart, so a marker is told apart by its longitude alone.
 */
package com.bridador.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bridador.AppDriver;
import com.bridador.EventDriver;
import com.bridador.R;
import com.bridador.data.local.entity.EventEntity;
import com.bridador.ui.main.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;
import vn.vietmap.vietmapsdk.annotations.Marker;

@RunWith(RobolectricTestRunner.class)
public class EventVotesTest {

    /**
     * Confirm, incorrect and flag from the details sheet change the event on the server, whose push updates the
     * app; a vote's result does not close the next report sheet.
     */
    @Test
    public void votesFromTheDetailsChangeTheEventAndComeBackPushed() throws Exception {
        StubServer.Event confirmed = EventDriver.report(4, 0, 21.01, 105.521, null);
        StubServer.Event wrong = EventDriver.report(2, 1, 21.01, 105.5215, null);
        StubServer.Event flagged = EventDriver.report(3, 2, 21.01, 105.522, null);
        // Two other users flag the third event before sign-in, so the app's own flag later is the
        // third one.
        Host.server().call(2, "POST", "api/events/" + flagged.id + "/flag", "");
        Host.server().call(4, "POST", "api/events/" + flagged.id + "/flag", "");
        MainActivity main = AppDriver.signIn("google");
        // The fix lies just west of all three events; all three markers must load before voting
        // starts.
        Host.gps(21.01, 105.52, 0, 90);
        assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).size() == 3, 5000));

        vote(main, 105.521, R.id.btnConfirmEvent, R.string.event_confirmed);
        // The stored copy is polled because the change reaches the app by push. Its trust score
        // must be 2/3 after this one confirmation.
        assertTrue(Host.idleUntil(() -> local(confirmed.id) != null && local(confirmed.id).confirmCount == 1, 3000));
        assertEquals(2 / 3f, local(confirmed.id).trustScore, 1e-6);
        assertEquals(1, confirmed.confirmCount);

        vote(main, 105.5215, R.id.btnMarkIncorrect, R.string.event_marked_incorrect);
        assertTrue(Host.idleUntil(() -> local(wrong.id) != null && local(wrong.id).incorrectCount == 1, 3000));
        assertEquals(1 / 3f, wrong.trustScore, 1e-6);

        vote(main, 105.522, R.id.btnFlagEvent, R.string.event_flagged);
        assertTrue(Host.idleUntil(() -> EventDriver.eventMarkers(main).size() == 2, 3000));
        // After the flag, the event must be inactive on the server, gone from the local store, and
        // its marker removed, leaving two.
        assertFalse(flagged.isActive);
        assertEquals(null, local(flagged.id));

        // A vote result arriving late must not close a sheet opened after it; the 300 ms wait
        // gives it the chance.
        AppDriver.click(main, R.id.btnReportEvent);
        Host.idleFor(300);
        assertNotNull("the report sheet stays open", EventDriver.sheet(main, "ReportEventSheet"));
    }

    /** Taps the event's marker at lng, then the details sheet's button; the sheet toasts and closes. */
    private static void vote(MainActivity main, double lng, int button, int toast) {
        // Matching with == relies on the marker keeping exactly the longitude passed to report;
        // get() throws when none matches.
        Marker m = EventDriver.eventMarkers(main).stream().filter(x -> x.getPosition().getLongitude() == lng).findFirst().get();
        // The map's marker click listener is called directly, standing in for a tap on the marker.
        AppDriver.map(main).getOnMarkerClickListener().onMarkerClick(m);
        assertTrue(Host.idleUntil(() -> EventDriver.sheet(main, "EventDetailSheet") != null, 3000));
        EventDriver.sheet(main, "EventDetailSheet").findViewById(button).performClick();
        assertTrue(Host.idleUntil(() -> EventDriver.sheet(main, "EventDetailSheet") == null, 3000));
        assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns null when the event is absent from local storage, which is how a removed event is
     * detected.
     */
    private static EventEntity local(int id) {
        return EventDriver.storedEvents().stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    /**
     * Driving towards trusted events shows the proximity card for the nearest one ahead within 200 m, never for an
     * unverified one; its buttons vote and hide it, and a passed event's card goes.
     */
    @Test
    public void proximityCardPromptsForTrustedEventsAhead() throws Exception {
        // The untrusted event is the nearest one ahead of the start, yet no card may appear for
        // it. Only the three later events get a trust score of 0.8, set before sign-in so the app
        // loads them with it.
        EventDriver.report(2, 0, 21.01, 105.5205, null);
        StubServer.Event first = EventDriver.report(4, 1, 21.01, 105.5215, null);
        StubServer.Event second = EventDriver.report(4, 2, 21.01, 105.5245, null);
        StubServer.Event third = EventDriver.report(4, 3, 21.01, 105.5285, null);
        for (StubServer.Event e : List.of(first, second, third)) e.trustScore = 0.8f;
        MainActivity main = AppDriver.signIn("google");
        EventDriver.arrive(main, 21.01, 105.518);

        double at = driveUntilCard(main, 105.518, true);
        assertEquals(main.getString(R.string.event_type_crash), AppDriver.text(main, R.id.tvProximityEventLabel));
        // Non-digits are stripped from the distance text, so "150 m" would parse to 150; it must
        // lie in 1 to 200.
        int metres = Integer.parseInt(AppDriver.text(main, R.id.tvProximityEventDistance)
                .replaceAll("\\D", ""));
        assertTrue(metres + " m", metres > 0 && metres <= 200);
        // The card must hide at once, checked without waiting. The server's count is polled.
        AppDriver.click(main, R.id.btnProximityConfirm);
        assertFalse(AppDriver.shown(main, R.id.cvEventProximity));
        assertTrue(Host.idleUntil(() -> first.confirmCount == 1, 3000));

        at = driveUntilCard(main, at, true);
        assertEquals(main.getString(R.string.event_type_hazard), AppDriver.text(main, R.id.tvProximityEventLabel));
        AppDriver.click(main, R.id.btnProximityIncorrect);
        assertTrue(Host.idleUntil(() -> second.incorrectCount == 1, 3000));

        at = driveUntilCard(main, at, true);
        assertEquals(main.getString(R.string.event_type_closure), AppDriver.text(main, R.id.tvProximityEventLabel));
        // After the last trusted event, driving on until the card hides must end east of that
        // event, meaning the card goes only once it is passed.
        at = driveUntilCard(main, at, false);
        assertTrue(at > 105.5285);
    }

    /** Drives east 20 m a fix from lng until the proximity card is shown (or hidden); returns where. */
    private static double driveUntilCard(MainActivity main, double lng, boolean shown) {
        // Forty steps of 20 m cover up to 800 m. At latitude 21.01 a degree of longitude is about
        // 111,320 × cos 21.01° ≈ 103,900 m, so each step adds 20 / 103,900 ≈ 0.000193°. Each fix
        // waits only 50 ms for the card.
        for (int i = 0; i < 40; i++) {
            lng += 20 / 103_900.0;
            Host.gps(21.01, lng, 20, 90);
            if (Host.idleUntil(() -> AppDriver.shown(main, R.id.cvEventProximity) == shown, 50)) return lng;
        }
        throw new AssertionError("no card change by " + lng);
    }
}
