// Stand-in for the Vietmap navigation SDK: progress along the current step at one fix.
package vn.vietmap.services.android.navigation.v5.routeprogress;

public final class RouteStepProgress {

    private final double distanceRemaining;

    public RouteStepProgress(double distanceRemaining) {
        this.distanceRemaining = distanceRemaining;
    }

    /** Metres left to the end of the step, i.e. to the upcoming maneuver. */
    public double distanceRemaining() {
        return distanceRemaining;
    }
}
