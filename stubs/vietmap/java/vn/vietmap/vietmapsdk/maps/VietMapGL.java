// Stand-in for the Vietmap map SDK: the map controller. It draws nothing but keeps what the app
// puts on the map (style, markers, camera, listeners) so tests can inspect it and, playing the
// user's finger, fire the click listeners.
package vn.vietmap.vietmapsdk.maps;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.vietmap.vietmapsdk.annotations.Marker;
import vn.vietmap.vietmapsdk.annotations.MarkerOptions;
import vn.vietmap.vietmapsdk.camera.CameraPosition;
import vn.vietmap.vietmapsdk.camera.CameraUpdate;
import vn.vietmap.vietmapsdk.geometry.LatLng;
import vn.vietmap.vietmapsdk.location.LocationComponent;

public final class VietMapGL {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private OnMarkerClickListener onMarkerClickListener;
    private Style style;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);

    VietMapGL() {}

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Loads the style on the main looper; getStyle() returns it from then on. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        mainHandler.post(() -> {
            style = builder.build();
            if (callback != null) callback.onStyleLoaded(style);
        });
    }

    /** Null until the style set through setStyle has loaded. */
    public Style getStyle() {
        return style;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    // ── Camera ───────────────────────────────────────────────────────────

    public void animateCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(cameraPosition);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        animateCamera(update);
    }

    /** Moves the camera at once and then posts callback.onFinish() to the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update);
        if (callback != null) mainHandler.post(callback::onFinish);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    // ── Markers ──────────────────────────────────────────────────────────

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    /** The markers on the map, in the order they were added (read-only). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    // ── Listeners ────────────────────────────────────────────────────────

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    /** The long-click listeners added so far (read-only), for a test to fire. */
    public List<OnMapLongClickListener> getOnMapLongClickListeners() {
        return Collections.unmodifiableList(mapLongClickListeners);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** The marker click listener, or null; for a test to fire. */
    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
