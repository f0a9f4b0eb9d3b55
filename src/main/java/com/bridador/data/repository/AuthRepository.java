/*
 * Runs the driver sign-in flow. A Keycloak PKCE code or token set is turned into stored tokens, a
 * fetched user profile and a cached user row, and session events mark the app signed in or out.
 * All blocking Retrofit calls and DAO writes run on one private single-thread executor, so
 * `syncUser`, `refreshUserInfo`, `updateDisplayName` and the queued `clearUser` tasks run strictly
 * in the order they were submitted. Callbacks from those tasks are invoked on that background
 * thread. `finalizeLogin` needs a prior login that left a code verifier in the auth manager.
 */
package com.bridador.data.repository;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.bridador.api.AuthApi;
import com.bridador.data.local.dao.UserDao;
import com.bridador.data.local.entity.UserEntity;
import com.bridador.data.model.auth.ApiError;
import com.bridador.data.model.auth.UpdateUserRequest;
import com.bridador.data.model.auth.UserInfoResponse;
import com.bridador.util.KeycloakAuthManager;
import com.bridador.util.NetworkErrorHelper;
import com.bridador.util.SessionManager;
import com.bridador.util.TokenManager;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class AuthRepository {
    private static final String TAG = "AuthRepository";
    private final AuthApi authApi;
    private final TokenManager tokenManager;
    private final KeycloakAuthManager authManager;
    private final UserDao userDao;
    private final SessionManager sessionManager;
    private final Executor executor;
    private final Gson gson;

    /**
     * @param authApi        auth API interface
     * @param tokenManager   token storage
     * @param authManager    Keycloak PKCE auth manager
     * @param userDao        Room DAO for user persistence
     * @param sessionManager session state events
     */
    public AuthRepository(AuthApi authApi,
            TokenManager tokenManager,
            KeycloakAuthManager authManager,
            UserDao userDao,
            SessionManager sessionManager) {
        this.authApi = authApi;
        this.tokenManager = tokenManager;
        this.authManager = authManager;
        this.userDao = userDao;
        this.sessionManager = sessionManager;
        // A single thread keeps user-row writes ordered. A `clearUser` queued by a logout always
        // finishes before the insert of a `syncUser` submitted after it.
        this.executor = Executors.newSingleThreadExecutor();
        this.gson = new Gson();
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public void finalizeLogin(String code, ResultCallback<ApiResult<UserInfoResponse>> callback) {
        // The verifier is cleared before the exchange starts, so it is single-use. A second
        // `finalizeLogin` gets "PKCE Verifier not found" with status 0, the code this class uses
        // for errors that have no HTTP status.
        String verifier = authManager.getCodeVerifier();
        if (verifier == null) {
            callback.onResult(ApiResult.error("PKCE Verifier not found", 0));
            return;
        }
        authManager.clearVerifier();
        authManager.exchangeCodeForToken(code, verifier, new KeycloakAuthManager.TokenCallback() {
            @Override
            public void onSuccess(String accessToken, String refreshToken, String idToken) {
                syncUser(accessToken, refreshToken, idToken, callback);
            }

            @Override
            public void onError(String error) {
                callback.onResult(ApiResult.error(error, 0));
            }
        });
    }

    public void syncUser(String accessToken, String refreshToken, String idToken,
            ResultCallback<ApiResult<UserInfoResponse>> callback) {
        executor.execute(() -> {
            // Tokens are stored before the user-info request runs. The failure paths below remove
            // them again: logoutLocal for the non-driver case, `clearTokens` otherwise.
            tokenManager.saveTokens(accessToken, refreshToken, idToken);
            try {
                Response<UserInfoResponse> response = authApi.getUserInfo().execute();
                if (response.isSuccessful() && response.body() != null) {
                    UserInfoResponse userInfo = response.body();

                    // Only drivers may sign in: check both 'role' and the 'roles' list if present
                    boolean isDriver = "Driver".equalsIgnoreCase(userInfo.getRole()) ||
                            (userInfo.getRoles() != null && userInfo.getRoles().contains("DRIVER"));

                    if (!isDriver) {
                        // logoutLocal reads the refresh token that was just saved, clears the
                        // tokens and emits a logout. Its `clearUser` task is queued behind the
                        // running task, so it runs only after this callback returns.
                        logoutLocal();
                        callback.onResult(ApiResult.error("Access Denied: You must be a Driver.", 403));
                        return;
                    }
                    // A forced logout keeps the old row; the DAO reads any one row, so drop it.
                    userDao.clearUser();
                    userDao.insertUser(new UserEntity(userInfo));
                    // The session is marked authenticated only after the user row is stored, so
                    // observers of `getUser` find a row once they see the signed-in state.
                    sessionManager.setAuthenticatedInternal();
                    callback.onResult(ApiResult.success(userInfo));
                } else {
                    // On any non-2xx response or empty body, tokens are cleared before the error
                    // is reported. A 401 or 403 first triggers a full local logout, which needs
                    // the refresh token to end the new server session.
                    if (response.code() == 401 || response.code() == 403) {
                        logoutLocal();
                    }
                    // For a code other than 401 or 403, such as 500, this is the only cleanup: no
                    // logout event is emitted and the cached user row stays.
                    tokenManager.clearTokens();
                    callback.onResult(parseError(response));
                }
            } catch (IOException e) {
                // On a network failure the tokens are dropped, the user row is kept and no logout
                // event is emitted. The message comes from `NetworkErrorHelper` with status 0.
                tokenManager.clearTokens();
                callback.onResult(ApiResult.error(NetworkErrorHelper.toErrorMessage(e), 0));
            }
        });
    }

    public void loginWithGoogle(Activity activity) {
        authManager.login(activity, "google");
    }

    public void loginWithFacebook(Activity activity) {
        authManager.login(activity, "facebook");
    }

    /**
     * Both tokens are read before `clearTokens`, because clearing first would lose them. The
     * refresh token is revoked only if it is non-empty, while the ID token is passed to the auth
     * manager even when it is null.
     */
    public void logout(Activity activity) {
        String refreshToken = tokenManager.getRefreshToken();
        String idToken = tokenManager.getIdToken();

        if (refreshToken != null && !refreshToken.isEmpty()) {
            authManager.revokeToken(refreshToken);
        }

        tokenManager.clearTokens();
        authManager.logout(activity, idToken);
        sessionManager.emitLogoutInternal();
        // The row is cleared after the logout event, on the executor. Observers of `getUser` may
        // briefly still see the old user.
        executor.execute(() -> {
            userDao.clearUser();
        });
    }

    /**
     * Same teardown as logout, but without revoking the token or using an Activity. The refresh
     * token, possibly null, is handed to `authManager.logoutLocal`. It is called from executor
     * threads by `syncUser`.
     */
    public void logoutLocal() {
        String refreshToken = tokenManager.getRefreshToken();
        authManager.logoutLocal(refreshToken);
        tokenManager.clearTokens();
        sessionManager.emitLogoutInternal();
        executor.execute(() -> {
            userDao.clearUser();
        });
    }

    public void refreshToken(ResultCallback<ApiResult<String>> callback) {
        String refreshToken = tokenManager.getRefreshToken();
        // A missing or empty refresh token is reported as 401 without contacting the server, the
        // same code used when the refresh itself fails.
        if (refreshToken == null || refreshToken.isEmpty()) {
            callback.onResult(ApiResult.error("No refresh token", 401));
            return;
        }

        authManager.refreshAccessToken(refreshToken, new KeycloakAuthManager.TokenCallback() {
            @Override
            public void onSuccess(String accessToken, String newRefreshToken, String idToken) {
                tokenManager.saveTokens(accessToken, newRefreshToken, idToken);
                callback.onResult(ApiResult.success(accessToken));
            }

            @Override
            public void onError(String error) {
                // A failed refresh drops every stored token. The caller receives 401 and must
                // start a new login.
                tokenManager.clearTokens();
                callback.onResult(ApiResult.error(error, 401));
            }
        });
    }

    /**
     * Builds an error result from a failed response. The status is always `response.code()`, and
     * the message falls back to "Something went wrong" when there is no error body, it fails to
     * parse, or it has no message. Example: 400 with body {"message":"Name too long"} gives ("Name
     * too long", 400). Reading the error body consumes it, so it can be read only once.
     */
    private <T> ApiResult<T> parseError(Response<?> response) {
        int statusCode = response.code();
        String message = "Something went wrong";
        try {
            if (response.errorBody() != null) {
                String errorJson = response.errorBody().string();
                ApiError apiError = gson.fromJson(errorJson, ApiError.class);
                if (apiError != null && apiError.getMessage() != null) {
                    message = apiError.getMessage();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing error body", e);
        }
        return ApiResult.error(message, statusCode);
    }

    /**
     * Unlike `syncUser`, this performs no role check, does not clear the existing row first and
     * leaves the tokens alone on failure.
     */
    public void refreshUserInfo(ResultCallback<ApiResult<UserInfoResponse>> callback) {
        executor.execute(() -> {
            try {
                Response<UserInfoResponse> response = authApi.getUserInfo().execute();
                if (response.isSuccessful() && response.body() != null) {
                    UserInfoResponse userInfo = response.body();
                    userDao.insertUser(new UserEntity(userInfo));
                    callback.onResult(ApiResult.success(userInfo));
                } else {
                    callback.onResult(parseError(response));
                }
            } catch (IOException e) {
                callback.onResult(ApiResult.error(NetworkErrorHelper.toErrorMessage(e), 0));
            }
        });
    }

    public void updateDisplayName(String name, ResultCallback<ApiResult<Void>> callback) {
        executor.execute(() -> {
            try {
                // The server replies with the updated profile, and the cached row is refreshed
                // from that reply rather than from the name sent. The caller gets only success
                // with a null payload.
                Response<UserInfoResponse> response = authApi.updateMe(new UpdateUserRequest(name)).execute();
                if (response.isSuccessful() && response.body() != null) {
                    UserInfoResponse userInfo = response.body();
                    userDao.insertUser(new UserEntity(userInfo));
                    callback.onResult(ApiResult.success(null));
                } else {
                    callback.onResult(parseError(response));
                }
            } catch (IOException e) {
                callback.onResult(ApiResult.error(NetworkErrorHelper.toErrorMessage(e), 0));
            }
        });
    }

    /**
     * Returns the DAO's LiveData, which reflects the writes made on the executor by the sync,
     * refresh, update and logout paths.
     */
    public LiveData<UserEntity> getUser() {
        return userDao.getUser();
    }
}
