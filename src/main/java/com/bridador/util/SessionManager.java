/*
 * Holds one process-wide sign-in state and a logout flag as LiveData that screens observe.
 * getInstance creates the single instance, and the static setters do nothing until it exists,
 * while the static getters throw. Most setters use postValue, so they can be called from any
 * thread and take effect later on the main thread.
 */
package com.bridador.util;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class SessionManager {

    public enum AuthState { CHECKING, AUTHENTICATED, UNAUTHENTICATED }

    /**
     * Volatile so the unlocked null check in getInstance never sees a half-built instance.
     */
    private static volatile SessionManager instance;

    private final MutableLiveData<AuthState> authState = new MutableLiveData<>(AuthState.CHECKING);
    /**
     * Starts with no value, so observers get nothing until the first post.
     */
    private final MutableLiveData<Boolean> logoutEvents = new MutableLiveData<>();

    private SessionManager(Context context) { }

    public static SessionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public LiveData<AuthState> getAuthStateInternal() {
        return authState;
    }

    public static LiveData<AuthState> getAuthState() {
        // getInstance must have run first, unlike the static setters, which just skip.
        if (instance == null) {
            throw new IllegalStateException("SessionManager not initialized");
        }
        return instance.authState;
    }

    public void setCheckingInternal() {
        // Set at once on the main thread, so an observer attached next sees CHECKING rather than
        // the state a previous session left behind.
        authState.setValue(AuthState.CHECKING);
    }

    public static void setChecking() {
        if (instance != null) {
            instance.setCheckingInternal();
        }
    }

    public void setAuthenticatedInternal() {
        // With postValue, several posts made before the main thread runs deliver only the last
        // value, so a quick sign-out then sign-in shows observers AUTHENTICATED alone.
        authState.postValue(AuthState.AUTHENTICATED);
        // A logout raised while no MainActivity observed (e.g. a refused sign-in) is stale now.
        logoutEvents.postValue(Boolean.FALSE);
    }

    public static void setAuthenticated() {
        if (instance != null) {
            instance.setAuthenticatedInternal();
        }
    }

    public void setUnauthenticatedInternal() {
        authState.postValue(AuthState.UNAUTHENTICATED);
    }

    public static void setUnauthenticated() {
        if (instance != null) {
            instance.setUnauthenticatedInternal();
        }
    }

    public LiveData<Boolean> getLogoutEventsInternal() {
        return logoutEvents;
    }

    public static LiveData<Boolean> getLogoutEvents() {
        if (instance == null) {
            throw new IllegalStateException("SessionManager not initialized");
        }
        return instance.logoutEvents;
    }

    /**
     * Sets both fields together, so an observer of either one learns of the logout; the flag stays
     * TRUE until resetLogoutEvent or setAuthenticated sets it back to FALSE.
     */
    public void emitLogoutInternal() {
        authState.postValue(AuthState.UNAUTHENTICATED);
        logoutEvents.postValue(Boolean.TRUE);
    }

    public static void emitLogout() {
        if (instance != null) {
            instance.emitLogoutInternal();
        }
    }

    public void resetLogoutEventInternal() {
        logoutEvents.postValue(Boolean.FALSE);
    }

    public static void resetLogoutEvent() {
        if (instance != null) {
            instance.resetLogoutEventInternal();
        }
    }
}
