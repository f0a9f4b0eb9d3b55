/*
 * Fills the stub server with 25 events owned by the driver, then checks the my-events list reached
 * from the profile screen. It covers the first page of 20, the next page loaded on scrolling and
 * the newest row's fields. It also checks the event-confirmed notification: the one event with
 * three confirmations raises it only while the setting is on, and only once across repeated
 * visits.
 */
package com.bridador.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bridador.AppDriver;
import com.bridador.EventDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventHistoryTest {

    /**
     * My events lists the driver's own reports, newest first, twenty a page and the next page on scrolling to the
     * end; a report with three confirmations raises one notification, and none while the setting is off.
     */
    @Test
    public void myEventsPageThroughOwnReportsAndNotifyAConfirmedOneOnce() throws Exception {
        // i % 3 stays below 3, so id 120 (i = 20) is the only event with three confirmations; ids
        // run from 101 to 125.
        for (int i = 1; i <= 25; i++) mine(100 + i, i % 5, i == 20 ? 3 : i % 3);
        EventDriver.report(4, 0, 21.01, 105.52, null);
        SharedPreferences prefs = Host.app().getSharedPreferences("bridador_settings", 0);
        // The setting is turned off before sign-in, so the first visit must raise nothing even
        // though event 120 qualifies; commit writes it at once.
        prefs.edit().putBoolean("pref_notif_events", false).commit();
        MainActivity main = AppDriver.signIn("google");

        RecyclerView list = openMyEvents(main);
        View top = list.findViewHolderForAdapterPosition(0).itemView;
        // The createdAt minute grows with id, so the top row is id 125: type 25 % 5 = 0, shown as
        // traffic, with 25 % 3 = 1 confirmation.
        assertEquals(main.getString(R.string.event_type_traffic), AppDriver.text(top, R.id.text_event_type_history));
        assertEquals(main.getString(R.string.event_status_active), AppDriver.text(top, R.id.text_event_status_history));
        assertEquals(main.getString(R.string.confirm_count_format, 1), AppDriver.text(top, R.id.text_confirm_count_history));
        // Row 19 is the last one of the first page, and reaching it loads the remaining five.
        list.scrollToPosition(19);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 25, 3000));
        assertEquals(List.of(), notifications(main));

        prefs.edit().putBoolean("pref_notif_events", true).commit();
        // Makes two fresh visits with the setting on; the notification list must still hold
        // exactly one entry.
        for (int round = 0; round < 2; round++) {
            AppDriver.click(main, R.id.button_back_event_history);
            openMyEvents(main);
        }
        List<Notification> shown = notifications(main);
        assertEquals(1, shown.size());
        assertEquals(main.getString(R.string.notif_event_confirmed_title),
                shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    private static void mine(int id, int type, int confirms) {
        StubServer.Event e = new StubServer.Event();
        e.id = id;
        // Owner and reporter are both user 1, the driver signed in on the google path.
        e.ownerId = e.reporterId = 1;
        e.eventType = type;
        e.confirmCount = confirms;
        e.isActive = true;
        // The minute is 10 + id % 50, for example 35 for id 125, so ordering by createdAt follows
        // id.
        e.createdAt = "2024-05-01T08:" + (10 + id % 50) + ":00Z";
        e.latitude = 21.2;
        e.longitude = 105.6;
        Host.server().events.put(id, e);
    }

    /** Profile (from the drawer), then its "my events" button; waits for the first page. */
    private static RecyclerView openMyEvents(MainActivity main) {
        // The profile's button can already be showing after the back click, so the drawer is used
        // only when it is not.
        if (!AppDriver.shown(main, R.id.button_my_events)) {
            AppDriver.drawerItem(main, R.id.nav_profile);
            assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.button_my_events), 3000));
        }
        AppDriver.click(main, R.id.button_my_events);
        // Waits for the list view and a first page of 20 rows.
        assertTrue(Host.idleUntil(() -> main.findViewById(R.id.recycler_event_history) != null
                && ((RecyclerView) main.findViewById(R.id.recycler_event_history)).getAdapter().getItemCount() == 20, 3000));
        return main.findViewById(R.id.recycler_event_history);
    }

    private static List<Notification> notifications(MainActivity main) {
        // Robolectric's shadow of the manager keeps every notification posted through it.
        return shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
