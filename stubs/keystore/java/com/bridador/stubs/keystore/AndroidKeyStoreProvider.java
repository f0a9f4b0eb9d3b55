// Stand-in for the device keystore ("AndroidKeyStore" JCA provider), for tests and the start on
// the host: an in-memory KeyStore and an AES KeyGenerator that reads KeyGenParameterSpec, so the
// app's MasterKey and EncryptedSharedPreferences run as written. Keys live in this provider's
// map; installing a new provider starts with no keys, as a freshly installed app would.
package com.bridador.stubs.keystore;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final long serialVersionUID = 1L;

    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, InMemoryKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new InMemoryKeyStoreSpi(keys);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AesKeyGeneratorSpi(keys);
            }
        });
    }

    /**
     * Registers a new, empty provider under "AndroidKeyStore", replacing any provider of that name
     * (an earlier test's, or one from another Robolectric sandbox's class loader).
     */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
