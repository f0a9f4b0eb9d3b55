/*
 * Adds a Bearer token from TokenManager to each request and, on a 401 response, tries once to
 * refresh the token and replay the request. Refresh runs under this interceptor's monitor, so
 * concurrent 401s are serialised. A thread that finds the stored token changed from the one it
 * sent just retries with it. The refresh itself is asynchronous through KeycloakAuthManager, so
 * the calling network thread blocks on a latch for up to 30 seconds. When there is no refresh
 * token, or the refresh yields no token, stored tokens are cleared and a logout is broadcast
 * through SessionManager.
 */
package com.bridador.data.network;

import android.content.Context;
import android.util.Log;

import com.bridador.util.KeycloakAuthManager;
import com.bridador.util.SessionManager;
import com.bridador.util.TokenManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * AuthInterceptor — OkHttp Interceptor để tự động inject Authorization Bearer
 * header vào mọi outgoing HTTP request.
 *
 */
public class AuthInterceptor implements Interceptor {

    private static final String TAG = "AuthInterceptor";

    private final TokenManager tokenManager;
    private final Context context;

    public AuthInterceptor(Context context) {
        // Kept as the application context because the interceptor lives as long as the cached
        // OkHttp client that owns it.
        this.context = context.getApplicationContext();
        this.tokenManager = TokenManager.getInstance(this.context);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String token = tokenManager.getAccessToken();

        // Inject Authorization header
        Request.Builder builder = originalRequest.newBuilder();
        // A null or empty token sends the request without any Authorization header.
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }

        Request authenticatedRequest = builder.build();
        Response response = chain.proceed(authenticatedRequest);

        // --- Handle 401 Unauthorized & Refresh Token Flow ---
        if (response.code() == 401) {
            // Locking on this instance serialises only the threads sharing this interceptor. Each
            // client built in ApiProvider creates its own.
            synchronized (this) {
                String currentToken = tokenManager.getAccessToken();
                // If the token was already refreshed from another thread while waiting for the lock,
                // then resend the request with the new token
                if (currentToken != null && !currentToken.equals(token)) {
                    response.close(); // BẮT BUỘC close response cũ
                    Request newRequest = originalRequest.newBuilder()
                            .header("Authorization", "Bearer " + currentToken)
                            .build();
                    // The replayed response is returned as is, even if it is another 401. No
                    // second refresh is attempted on this path.
                    return chain.proceed(newRequest);
                }

                String refreshToken = tokenManager.getRefreshToken();
                // Without a refresh token there is nothing to refresh with, so the session is
                // ended and the original 401 goes back to the caller.
                if (refreshToken == null || refreshToken.isEmpty()) {
                    forceLogout();
                    return response;
                }

                Log.d(TAG, "401 detected. Attempting token refresh...");
                // The AtomicReference carries the token from the callback thread to this one. The
                // latch lets this thread wait for whichever callback fires first.
                AtomicReference<String> newAccessTokenRef = new AtomicReference<>(null);
                CountDownLatch latch = new CountDownLatch(1);

                KeycloakAuthManager.getInstance(context).refreshAccessToken(refreshToken, new KeycloakAuthManager.TokenCallback() {
                    @Override
                    public void onSuccess(String accessToken, String refreshToken, String idToken) {
                        newAccessTokenRef.set(accessToken);
                        // Tokens are saved before the countdown, so the store already holds the
                        // new token when threads waiting on the monitor re-read it.
                        tokenManager.saveTokens(accessToken, refreshToken, idToken);
                        latch.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.e(TAG, "Token refresh failed: " + errorMessage);
                        latch.countDown();
                    }
                });

                try {
                    // The await result is ignored. A timeout or an interrupt leaves the reference
                    // null, which is handled as a failed refresh and leads to logout.
                    latch.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                String newAccessToken = newAccessTokenRef.get();
                if (newAccessToken != null) {
                    response.close();
                    Request newRequest = originalRequest.newBuilder()
                            .header("Authorization", "Bearer " + newAccessToken)
                            .build();
                    return chain.proceed(newRequest); // Retry original request
                } else {
                    // After logout the original 401 response falls through and is returned.
                    forceLogout();
                }
            }
        }

        return response;
    }

    private void forceLogout() {
        Log.w(TAG, "Force logout triggered.");
        // Read before clearTokens so the refresh token can still be handed to logoutLocal.
        String refreshToken = tokenManager.getRefreshToken();
        tokenManager.clearTokens();

        KeycloakAuthManager.getInstance(context).logoutLocal(refreshToken);
        SessionManager.emitLogout();
    }
}
