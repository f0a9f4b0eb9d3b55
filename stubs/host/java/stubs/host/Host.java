/*
 * Part of the host stand-in: the parts of a phone that a person or the device plays for the app -
 * the browser that follows the sign-in page back into the app, the GPS, the finger - driven under
 * Robolectric for the tests and the start.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocaleManager;
import android.app.Service;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.bridador.data.local.AppDatabase;

import stubs.server.StubServer;

public final class Host {

    private Host() {
    }

    /** The stand-in server of the running test (started fresh before its Application). */
    public static StubServer server() {
        return HostPlugin.server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; the network answers on other threads meanwhile. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the main looper and the network settle for a while. */
    public static void idleFor(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Grants the location permissions, as the user does in the system dialog. */
    public static void grantLocation() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static long lastFixTime;

    /**
     * One GPS fix through Android's LocationManager, a second after the previous one: the app's
     * background thread finishes what the previous fix handed it (a phone's second is ample for
     * that; a busy machine is given up to 10 s, so that no late post of it lands after the test's
     * next steps), the main looper's clock moves on a second (running what falls due), and the
     * fix's wall-clock time is a second after the last fix's, or now if that is later.
     */
    public static void gps(double lat, double lng, float speedMps, float bearing) {
        shadowOf(Looper.getMainLooper()).idle();
        backgroundDone(10_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lastFixTime = Math.max(System.currentTimeMillis(), lastFixTime + 1000);
        LocationManager lm = app().getSystemService(LocationManager.class);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5f);
        l.setSpeed(speedMps);
        if (bearing >= 0) l.setBearing(bearing);
        l.setTime(lastFixTime);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    /**
     * Waits, at most timeoutMs of real time, until the app's background thread has run what it was
     * handed so far, and what that work handed on to it in turn.
     */
    static void backgroundDone(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            for (int i = 0; i < 2; i++) {
                AppDatabase.databaseWriteExecutor.submit(() -> { })
                        .get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            // Still busy (e.g. a request the server holds back): the fix comes anyway, as on a phone.
        }
    }

    /**
     * The browser: takes the page the app asked to open, loads it, and when the sign-in page sends
     * the browser back to an address the app handles, opens that activity with it. loginHint is the
     * account the user picks on the sign-in page (null: the provider's default account).
     */
    public static Activity followSignIn(String loginHint) throws IOException {
        Intent view = shadowOf(app()).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(app()).getNextStartedActivity();
        }
        if (view == null) throw new IllegalStateException("the app opened no page");
        Uri page = view.getData();
        if (loginHint != null) page = page.buildUpon().appendQueryParameter("login_hint", loginHint).build();
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response r = browser.newCall(new Request.Builder().url(page.toString()).build()).execute()) {
            String location = r.header("Location");
            if (location == null) throw new IllegalStateException("the sign-in page answered " + r.code());
            return openLink(Uri.parse(location));
        }
    }

    /** Opens a link the way the system does: the activity whose intent filter takes it. */
    public static Activity openLink(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app().getPackageManager().resolveActivity(intent, 0);
        if (target == null) throw new IllegalStateException("no activity takes " + uri);
        try {
            Class<? extends Activity> cls = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown, visible TextViews (buttons included), top to bottom. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The controller Robolectric drives this activity with, for the system's lifecycle calls (leaving, returning). */
    public static <A extends Activity> ActivityController<A> controller(A a) {
        return ReflectionHelpers.getField(shadowOf(a), "controller");
    }

    /**
     * The system's part of a per-app language change: the first language the app gave LocaleManager
     * becomes the configuration's, and the activity is relaunched for it. Returns the new instance.
     */
    public static <A extends Activity> A applyAppLocales(A a) {
        LocaleList l = app().getSystemService(LocaleManager.class).getApplicationLocales();
        if (!l.isEmpty()) RuntimeEnvironment.setQualifiers("+" + l.get(0).getLanguage());
        ActivityController<A> c = controller(a);
        c.configurationChange().visible();
        idleFor(100);
        return c.get();
    }

    private static Application providersStarted;

    /**
     * Creates the app's content providers (e.g. the image loader's, which gives it its context), as
     * the system does when the app's process starts; Robolectric leaves them out. Once per app; the
     * image loader kept by a previous test's app goes.
     */
    public static void startProviders() {
        if (providersStarted == app()) return;
        providersStarted = app();
        HostPlugin.clearStatics("com.squareup.picasso.Picasso");
        try {
            PackageInfo p = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS);
            if (p.providers == null) return;
            for (ProviderInfo info : p.providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int serviceStartId;

    /**
     * The system's part for started services: hands each intent the app started a service with
     * (startService, startForegroundService, a PendingIntent) to that service, creating it first
     * when it is not running and destroying it once it has stopped itself. Returns the running
     * instance of cls, or null.
     */
    public static <S extends Service> S services(Class<S> cls) {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c != null && c.get().getApplication() != app()) c = null;
            try {
                if (c == null) c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, c);
            c.withIntent(i).startCommand(0, ++serviceStartId);
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                services.remove(name);
            }
        }
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null || c.get().getApplication() != app() ? null : cls.cast(c.get());
    }
}
