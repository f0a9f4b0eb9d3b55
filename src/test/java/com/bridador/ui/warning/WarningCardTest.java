/*
 * Drives past the test server's construction site, cameras and signs, and checks the warning card,
 * the stored map objects, how signs move the speed-limit badge, and which phrases the voice
 * speaks. card checks one warning card in full: text, icon, and a distance that must be a round
 * multiple of ten. count tallies stored objects by category. The second test adds its own signs
 * and a camera to the server before sign-in, so the app fetches them with the rest.
 */
package com.bridador.ui.warning;

import static com.bridador.AppDriver.text;
import static com.bridador.ui.warning.SpeedLimitTest.badge;
import static com.bridador.ui.warning.SpeedLimitTest.spoken;
import static com.bridador.ui.warning.SpeedLimitTest.voice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.bridador.AppDriver;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bridador.R;
import com.bridador.data.local.AppDatabase;
import com.bridador.data.local.entity.MapObjectEntity;
import com.bridador.ui.main.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Cameras, signs and construction sites ahead, and the signs that change the limit. */
@RunWith(RobolectricTestRunner.class)
public class WarningCardTest {

    /**
     * Requires all of these: the card shown; its text and icon from the given resources, where
     * Robolectric records which resource a drawable was made from; and a distance whose digits
     * form a positive multiple of ten with no leading zero, printed through
     * warning_distance_remaining. For example, 120 passes, while 125 and 0 fail.
     */
    static boolean card(MainActivity a, int textRes, int iconRes) {
        ImageView icon = a.findViewById(R.id.ivWarningIcon);
        String dist = text(a, R.id.tvWarningDistance), m = dist.replaceAll("\\D", "");
        return AppDriver.shown(a, R.id.cvWarningContainer) && a.getString(textRes).equals(text(a, R.id.tvWarningText))
                && shadowOf(icon.getDrawable()).getCreatedFromResId() == iconRes
                && m.matches("[1-9]\\d*0") && dist.equals(a.getString(R.string.warning_distance_remaining, Integer.parseInt(m)));
    }

    /**
     * Category codes as the assertions below pair them: 1 with cameras, 2 with signs, 3 with
     * construction sites.
     */
    static long count(List<MapObjectEntity> all, int category) {
        return all.stream().filter(o -> o.category == category).count();
    }

    @Test
    public void objectsAheadShowTheirCardAndVoiceAndSignsChangeTheLimit() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        // North on Hạ Bằng towards its road works.
        AppDriver.drive(21.0105, 105.505, 21.0113, 105.505, 2, 12f);
        assertTrue(Host.idleUntil(() -> card(main, R.string.warning_construction_site, R.drawable.ic_construction_site), 3000));
        // A box of latitude 20 to 22 and longitude 105 to 106 holds every point driven here, so
        // all fetched objects should be in it.
        List<MapObjectEntity> stored = AppDriver.offMain(() ->
                AppDatabase.getDatabase(main).mapObjectDao().getObjectsInBoundingBox(20, 22, 105, 106));
        assertEquals(Host.server().signs.size(), count(stored, 2));
        assertEquals(Host.server().cameras.size(), count(stored, 1));
        assertEquals(Host.server().constructionSites.size(), count(stored, 3));

        // On to Thạch Hòa (50), eastwards: a 40 sign, a camera, then the end of the 40.
        AppDriver.drive(21.0117, 105.505, 21.018, 105.505, 16, 12f);
        AppDriver.drive(21.018, 105.5054, 21.018, 105.5066, 3, 12f);
        // Before the 40 sign is passed, the card shows 40 while the badge still reads the road's
        // 50.
        assertTrue(Host.idleUntil(() -> card(main, R.string.warning_sign_speed_limit, R.drawable.ic_sign_speed_limit)
                && "40".equals(text(main, R.id.tvWarningIconNumber)) && badge(main, "50"), 3000));
        AppDriver.drive(21.018, 105.507, 21.018, 105.5082, 3, 12f);
        // Past the sign, the badge takes its 40 and the camera ahead becomes the card.
        assertTrue(Host.idleUntil(() -> card(main, R.string.warning_speed_camera, R.drawable.ic_sign_camera)
                && badge(main, "40"), 3000));
        AppDriver.drive(21.018, 105.5086, 21.018, 105.5234, 37, 12f);
        // After the end sign, the badge falls back to the road's 50.
        assertTrue(Host.idleUntil(() -> badge(main, "50"), 3000));

        List<String> voice = spoken(main);
        for (int res : new int[]{R.string.voice_warning_construction_site, R.string.voice_warning_camera,
                R.string.voice_warning_end_max_speed}) {
            // The phrase itself is the assertion message, so a failure names which phrase was
            // missing or repeated.
            assertEquals(voice(main, res), 1, Collections.frequency(voice, voice(main, res)));
        }
        // The speed-limit phrase is formatted with 40, so the sign's value is part of what is
        // counted.
        assertEquals(1, Collections.frequency(voice, voice(main, R.string.voice_warning_speed_limit, 40)));
    }

    @Test
    public void offTheRoadsAResidentialZoneMeans50UntilItsEndSign() throws Exception {
        // Each row is id, longitude and type; both signs face east at latitude 21.022, on the line
        // driven below.
        for (double[] sign : new double[][]{{101, 105.5085, 5}, {102, 105.5115, 6}}) {
            // Locale.ROOT keeps the decimal point a dot whatever the default locale, and %.0f
            // prints id and type as whole numbers.
            Host.server().signs.add(new Gson().fromJson(String.format(Locale.ROOT,
                    "{id:%.0f,latitude:21.022,longitude:%f,bearing:90,type:%.0f}", sign[0], sign[1], sign[2]), JsonObject.class));
        }
        // The end sign stands just past a camera, which stays the card while the sign is passed.
        Host.server().cameras.add(new Gson().fromJson("{id:101,latitude:21.022,longitude:105.5114,bearing:90}", JsonObject.class));
        MainActivity main = AppDriver.signIn("google");
        AppDriver.drive(21.022, 105.5065, 21.022, 105.5073, 2, 12f);
        // Before the first sign, the card shows the residential sign and no badge is shown yet.
        assertTrue(Host.idleUntil(() -> card(main, R.string.warning_sign_residential, R.drawable.ic_sign_residential), 3000));
        assertFalse(AppDriver.shown(main, R.id.speedLimitBadge));
        AppDriver.drive(21.022, 105.5077, 21.022, 105.5093, 4, 12f);
        // Past the sign at 105.5085, the badge reads 50.
        assertTrue(Host.idleUntil(() -> badge(main, "50"), 3000));
        AppDriver.drive(21.022, 105.5097, 21.022, 105.5125, 7, 12f);
        // Past the sign at 105.5115, the badge is hidden again.
        assertTrue(Host.idleUntil(() -> !AppDriver.shown(main, R.id.speedLimitBadge), 3000));
    }
}
