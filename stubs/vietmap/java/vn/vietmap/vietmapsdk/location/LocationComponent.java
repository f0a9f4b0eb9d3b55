// Stand-in for the Vietmap map SDK: the user-location puck. Nothing is drawn; it keeps its state
// (activation, enabled, camera mode, engine, last location) for the app and tests.
package vn.vietmap.vietmapsdk.location;

import android.location.Location;

import vn.vietmap.vietmapsdk.location.engine.LocationEngine;

public final class LocationComponent {

    private boolean activated;
    private boolean enabled;
    private int cameraMode;
    private LocationEngine locationEngine;
    private Location lastLocation;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        locationEngine = options.locationEngine();
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    /** Takes the new mode at once (zoom, bearing and tilt are not kept), then tells the listener. */
    public void setCameraMode(int cameraMode, long transitionDuration, Double zoom, Double bearing,
                              Double tilt, OnLocationCameraTransitionListener listener) {
        this.cameraMode = cameraMode;
        if (listener != null) listener.onLocationCameraTransitionFinished(cameraMode);
    }

    public int getCameraMode() {
        return cameraMode;
    }

    /** Nothing is drawn, so the render mode is not kept. */
    public void setRenderMode(int renderMode) {}

    /** Null detaches the engine (the app does so while navigating). */
    public void setLocationEngine(LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
    }

    public void forceLocationUpdate(Location location) {
        lastLocation = location;
    }

    /** The newer of the last forced location and the engine's last fix, or null. */
    public Location getLastKnownLocation() {
        Location engineFix = locationEngine != null ? locationEngine.getLastLocation() : null;
        if (lastLocation == null) return engineFix;
        if (engineFix == null) return lastLocation;
        return engineFix.getTime() > lastLocation.getTime() ? engineFix : lastLocation;
    }
}
