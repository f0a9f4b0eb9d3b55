/*
 * Drives the login screen end to end against a stub server under Robolectric. A provider button
 * opens the sign-in page through a browser intent, and the stub's redirect comes back to the app.
 * The code exchange must then end on the map with the driver stored. assertSignedIn gathers the
 * checks that each successful path shares: the local user row, a valid access token, an active
 * server session, a spent verifier and no later return to AuthActivity. The other cases cover a
 * replayed redirect, a provider refusal, a non-driver account and a code exchange with the server
 * down.
 */
package com.bridador.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.bridador.AppDriver;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.local.entity.UserEntity;
import com.bridador.di.AppContainer;
import com.bridador.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Reaches the application's dependency container, so the tests read the same token manager,
     * DAO and auth manager that the screens use.
     */
    private static AppContainer container() {
        return ((MyApplication) Host.app()).appContainer;
    }

    /** The signed-in user's row, the server's session for it, and the map screen staying up. */
    private static void assertSignedIn(MainActivity main, int userId) throws Exception {
        // The stub keys its users by id, and the email stored locally must match that entry.
        StubServer.User expected = Host.server().users.get(userId);
        // The DAO's synchronous read is run through AppDriver.offMain rather than on the main
        // thread.
        UserEntity user = AppDriver.offMain(() -> container().getUserDao().getUserSync());
        assertNotNull(user);
        assertEquals(userId, user.getId());
        assertEquals(expected.email, user.getEmail());
        assertTrue(container().getTokenManager().isAccessTokenValid());
        assertTrue(Host.server().sessions.values().stream().anyMatch(s -> s.active && s.userId == userId));
        assertNull("PKCE verifier used once", container().getKeycloakAuthManager().getCodeVerifier());
        assertNotNull(AppDriver.mapFragment(main));
        // Waits 300 ms before the finishing check, so that a late bounce back to login still fails
        // the test.
        Host.idleFor(300);
        assertFalse("bounced back to the login screen", main.isFinishing());
        assertNull(AppDriver.nextStarted(AuthActivity.class, 0));
    }

    @Test
    public void signInWithGoogleStoresTheDriverAndOpensTheMap() throws Exception {
        AuthActivity login = AppDriver.openLogin();
        AppDriver.click(login, R.id.login_google_button);
        // The button is expected to stay disabled once the sign-in page has been launched.
        assertFalse(login.findViewById(R.id.login_google_button).isEnabled());
        // Peeks at the intent the click started without consuming it: the sign-in page URL with
        // its provider hint, the S256 challenge method and the redirect URI the stub expects.
        Intent page = shadowOf(Host.app()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri uri = page.getData();
        assertEquals("google", uri.getQueryParameter("kc_idp_hint"));
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"));
        assertEquals(StubServer.REDIRECT_URI, uri.getQueryParameter("redirect_uri"));
        // The verifier is held from the click until the code exchange, after which assertSignedIn
        // expects it cleared.
        assertNotNull(container().getKeycloakAuthManager().getCodeVerifier());

        // Keeps the redirect URI the stub sent back, so that the same link can be opened again
        // below.
        Uri back = Host.followSignIn(null).getIntent().getData();
        // Allows up to 10 000 ms for the exchange and the start of MainActivity.
        Intent main = AppDriver.nextStarted(MainActivity.class, 10000);
        assertNotNull(main);
        assertSignedIn(AppDriver.openMain(main), 1);

        // The same redirect again (a replay) finds no verifier and signs nobody in.
        Host.openLink(back);
        assertEquals("PKCE Verifier not found", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.nextStarted(MainActivity.class, 300));
        // There is still exactly one session, so the replay created none on the server.
        assertEquals(1, Host.server().sessions.size());
    }

    @Test
    public void signInWithFacebookStoresTheDriverAndOpensTheMap() throws Exception {
        // In the stub's users, id 2 is the account expected on the facebook path, as id 1 is on
        // the google path.
        assertSignedIn(AppDriver.signIn("facebook"), 2);
    }

    @Test
    public void refusedSignInsShowWhyAndLeaveNoSession() throws Exception {
        // The screen is built through an ActivityController so that the test can pause, stop and
        // restart it, as leaving for the browser and returning would.
        ActivityController<AuthActivity> c = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity login = c.get();
        assertTrue(Host.idleUntil(() -> AppDriver.shown(login, R.id.login_google_button), 5000));

        // The sign-in page refuses an account the provider doesn't have; back on the login screen
        // the buttons work again.
        AppDriver.click(login, R.id.login_facebook_button);
        c.pause().stop();
        // User 1's email on the facebook path is refused by the stub with access_denied, which the
        // toast reports through login_failed.
        Host.followSignIn(Host.server().users.get(1).email);
        assertEquals(login.getString(R.string.login_failed, "access_denied"), ShadowToast.getTextOfLatestToast());
        c.restart().resume();
        assertTrue(login.findViewById(R.id.login_google_button).isEnabled());

        // A signed-in customer is not a driver: refused, signed out here and on the server.
        AppDriver.click(login, R.id.login_google_button);
        // User 3 is an account the app refuses, per the "must be a Driver" toast awaited next.
        Host.followSignIn(Host.server().users.get(3).email);
        assertTrue(Host.idleUntil(() -> "Access Denied: You must be a Driver.".equals(ShadowToast.getTextOfLatestToast()),
                5000));
        // The app's sign-out must also end the session the stub opened for user 3; this polls up
        // to 3000 ms because it can land after the toast.
        assertTrue(Host.idleUntil(() -> Host.server().sessions.values().stream().noneMatch(s -> s.active), 3000));
        // The ended session is still counted, so exactly one exists.
        assertEquals(1, Host.server().sessions.size());
        assertNull(AppDriver.nextStarted(MainActivity.class, 300));
        assertNull(container().getTokenManager().getRefreshToken());
        assertNull(AppDriver.offMain(() -> container().getUserDao().getUserSync()));

        // A driver's sign-in right after it stays on the map.
        assertSignedIn(AppDriver.signIn("google"), 1);
    }

    @Test
    public void codeExchangeWithoutNetworkShowsTheNetworkError() throws Exception {
        AuthActivity login = AppDriver.openLogin();
        AppDriver.click(login, R.id.login_google_button);
        // The server is shut down after the click, so the page launch works but the code exchange
        // that follows finds no server.
        Host.server().shutdown();
        // Opens the redirect link directly with code abc; the verifier from the click is still
        // held, so only the network call is left to fail.
        Host.openLink(Uri.parse(StubServer.REDIRECT_URI + "?code=abc"));
        assertTrue(Host.idleUntil(() -> login.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()),
                5000));
        assertNull(AppDriver.nextStarted(MainActivity.class, 0));
        // No token may be saved when the exchange fails.
        assertNull(container().getTokenManager().getAccessToken());
    }
}
