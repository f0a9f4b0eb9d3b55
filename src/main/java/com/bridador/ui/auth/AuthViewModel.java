/*
 * Drives the login screen state. login switches authState to Loading and starts the external
 * sign-in through KeycloakAuthManager; only a failure to start it becomes an Error. resetState
 * returns the state to Idle.
 */
package com.bridador.ui.auth;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.data.repository.AuthRepository;
import com.bridador.util.KeycloakAuthManager;

public class AuthViewModel extends ViewModel {

    private final MutableLiveData<AuthUiState> authState = new MutableLiveData<>(
            AuthUiState.Idle.getInstance());
    private final AuthRepository repository;
    private final KeycloakAuthManager authManager;

    public AuthViewModel(AuthRepository repository, KeycloakAuthManager authManager) {
        this.repository = repository;
        this.authManager = authManager;
    }

    public LiveData<AuthUiState> getAuthState() {
        return authState;
    }

    public void login(Activity activity, String provider) {
        // setValue requires the main thread, so login and resetState must be called from it.
        authState.setValue(AuthUiState.Loading.getInstance());
        try {
            authManager.login(activity, provider);
            // We stay in Loading state. The AuthCallbackActivity will handle the success.
        } catch (Exception e) {
            // Code 0 marks a failure raised on the device rather than an HTTP response, so
            // isUnverifiedAccount stays false.
            authState.setValue(new AuthUiState.Error("Failed to start login: " + e.getMessage(), 0));
        }
    }

    public void resetState() {
        authState.setValue(AuthUiState.Idle.getInstance());
    }
}
