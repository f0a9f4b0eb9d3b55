/*
 * Builds the app's shared objects once from a Context and hands them out through getters: a
 * database, token and session helpers, API clients, repositories, a settings SharedPreferences, a
 * real-time event client and a proximity scanner. The constructor creates them in dependency
 * order, opening the database and API clients first and then passing them into the repositories
 * that use them. Several repositories therefore share one BridaDorApi and one database. Every
 * field except authRepository is final and set only in the constructor.
 */
package com.bridador.di;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridador.R;
import com.bridador.api.AuthApi;
import com.bridador.api.BridaDorApi;
import com.bridador.api.VietmapPlaceApi;
import com.bridador.data.local.AppDatabase;
import com.bridador.data.local.dao.MapObjectDao;
import com.bridador.data.local.dao.UserDao;
import com.bridador.data.network.ApiProvider;
import com.bridador.data.remote.SignalREventClient;
import com.bridador.data.repository.AuthRepository;
import com.bridador.data.repository.EventRepository;
import com.bridador.data.repository.MapObjectRepository;
import com.bridador.data.repository.PlaceRepository;
import com.bridador.data.repository.RoadRepository;
import com.bridador.data.repository.RouteHistoryRepository;
import com.bridador.data.repository.SubscriptionRepository;
import com.bridador.ui.report.EventProximityScanner;
import com.bridador.util.KeycloakAuthManager;
import com.bridador.util.SessionManager;
import com.bridador.util.TokenManager;

public class AppContainer {

    private final TokenManager tokenManager;
    private final AuthApi authApi;
    private final KeycloakAuthManager keycloakAuthManager;
    private final AppDatabase database;
    private final SessionManager sessionManager;
    private final BridaDorApi bridaDorApi;
    private final SubscriptionRepository subscriptionRepository;
    private final SharedPreferences settingsPrefs;
    private final PlaceRepository placeRepository;
    private final MapObjectRepository mapObjectRepository;
    private final EventRepository eventRepository;
    private final RoadRepository roadRepository;
    private final RouteHistoryRepository routeHistoryRepository;
    private final SignalREventClient signalREventClient;
    private final EventProximityScanner proximityScanner;

    public AuthRepository getAuthRepository() {
        return authRepository;
    }

    /**
     * Unlike the other fields, this one is public and not final, so callers can read it directly
     * as well as through getAuthRepository, and it can be reassigned.
     */
    public AuthRepository authRepository;

    /**
     * The SignalR client's hub URL is read from the bridador.hub.url system property, with a fixed
     * default when it is unset. The client also receives the shared token manager.
     */
    public AppContainer(Context context) {
        // Everything is built from the application context, so the container never holds on to the
        // Activity or Service that was passed in.
        Context appContext = context.getApplicationContext();

        // Room database
        database = AppDatabase.getDatabase(appContext);
        // The user DAO is taken before the auth repository is built because it is one of that
        // repository's inputs.
        UserDao userDao = database.userDao();

        tokenManager = TokenManager.getInstance(appContext);
        keycloakAuthManager = KeycloakAuthManager.getInstance(appContext);
        sessionManager = SessionManager.getInstance(appContext);

        authApi = ApiProvider.getAuthApi(appContext);

        VietmapPlaceApi vietmapPlaceApi = ApiProvider.getVietmapPlaceApi();
        // The place key is read from a string resource and passed together with the place API into
        // PlaceRepository.
        String vietmapKey = appContext.getString(R.string.vietmap_navigation_key);

        // The auth repository receives the same token, auth and session manager instances that the
        // getters below return.
        authRepository = new AuthRepository(authApi, tokenManager, keycloakAuthManager, userDao, sessionManager);
        placeRepository = new PlaceRepository(vietmapPlaceApi, vietmapKey);

        // BridaDor backend
        bridaDorApi = ApiProvider.getBridaDorApi(appContext);
        // Map objects, events and roads each get the shared backend API plus their own DAO from
        // the same database, while subscriptions and route history use the API alone.
        MapObjectDao mapObjectDao = database.mapObjectDao();
        mapObjectRepository = new MapObjectRepository(bridaDorApi, mapObjectDao);
        eventRepository = new EventRepository(bridaDorApi, database.eventDao());
        roadRepository = new RoadRepository(bridaDorApi, database.roadDao());
        subscriptionRepository = new SubscriptionRepository(bridaDorApi);
        // Settings live in a private preferences file named bridador_settings.
        settingsPrefs = appContext.getSharedPreferences("bridador_settings",
                Context.MODE_PRIVATE);
        routeHistoryRepository = new RouteHistoryRepository(bridaDorApi);

        // SignalR real-time event client
        signalREventClient = new SignalREventClient(System.getProperty("bridador.hub.url", "https://api.backend.example/"), tokenManager);

        // Proximity scanner for nearby events
        proximityScanner = new EventProximityScanner();
    }

    public UserDao getUserDao() {
        // Unlike the stored repositories, this asks the database for the DAO on every call.
        return database.userDao();
    }

    // Getters
    public PlaceRepository getPlaceRepository() {
        return placeRepository;
    }

    public MapObjectRepository getMapObjectRepository() {
        return mapObjectRepository;
    }

    public EventRepository getEventRepository() {
        return eventRepository;
    }

    /** Direct DAO access for map objects. */
    public MapObjectDao getMapObjectDao() {
        // As with getUserDao, the DAO is requested from the database on each call rather than read
        // from a field.
        return database.mapObjectDao();
    }

    public KeycloakAuthManager getKeycloakAuthManager() {
        return keycloakAuthManager;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public BridaDorApi getBridaDorApi() {
        return bridaDorApi;
    }

    public RoadRepository getRoadRepository() {
        return roadRepository;
    }

    public SubscriptionRepository getSubscriptionRepository() {
        return subscriptionRepository;
    }

    public SharedPreferences getSettingsPrefs() {
        return settingsPrefs;
    }

    public RouteHistoryRepository getRouteHistoryRepository() {
        return routeHistoryRepository;
    }

    public SignalREventClient getSignalREventClient() {
        return signalREventClient;
    }

    public EventProximityScanner getProximityScanner() {
        // The scanner is created with no arguments and is shared by every caller of this getter.
        return proximityScanner;
    }
}
