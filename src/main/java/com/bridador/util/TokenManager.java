package com.bridador.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.auth0.android.jwt.JWT;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class TokenManager {

    private static final String TAG = "TokenManager";
    private static final String PREF_FILE_NAME = "secure_auth_prefs";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_ID_TOKEN = "id_token";

    // Make instance volatile for thread safety
    private static volatile TokenManager instance;
    /**
     * Left non-final because it is assigned inside the try. The constructor either sets it or
     * throws.
     */
    private SharedPreferences sharedPreferences;

    // Creates the MasterKey, then uses it to create the EncryptedSharedPreferences
    private TokenManager(Context context) {
        try {
            // Create or retrieve a master key for encrypting the shared preferences file.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Initialize our encrypted storage.
            sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    PREF_FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Failed to create EncryptedSharedPreferences", e);
            // Throwing here leaves instance null, so the next getInstance call tries the
            // construction again.
            throw new RuntimeException("Could not initialize secure storage", e);
        }
    }

    public static TokenManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TokenManager.class) {
                // Use application context to prevent memory leaks
                if (instance == null) {
                    instance = new TokenManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Securely saves the tokens.
     * @param accessToken The new access token.
     * @param refreshToken The new refresh token.
     * @param idToken The new ID token.
     */
    public void saveTokens(String accessToken, String refreshToken, String idToken) {
        // apply() writes asynchronously. Passing null to putString removes that key, so a null
        // token clears the stored one.
        sharedPreferences.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putString(KEY_ID_TOKEN, idToken)
                .apply();
    }

    /**
     * Retrieves the stored Access Token.
     * @return The access token, or null if not found.
     */
    public String getAccessToken() {
        return sharedPreferences.getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Retrieves the stored Refresh Token.
     * @return The refresh token, or null if not found.
     */
    public String getRefreshToken() {
        return sharedPreferences.getString(KEY_REFRESH_TOKEN, null);
    }

    /**
     * Retrieves the stored ID Token.
     * @return The ID token, or null if not found.
     */
    public String getIdToken() {
        return sharedPreferences.getString(KEY_ID_TOKEN, null);
    }

    /**
     * Clears all tokens from storage.
     */
    public void clearTokens() {
        // Removes every key in this preferences file, not only the three token keys.
        sharedPreferences.edit().clear().apply();
        Log.d(TAG, "Tokens cleared.");
    }

    /**
     * A convenience method to check if a user is likely logged in.
     * @return true if a refresh token exists, false otherwise.
     */
    public boolean hasRefreshToken() {
        String refreshToken = getRefreshToken();
        // An empty string is treated the same as no token.
        return refreshToken != null && !refreshToken.isEmpty();
    }

    /**
     * A convenience method to check if an access token exists.
     * @return true if an access token exists, false otherwise.
     */
    public boolean hasAccessToken() {
        String token = getAccessToken();
        return token != null && !token.isEmpty();
    }

    /**
     * Extracts the subject (user ID) from the stored access token.
     * @return The subject string, or null if the token is invalid or not present.
     */
    public String getSubjectId() {
        String accessToken = getAccessToken();
        // An empty token gets past this check and fails in the JWT constructor, so null is
        // returned from the catch.
        if (accessToken == null) {
            return null;
        }
        try {
            JWT jwt = new JWT(accessToken);
            // Returns null when the token carries no "sub" claim.
            return jwt.getSubject();
        } catch (Exception e) {
            Log.e(TAG, "Could not extract subject from token", e);
            return null;
        }
    }

    /**
     * Checks if the stored access token is currently valid.
     * A token is invalid if it doesn't exist, is malformed, or has expired.
     * @return true if the token exists and is not expired, false otherwise.
     */
    public boolean isAccessTokenValid() {
        // Only decoding and the expiry claim are checked here; the token's signature is not
        // examined.
        String token = getAccessToken();
        if (token == null) {
            return false;
        }

        try {
            JWT jwt = new JWT(token);
            // A leeway of 10 seconds guards against clock skew between the client and server.
            return !jwt.isExpired(10);
        } catch (Exception e) {
            // This will catch DecodeException if the token is malformed.
            Log.e(TAG, "Invalid token format", e);
            return false;
        }
    }
}
