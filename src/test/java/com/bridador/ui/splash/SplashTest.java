/*
 * Tests relaunching the launcher activity, AuthActivity, in the same process after the map has
 * been left with Back. signedInAndLeft signs in, finishes the map and returns the TokenManager
 * from the application's container; it is the same object the relaunched screen uses, so tokens
 * carry over between launches. Each test launches the splash screen, polls for a MainActivity
 * start with AppDriver.nextStarted, then polls once more with no wait to check that the map was
 * started only once.
 */
package com.bridador.ui.splash;

import static org.junit.Assert.assertEquals;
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

/** Relaunching the app from the launcher in the same process, after leaving the map with Back. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static TokenManager signedInAndLeft() throws Exception {
        MainActivity main = AppDriver.signIn("google");
        main.getOnBackPressedDispatcher().onBackPressed();
        // Back on the map finishes the activity, which is the state a launcher relaunch starts
        // from.
        assertTrue(main.isFinishing());
        return ((MyApplication) main.getApplication()).appContainer.getTokenManager();
    }

    private static AuthActivity launch() {
        // setup() takes the activity through create, start and resume, as a launch from the
        // launcher does.
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    @Test
    public void relaunchWithAValidTokenOpensTheMapOnce() throws Exception {
        TokenManager t = signedInAndLeft();
        String access = t.getAccessToken();
        AuthActivity splash = launch();
        // Up to 3000 is the wait for the intent that starts MainActivity.
        Intent main = AppDriver.nextStarted(MainActivity.class, 3000);
        assertNotNull(main);
        assertTrue(splash.isFinishing());
        Host.idleFor(300);
        // After 300 ms more, a second poll with no wait must find no further start.
        assertNull("MainActivity started twice", AppDriver.nextStarted(MainActivity.class, 0));
        // A token that is still valid is reused and not refreshed.
        assertEquals(access, t.getAccessToken());
        AppDriver.openMain(main);
    }

    @Test
    public void relaunchRefreshesAnExpiredTokenAndARefusedRefreshShowsLogin() throws Exception {
        TokenManager t = signedInAndLeft();
        AppDriver.expireAccessToken(t);
        String expired = t.getAccessToken();
        launch();
        assertNotNull(AppDriver.nextStarted(MainActivity.class, 5000));
        assertTrue(t.isAccessTokenValid());
        // A new access token shows the expired one was refreshed before the map opened.
        assertNotEquals(expired, t.getAccessToken());
        Host.idleFor(300);
        assertNull(AppDriver.nextStarted(MainActivity.class, 0));

        // The server ended the session meanwhile: the refresh is refused.
        AppDriver.expireAccessToken(t);
        // Marking every server session inactive makes the server refuse the refresh.
        Host.server().sessions.values().forEach(s -> s.active = false);
        AuthActivity splash = launch();
        assertTrue(Host.idleUntil(() -> AppDriver.shown(splash, R.id.login_google_button), 5000));
        assertNull(AppDriver.nextStarted(MainActivity.class, 0));
        // A refused refresh clears both tokens and leaves the login screen showing.
        assertNull(t.getRefreshToken());
        assertNull(t.getAccessToken());
    }
}
