/*
 * Exercises the route-history screen against trips held by the stub server. Some trips are
 * recorded directly through the app's repository, and one is made by really navigating from a GPS
 * fix to a long-pressed point on the map. The static helpers start and finish such a drive, open
 * the history list and page it to its end. The tests then check a navigated trip's row, deletion
 * after confirmation without upsetting paging, and navigating again from a row with and without a
 * GPS fix. They also check that a trip stopped before the server answered its recording is closed
 * as abandoned.
 */
package com.bridador.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bridador.AppDriver;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.model.route.CreateRouteHistoryRequest;
import com.bridador.data.model.route.RouteHistoryDto;
import com.bridador.ui.main.MainActivity;
import com.bridador.ui.map.MapDriver;
import com.bridador.util.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.host.Host;
import stubs.server.StubServer;

/**
 * Fixes the simulated screen at 411 × 891 dp for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RouteHistoryTest {

    /**
     * Both ends lie on one latitude, 0.003° of longitude apart, which is about 312 m at 21° north.
     */
    static final double LAT = 21.002, FROM_LNG = 105.506, TO_LNG = 105.509;

    /** Picks a point on the map as destination and starts navigation to it from the GPS position. */
    static void startNavigation(MainActivity a) {
        // A standing fix at the start gives navigation its origin, and the 100 ms idle lets the
        // app take it in before the long press.
        Host.gps(LAT, FROM_LNG, 0, 90);
        Host.idleFor(100);
        MapDriver.longPress(a, LAT, TO_LNG);
        // Each step waits for the next control to appear: the place sheet, then the route preview.
        assertTrue("place sheet", Host.idleUntil(() -> AppDriver.shown(a, R.id.btnViewRoute), 5000));
        AppDriver.click(a, R.id.btnViewRoute);
        assertTrue("route preview", Host.idleUntil(() -> AppDriver.shown(a, R.id.btnStartFromPlanner), 5000));
        AppDriver.click(a, R.id.btnStartFromPlanner);
    }

    /** Drives east along the road to the destination, a fix every ~50 m. */
    static void driveToEnd() {
        // Sends six fixes from 105.5065 to 105.509; 0.0005° of longitude here is about 52 m, and
        // the 1e-9 slack keeps rounding in the running sum from dropping the last fix at the
        // destination.
        for (double lng = FROM_LNG + 0.0005; lng <= TO_LNG + 1e-9; lng += 0.0005) Host.gps(LAT, lng, 13, 90);
        Host.idleFor(100);
    }

    /** Trips recorded earlier, through the app's own recording, oldest first. */
    static void recordTrips(MainActivity a, int n) {
        // All n trips are started before a single wait on the server's count.
        int before = Host.server().trips.size();
        for (int i = 1; i <= n; i++) {
            ((MyApplication) a.getApplication()).appContainer.getRouteHistoryRepository().startTrip(
                    new CreateRouteHistoryRequest("Nhà", "Điểm " + i, 21.01, 105.51, 21.018, 105.52 + i * 0.001,
                            1.5 + i, 4 + i, ""), id -> { });
        }
        assertTrue(Host.idleUntil(() -> Host.server().trips.size() == before + n, 5000));
    }

    public static RecyclerView openHistory(MainActivity a, int rows) {
        AppDriver.drawerItem(a, R.id.nav_route_history);
        RecyclerView list = a.findViewById(R.id.recycler_route_history);
        // Also waits for laid-out children, since text reads rows through getChildAt.
        assertTrue("history", Host.idleUntil(() -> list != null && list.getAdapter().getItemCount() == rows
                && list.getChildCount() > 0, 5000));
        return list;
    }

    /** The user scrolls on to the end of the list until it holds that many rows. */
    static void scrollToEnd(RecyclerView list, int rows) {
        assertTrue("rows", Host.idleUntil(() -> {
            // Scrolling to the last row on every poll asks for each further page once the previous
            // one has arrived.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == rows;
        }, 5000));
        // After a short idle the count is checked again, so a page loaded beyond the expected rows
        // also fails.
        Host.idleFor(100);
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    static String text(RecyclerView list, int row, int id) {
        // getChildAt counts laid-out views, so row matches the adapter position only while the
        // list is scrolled to the top.
        return AppDriver.text(list.getChildAt(row), id);
    }

    @Test
    public void aNavigatedTripIsListedWithTimeDistanceAndDurationAmongPagedTrips() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        recordTrips(a, 21);
        startNavigation(a);
        // That is 21 recorded trips plus the navigated one.
        assertTrue("trip recorded", Host.idleUntil(() -> Host.server().trips.size() == 22, 5000));
        driveToEnd();
        StubServer.Trip trip = Host.server().trips.get(22);
        assertTrue("completed", Host.idleUntil(() -> trip.wasCompleted, 5000));
        // About 0.003° of longitude at 21° north is 312 m, and the check allows 10 m either way.
        assertEquals(0.311, trip.distanceKm, 0.01);

        // Shows the first page of 20 out of 22, newest first.
        RecyclerView list = openHistory(a, 20);
        // The navigated trip began at the GPS fix, so its origin shows as my location.
        assertEquals(a.getString(R.string.my_location), text(list, 0, R.id.text_route_origin));
        assertEquals(trip.destinationName, text(list, 0, R.id.text_route_dest));
        assertEquals(a.getString(R.string.format_route_metadata, DateTimeUtils.toLocalDateTime(trip.startedAt),
                trip.distanceKm, trip.durationMinutes), text(list, 0, R.id.text_route_meta));
        assertEquals(a.getString(R.string.route_completed), text(list, 0, R.id.text_route_status));
        // Row 1 is the last recorded trip, which was never completed, so it shows as abandoned.
        assertEquals(a.getString(R.string.route_abandoned), text(list, 1, R.id.text_route_status));
        // The second page brings the last two rows.
        scrollToEnd(list, 22);
    }

    @Test
    public void aTripIsDeletedAfterConfirmingWithoutSkippingTheNextPageAndAnotherIsNavigatedAgain() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        // A fix given before the list opens lets navigate-again plan from here later in this test.
        Host.gps(LAT, FROM_LNG, 0, 90);
        recordTrips(a, 25);
        RecyclerView list = openHistory(a, 20);
        // The highest id is the newest trip, which is the top row.
        int newest = Host.server().trips.keySet().stream().max(Integer::compare).get();
        list.getChildAt(0).findViewById(R.id.btn_delete_route).performClick();
        Host.idleFor(50);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.delete_route_confirm),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the list to drop from 20 to 19 rows.
        assertTrue("deleted", Host.idleUntil(() -> list.getAdapter().getItemCount() == 19, 5000));
        assertEquals(a.getString(R.string.route_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(Host.server().trips.get(newest));

        // The rest of the list still holds every trip the server has, none skipped or twice.
        scrollToEnd(list, 24);
        List<Integer> shown = new ArrayList<>();
        Fragment f = AppDriver.overlay(a);
        // Reads the ViewModel's full list rather than the views, which hold only the rows
        // currently laid out.
        for (RouteHistoryDto r : new ViewModelProvider(f).get(RouteHistoryViewModel.class).getRoutes().getValue()) shown.add(r.id);
        List<Integer> onServer = new ArrayList<>(Host.server().trips.keySet());
        // Reversed to newest first, the order the list shows.
        Collections.reverse(onServer);
        assertEquals(onServer, shown);

        // Navigate again: the planner opens on that trip's destination and plans from here.
        list.scrollToPosition(0);
        Host.idleFor(50);
        String dest = text(list, 0, R.id.text_route_dest);
        list.getChildAt(0).performClick();
        assertTrue("planner", Host.idleUntil(() -> AppDriver.shown(a, R.id.btnStartFromPlanner), 5000));
        // The history list is no longer shown once the planner appears.
        assertFalse(AppDriver.shown(a, R.id.recycler_route_history));
        assertEquals(dest, AppDriver.text(a, R.id.tvDestinationInput));
        // The origin is "my location" and keeps following the GPS.
        assertEquals(a.getString(R.string.my_location), AppDriver.text(a, R.id.tvOriginInput));
        // A new fix 0.0005° further east must move the planner's origin along with it.
        Host.gps(LAT, FROM_LNG + 0.0005, 13, 90);
        Host.idleFor(100);
        assertTrue(MapDriver.vm(a).getCurrentOrigin().longitude() > FROM_LNG + 0.0001);
    }

    @Test
    public void aTripStoppedBeforeTheServerRecordedItIsClosedAsAbandoned() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        // The server is slow: it answers the recording only after the driver has stopped.
        synchronized (Host.server()) {
            startNavigation(a);
            assertTrue(Host.idleUntil(() -> AppDriver.shown(a, R.id.btnStopNavigation), 3000));
            AppDriver.click(a, R.id.btnStopNavigation);
        }
        assertTrue("recorded", Host.idleUntil(() -> Host.server().trips.size() == 1, 5000));
        StubServer.Trip first = Host.server().trips.get(1);
        // A completedAt that is set, together with wasCompleted false, marks the trip as
        // abandoned.
        assertTrue("closed", Host.idleUntil(() -> first.completedAt != null, 3000));
        assertFalse(first.wasCompleted);

        // The next trip is completed on arrival; the first stays abandoned.
        startNavigation(a);
        assertTrue(Host.idleUntil(() -> Host.server().trips.size() == 2, 5000));
        driveToEnd();
        assertTrue(Host.idleUntil(() -> Host.server().trips.get(2).wasCompleted, 5000));
        // Completing the second trip must leave the first one abandoned.
        assertFalse(first.wasCompleted);
    }

    @Test
    public void withoutAFixNavigateAgainPlansFromTheTripsOwnOrigin() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        // No GPS fix is given anywhere in this test.
        recordTrips(a, 1);
        RecyclerView list = openHistory(a, 1);
        list.getChildAt(0).performClick();
        assertTrue("planner", Host.idleUntil(() -> AppDriver.shown(a, R.id.tvRoutePlannerInfo), 5000));
        // With no fix, the origin is the trip's own origin name, Nhà, from recordTrips.
        assertEquals("Nhà", AppDriver.text(a, R.id.tvOriginInput));
        assertEquals("Điểm 1", AppDriver.text(a, R.id.tvDestinationInput));
        // The start button is expected to stay hidden on this path.
        assertFalse(AppDriver.shown(a, R.id.btnStartFromPlanner));
    }
}
