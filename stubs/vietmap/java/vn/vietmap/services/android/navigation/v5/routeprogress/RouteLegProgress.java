// Stand-in for the Vietmap navigation SDK: progress along the current leg at one fix.
package vn.vietmap.services.android.navigation.v5.routeprogress;

import com.mapbox.api.directions.v5.models.LegStep;

public final class RouteLegProgress {

    private final double distanceRemaining;
    private final LegStep currentStep;
    private final LegStep upComingStep;
    private final RouteStepProgress currentStepProgress;

    public RouteLegProgress(double distanceRemaining, LegStep currentStep, LegStep upComingStep,
                            RouteStepProgress currentStepProgress) {
        this.distanceRemaining = distanceRemaining;
        this.currentStep = currentStep;
        this.upComingStep = upComingStep;
        this.currentStepProgress = currentStepProgress;
    }

    /** Metres left to the end of the leg. */
    public double distanceRemaining() {
        return distanceRemaining;
    }

    /** The step being driven, or null when the route has no steps. */
    public LegStep currentStep() {
        return currentStep;
    }

    /** The next step of this leg, or null on the leg's last step. */
    public LegStep upComingStep() {
        return upComingStep;
    }

    public RouteStepProgress currentStepProgress() {
        return currentStepProgress;
    }
}
