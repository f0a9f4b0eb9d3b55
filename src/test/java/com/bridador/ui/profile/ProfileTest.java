/*
 * Exercises the profile and edit-profile screens of the signed-in MainActivity, checking what they
 * show against the server's user record, the local user table, the token store and the server's
 * sessions. Each test starts from openProfile, then drives the screens through AppDriver clicks
 * and system back. Loading, saving and logout finish asynchronously, so results are awaited with
 * Host.idleUntil polling with a timeout, or with a fixed Host.idleFor when the check is that
 * nothing changed.
 */
package com.bridador.ui.profile;

import static com.bridador.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.bridador.AppDriver;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.di.AppContainer;
import com.bridador.ui.auth.AuthActivity;
import com.bridador.ui.auth.LoginFragment;
import com.bridador.ui.main.MainActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Signs in, opens the profile from the drawer and waits up to 5 s. It waits for non-empty name
     * text, not just a visible view, so callers read the loaded user rather than an empty field.
     */
    private static MainActivity openProfile() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        AppDriver.drawerItem(main, R.id.nav_profile);
        assertTrue("profile", Host.idleUntil(() -> AppDriver.shown(main, R.id.text_display_name_profile)
                && !text(main, R.id.text_display_name_profile).isEmpty(), 5000));
        return main;
    }

    /**
     * Tests take a null overlay to mean the profile screens are gone and the map is in front
     * again.
     */
    private static boolean overlayShown(MainActivity main) {
        return AppDriver.overlay(main) != null;
    }

    @Test
    public void profileShowsTheStoredUserAndRefreshReadsTheServer() throws Exception {
        MainActivity main = openProfile();
        // Index 1 of the server's users is taken to be the account that signIn("google") uses;
        // later field values are compared against it.
        StubServer.User me = Host.server().users.get(1);
        assertEquals(me.displayName, text(main, R.id.text_display_name_profile));
        assertEquals(me.email, text(main, R.id.text_email_profile));
        assertEquals("Driver", text(main, R.id.text_role_profile));
        // A fresh account is expected to show zero points, not-premium status and no end-date row.
        assertEquals(main.getString(R.string.format_points, 0.0), text(main, R.id.text_point_balance));
        assertEquals(main.getString(R.string.not_premium), text(main, R.id.text_premium_status));
        assertFalse(AppDriver.shown(main, R.id.layout_premium_end_date));

        // The test's own credit and plan; the app's refresh must read them back.
        String end = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        // The three writes are made holding the server object's monitor, so they are not
        // interleaved with other code synchronized on it.
        synchronized (Host.server()) {
            me.pointBalance = 250;
            me.isPremium = true;
            me.premiumEndDate = end;
        }
        // The refresh must fetch the changed record; the balance text is polled because the reply
        // arrives asynchronously.
        AppDriver.click(main, R.id.button_refresh_balance);
        String points = main.getString(R.string.format_points, 250.0);
        assertTrue(Host.idleUntil(() -> points.equals(text(main, R.id.text_point_balance)), 5000));
        assertEquals(main.getString(R.string.premium_active), text(main, R.id.text_premium_status));
        assertTrue(AppDriver.shown(main, R.id.layout_premium_end_date));
        // Instant.toString gives ISO-8601 UTC text, so its first ten characters are the
        // year-month-day part the screen is expected to show.
        assertEquals(end.substring(0, 10), text(main, R.id.text_premium_end_date));
        assertEquals("Cập nhật thành công", ShadowToast.getTextOfLatestToast());
        AppContainer c = ((MyApplication) main.getApplication()).appContainer;
        // The refreshed balance must also be written to the local user table. The read goes
        // through AppDriver.offMain, and a delta of 0 demands exactly 250.
        assertEquals(250.0, AppDriver.offMain(() -> c.getUserDao().getUserSync()).getPointBalance(), 0);
    }

    @Test
    public void editProfileSavesTheNameAndRefusesAnEmptyOne() throws Exception {
        MainActivity main = openProfile();
        StubServer.User me = Host.server().users.get(1);
        String oldName = me.displayName;
        // The field must be prefilled with the current name before the test edits it.
        AppDriver.click(main, R.id.button_edit_profile);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.et_display_name)
                && oldName.equals(text(main, R.id.et_display_name)), 5000));
        EditText name = main.findViewById(R.id.et_display_name);
        TextInputLayout til = main.findViewById(R.id.til_display_name);

        // A name of spaces only must count as empty: the field shows display_name_required, the
        // server name stays and the edit screen remains. A fixed 300 ms wait is used because no
        // change can be polled for.
        name.setText("   ");
        AppDriver.click(main, R.id.button_save_profile);
        Host.idleFor(300);
        assertEquals(main.getString(R.string.display_name_required), String.valueOf(til.getError()));
        assertEquals(oldName, me.displayName);
        assertTrue(AppDriver.shown(main, R.id.et_display_name));

        // Surrounding spaces are expected to be trimmed, so "  An Nguyễn  " reaches the server,
        // the profile and the drawer header as "An Nguyễn".
        name.setText("  An Nguyễn  ");
        AppDriver.click(main, R.id.button_save_profile);
        assertTrue("back on the profile", Host.idleUntil(() -> AppDriver.shown(main, R.id.text_display_name_profile)
                && "An Nguyễn".equals(text(main, R.id.text_display_name_profile)), 5000));
        // A successful save must clear the earlier field error.
        assertNull(til.getError());
        assertEquals("An Nguyễn", me.displayName);
        assertEquals(main.getString(R.string.profile_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("An Nguyễn", text(main, R.id.tvDrawerDisplayName));

        // Refusals keep the edit screen: the server's message, then no network.
        AppDriver.click(main, R.id.button_edit_profile);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.et_display_name), 3000));
        // The field is looked up again because the edit screen was reopened.
        name = main.findViewById(R.id.et_display_name);
        // A 101-character name is refused by the server, and the app is expected to toast the
        // server's own message.
        name.setText("x".repeat(101));
        AppDriver.click(main, R.id.button_save_profile);
        assertTrue(Host.idleUntil(() -> "Tên hiển thị không hợp lệ".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // With the server stopped, the same save must fail with error_network. The edit screen
        // stays and the stored name is unchanged.
        Host.server().shutdown();
        AppDriver.click(main, R.id.button_save_profile);
        assertTrue(Host.idleUntil(() -> main.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()),
                5000));
        assertTrue(AppDriver.shown(main, R.id.et_display_name));
        assertEquals("An Nguyễn", me.displayName);
    }

    @Test
    public void backButtonAndSystemBackCloseTheOverlays() throws Exception {
        MainActivity main = openProfile();
        // The on-screen back button closes the profile and leaves the map view in front.
        AppDriver.click(main, R.id.button_back);
        assertTrue(Host.idleUntil(() -> !overlayShown(main), 3000));
        assertTrue(AppDriver.shown(main, R.id.mapView));

        AppDriver.drawerItem(main, R.id.nav_profile);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.button_edit_profile), 3000));
        AppDriver.click(main, R.id.button_edit_profile);
        assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.button_save_profile), 3000));
        // The first system back returns from edit to profile, with the logout button marking the
        // profile. The second back closes the overlay without finishing the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("edit -> profile", Host.idleUntil(() -> AppDriver.shown(main, R.id.button_logout_profile), 3000));
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue("profile -> map", Host.idleUntil(() -> !overlayShown(main), 3000));
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLoginScreenOnce() throws Exception {
        MainActivity main = openProfile();
        AppContainer c = ((MyApplication) main.getApplication()).appContainer;
        AppDriver.click(main, R.id.button_logout_profile);
        // Waits up to 5 s for an intent starting AuthActivity; the main activity must be finishing
        // by then.
        Intent auth = AppDriver.nextStarted(AuthActivity.class, 5000);
        assertTrue(auth != null && main.isFinishing());
        // Robolectric records started intents without launching them, so the login activity is
        // built from the captured intent.
        AuthActivity login = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        assertTrue(Host.idleUntil(() -> AppDriver.shown(login, R.id.login_google_button), 5000));
        // The extra wait lets any repeated navigation happen before the fragments are counted.
        Host.idleFor(300);
        Fragment host = login.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Exactly one child fragment, a LoginFragment, and no second AuthActivity start (a 0
        // timeout) show that login opens once.
        assertEquals(1, host.getChildFragmentManager().getFragments().size());
        assertTrue(host.getChildFragmentManager().getFragments().get(0) instanceof LoginFragment);
        assertNull(AppDriver.nextStarted(AuthActivity.class, 0));

        // Logout must drop the refresh token and the local user. Session flags are polled because
        // the server may mark them inactive later.
        assertNull(c.getTokenManager().getRefreshToken());
        assertNull(AppDriver.offMain(() -> c.getUserDao().getUserSync()));
        assertTrue(Host.idleUntil(() -> Host.server().sessions.values().stream().noneMatch(s -> s.active), 3000));
    }
}
