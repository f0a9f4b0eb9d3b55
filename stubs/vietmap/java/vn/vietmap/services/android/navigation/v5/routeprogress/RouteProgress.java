// Stand-in for the Vietmap navigation SDK: progress along the whole route at one fix.
package vn.vietmap.services.android.navigation.v5.routeprogress;

public final class RouteProgress {

    private final double distanceRemaining;
    private final RouteLegProgress currentLegProgress;

    public RouteProgress(double distanceRemaining, RouteLegProgress currentLegProgress) {
        this.distanceRemaining = distanceRemaining;
        this.currentLegProgress = currentLegProgress;
    }

    /** Metres left to the end of the route. */
    public double distanceRemaining() {
        return distanceRemaining;
    }

    public RouteLegProgress currentLegProgress() {
        return currentLegProgress;
    }
}
