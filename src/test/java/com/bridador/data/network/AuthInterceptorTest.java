/*
 * Signs in, opens the profile from the drawer and taps its balance refresh button to make
 * authenticated backend calls. With an expired access token and a valid refresh token, the call
 * must succeed after one token refresh and show the new balance. Once the server marks every
 * session inactive, the app must clear the refresh token, finish the map screen and start exactly
 * one login screen. A second driver then signs in, and the profile must show that account.
 */
package com.bridador.data.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bridador.AppDriver;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.ui.auth.AuthActivity;
import com.bridador.ui.main.MainActivity;
import com.bridador.util.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** A 401 from the backend while on the map screen, seen through the profile's balance refresh. */
@RunWith(RobolectricTestRunner.class)
public class AuthInterceptorTest {

    private static String balance(MainActivity main) {
        return AppDriver.text(main, R.id.text_point_balance);
    }

    private static MainActivity openProfile(String loginHint) throws Exception {
        MainActivity main = AppDriver.signIn("google", loginHint);
        AppDriver.drawerItem(main, R.id.nav_profile);
        // Waiting for a non-empty balance, not just a visible label, ensures the first profile
        // load has answered before tokens are touched.
        assertTrue(Host.idleUntil(() -> AppDriver.shown(main, R.id.text_point_balance) && !balance(main).isEmpty(), 5000));
        return main;
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndARefusedRefreshLogsOut() throws Exception {
        MainActivity main = openProfile(null);
        TokenManager t = ((MyApplication) main.getApplication()).appContainer.getTokenManager();
        AppDriver.expireAccessToken(t);
        String expired = t.getAccessToken();
        // Setting the server balance to 40 lets the label prove that a new request succeeded
        // rather than an old value lingering.
        Host.server().users.get(1).pointBalance = 40;
        AppDriver.click(main, R.id.button_refresh_balance);
        // The expected text uses the app's own format string, so the comparison does not depend on
        // how 40.0 is rendered.
        String points = main.getString(R.string.format_points, 40.0);
        assertTrue("retried after the refresh", Host.idleUntil(() -> points.equals(balance(main)), 5000));
        assertNotEquals(expired, t.getAccessToken());
        assertTrue(t.isAccessTokenValid());
        assertFalse(main.isFinishing());

        // The server ends the session: the refresh is refused and the app signs out.
        Host.server().sessions.values().forEach(s -> s.active = false);
        // The same tap now runs with no active session on the server, which must end in sign-out.
        AppDriver.click(main, R.id.button_refresh_balance);
        Intent auth = AppDriver.nextStarted(AuthActivity.class, 5000);
        assertNotNull(auth);
        assertTrue(main.isFinishing());
        assertNull(t.getRefreshToken());
        // The login screen is built from the intent the app itself sent, as the system would build
        // it.
        AuthActivity login = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        assertTrue(Host.idleUntil(() -> AppDriver.shown(login, R.id.login_google_button), 5000));
        // Waiting 300 ms for another AuthActivity checks that the sign-out opened the login screen
        // only once.
        assertNull("a second login screen", AppDriver.nextStarted(AuthActivity.class, 300));

        // Another driver signs in next: the profile shows that driver, not the one signed out.
        MainActivity next = openProfile(Host.server().users.get(4).email);
        assertEquals(Host.server().users.get(4).displayName,
                AppDriver.text(next, R.id.text_display_name_profile));
    }
}
