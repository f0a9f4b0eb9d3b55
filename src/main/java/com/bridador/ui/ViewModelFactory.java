/*
 * Builds every screen's ViewModel by testing the requested class against a fixed chain of checks.
 * For the class that matches, it passes the constructor the repositories, DAOs, API clients and
 * preferences it needs from the shared AppContainer. The container is kept for the factory's
 * lifetime, and each dependency is read from it when the ViewModel is created, so the factory
 * holds no per-ViewModel state. ViewModelProvider calls create only when the owner has no cached
 * ViewModel of that class. An optional Application is kept for the one ViewModel that takes it.
 */
package com.bridador.ui;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.bridador.di.AppContainer;
import com.bridador.ui.auth.AuthViewModel;
import com.bridador.ui.history.DrivingStatsViewModel;
import com.bridador.ui.history.EventHistoryViewModel;
import com.bridador.ui.history.RouteHistoryViewModel;
import com.bridador.ui.home.HomeViewModel;
import com.bridador.ui.main.MainViewModel;
import com.bridador.ui.map.MapViewModel;
import com.bridador.ui.profile.ProfileViewModel;
import com.bridador.ui.report.EventViewModel;
import com.bridador.ui.search.SearchViewModel;
import com.bridador.ui.settings.PrivacyViewModel;
import com.bridador.ui.settings.SettingsViewModel;
import com.bridador.ui.splash.SplashViewModel;
import com.bridador.ui.subscription.SubscriptionViewModel;
import com.bridador.ui.wallet.PaymentHistoryViewModel;
import com.bridador.ui.warning.WarningViewModel;

/**
 * Creates ViewModels with their repository dependencies injected.
 * For ViewModels that need an Application context, use ViewModelFactory(appContainer, application).
 */
public class ViewModelFactory implements ViewModelProvider.Factory {

    /**
     * Source of every injected dependency; each branch of create reads only what its ViewModel
     * needs from here.
     */
    private final AppContainer appContainer;
    /**
     * Stays null when the one-argument constructor is used. Only the EventViewModel branch reads
     * it, so screens that request EventViewModel must build the factory with the two-argument
     * constructor to pass a non-null Application.
     */
    private final Application application;

    public ViewModelFactory(AppContainer appContainer) {
        this.appContainer = appContainer;
        this.application = null;
    }

    public ViewModelFactory(AppContainer appContainer, Application application) {
        this.appContainer = appContainer;
        this.application = application;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Checks run from top to bottom and the first match wins. isAssignableFrom is true when
        // the requested class is the listed class or one of its supertypes, so a request for a
        // shared supertype returns the earliest listed ViewModel; asking for ViewModel itself, for
        // example, yields an AuthViewModel.
        if (modelClass.isAssignableFrom(AuthViewModel.class)) {
            return (T) new AuthViewModel(appContainer.getAuthRepository(), appContainer.getKeycloakAuthManager());
        }
        if (modelClass.isAssignableFrom(HomeViewModel.class)) {
            return (T) new HomeViewModel(appContainer.getAuthRepository());
        }
        if (modelClass.isAssignableFrom(ProfileViewModel.class)) {
            return (T) new ProfileViewModel(appContainer.getAuthRepository());
        }
        if (modelClass.isAssignableFrom(SplashViewModel.class)) {
            return (T) new SplashViewModel(appContainer.getAuthRepository(), appContainer.getSessionManager());
        }
        // MainViewModel and MapViewModel take no dependencies, so they are created directly.
        if (modelClass.isAssignableFrom(MainViewModel.class)) {
            return (T) new MainViewModel();
        }
        if (modelClass.isAssignableFrom(MapViewModel.class)) {
            return (T) new MapViewModel();
        }
        if (modelClass.isAssignableFrom(EventViewModel.class)) {
            return (T) new EventViewModel(
                    appContainer.getEventRepository(),
                    appContainer.getUserDao(),
                    appContainer.getBridaDorApi(),
                    appContainer.getSignalREventClient(),
                    appContainer.getProximityScanner(),
                    application
            );
        }
        if (modelClass.isAssignableFrom(SearchViewModel.class)) {
            return (T) new SearchViewModel(appContainer.getPlaceRepository());
        }
        if (modelClass.isAssignableFrom(WarningViewModel.class)) {
            return (T) new WarningViewModel(
                    appContainer.getMapObjectRepository(),
                    appContainer.getMapObjectDao(),
                    appContainer.getRoadRepository(),
                    appContainer.getSettingsPrefs()
            );
        }
        if (modelClass.isAssignableFrom(SubscriptionViewModel.class)) {
            return (T) new SubscriptionViewModel(
                    appContainer.getSubscriptionRepository(),
                    appContainer.getAuthRepository()
            );
        }
        if (modelClass.isAssignableFrom(SettingsViewModel.class)) {
            return (T) new SettingsViewModel(
                    appContainer.getSettingsPrefs(),
                    appContainer.getAuthRepository()
            );
        }
        if (modelClass.isAssignableFrom(EventHistoryViewModel.class)) {
            return (T) new EventHistoryViewModel(appContainer.getEventRepository());
        }
        // RouteHistoryViewModel, DrivingStatsViewModel and PrivacyViewModel all read from the
        // route history repository.
        if (modelClass.isAssignableFrom(RouteHistoryViewModel.class)) {
            return (T) new RouteHistoryViewModel(appContainer.getRouteHistoryRepository());
        }
        if (modelClass.isAssignableFrom(DrivingStatsViewModel.class)) {
            return (T) new DrivingStatsViewModel(appContainer.getRouteHistoryRepository());
        }
        if (modelClass.isAssignableFrom(PrivacyViewModel.class)) {
            return (T) new PrivacyViewModel(appContainer.getRouteHistoryRepository());
        }
        if (modelClass.isAssignableFrom(PaymentHistoryViewModel.class)) {
            return (T) new PaymentHistoryViewModel(appContainer.getBridaDorApi());
        }
        // Any class not matched above ends here, so a new ViewModel needs its own branch before
        // this throw; the message names the requested class.
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
