/*
 * Drives the map screen through GPS fixes, location settings and the side drawer, and checks what
 * the UI and MapViewModel show after each fix. Fixes come from Host.gps or from the local fix()
 * helper. fix() stamps each Location a second apart, or with a chosen age, so the app's filter for
 * accuracy, age and speed can be tested. The static clock field keeps those stamps increasing
 * across calls in a test. slide() stands in for window drawing, so the drawer's animation moves
 * on.
 */
package com.bridador.ui.map;

import static com.bridador.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.ui.main.MainActivity;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import vn.vietmap.vietmapsdk.location.LocationComponent;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** Lets the drawer's slide run: it moves only when the window draws. */
    static void slide(Activity a) {
        // Drawing the decor view into an offscreen bitmap replaces real frames, because the drawer
        // moves only when drawn.
        View root = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Twelve steps of 40 ms give the slide about 480 ms of clock.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            root.draw(canvas);
        }
    }

    /** The map opens, the location layer is activated, and GPS fixes drive the speedometer and the origin. */
    @Test
    public void fixesDriveSpeedometerAndOrigin() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        LocationComponent lc = AppDriver.map(a).getLocationComponent();
        assertTrue(lc.isLocationComponentActivated());
        // The camera mode is compared as the raw value 34; the recenter checks later expect the
        // same value.
        assertEquals(34, lc.getCameraMode());
        assertTrue(AppDriver.shown(a, R.id.speedometerCard));
        assertTrue(AppDriver.shown(a, R.id.searchCard));

        Host.gps(21.01, 105.52, 10f, 90f);
        // 10 m/s × 3.6 = 36 km/h on the speedometer.
        assertTrue(Host.idleUntil(() -> "36".equals(text(a, R.id.tvSpeedNumber)), 3000));
        MapViewModel vm = MapDriver.vm(a);
        assertEquals(21.01, vm.getCurrentOrigin().latitude(), 1e-6);
        assertEquals(105.52, vm.getCurrentOrigin().longitude(), 1e-6);

        // Creeping below 1.5 m/s reads as standing still; the origin follows the fix.
        Host.gps(21.01, 105.5202, 1.4f, 90f);
        assertTrue(Host.idleUntil(() -> "0".equals(text(a, R.id.tvSpeedNumber)), 3000));
        // The wider tolerance leaves room for the smoothing that the filter test below pins down.
        assertEquals(105.5202, vm.getCurrentOrigin().longitude(), 1e-4);

        // With the view gone and the fragment kept, a fix leaves the origin; a new view releases
        // the old view's navigation voice and warning voice.
        MapFragment f = AppDriver.mapFragment(a);
        TextToSpeech navVoice = MapDriver.voice(a);
        TextToSpeech warningVoice = (TextToSpeech) AppDriver.field(f, "warningUiController", "warningVoicePlayer", "tts");
        double origin = vm.getCurrentOrigin().longitude();
        // Detaching destroys the fragment's view but keeps the fragment and its ViewModel.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        Host.gps(21.01, 105.5206, 10f, 90f);
        Host.idleFor(100);
        // A zero tolerance shows the fix that arrived while detached did not touch the origin.
        assertEquals(origin, vm.getCurrentOrigin().longitude(), 0);
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        assertTrue(Host.idleUntil(() -> AppDriver.map(a) != null && AppDriver.map(a).getStyle() != null, 10000));
        // The voices were captured before the detach; only a new view being created shuts both
        // down.
        assertTrue(shadowOf(navVoice).isShutdown() && shadowOf(warningVoice).isShutdown());
    }

    /**
     * The last stamp given by fix(); it keeps stamps at least 1000 ms apart even when
     * currentTimeMillis has moved less.
     */
    static long clock;

    /** One fix as the GPS gives it, a second after the last, with its own accuracy, taken ageMs before. */
    static long fix(double lat, double lng, float speed, float accuracy, long ageMs) {
        // Moves the looper clock a second as well, so the app sees the same gap as the stamps.
        MapDriver.advance(1000);
        clock = Math.max(System.currentTimeMillis(), clock + 1000);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        // Backdating by ageMs makes the fix look old while elapsed realtime stays current.
        l.setTime(clock - ageMs);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(Host.app().getSystemService(LocationManager.class)).simulateLocation(l);
        Host.idleFor(30);
        // Returns the stamp so that tests can compute the time between fixes.
        return l.getTime();
    }

    /** Fixes worse than 50 m, older than 10 s or implying over 80 m/s are dropped; good ones are smoothed. */
    @Test
    public void fixFilterDropsBadFixesAndSmoothsGoodOnes() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        MapViewModel vm = MapDriver.vm(a);
        long t1 = fix(21.01, 105.52, 10f, 5f, 0);
        // 10 m/s shows as 36 km/h.
        assertEquals("36", text(a, R.id.tvSpeedNumber));
        // 80 m accuracy is worse than 50 m, so the fix is dropped.
        fix(21.01, 105.5205, 20f, 80f, 0);
        // Stamped 20 s old, over the 10 s limit, so it is dropped.
        fix(21.01, 105.521, 20f, 5f, 20_000);
        // 0.01° of longitude at latitude 21 is about 1 km, reached a few seconds after t1, far
        // over 80 m/s, so it is dropped.
        fix(21.01, 105.53, 20f, 5f, 0);
        // Three dropped fixes leave the speed and the origin at the first fix.
        assertEquals("36", text(a, R.id.tvSpeedNumber));
        assertEquals(105.52, vm.getCurrentOrigin().longitude(), 1e-9);

        long t2 = fix(21.01, 105.5203, 15f, 10f, 0);
        // 15 m/s × 3.6 = 54 km/h.
        assertEquals("54", text(a, R.id.tvSpeedNumber));
        // The weight grows with the time since t1, the last kept fix. For example, a 4000 ms gap
        // gives p = 25 + 4 × 9 = 61, so the origin moves 61/161 ≈ 0.38 of the 0.0003° step.
        double p = 25 + (t2 - t1) / 1000.0 * 9;
        assertEquals(105.52 + 0.0003 * p / (p + 100), vm.getCurrentOrigin().longitude(), 1e-9);
    }

    /**
     * With location off the map asks the system to turn it on; declined, nothing tracks;
     * My location asks again, and once accepted the puck follows and fixes flow; a tap recenters.
     */
    @Test
    public void myLocationTurnsLocationOnAndRecenters() throws Exception {
        LocationManager lm = Host.app().getSystemService(LocationManager.class);
        // With both providers off, opening the map has to ask for the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity a = AppDriver.signIn("google");
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentSenderRequest ask = sa.getLastIntentSenderRequest();
        assertNotNull("location settings dialog", ask);
        // Declining the request must leave the location layer off and show the GPS toast.
        sa.callOnActivityResult(ask.requestCode, Activity.RESULT_CANCELED, null);
        Host.idleFor(50);
        assertEquals("Vui lòng bật GPS để dùng tính năng định vị!", ShadowToast.getTextOfLatestToast());
        LocationComponent lc = AppDriver.map(a).getLocationComponent();
        assertFalse(lc.isLocationComponentActivated());

        AppDriver.click(a, R.id.btnMyLocation);
        ShadowActivity.IntentSenderRequest again = sa.getLastIntentSenderRequest();
        // My location must send a new settings request, not reuse the first one.
        assertTrue(again != ask);
        // GPS is turned on before the OK result, so the app finds a provider when it activates
        // tracking.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sa.callOnActivityResult(again.requestCode, Activity.RESULT_OK, null);
        Host.idleFor(50);
        assertTrue(lc.isLocationComponentActivated());
        assertTrue(lc.isLocationComponentEnabled());
        Host.gps(21.002, 105.52, 12f, 90f);
        // 12 m/s × 3.6 = 43.2, shown as 43.
        assertTrue(Host.idleUntil(() -> "43".equals(text(a, R.id.tvSpeedNumber)), 3000));

        // Moves the camera to another mode, as if the user had panned, so the tap below has
        // something to recenter.
        lc.setCameraMode(8, 0, null, null, null, null);
        AppDriver.click(a, R.id.btnMyLocation);
        assertEquals(34, lc.getCameraMode());
        assertEquals(21.002, lc.getLastKnownLocation().getLatitude(), 1e-6);
    }

    /** The drawer shows the user and opens each overlay it lists. */
    @Test
    public void drawerOpensEachOverlay() throws Exception {
        MainActivity a = AppDriver.signIn("google");
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        // The drawer's name comes from the server's user 1, loaded after sign-in.
        assertTrue(Host.idleUntil(() -> Host.server().users.get(1).displayName
                .equals(text(a, R.id.tvDrawerDisplayName)), 3000));
        // items and tags are paired by index: each menu item must open the overlay with the tag at
        // the same index.
        int[] items = {R.id.nav_profile, R.id.nav_topup, R.id.nav_settings, R.id.nav_route_history,
                R.id.nav_driving_stats, R.id.nav_feedback};
        String[] tags = {"profile_overlay", "topup_overlay", "settings_overlay", "route_history_overlay",
                "driving_stats_overlay", "feedback_overlay"};
        for (int i = 0; i < items.length; i++) {
            AppDriver.click(a, R.id.menuButton);
            // The slide and the open check below run only on the first pass.
            if (i == 0) slide(a);
            assertTrue(i > 0 || drawer.isDrawerOpen(GravityCompat.START));
            ((NavigationView) a.findViewById(R.id.navDrawer)).getMenu().performIdentifierAction(items[i], 0);
            String tag = tags[i];
            assertTrue(tag, Host.idleUntil(() -> AppDriver.overlay(a) != null && tag.equals(AppDriver.overlay(a).getTag()),
                    3000));
            // Lets the drawer's close animation run, so the check below sees it shut.
            if (i == 0) slide(a);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // Back must close the overlay before the next item is tried.
            a.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(Host.idleUntil(() -> AppDriver.overlay(a) == null, 3000));
        }
    }
}
