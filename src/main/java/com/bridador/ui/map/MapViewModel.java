/*
 * Keeps map routing state across configuration changes: plain fields hold origin and destination
 * points and flags, while LiveData fields drive the UI. navigationState moves from IDLE to
 * DESTINATION_SELECTED in setDestination, to ROUTE_PREVIEW in onRouteReady, and to NAVIGATING in
 * onNavigationStarted, then returns to IDLE in onNavigationStopped or dismiss. Those methods use
 * postValue, so they can be called from any thread but observers see the change later.
 * swapOriginDestination and selectMyLocationAsOrigin use setValue and therefore must run on the
 * main thread.
 */
package com.bridador.ui.map;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.geojson.Point;
import com.bridador.data.model.route.RouteHistoryDto;

import vn.vietmap.services.android.navigation.v5.routeprogress.RouteProgress;
import vn.vietmap.vietmapsdk.geometry.LatLng;

/**
 * ViewModel chứa state tuyến đường của bản đồ.
 * Tồn tại qua configuration change.
 */
public class MapViewModel extends ViewModel {

    public enum NavigationState {
        IDLE,
        DESTINATION_SELECTED,
        ROUTE_PREVIEW,
        NAVIGATING
    }

    public enum SearchTarget {
        NONE, ORIGIN, DESTINATION
    }

    // --- Dữ liệu lưu trong biến (không cần LiveData) ---
    private Point currentOrigin;
    private Point currentDestination;
    private boolean routePlannerActive = false;
    /**
     * Counterpart of isOriginMyLocation for the destination, kept as a plain field because nothing
     * observes it.
     */
    private boolean destinationIsMyLocation = false;

    // --- Trạng thái ---
    public final MutableLiveData<SearchTarget> currentSearchTarget = new MutableLiveData<>(SearchTarget.NONE);
    public final MutableLiveData<NavigationState> navigationState = new MutableLiveData<>(NavigationState.IDLE);

    // --- Thông tin hiển thị UI ---
    public final MutableLiveData<String> destinationName = new MutableLiveData<>("");
    public final MutableLiveData<String> destinationAddress = new MutableLiveData<>("");
    public final MutableLiveData<String> routeInfo = new MutableLiveData<>("");

    // --- Dữ liệu tuyến đường ---
    public final MutableLiveData<DirectionsRoute> currentRoute = new MutableLiveData<>();
    public final MutableLiveData<LatLng> destinationLatLng = new MutableLiveData<>();
    /**
     * Starts true, so the origin is the user's own location until changed.
     */
    public final MutableLiveData<Boolean> isOriginMyLocation = new MutableLiveData<>(true);

    // --- Thông tin rẽ ---
    public final MutableLiveData<String> turnInstruction = new MutableLiveData<>("");
    public final MutableLiveData<String> turnDistance = new MutableLiveData<>("");
    public final MutableLiveData<String> turnModifier = new MutableLiveData<>("");

    public final MutableLiveData<LatLng> lastCameraPosition = new MutableLiveData<>();
    /**
     * Starting zoom until saveMapState stores one.
     */
    public final MutableLiveData<Double> lastZoomLevel = new MutableLiveData<>(15.0);

    /** Lịch sử tuyến đường được chọn để chỉ đường lại. */
    public final MutableLiveData<RouteHistoryDto> replayHistoryRoute = new MutableLiveData<>();

    // --- Getters/Setters cho Points ---
    public Point getCurrentOrigin() { return currentOrigin; }
    public void setCurrentOrigin(Point p) { currentOrigin = p; }

    public Point getCurrentDestination() { return currentDestination; }
    public void setCurrentDestination(Point p) { currentDestination = p; }

    public boolean isRoutePlannerActive() { return routePlannerActive; }
    public void setRoutePlannerActive(boolean active) { routePlannerActive = active; }

    /**
     * Swaps the points together with their my-location flags so each flag stays with its point.
     */
    public void swapOriginDestination() {
        Point temp = currentOrigin;
        currentOrigin = currentDestination;
        currentDestination = temp;
        Boolean originWasMyLocation = isOriginMyLocation.getValue();
        isOriginMyLocation.setValue(destinationIsMyLocation);
        // A null origin flag counts as false. Example: origin flag true and destination flag false
        // become false and true.
        destinationIsMyLocation = originWasMyLocation != null && originWasMyLocation;
    }

    /**
     * Only the flags change; currentOrigin is not updated here.
     */
    public void selectMyLocationAsOrigin() {
        isOriginMyLocation.setValue(true);
        destinationIsMyLocation = false;
    }

    // --- Phương thức tiện ích ---
    public static boolean isSameLocation(Point a, Point b) {
        if (a == null || b == null) return false;
        double dLat = Math.abs(a.latitude() - b.latitude());
        double dLng = Math.abs(a.longitude() - b.longitude());
        return dLat < 0.0001 && dLng < 0.0001;
    }

    // --- Quản lý trạng thái navigation ---
    public void setDestination(LatLng latLng, String name, String address) {
        destinationLatLng.postValue(latLng);
        destinationName.postValue(name);
        destinationAddress.postValue(address);
        navigationState.postValue(NavigationState.DESTINATION_SELECTED);
    }

    public void onRouteReady(DirectionsRoute route, String infoText) {
        currentRoute.postValue(route);
        routeInfo.postValue(infoText);
        navigationState.postValue(NavigationState.ROUTE_PREVIEW);
    }

    /**
     * Unlike onRouteReady, the state and route info text stay unchanged, so navigation continues
     * on the new route.
     */
    public void onRerouteReady(DirectionsRoute route) {
        currentRoute.postValue(route);
    }

    public void onNavigationStarted() {
        navigationState.postValue(NavigationState.NAVIGATING);
    }

    /**
     * Clears route and texts but leaves destinationLatLng, the origin and destination points and
     * the turn fields untouched.
     */
    public void onNavigationStopped() {
        navigationState.postValue(NavigationState.IDLE);
        currentRoute.postValue(null);
        destinationName.postValue("");
        destinationAddress.postValue("");
        routeInfo.postValue("");
    }

    public void dismiss() {
        onNavigationStopped();
    }

    // --- Cập nhật thông tin rẽ ---
    public void updateRouteProgress(RouteProgress progress) {
        // Without leg progress nothing is posted, so the turn fields keep their last values.
        if (progress == null || progress.currentLegProgress() == null) return;

        double stepDist = progress.currentLegProgress().currentStepProgress().distanceRemaining();
        // Example: 850 becomes "850 m", and 1234 becomes "1.2 km". String.format uses the default
        // locale, so the decimal separator can be a comma.
        if (stepDist < 1000) {
            turnDistance.postValue(String.format("%.0f m", stepDist));
        } else {
            turnDistance.postValue(String.format("%.1f km", stepDist / 1000.0));
        }

        // Shows the next maneuver when there is one; on the last step it falls back to the current
        // step's maneuver.
        LegStep upcoming = progress.currentLegProgress().upComingStep();
        if (upcoming != null && upcoming.maneuver() != null) {
            turnInstruction.postValue(upcoming.maneuver().instruction());
            turnModifier.postValue(upcoming.maneuver().modifier());
        } else {
            // Fallback về bước hiện tại nếu không có bước kế tiếp
            if (progress.currentLegProgress().currentStep() != null && progress.currentLegProgress().currentStep().maneuver() != null) {
                turnInstruction.postValue(progress.currentLegProgress().currentStep().maneuver().instruction());
                turnModifier.postValue(progress.currentLegProgress().currentStep().maneuver().modifier());
            }
        }
    }

    /**
     * Stores the camera so the map can be restored after the view is recreated.
     */
    public void saveMapState(LatLng latLng, double zoom) {
        lastCameraPosition.postValue(latLng);
        lastZoomLevel.postValue(zoom);
    }
}
