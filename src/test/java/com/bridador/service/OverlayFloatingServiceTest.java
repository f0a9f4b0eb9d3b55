/*
 * Checks the floating window the app shows over other apps once the map screen is stopped. Helpers
 * find the running service, take the last view it added to the window manager and read its labels
 * only while they are visible, so a hidden label reads as null. The cases sign in with the overlay
 * preference on and permission granted, then drive along a parallel with GPS fixes. They check
 * speed, limit, camera warning and event confirmation, then dragging, tapping to reopen the app
 * and the notification's stop action. The last case checks that leaving the map starts the overlay
 * only when both preference and permission allow it, and that returning stops it.
 */
package com.bridador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.host.Host;
import stubs.server.StubServer;

/** The floating overlay while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class OverlayFloatingServiceTest {

    static OverlayFloatingService overlay() {
        return Host.services(OverlayFloatingService.class);
    }

    static View overlayView() {
        OverlayFloatingService s = overlay();
        if (s == null) return null;
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last added view is taken as the overlay; an empty list means nothing is on screen
        // yet.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    static String text(int id) {
        View v = overlayView();
        // A label that exists but is hidden reads as null, which the assertions use to see a
        // cleared event.
        return v == null || !v.findViewById(id).isShown() ? null : ((TextView) v.findViewById(id)).getText().toString();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and event times are both the current uptime, so a gesture's events differ in action
        // and position, which is what separates a drag from a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Puts an active event of type 1 from user 2 into the stub server at 21.01, 105.5215, on the
     * line the drives follow, before the app signs in and syncs.
     */
    static StubServer.Event eventAhead() {
        StubServer.Event e = new StubServer.Event();
        e.id = 1;
        e.ownerId = e.reporterId = 2;
        e.eventType = 1;
        e.trustScore = 0.8f;
        e.isActive = true;
        e.createdAt = e.updatedAt = Instant.now().toString();
        e.latitude = 21.01;
        e.longitude = 105.5215;
        Host.server().events.put(e.id, e);
        return e;
    }

    static MainActivity signInWithOverlayAllowed() throws Exception {
        // commit writes synchronously, so the preference is on disk before sign-in reads it.
        Host.app().getSharedPreferences("bridador_settings", 0).edit().putBoolean("pref_overlay_enabled", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = AppDriver.signIn("google");
        // Three short fixes give the app a current position and speed before it goes to the
        // background.
        AppDriver.drive(21.01, 105.5100, 21.01, 105.5110, 3, 15f);
        return main;
    }

    @Test
    public void inTheBackgroundTheOverlayShowsSpeedLimitWarningsAndEventsToConfirm() throws Exception {
        StubServer.Event event = eventAhead();
        MainActivity main = signInWithOverlayAllowed();
        // Pausing and stopping the activity puts the app in the background, where the overlay
        // service must appear within two seconds.
        AppDriver.mainController.pause().stop();
        assertTrue(Host.idleUntil(() -> overlayView() != null, 2000));
        Notification n = shadowOf(overlay()).getLastForegroundNotification();
        assertEquals(main.getString(R.string.overlay_notif_title), shadowOf(n).getContentTitle());

        // Twelve fixes one second apart at 15 m/s; 15 × 3.6 gives the 54 km/h the overlay must
        // show, alongside a limit of 90 and the speed-camera warning.
        AppDriver.drive(21.01, 105.5115, 21.01, 105.5163, 12, 15f);
        assertTrue(Host.idleUntil(() -> "54".equals(text(R.id.overlay_speed_number)) && "90".equals(text(R.id.overlay_speed_limit_number))
                && main.getString(R.string.warning_speed_camera).equals(text(R.id.overlay_warning_text)), 2000));
        // Spoken once, not again on each update while the camera stays ahead.
        List<String> spoken = AppDriver.spoken(overlay(), "voicePlayer", "tts");
        // The frequency check fails if the warning is spoken again as later fixes arrive; the full
        // list is the failure message.
        assertEquals(spoken.toString(), 1, Collections.frequency(spoken, main.getString(R.string.warning_speed_camera)));

        AppDriver.drive(21.01, 105.5167, 21.01, 105.5203, 9, 15f);
        // Driving on toward 105.5203 brings the driver near the event at 105.5215, which must
        // appear with the crash type's label.
        assertTrue(Host.idleUntil(() -> main.getString(R.string.event_type_crash).equals(text(R.id.overlay_event_label)), 2000));
        overlayView().findViewById(R.id.overlay_event_confirm).performClick();
        // Confirming must reach the server as one confirm and hide the label, which then reads
        // null.
        assertTrue(Host.idleUntil(() -> event.confirmCount == 1 && text(R.id.overlay_event_label) == null, 2000));
        // The vote is keyed by user id; the signed-in driver, user 1, must hold a confirming vote.
        assertEquals(Boolean.TRUE, event.votes.get(1));
    }

    @Test
    public void theOverlayDragsOpensTheAppOnATapAndStopsFromItsNotification() throws Exception {
        MainActivity main = signInWithOverlayAllowed();
        AppDriver.mainController.pause().stop();
        assertTrue(Host.idleUntil(() -> overlayView() != null, 2000));
        View v = overlayView();
        touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 160, 220);
        touch(v, MotionEvent.ACTION_UP, 160, 220);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
        // A drag of 60 px right and 120 px down must leave the window at x 90, y 220, and the drag
        // must not open the app.
        assertEquals(90, p.x);
        assertEquals(220, p.y);
        assertNull(AppDriver.nextStarted(MainActivity.class, 0));

        // A movement of only 3 px and 2 px counts as a tap, which must start MainActivity with
        // FLAG_ACTIVITY_NEW_TASK, since a service has no task of its own.
        touch(v, MotionEvent.ACTION_DOWN, 50, 50);
        touch(v, MotionEvent.ACTION_UP, 53, 52);
        Intent open = AppDriver.nextStarted(MainActivity.class, 0);
        assertNotNull(open);
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The notification's first action stops the service; the service must end, clear its
        // running flag and remove its view from the window manager.
        shadowOf(overlay()).getLastForegroundNotification().actions[0].actionIntent.send();
        assertTrue(Host.idleUntil(() -> overlay() == null, 2000));
        assertFalse(OverlayFloatingService.isRunning());
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().noneMatch(x -> x == v));
    }

    @Test
    public void leavingTheMapStartsTheOverlayOnlyWhenAllowedAndReturningStopsIt() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        AppDriver.drive(21.01, 105.5100, 21.01, 105.5110, 3, 15f);
        ActivityController<MainActivity> c = AppDriver.mainController;
        // With neither the preference nor the permission set, stopping the map must start no
        // overlay.
        c.pause().stop();
        // A fixed idle is enough here because the check is that nothing appears.
        Host.idleFor(100);
        assertNull(overlay());

        // Preference on but permission still refused: another return-and-leave cycle must again
        // start no overlay.
        Host.app().getSharedPreferences("bridador_settings", 0).edit().putBoolean("pref_overlay_enabled", true).commit();
        c.restart().resume().pause().stop();
        Host.idleFor(100);
        assertNull(overlay());

        // Only with both allowed does leaving the map start the overlay, and resuming afterwards
        // must stop it.
        ShadowSettings.setCanDrawOverlays(true);
        c.restart().resume().pause().stop();
        assertTrue(Host.idleUntil(() -> overlayView() != null, 2000));

        c.restart().resume();
        assertTrue(Host.idleUntil(() -> overlay() == null, 2000));
    }
}
