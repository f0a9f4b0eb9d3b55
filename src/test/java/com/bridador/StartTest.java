/*
 * Checks the first launch: the launcher intent resolves to the sign-in activity, and that
 * activity, with no stored session, settles on the login fragment with both sign-in buttons
 * visible.
 */
package com.bridador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bridador.ui.auth.AuthActivity;
import com.bridador.ui.auth.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** First start: the launcher's splash finds no session and moves on to the login screen. */
    @Test
    public void launcherShowsLoginScreen() {
        // Resolves the launcher intent as the home screen would, limited to this app's package;
        // get(0) throws if no activity declares itself a launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        String name = Host.app().getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals("com.bridador.ui.auth.AuthActivity", name);

        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The button appears only after the splash step hands over, so the looper is idled for up
        // to ten seconds instead of checking right after setup.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.login_google_button) != null
                && activity.findViewById(R.id.login_google_button).isShown(), 10000));

        // The nav host's primary navigation fragment is the destination currently on screen, which
        // must be the login fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment() instanceof LoginFragment);
        View facebook = activity.findViewById(R.id.login_facebook_button);
        assertTrue(facebook.isShown());
        assertEquals(activity.getString(R.string.continue_facebook), ((TextView) facebook).getText().toString());
    }
}
