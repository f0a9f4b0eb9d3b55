package com.bridador;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bridador.ui.auth.AuthActivity;
import com.bridador.ui.main.MainActivity;
import com.bridador.ui.map.MapFragment;
import com.bridador.util.TokenManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;
import stubs.server.StubServer;
import vn.vietmap.vietmapsdk.maps.MapView;
import vn.vietmap.vietmapsdk.maps.VietMapGL;

/** Test helper: drives the app from its start the way a user does. */
public final class AppDriver {

    private AppDriver() {
    }

    /** The lifecycle controller of the map screen openMain opened last: to leave the app and come back. */
    public static ActivityController<MainActivity> mainController;

    /** Opens the launcher activity and waits for the login screen. */
    public static AuthActivity openLogin() {
        Host.startProviders();
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertTrue("login screen", Host.idleUntil(() -> shown(a, R.id.login_google_button), 10000));
        return a;
    }

    /** Signs in through the login screen, the browser and the sign-in stand-in; returns the map screen. */
    public static MainActivity signIn(String provider) throws Exception {
        return signIn(provider, null);
    }

    public static MainActivity signIn(String provider, String loginHint) throws Exception {
        AuthActivity login = openLogin();
        login.findViewById("google".equals(provider) ? R.id.login_google_button : R.id.login_facebook_button)
                .performClick();
        Host.idleFor(100);
        Host.followSignIn(loginHint);
        Intent main = nextStarted(MainActivity.class, 15000);
        assertNotNull("MainActivity after sign-in", main);
        return openMain(main);
    }

    /** Opens MainActivity as the system would for this intent, with location allowed, and waits for the map. */
    public static MainActivity openMain(Intent intent) {
        Host.startProviders();
        Host.grantLocation();
        MainActivity a = (mainController = Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
        assertTrue("map ready", Host.idleUntil(() -> map(a) != null && map(a).getStyle() != null, 10000));
        return a;
    }

    /** The next activity the app started of that class, waiting for it. */
    public static Intent nextStarted(Class<? extends Activity> cls, long timeoutMs) {
        AtomicReference<Intent> found = new AtomicReference<>();
        Host.idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(Host.app()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found.set(i);
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found.get();
    }

    public static MapFragment mapFragment(FragmentActivity a) {
        return (MapFragment) a.getSupportFragmentManager().findFragmentByTag("persistent_map");
    }

    /** The map behind the map screen's MapView, once it is ready. */
    public static VietMapGL map(Activity a) {
        MapView view = a.findViewById(R.id.mapView);
        if (view == null) return null;
        AtomicReference<VietMapGL> gl = new AtomicReference<>();
        view.getMapAsync(gl::set);
        Host.idleFor(0);
        return gl.get();
    }

    /** Runs a blocking call (a DAO read) off the main thread, as the app itself must. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get(10, TimeUnit.SECONDS);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen open over the map (profile, settings, history...), or null. */
    public static Fragment overlay(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
    }

    public static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        assertTrue(a.getResources().getResourceEntryName(id) + " shown", v.isShown());
        v.performClick();
        Host.idleFor(50);
    }

    /** Opens the map screen's side drawer and taps its item with that id. */
    public static void drawerItem(Activity a, int itemId) {
        click(a, R.id.menuButton);
        View item = find(a.findViewById(R.id.navDrawer), v -> v instanceof MenuView.ItemView
                && ((MenuView.ItemView) v).getItemData().getItemId() == itemId);
        assertNotNull("drawer item " + a.getResources().getResourceEntryName(itemId), item);
        item.performClick();
        Host.idleFor(50);
    }

    /** The first view under root, depth first, that matches. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) root;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = find(g.getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }

    /** Stores an access token that expired a minute ago, as after a long pause; the refresh token stays good. */
    public static void expireAccessToken(TokenManager t) throws Exception {
        Host.server().accessTtl = -60;
        FormBody form = new FormBody.Builder().add("grant_type", "refresh_token")
                .add("refresh_token", t.getRefreshToken()).add("client_id", StubServer.CLIENT_ID).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(Host.server().url() + "realms/bridador/protocol/openid-connect/token").post(form).build()).execute()) {
            JsonObject j = JsonParser.parseString(r.body().string()).getAsJsonObject();
            t.saveTokens(j.get("access_token").getAsString(), j.get("refresh_token").getAsString(),
                    j.get("id_token").getAsString());
        } finally {
            Host.server().accessTtl = 300;
        }
        assertTrue(!t.isAccessTokenValid());
    }

    /**
     * Drives in a straight line from (lat0, lng0) to (lat1, lng1): n GPS fixes a second apart after
     * the start point, at speedMps, heading along the line; the last fix is handed on before it returns.
     */
    public static void drive(double lat0, double lng0, double lat1, double lng1, int n, float speedMps) {
        float bearing = (float) ((Math.toDegrees(Math.atan2((lng1 - lng0) * Math.cos(Math.toRadians(lat0)),
                lat1 - lat0)) + 360) % 360);
        for (int i = 0; i <= n; i++) Host.gps(lat0 + (lat1 - lat0) * i / n, lng0 + (lng1 - lng0) * i / n, speedMps, bearing);
        Host.idleFor(0);
    }

    /** An object reached from another through the named private fields. */
    public static Object field(Object from, String... names) {
        try {
            for (String name : names) {
                Field f = from.getClass().getDeclaredField(name);
                f.setAccessible(true);
                from = f.get(from);
            }
            return from;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the TextToSpeech reached from an object through the named fields has spoken so far. */
    public static List<String> spoken(Object from, String... fields) throws Exception {
        return shadowOf((TextToSpeech) field(from, fields)).getSpokenTextList();
    }
}
