// Stand-in for the device keystore: the AES KeyGenerator of the "AndroidKeyStore" stand-in
// provider. It takes the alias and key size from android.security.keystore.KeyGenParameterSpec
// and stores the generated key under that alias.
package com.bridador.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AesKeyGeneratorSpi extends KeyGeneratorSpi {

    private final Map<String, SecretKey> keys;
    private String alias;
    private int keySizeBits;
    private SecureRandom random = new SecureRandom();

    AesKeyGeneratorSpi(Map<String, SecretKey> keys) {
        this.keys = keys;
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        alias = spec.getKeystoreAlias();
        // An unset key size means the keystore's default for AES, 128 bits.
        keySizeBits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
        if (random != null) this.random = random;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (alias == null) throw new IllegalStateException("Not initialized");
        byte[] bytes = new byte[keySizeBits / 8];
        random.nextBytes(bytes);
        SecretKey key = new SecretKeySpec(bytes, "AES");
        keys.put(alias, key);
        return key;
    }
}
