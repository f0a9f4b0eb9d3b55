/*
 * Part of the host stand-in: what a phone gives the app before it starts, played under Robolectric.
 * Robolectric calls this before it creates the Application of each test (and of the start).
 */
package stubs.host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import androidx.room.RoomDatabase;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import com.bridador.stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.StubServer;

/**
 * Before each Application is created: registers the keystore stand-in, lets the previous app's
 * background work end, starts a fresh stand-in server, points every address setting of the app at
 * it, and clears the app's process-wide singletons, which would otherwise outlive the previous test
 * in the same sandbox.
 */
public class HostPlugin implements TestEnvironmentLifecyclePlugin {

    static final String[] ADDRESS_SETTINGS = {"bridador.api.url", "bridador.hub.url",
            "bridador.vietmap.url", "bridador.upload.url", "bridador.auth.url"};

    static final String[] SINGLETON_HOLDERS = {"com.bridador.util.TokenManager",
            "com.bridador.util.SessionManager", "com.bridador.util.KeycloakAuthManager",
            "com.bridador.data.network.ApiProvider", "com.bridador.data.local.AppDatabase",
            "com.bridador.service.OverlayFloatingService"};

    static StubServer server;

    @Override
    public void onSetupApplicationState() {
        // Retrofit and OkHttp take their Android behaviour (callbacks on the main thread) from this.
        System.setProperty("java.vm.name", "Dalvik");
        AndroidKeyStoreProvider.install();
        // What the previous test's app left on its background thread runs out first, against that
        // test's server and database, not the next one's.
        Host.backgroundDone(10_000);
        if (server != null) server.shutdown();
        server = StubServer.start();
        for (String key : ADDRESS_SETTINGS) System.setProperty(key, server.url());
        for (String name : SINGLETON_HOLDERS) clearStatics(name);
    }

    static void clearStatics(String className) {
        try {
            Class<?> c = Class.forName(className, false, HostPlugin.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Object old = f.get(null);
                if (old instanceof RoomDatabase) ((RoomDatabase) old).close();
                if (f.getType() == boolean.class) f.setBoolean(null, false);
                else if (!f.getType().isPrimitive()) f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reset " + className, e);
        }
    }
}
