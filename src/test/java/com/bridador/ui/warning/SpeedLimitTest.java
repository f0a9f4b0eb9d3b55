/*
 * Drives the signed-in app along fixed coordinates and checks the speed-limit badge, the speed
 * dial's colour, and the spoken overspeed and prohibition alerts against what the test server
 * holds. badge reads the screen, spoken reads the voice output, and voice builds the expected
 * phrase so it can be counted in that list. Settings that change the app's behaviour are written
 * before signIn, and every check waits with idleUntil because fetches answer on other threads.
 */
package com.bridador.ui.warning;

import static com.bridador.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.TextView;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.data.local.AppDatabase;
import com.bridador.ui.main.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** The road's speed limit on the badge, and the overspeed alert. */
@RunWith(RobolectricTestRunner.class)
public class SpeedLimitTest {

    /**
     * True only when the badge is shown and its number reads limit, so a hidden badge that still
     * holds old text does not pass; "!" is what the motorcycle test expects where bikes are
     * banned.
     */
    static boolean badge(Activity a, String limit) {
        return AppDriver.shown(a, R.id.speedLimitBadge) && limit.equals(text(a, R.id.tvSpeedLimitNumber));
    }

    /** A string as the voice says it: in the voice language, Vietnamese unless set otherwise. */
    static String voice(Context c, int res, Object... args) {
        // Copies the current configuration so the context's own resources keep their locale;
        // createConfigurationContext then resolves res and its format args in vi-VN only.
        Configuration conf = new Configuration(c.getResources().getConfiguration());
        conf.setLocale(new Locale("vi", "VN"));
        return c.createConfigurationContext(conf).getString(res, args);
    }

    /**
     * The phrases handed to speech, read by AppDriver starting from the map fragment along the
     * three given names; tests count one phrase with Collections.frequency, so a repeat shows as a
     * count above one.
     */
    static List<String> spoken(MainActivity a) throws Exception {
        return AppDriver.spoken(AppDriver.mapFragment(a), "warningUiController", "warningVoicePlayer", "tts");
    }

    @Test
    public void roadsAreFetchedAndTheBadgeShowsTheCarLimit() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        AppDriver.drive(21.01, 105.510, 21.01, 105.512, 4, 15f);
        // idleUntil keeps running the main looper for up to 3 s of real time while the road fetch
        // answers.
        assertTrue(Host.idleUntil(() -> badge(main, "90"), 3000));

        // Room queries go through offMain because Room rejects them on the main thread by default;
        // both id lists are sorted, so only the roads themselves, duplicates included, are
        // compared.
        List<Integer> stored = AppDriver.offMain(() -> AppDatabase.getDatabase(main).roadDao().getAllRoads())
                .stream().map(r -> r.id).sorted().collect(Collectors.toList());
        assertEquals(Host.server().geo.roads.stream().map(r -> r.id).sorted().collect(Collectors.toList()), stored);
    }

    @Test
    public void motorcycleModeAlertsOnceWhereBikesAreProhibited() throws Exception {
        // commit writes the vehicle mode synchronously before signIn, so the app starts in
        // motorcycle mode.
        Host.app().getSharedPreferences("bridador_settings", 0).edit().putString("pref_vehicle_mode", "motorcycle").commit();
        MainActivity main = AppDriver.signIn("google");
        AppDriver.drive(21.01, 105.520, 21.01, 105.525, 10, 12f);
        assertTrue(Host.idleUntil(() -> badge(main, "!"), 3000));
        // Exactly one prohibition phrase, although the drive stays on the banned road for many
        // fixes.
        assertEquals(1, Collections.frequency(spoken(main), voice(main, R.string.voice_warning_motorcycle_prohibited)));

        // Turning onto the national road, where motorcycles may ride at 60.
        AppDriver.drive(21.01, 105.525, 21.0135, 105.525, 8, 12f);
        assertTrue(Host.idleUntil(() -> badge(main, "60"), 3000));
    }

    @Test
    public void overspeedTurnsTheDialRedAndRepeatsTheVoiceAlert() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        String alert = voice(main, R.string.voice_warning_overspeed);
        TextView speed = main.findViewById(R.id.tvSpeedNumber);
        // 93 km/h on a 90 road: red dial, but no voice below limit + 5.
        AppDriver.drive(21.01, 105.500, 21.01, 105.5024, 8, 25.9f);
        assertTrue(Host.idleUntil(() -> badge(main, "90") && speed.getCurrentTextColor() == 0xFFFF1744, 3000));
        // 25.9 m/s is 93.24 km/h, shown as 93, which is between 90 and 95.
        assertEquals("93", speed.getText().toString());
        assertEquals(0, Collections.frequency(spoken(main), alert));

        // 100 km/h: spoken at once, and again after ten seconds still over.
        Host.gps(21.01, 105.5027, 28f, 90f);
        // 28 m/s is 100.8 km/h, above 95; idleFor(0) still runs the main looper at least once, so
        // the alert is posted before it is counted.
        Host.idleFor(0);
        assertEquals(1, Collections.frequency(spoken(main), alert));
        AppDriver.drive(21.01, 105.5030, 21.01, 105.5057, 9, 28f);
        // Exactly two: the longer drive at 100.8 km/h brings one repeat, not one per fix.
        assertEquals(2, Collections.frequency(spoken(main), alert));

        // Back under the limit: the dial is white again and the alert stops.
        AppDriver.drive(21.01, 105.5060, 21.01, 105.5096, 12, 20f);
        // 20 m/s is 72 km/h, under 90, so the dial returns to white.
        assertEquals(0xFFFFFFFF, speed.getCurrentTextColor());
        // Still two: no alert is spoken once the speed is back under the limit.
        assertEquals(2, Collections.frequency(spoken(main), alert));
    }

    @Test
    public void failedSyncsAreRetriedOnTheNextFixes() throws Exception {
        // Both nearby endpoints fail from the first request on, so neither roads nor cameras
        // arrive during these fixes.
        Host.server().failing.addAll(List.of("api/roads/nearby", "api/cameras/nearby"));
        MainActivity main = AppDriver.signIn("google");
        AppDriver.drive(21.01, 105.5140, 21.01, 105.5148, 2, 12f);
        Host.idleFor(300);
        // A failed sync may show neither the badge nor the warning card.
        assertFalse(AppDriver.shown(main, R.id.speedLimitBadge) || AppDriver.shown(main, R.id.cvWarningContainer));

        Host.server().failing.clear();
        AppDriver.drive(21.01, 105.5152, 21.01, 105.5160, 2, 12f);
        // Badge and card appear only if the app asks both endpoints again on later fixes instead
        // of keeping the failure.
        assertTrue(Host.idleUntil(() -> badge(main, "90") && AppDriver.shown(main, R.id.cvWarningContainer), 3000));
    }
}
