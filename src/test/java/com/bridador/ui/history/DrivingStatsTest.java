/*
 * Checks the driving-stats totals against trips recorded through the app's own repository. Their
 * start times are then moved back on the stub server so that they fall in or out of the week and
 * month filters. Chips choose the period; stats reads the five shown numbers, and expected builds
 * the same five from a count, a distance and a formatted duration. The second test holds the week
 * reply with a latch so that the month reply lands first, then checks that the late reply is
 * ignored and that a failure leaves the numbers in place.
 */
package com.bridador.ui.history;

import static com.bridador.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridador.AppDriver;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.model.route.CreateRouteHistoryRequest;
import com.bridador.data.repository.RouteHistoryRepository;
import com.bridador.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class DrivingStatsTest {

    /** Three recorded trips: today (completed), 10 and 40 days ago; the stats open on all of them. */
    private static MainActivity openStatsWithTrips() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        RouteHistoryRepository repo = ((MyApplication) a.getApplication()).appContainer.getRouteHistoryRepository();
        // Each entry is {distance km, duration minutes}; together they give 13.0 km and 165 min,
        // shown as 2 h 45.
        double[][] trips = {{2.5, 45}, {4.5, 90}, {6.0, 30}};
        for (double[] t : trips) {
            // Counts before each start so that the wait below ends when this trip arrives; the
            // trips are recorded one at a time.
            int n = Host.server().trips.size();
            repo.startTrip(new CreateRouteHistoryRequest("Nhà", "Chợ", 21.01, 105.51, 21.002, 105.5175, t[0], t[1], ""),
                    id -> { });
            assertTrue(Host.idleUntil(() -> Host.server().trips.size() == n + 1, 5000));
        }
        // Completes trip 1, the first one and dated today, so the completed count is 1 in every
        // period.
        repo.completeTrip(1);
        assertTrue(Host.idleUntil(() -> Host.server().trips.get(1).wasCompleted, 5000));
        // Edits the stub's trips while holding its monitor, the same lock the abandoned-trip test
        // holds to keep the server from answering.
        synchronized (Host.server()) {
            Host.server().trips.get(2).startedAt = Instant.now().minus(Duration.ofDays(10)).toString();
            // Ten days back falls in the month but not the week; forty days back falls in neither.
            Host.server().trips.get(3).startedAt = Instant.now().minus(Duration.ofDays(40)).toString();
        }
        AppDriver.drawerItem(a, R.id.nav_driving_stats);
        // All periods: 3 trips, 13.0 km, 2 h 45 and an average of 13.0 / 3 km.
        List<String> all = expected(a, 3, 13.0, a.getString(R.string.format_duration_hours_minutes, 2, 45));
        assertTrue("all", Host.idleUntil(() -> all.equals(stats(a)), 5000));
        return a;
    }

    private static List<String> stats(MainActivity a) {
        return List.of(text(a, R.id.text_total_trips), text(a, R.id.text_completed_trips), text(a, R.id.text_total_distance),
                text(a, R.id.text_total_duration), text(a, R.id.text_avg_distance));
    }

    private static List<String> expected(MainActivity a, int trips, double km, String duration) {
        // The completed count is fixed at 1 and the average is km / trips, for example 7.0 / 2 =
        // 3.5 for the month.
        return List.of(String.valueOf(trips), "1", a.getString(R.string.format_distance_km, km), duration,
                a.getString(R.string.format_distance_km, km / trips));
    }

    @Test
    public void statsShowTotalsForAllThenWeekAndMonth() throws Exception {
        MainActivity a = openStatsWithTrips();
        AppDriver.click(a, R.id.chip_week);
        // Week: only today's trip, at 2.5 km and 45 min.
        List<String> week = expected(a, 1, 2.5, a.getString(R.string.format_duration_minutes, 45));
        assertTrue("week", Host.idleUntil(() -> week.equals(stats(a)), 5000));
        AppDriver.click(a, R.id.chip_month);
        // Month: today's trip and the 10-day-old one, so 2.5 + 4.5 = 7.0 km and 45 + 90 = 135 min,
        // shown as 2 h 15.
        List<String> month = expected(a, 2, 7.0, a.getString(R.string.format_duration_hours_minutes, 2, 15));
        assertTrue("month", Host.idleUntil(() -> month.equals(stats(a)), 5000));
        assertTrue(!AppDriver.shown(a, R.id.progress_driving_stats));
    }

    @Test
    public void aLateReplyForAnotherChipIsNotShownAndAFailureIsTold() throws Exception {
        MainActivity a = openStatsWithTrips();

        // The week's answer is slow; the driver switches on to month, which answers first.
        CountDownLatch weekHeld = new CountDownLatch(1);
        // Runs before the stub answers each request; a request with period week blocks here for up
        // to 5 s until the latch is released.
        Host.server().beforeAnswer = req -> {
            if ("week".equals(req.getRequestUrl().queryParameter("period"))) {
                try {
                    weekHeld.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        AppDriver.click(a, R.id.chip_week);
        // Clicked straight after week, so the week request is still held when month is chosen.
        AppDriver.click(a, R.id.chip_month);
        List<String> month = expected(a, 2, 7.0, a.getString(R.string.format_duration_hours_minutes, 2, 15));
        assertTrue("month", Host.idleUntil(() -> month.equals(stats(a)), 5000));
        weekHeld.countDown();
        // Gives the released week reply 500 ms to arrive; the screen must still show the month
        // figures.
        Host.idleFor(500);
        assertEquals(month, stats(a));

        // No answer at all: the driver is told, and the numbers stay.
        Host.server().shutdown();
        AppDriver.click(a, R.id.chip_all);
        assertTrue("error", Host.idleUntil(() -> a.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The month figures survive the failed request.
        assertEquals(month, stats(a));
    }
}
