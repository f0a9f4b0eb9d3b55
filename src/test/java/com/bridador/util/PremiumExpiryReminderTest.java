/*
 * Checks the notification that premium is ending: it is posted on opening the profile only when
 * pref_notif_premium is on, it is not posted again once dismissed, and it stays beside the overlay
 * service's notification. signInPremiumEndingIn edits the server's user before sign-in,
 * openProfile visits the profile and returns to the map, and titles reads the title of each posted
 * notification.
 */
package com.bridador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.bridador.AppDriver;
import com.bridador.R;
import com.bridador.service.OverlayFloatingService;
import com.bridador.ui.main.MainActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import stubs.host.Host;

/** The reminder that premium ends soon. */
@RunWith(RobolectricTestRunner.class)
public class PremiumExpiryReminderTest {

    static MainActivity signInPremiumEndingIn(Duration left) throws Exception {
        Host.server().users.get(1).isPremium = true;
        // The end date is now plus left, written as an ISO-8601 instant; the server's user is
        // changed before signIn so the app reads it.
        Host.server().users.get(1).premiumEndDate = Instant.now().plus(left).toString();
        return AppDriver.signIn("google");
    }

    /** Opens the profile from the drawer, lets it show the user, and goes back to the map. */
    static void openProfile(MainActivity main) {
        AppDriver.drawerItem(main, R.id.nav_profile);
        // The refresh-balance button appearing marks the profile as loaded; the 200 ms that follow
        // give it time to act on the user before going back.
        assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.button_refresh_balance), 3000));
        Host.idleFor(200);
        main.getOnBackPressedDispatcher().onBackPressed();
        Host.idleFor(50);
    }

    static List<String> titles() {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    @Test
    public void aPremiumUserNearTheEndIsRemindedOnceADayWhenTheSettingIsOn() throws Exception {
        MainActivity main = signInPremiumEndingIn(Duration.ofDays(4));
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        main.getSharedPreferences("bridador_settings", 0).edit().putBoolean("pref_notif_premium", false).commit();
        openProfile(main);
        // With the setting off, nothing is posted.
        assertEquals(List.of(), titles());

        main.getSharedPreferences("bridador_settings", 0).edit().putBoolean("pref_notif_premium", true).commit();
        openProfile(main);
        assertEquals(List.of(main.getString(R.string.notif_premium_expiry_title)), titles());
        String text = shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Either 3 or 4 days: four days ahead, minus the time taken so far, can round down to
        // three.
        assertTrue(text, text.equals(main.getString(R.string.notif_premium_expiry_text, 3))
                || text.equals(main.getString(R.string.notif_premium_expiry_text, 4)));

        nm.cancelAll();
        openProfile(main);
        // After cancelAll, a second visit on the same day posts nothing, so the reminder is not
        // repeated.
        assertEquals(List.of(), titles());
    }

    @Test
    public void theReminderAndTheOverlayKeepTheirOwnNotifications() throws Exception {
        Host.app().getSharedPreferences("bridador_settings", 0).edit().putBoolean("pref_overlay_enabled", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = signInPremiumEndingIn(Duration.ofDays(2));
        AppDriver.drive(21.01, 105.5100, 21.01, 105.5104, 1, 10f);
        openProfile(main);
        // Pausing and stopping the main activity leaves the app, which is when the overlay service
        // is expected to start.
        AppDriver.mainController.pause().stop();
        // services hands the started intents to their services and returns the running overlay
        // instance once one exists.
        assertTrue(Host.idleUntil(() -> Host.services(OverlayFloatingService.class) != null, 2000));
        // Both titles are present as a set, so neither notification replaced the other.
        assertEquals(Set.of(main.getString(R.string.notif_premium_expiry_title), main.getString(R.string.overlay_notif_title)),
                Set.copyOf(titles()));
    }
}
