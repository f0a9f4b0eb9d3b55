// Stand-in for the Vietmap navigation SDK: turn-by-turn navigation. After startNavigation it
// follows the LocationEngine's fixes along the route (see RouteFollower) and, on the main thread,
// tells the progress listeners at every fix, the milestone listeners when a voice instruction is
// due and the off-route listeners when a fix is more than 50 m from the route. It never looks for
// a faster route.
package vn.vietmap.services.android.navigation.v5.navigation;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;

import java.util.ArrayList;
import java.util.List;

import vn.vietmap.services.android.navigation.v5.milestone.MilestoneEventListener;
import vn.vietmap.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import vn.vietmap.services.android.navigation.v5.offroute.OffRouteListener;
import vn.vietmap.services.android.navigation.v5.route.FasterRouteListener;
import vn.vietmap.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import vn.vietmap.services.android.navigation.v5.routeprogress.RouteLegProgress;
import vn.vietmap.services.android.navigation.v5.routeprogress.RouteProgress;
import vn.vietmap.services.android.navigation.v5.snap.SnapToRoute;
import vn.vietmap.vietmapsdk.location.engine.LocationEngine;
import vn.vietmap.vietmapsdk.location.engine.LocationEngineCallback;
import vn.vietmap.vietmapsdk.location.engine.LocationEngineRequest;

public class VietmapNavigation {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocationEngineRequest request = new LocationEngineRequest.Builder(1000)
            .setFastestInterval(500)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .build();
    private final LocationEngineCallback engineCallback = this::onLocation;

    private final List<ProgressChangeListener> progressChangeListeners = new ArrayList<>();
    private final List<MilestoneEventListener> milestoneEventListeners = new ArrayList<>();
    private final List<OffRouteListener> offRouteListeners = new ArrayList<>();
    private final List<FasterRouteListener> fasterRouteListeners = new ArrayList<>();

    private LocationEngine locationEngine;
    /** The route being followed; null when navigation is not running. */
    private RouteFollower follower;

    public VietmapNavigation(Context context, VietmapNavigationOptions options, LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
    }

    public void setLocationEngine(LocationEngine locationEngine) {
        if (this.locationEngine != null) this.locationEngine.removeLocationUpdates(engineCallback);
        this.locationEngine = locationEngine;
        if (follower != null && locationEngine != null) {
            locationEngine.requestLocationUpdates(request, engineCallback, Looper.getMainLooper());
        }
    }

    public void addProgressChangeListener(ProgressChangeListener listener) {
        if (!progressChangeListeners.contains(listener)) progressChangeListeners.add(listener);
    }

    public void removeProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListeners.remove(listener);
    }

    public void addMilestoneEventListener(MilestoneEventListener listener) {
        if (!milestoneEventListeners.contains(listener)) milestoneEventListeners.add(listener);
    }

    public void removeMilestoneEventListener(MilestoneEventListener listener) {
        milestoneEventListeners.remove(listener);
    }

    public void addOffRouteListener(OffRouteListener listener) {
        if (!offRouteListeners.contains(listener)) offRouteListeners.add(listener);
    }

    public void removeOffRouteListener(OffRouteListener listener) {
        offRouteListeners.remove(listener);
    }

    /** Kept, never called: the stand-in does not look for faster routes. */
    public void addFasterRouteListener(FasterRouteListener listener) {
        fasterRouteListeners.add(listener);
    }

    public void removeFasterRouteListener(FasterRouteListener listener) {
        fasterRouteListeners.remove(listener);
    }

    public void setSnapEngine(SnapToRoute snapEngine) {}

    /** Starts following the route, or switches to it when already running. */
    public void startNavigation(DirectionsRoute route) {
        follower = new RouteFollower(route);
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(request, engineCallback, Looper.getMainLooper());
        }
    }

    /** Stops all callbacks and unregisters from the engine. */
    public void stopNavigation() {
        follower = null;
        if (locationEngine != null) locationEngine.removeLocationUpdates(engineCallback);
    }

    public void onDestroy() {
        stopNavigation();
        progressChangeListeners.clear();
        milestoneEventListeners.clear();
        offRouteListeners.clear();
        fasterRouteListeners.clear();
    }

    private void onLocation(Location location) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onLocation(location));
            return;
        }
        RouteFollower current = follower;
        if (current == null || location == null) return;
        RouteProgress progress = current.update(location.getLatitude(), location.getLongitude());
        boolean voiceDue = current.voiceMilestoneDue;
        boolean offRoute = current.offRoute;

        // Listeners run from copies, and each stops when a listener has stopped or switched the
        // route (the app stops navigation from inside its progress listener on arrival).
        for (ProgressChangeListener listener : new ArrayList<>(progressChangeListeners)) {
            if (follower != current) return;
            listener.onProgressChange(location, progress);
        }
        if (voiceDue) {
            String instruction = instruction(progress.currentLegProgress());
            for (MilestoneEventListener listener : new ArrayList<>(milestoneEventListeners)) {
                if (follower != current) return;
                listener.onMilestoneEvent(progress, instruction, new VoiceInstructionMilestone());
            }
        }
        if (offRoute) {
            for (OffRouteListener listener : new ArrayList<>(offRouteListeners)) {
                if (follower != current) return;
                listener.userOffRoute(location);
            }
        }
    }

    /** The upcoming maneuver's instruction, else the current one's, else "". */
    private static String instruction(RouteLegProgress legProgress) {
        LegStep step = legProgress.upComingStep() != null ? legProgress.upComingStep() : legProgress.currentStep();
        if (step == null || step.maneuver() == null || step.maneuver().instruction() == null) return "";
        return step.maneuver().instruction();
    }
}
