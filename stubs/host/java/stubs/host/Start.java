/*
 * Part of the host stand-in: the start. Runs the app under Robolectric (its host) the way a phone's
 * launcher would, against the stand-in server, and shows what the screen shows.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * mvn -q test-compile exec:exec@start [-Dstart.signin=google|facebook] [-Dstart.png=target/screen.png]
 * Launches the LAUNCHER activity, lets the main looper run, prints the visible screen's texts and
 * saves a PNG of it. With start.signin it then taps that sign-in button, plays the browser through
 * the sign-in stand-in, opens the activity the app starts next, gives the GPS one fix and shows that
 * screen too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.startProviders();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        List<ResolveInfo> found = Host.app().getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) throw new IllegalStateException("no LAUNCHER activity in the manifest");
        Activity screen = open(new Intent(launch).setClassName(Host.app(), found.get(0).activityInfo.name));
        Host.idleFor(1500);
        String png = System.getProperty("start.png", "target/screen.png");
        show(screen, png);

        String provider = System.getProperty("start.signin", "");
        if (provider.isEmpty()) return;
        int button = screen.getResources().getIdentifier("login_" + provider + "_button", "id",
                screen.getPackageName());
        screen.findViewById(button).performClick();
        Host.idleFor(300);
        Host.followSignIn(null);
        Intent next = null;
        long end = System.currentTimeMillis() + 15000;
        while (next == null && System.currentTimeMillis() < end) {
            Host.idleFor(100);
            next = shadowOf(Host.app()).getNextStartedActivity();
        }
        if (next == null) throw new IllegalStateException("the app opened nothing after sign-in");
        Host.grantLocation();
        Activity after = open(next);
        Host.idleFor(1500);
        Host.gps(21.0135, 105.5260, 8f, 90f);
        Host.idleFor(1500);
        show(after, png.replace(".png", "-" + provider + ".png"));
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void show(Activity a, String png) throws Exception {
        System.out.println("== " + a.getClass().getSimpleName());
        for (String t : Host.visibleTexts(a.getWindow().getDecorView())) System.out.println("  " + t);
        Host.screenshot(a, png);
        System.out.println("  (screen saved to " + png + ")");
    }
}
