package com.bridador.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Keycloak sign-in with the authorization-code flow and PKCE (S256). The sign-in page opens in the
 * browser, with kc_idp_hint sending the user straight on to Google or Facebook; the browser comes
 * back to bridador://login, where AuthCallbackActivity hands the code to AuthRepository.
 *
 * Token calls use a plain OkHttp client of their own: the app's API clients carry AuthInterceptor,
 * which itself waits for refreshAccessToken, so going through them could wait on itself. Every
 * TokenCallback runs on an OkHttp background thread, never the main thread, because
 * AuthInterceptor blocks one of its own threads until the refresh answers.
 */
public class KeycloakAuthManager {

    private static final String TAG = "KeycloakAuthManager";

    /** JVM setting for the sign-in server's address; the default is the production address. */
    private static final String AUTH_URL_PROPERTY = "bridador.auth.url";
    private static final String DEFAULT_AUTH_URL = "https://auth.service.example/";
    private static final String OIDC_PATH = "realms/bridador/protocol/openid-connect/";

    private static final String CLIENT_ID = "bridador-mobile";
    /** Must match AuthCallbackActivity's redirect prefix. */
    private static final String REDIRECT_URI = "bridador://login";
    private static final String SCOPE = "openid profile email";

    /**
     * The verifier lives in its own plain preferences file, not the encrypted token store: it must
     * survive the app being stopped while the browser is in front, and it is worthless without the
     * one-time code.
     */
    private static final String PREFS_NAME = "keycloak_pkce";
    private static final String KEY_CODE_VERIFIER = "code_verifier";

    private static final int TIMEOUT_SEC = 15;

    private static volatile KeycloakAuthManager instance;

    private final SharedPreferences pkcePrefs;
    private final OkHttpClient httpClient;
    private final SecureRandom random = new SecureRandom();

    public interface TokenCallback {
        void onSuccess(String accessToken, String refreshToken, String idToken);
        void onError(String error);
    }

    private KeycloakAuthManager(Context context) {
        this.pkcePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
                .build();
    }

    /**
     * One instance per process, so the AppContainer and AuthInterceptor paths share the same
     * client and verifier store.
     */
    public static KeycloakAuthManager getInstance(Context context) {
        if (instance == null) {
            synchronized (KeycloakAuthManager.class) {
                if (instance == null) {
                    instance = new KeycloakAuthManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Starts a new sign-in: stores a fresh verifier, then opens the sign-in page in the browser.
     * Throws (e.g. ActivityNotFoundException when no browser exists); the caller reports it.
     */
    public void login(Activity activity, String provider) {
        String verifier = randomUrlSafe(32);
        String challenge = codeChallenge(verifier);
        // commit, not apply: the verifier must be on disk before the browser takes over, in case
        // the process is stopped meanwhile.
        pkcePrefs.edit().putString(KEY_CODE_VERIFIER, verifier).commit();

        Uri authUri = Uri.parse(endpoint("auth")).buildUpon()
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", SCOPE)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("state", randomUrlSafe(16))
                .appendQueryParameter("kc_idp_hint", provider)
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, authUri));
    }

    /** The verifier of the sign-in in progress, or null when none was started or it was used. */
    public String getCodeVerifier() {
        return pkcePrefs.getString(KEY_CODE_VERIFIER, null);
    }

    public void clearVerifier() {
        pkcePrefs.edit().remove(KEY_CODE_VERIFIER).apply();
    }

    public void exchangeCodeForToken(String code, String verifier, TokenCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", REDIRECT_URI)
                .add("client_id", CLIENT_ID)
                .add("code_verifier", verifier)
                .build();
        requestTokens(body, null, callback);
    }

    /**
     * When the reply carries no new refresh token, the one passed in is handed back, so saving the
     * result never wipes a still-valid refresh token.
     */
    public void refreshAccessToken(String refreshToken, TokenCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", CLIENT_ID)
                .build();
        requestTokens(body, refreshToken, callback);
    }

    /** Asks the server to revoke a refresh token. Fire-and-forget; the outcome is only logged. */
    public void revokeToken(String refreshToken) {
        FormBody body = new FormBody.Builder()
                .add("token", refreshToken)
                .add("client_id", CLIENT_ID)
                .add("token_type_hint", "refresh_token")
                .build();
        postAndForget("revoke", body);
    }

    /**
     * Ends the browser's sign-in session too, so the next sign-in asks for the account again.
     * Keycloak needs either the id token or the client id to accept the redirect back.
     */
    public void logout(Activity activity, String idToken) {
        Uri.Builder builder = Uri.parse(endpoint("logout")).buildUpon();
        if (idToken != null) {
            builder.appendQueryParameter("id_token_hint", idToken);
        } else {
            builder.appendQueryParameter("client_id", CLIENT_ID);
        }
        builder.appendQueryParameter("post_logout_redirect_uri", REDIRECT_URI);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
    }

    /**
     * Ends the server session behind a refresh token without a browser. Asynchronous, because
     * callers run on the main thread or inside AuthInterceptor's lock. Nothing is sent for a null
     * token.
     */
    public void logoutLocal(String refreshToken) {
        if (refreshToken == null) return;
        FormBody body = new FormBody.Builder()
                .add("client_id", CLIENT_ID)
                .add("refresh_token", refreshToken)
                .build();
        postAndForget("logout", body);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String endpoint(String name) {
        String base = System.getProperty(AUTH_URL_PROPERTY, DEFAULT_AUTH_URL);
        if (!base.endsWith("/")) base = base + "/";
        return base + OIDC_PATH + name;
    }

    /**
     * POSTs to the token endpoint and reports on the OkHttp thread. A non-2xx reply reports
     * error_description, else error, else the status; a failure to reach the server reports
     * NetworkErrorHelper's marker.
     */
    private void requestTokens(FormBody body, String fallbackRefreshToken, TokenCallback callback) {
        Request request = new Request.Builder().url(endpoint("token")).post(body).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Token request failed", e);
                callback.onError(NetworkErrorHelper.toErrorMessage(e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String text;
                try (ResponseBody responseBody = response.body()) {
                    text = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    Log.e(TAG, "Token response unreadable", e);
                    callback.onError(NetworkErrorHelper.toErrorMessage(e));
                    return;
                }
                JsonObject json = parseObject(text);
                if (!response.isSuccessful()) {
                    String error = stringField(json, "error_description");
                    if (error == null) error = stringField(json, "error");
                    if (error == null) error = "Token request failed: HTTP " + response.code();
                    callback.onError(error);
                    return;
                }
                String accessToken = stringField(json, "access_token");
                if (accessToken == null) {
                    callback.onError("Token response has no access_token");
                    return;
                }
                String refreshToken = stringField(json, "refresh_token");
                if (refreshToken == null) refreshToken = fallbackRefreshToken;
                callback.onSuccess(accessToken, refreshToken, stringField(json, "id_token"));
            }
        });
    }

    private void postAndForget(String endpointName, FormBody body) {
        Request request = new Request.Builder().url(endpoint(endpointName)).post(body).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w(TAG, endpointName + " failed", e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, endpointName + " refused: " + response.code());
                }
                response.close();
            }
        });
    }

    /** null when the text is not a JSON object. */
    private static JsonObject parseObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String stringField(JsonObject json, String name) {
        if (json == null) return null;
        JsonElement element = json.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /** base64url without padding of n random bytes; 32 bytes give the 43 characters PKCE asks. */
    private String randomUrlSafe(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** S256: base64url(SHA-256(verifier)) without padding. */
    private static String codeChallenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime ships SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
