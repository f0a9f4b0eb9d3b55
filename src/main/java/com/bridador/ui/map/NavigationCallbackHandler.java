/*
 * Receives NavigationHelper callbacks and passes their effects to MapViewModel, EventViewModel,
 * the event markers, the planner sheet and the route history repository. onRouteReady either
 * starts a preview or, while a reroute is pending, swaps the route into the running navigation.
 * onOffRoute sets isRerouting and asks for a new route, whose answer returns through onRouteReady
 * or onRouteFetchFailed. Starting navigation records a trip on the server, and arrival or stop
 * later completes or abandons it. navigationActive, navigationRuns and currentTripServerId
 * together decide what happens to a trip id that arrives late.
 */
package com.bridador.ui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Point;
import com.bridador.R;
import com.bridador.data.model.route.CreateRouteHistoryRequest;
import com.bridador.data.repository.RouteHistoryRepository;
import com.bridador.ui.report.EventViewModel;

import vn.vietmap.services.android.navigation.v5.routeprogress.RouteProgress;
import vn.vietmap.vietmapsdk.maps.VietMapGL;
import vn.vietmap.vietmapsdk.style.layers.Layer;
import vn.vietmap.vietmapsdk.style.layers.Property;
import vn.vietmap.vietmapsdk.style.layers.PropertyFactory;

/**
 * NavigationHelper.NavigationCallback handler.
 * Xử lý toàn bộ sự kiện điều hướng: route ready, nav start/stop, arrival,
 * off-route, progress update, trip history recording.
 */
class NavigationCallbackHandler implements NavigationHelper.NavigationCallback {

    private final MapViewModel viewModel;
    private final EventViewModel eventViewModel;
    private final NavigationHelper navigationHelper;
    private final RouteHistoryRepository routeHistoryRepository;
    private final RoutePlannerController plannerController;
    private final Runnable onNavigationActive;
    private final Runnable onNavigationInactive;
    private final TripInfoProvider tripInfoProvider;

    private final Context context;

    /**
     * Set after construction and may still be null; every use checks it first.
     */
    private VietMapGL vietMapGL;
    private EventMarkerManager eventMarkerManager;

    /**
     * Set on arrival so the stop that follows does not abandon a completed trip.
     */
    private boolean navigationArrived = false;
    /**
     * -1 means no server trip. The real id is set asynchronously by startTrip; an id that arrives
     * after its navigation ended closes that trip as abandoned instead.
     */
    private int currentTripServerId = -1;
    /** Counts navigation starts, so a late trip id can tell whether its navigation still runs. */
    private int navigationRuns = 0;
    /**
     * True while a reroute fetch is pending; it blocks further off-route handling until a route or
     * a failure arrives.
     */
    private boolean isRerouting = false;
    private boolean navigationActive = false;
    /**
     * Latest progress, read by onOffRoute to ignore deviations near the end.
     */
    private RouteProgress lastProgress;

    /** Provides origin/destination info for trip recording. */
    interface TripInfoProvider {
        String getOriginInputText();
        String getDestinationName();
    }

    NavigationCallbackHandler(
            @NonNull MapViewModel viewModel,
            @NonNull EventViewModel eventViewModel,
            @NonNull NavigationHelper navigationHelper,
            @NonNull RouteHistoryRepository routeHistoryRepository,
            @NonNull RoutePlannerController plannerController,
            @NonNull Runnable onNavigationActive,
            @NonNull Runnable onNavigationInactive,
            @NonNull TripInfoProvider tripInfoProvider,
            @NonNull Context context) {
        this.viewModel = viewModel;
        this.eventViewModel = eventViewModel;
        this.navigationHelper = navigationHelper;
        this.routeHistoryRepository = routeHistoryRepository;
        this.plannerController = plannerController;
        this.onNavigationActive = onNavigationActive;
        this.onNavigationInactive = onNavigationInactive;
        this.tripInfoProvider = tripInfoProvider;
        this.context = context;
    }

    void setVietMapGL(VietMapGL map) { this.vietMapGL = map; }
    void setEventMarkerManager(EventMarkerManager mgr) { this.eventMarkerManager = mgr; }
    boolean isNavigationActive() { return navigationActive; }

    // ========== NavigationCallback interface ==========

    @Override
    public void onRouteReady(@NonNull DirectionsRoute route, double distanceKm, double durationMinutes) {
        // The SDK's waypoint layer is hidden after a short delay each time a route arrives.
        hideVietmapWaypointLayer();

        // A reroute swaps the route into the running navigation. It does not go back to the
        // preview state. Once navigation has stopped, the next route is a fresh one.
        boolean reroute = isRerouting && navigationActive;
        // Cleared in both branches so a route that arrives after navigation stopped is treated as
        // a fresh preview.
        isRerouting = false;
        if (reroute) {
            navigationHelper.rerouteWith(route);
            viewModel.onRerouteReady(route);
        } else {
            String info = context.getString(R.string.route_info_format, distanceKm, durationMinutes);
            viewModel.onRouteReady(route, info);
        }

        // Route events are computed only when the route has geometry. A missing origin falls back
        // to 0,0 coordinates.
        String encodedGeometry = route.geometry();
        if (encodedGeometry != null) {
            Point origin = viewModel.getCurrentOrigin();
            double originLat = origin != null ? origin.latitude() : 0;
            double originLng = origin != null ? origin.longitude() : 0;
            eventViewModel.computeRouteEvents(originLat, originLng, encodedGeometry);
            eventViewModel.subscribeToRoute(encodedGeometry);
        }
    }

    @Override
    public void onRouteFetchFailed(String errorMessage) {
        isRerouting = false;
        String displayMessage;
        // The network sentinel maps to its own text, a null or empty message maps to "route not
        // found", and any other message is shown as it is.
        if ("__network_error__".equals(errorMessage)) {
            displayMessage = context.getString(R.string.error_network);
        } else if (errorMessage == null || errorMessage.isEmpty()) {
            displayMessage = context.getString(R.string.nav_route_not_found);
        } else {
            displayMessage = errorMessage;
        }
        Toast.makeText(context, displayMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNavigationStarted() {
        viewModel.onNavigationStarted();
        navigationArrived = false;
        navigationActive = true;
        // Incremented before recordTripStart captures the run number that its callback later
        // compares.
        navigationRuns++;
        onNavigationActive.run();
        recordTripStart();

        eventViewModel.setNavigating(true);
        if (eventMarkerManager != null) eventMarkerManager.setNavigating(true);
    }

    @Override
    public void onNavigationStopped() {
        viewModel.onNavigationStopped();
        navigationActive = false;
        onNavigationInactive.run();
        eventViewModel.unsubscribeFromRoute();
        eventViewModel.clearRouteEvents();

        eventViewModel.setNavigating(false);
        if (eventMarkerManager != null) eventMarkerManager.setNavigating(false);

        // Ids of zero or below mean no server trip. Arrival sets the flag, so an arrived trip is
        // not abandoned here.
        if (currentTripServerId > 0 && !navigationArrived) {
            routeHistoryRepository.abandonTrip(currentTripServerId);
        }
        // After this reset, an id still pending for this run is abandoned by the startTrip
        // callback because navigationActive is false.
        currentTripServerId = -1;
        navigationArrived = false;
    }

    @Override
    public void onArrival() {
        // Set before stopNavigation so any stop handling that follows sees the trip as arrived.
        navigationArrived = true;
        eventViewModel.unsubscribeFromRoute();
        eventViewModel.clearRouteEvents();

        if (currentTripServerId > 0) {
            routeHistoryRepository.completeTrip(currentTripServerId);
            // Cleared so the stop that follows has no trip left to abandon.
            currentTripServerId = -1;
        }
        Toast.makeText(context, R.string.arrived, Toast.LENGTH_SHORT).show();
        navigationHelper.stopNavigation();
        plannerController.onCloseSheet();
    }

    @Override
    public void onOffRoute() {
        // Only one reroute can be pending at a time.
        if (isRerouting) return;

        // Bỏ qua off-route khi còn gần đích hoặc gần cuối bước hiện tại
        if (lastProgress != null && lastProgress.distanceRemaining() < 100) return;
        // Example: 80 m left on the route, or 40 m left on the current step, means the off-route
        // event is ignored.
        if (lastProgress != null && lastProgress.currentLegProgress() != null &&
                lastProgress.currentLegProgress().currentStepProgress() != null &&
                lastProgress.currentLegProgress().currentStepProgress().distanceRemaining() < 50) return;

        isRerouting = true;
        Toast.makeText(context, R.string.rerouting, Toast.LENGTH_SHORT).show();

        Float bearing = null;
        Point rerouteOrigin;

        // The live position is preferred and becomes the new origin, and its bearing is passed on
        // when present.
        Location loc = navigationHelper.getCurrentLocation();
        if (loc != null) {
            rerouteOrigin = Point.fromLngLat(loc.getLongitude(), loc.getLatitude());
            viewModel.setCurrentOrigin(rerouteOrigin);
            if (loc.hasBearing()) bearing = loc.getBearing();
        } else {
            rerouteOrigin = viewModel.getCurrentOrigin();
        }

        Point rerouteDestination = viewModel.getCurrentDestination();
        // The flag is cleared so a later off-route event can try again.
        if (rerouteOrigin == null || rerouteDestination == null) {
            isRerouting = false;
            return;
        }

        navigationHelper.fetchRouteForRerouting(rerouteOrigin, rerouteDestination, bearing);
    }

    @Override
    public void onProgressUpdate(@NonNull RouteProgress progress) {
        // Guards a null value despite the annotation.
        if (progress == null) return;
        lastProgress = progress;
        viewModel.updateRouteProgress(progress);
    }

    // ========== Private helpers ==========

    private void recordTripStart() {
        // History recording is on unless the user turned it off, because the default is true.
        SharedPreferences prefs = context.getSharedPreferences("bridador_settings", Context.MODE_PRIVATE);
        boolean saveHistory = prefs.getBoolean("pref_save_route_history", true);
        if (!saveHistory) return;

        DirectionsRoute route = navigationHelper.getCurrentRoute();
        Point origin = viewModel.getCurrentOrigin();
        Point dest = viewModel.getCurrentDestination();
        if (route == null || origin == null || dest == null) return;

        String originText = tripInfoProvider.getOriginInputText();
        String destName = tripInfoProvider.getDestinationName();
        // Converts metres to km and seconds to minutes: 12500 m gives 12.5 km and 900 s gives 15
        // min.
        double distKm = route.distance() / 1000.0;
        double durMin = route.duration() / 60.0;
        String polyline = route.geometry() != null ? route.geometry() : "";

        CreateRouteHistoryRequest request = new CreateRouteHistoryRequest(
                originText, destName, origin.latitude(), origin.longitude(),
                dest.latitude(), dest.longitude(), distKm, durMin, polyline);

        // The id arrives asynchronously. Until then, neither a stop nor an arrival can close the
        // trip on the server, so a trip whose navigation has ended by then is abandoned.
        int run = navigationRuns;
        routeHistoryRepository.startTrip(request, tripId -> {
            // Example: the id for run 3 arrives after a stop and a new start made navigationRuns
            // 4, so that trip is abandoned rather than attached to run 4.
            if (navigationActive && run == navigationRuns) currentTripServerId = tripId;
            else routeHistoryRepository.abandonTrip(tripId);
        });
    }

    /**
     * Runs after 500 ms on the main thread. If the style is not loaded by then, or the layer is
     * absent, nothing happens.
     */
    private void hideVietmapWaypointLayer() {
        if (vietMapGL == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (vietMapGL.getStyle() == null) return;
            Layer waypointLayer = vietMapGL.getStyle().getLayer("vietmap-navigation-waypoint-layer");
            if (waypointLayer != null) {
                waypointLayer.setProperties(PropertyFactory.visibility(Property.NONE));
            }
        }, 500);
    }
}
