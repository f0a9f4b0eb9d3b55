/*
 * Decides the startup auth state from the stored tokens and writes it into SessionManager, where
 * the splash screen observes it. The result is either immediate or comes after an asynchronous
 * token refresh.
 */
package com.bridador.ui.splash;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.bridador.data.repository.AuthRepository;
import com.bridador.util.SessionManager;
import com.bridador.util.TokenManager;

public class SplashViewModel extends ViewModel {

    private final AuthRepository repository;
    private final SessionManager sessionManager;

    public SplashViewModel(AuthRepository repository,
                           SessionManager sessionManager) {
        this.repository = repository;
        this.sessionManager = sessionManager;
    }

    public void checkAuth() {
        // Marks the check as in progress first, so observers see that state until one of the
        // branches below settles it.
        sessionManager.setCheckingInternal();
        TokenManager tokenManager = repository.getTokenManager();

        Log.d("SPLASH", "Has refresh: " + tokenManager.hasRefreshToken());
        Log.d("SPLASH", "Access valid: " + tokenManager.isAccessTokenValid());

        // With no refresh token the session cannot be restored, so the state is unauthenticated
        // whatever the access token holds.
        if (!tokenManager.hasRefreshToken()) {
            sessionManager.setUnauthenticatedInternal();
            return;
        }

        if (tokenManager.isAccessTokenValid()) {
            sessionManager.setAuthenticatedInternal();
            return;
        }

        // A refresh token is present but the access token is not valid, so the state is settled
        // only when the refresh call returns: success gives authenticated and any failure gives
        // unauthenticated.
        repository.refreshToken(result -> {
            if (result.isSuccess()) {
                sessionManager.setAuthenticatedInternal();
            } else {
                sessionManager.setUnauthenticatedInternal();
            }
        });
    }
}
