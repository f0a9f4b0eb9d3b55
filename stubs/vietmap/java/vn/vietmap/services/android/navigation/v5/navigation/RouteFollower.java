// Stand-in for the Vietmap navigation SDK: follows one route for VietmapNavigation. Each fix is
// projected on the route geometry (polyline6); the distance along it gives the distances left on
// the route, the leg and the step. Steps start where their maneuver projects on the geometry.
package vn.vietmap.services.android.navigation.v5.navigation;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vn.vietmap.services.android.navigation.v5.routeprogress.RouteLegProgress;
import vn.vietmap.services.android.navigation.v5.routeprogress.RouteProgress;
import vn.vietmap.services.android.navigation.v5.routeprogress.RouteStepProgress;

final class RouteFollower {

    /** A fix farther than this from the route geometry is off the route. */
    static final double OFF_ROUTE_METERS = 50;
    /** A voice milestone is due at the start of each step and when the distance to the upcoming
     *  maneuver first drops below each of these. */
    private static final double[] VOICE_THRESHOLDS_METERS = {500, 100};
    /** Fixes within this of a step's start count as on that step. */
    private static final double STEP_START_TOLERANCE_METERS = 0.5;
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private final List<Point> points;
    /** Distance along the geometry to each point. */
    private final double[] along;
    private final List<LegStep> steps = new ArrayList<>();
    private final List<Integer> stepLeg = new ArrayList<>();
    /** Distance along the geometry where each step starts. */
    private final double[] stepStart;
    /** Distance along the geometry where each leg ends. */
    private final double[] legEnd;

    /** The segment of the last projection; later fixes are matched from there on. */
    private int lastSegment;
    private int voiceStep = -1;
    private double voiceAnnouncedAt;

    /** Results of the last update. */
    boolean voiceMilestoneDue;
    boolean offRoute;

    RouteFollower(DirectionsRoute route) {
        points = route.geometry() != null
                ? PolylineUtils.decode(route.geometry(), 6) : Collections.emptyList();
        along = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            along[i] = along[i - 1] + distance(points.get(i - 1), points.get(i));
        }
        double length = points.isEmpty() ? 0 : along[points.size() - 1];

        List<RouteLeg> legs = route.legs() != null ? route.legs() : Collections.emptyList();
        for (int leg = 0; leg < legs.size(); leg++) {
            List<LegStep> legSteps = legs.get(leg).steps();
            if (legSteps == null) continue;
            for (LegStep step : legSteps) {
                steps.add(step);
                stepLeg.add(leg);
            }
        }
        stepStart = new double[steps.size()];
        int segment = 0;
        for (int i = 1; i < steps.size(); i++) {
            LegStep step = steps.get(i);
            Point at = step.maneuver() != null ? step.maneuver().location() : null;
            if (at != null && !points.isEmpty()) {
                double[] p = project(at.latitude(), at.longitude(), segment);
                stepStart[i] = p[0];
                segment = (int) p[1];
            } else {
                stepStart[i] = Math.min(length, stepStart[i - 1] + steps.get(i - 1).distance());
            }
        }
        legEnd = new double[legs.size()];
        for (int leg = 0; leg < legEnd.length; leg++) {
            legEnd[leg] = length;
            int next = stepLeg.indexOf(leg + 1);
            if (next >= 0) legEnd[leg] = stepStart[next];
        }
    }

    /** Computes the progress at this fix and whether a voice milestone or off-route is due. */
    RouteProgress update(double latitude, double longitude) {
        double length = points.isEmpty() ? 0 : along[points.size() - 1];
        double position = 0;
        offRoute = false;
        if (!points.isEmpty()) {
            double[] p = project(latitude, longitude, lastSegment);
            position = p[0];
            lastSegment = (int) p[1];
            offRoute = p[2] > OFF_ROUTE_METERS;
        }

        int current = -1;
        for (int i = 0; i < steps.size(); i++) {
            if (stepStart[i] <= position + STEP_START_TOLERANCE_METERS) current = i;
        }
        if (current < 0) {
            voiceMilestoneDue = false;
            double left = Math.max(0, length - position);
            return new RouteProgress(left, new RouteLegProgress(left, null, null, new RouteStepProgress(left)));
        }

        int leg = stepLeg.get(current);
        boolean hasNext = current + 1 < steps.size() && stepLeg.get(current + 1) == leg;
        double stepEnd = hasNext ? stepStart[current + 1] : legEnd[leg];
        double stepLeft = Math.max(0, stepEnd - position);
        updateVoiceMilestone(current, stepLeft);

        RouteStepProgress stepProgress = new RouteStepProgress(stepLeft);
        RouteLegProgress legProgress = new RouteLegProgress(Math.max(0, legEnd[leg] - position),
                steps.get(current), hasNext ? steps.get(current + 1) : null, stepProgress);
        return new RouteProgress(Math.max(0, length - position), legProgress);
    }

    /** Once at each step start, then once as the distance left first drops below each threshold. */
    private void updateVoiceMilestone(int step, double stepLeft) {
        voiceMilestoneDue = false;
        if (step != voiceStep) {
            voiceStep = step;
            voiceAnnouncedAt = stepLeft;
            voiceMilestoneDue = true;
            return;
        }
        for (double threshold : VOICE_THRESHOLDS_METERS) {
            if (stepLeft < threshold && voiceAnnouncedAt >= threshold) {
                voiceAnnouncedAt = stepLeft;
                voiceMilestoneDue = true;
                return;
            }
        }
    }

    /**
     * Projects a point on the geometry, from segment {@code fromSegment} on.
     * Returns {distance along the geometry, segment index, distance from the geometry}.
     */
    private double[] project(double latitude, double longitude, int fromSegment) {
        if (points.size() == 1) {
            return new double[] {0, 0, distance(latitude, longitude, points.get(0))};
        }
        // Local plane around the point, in metres: good enough to find the nearest segment.
        double metresPerDegree = Math.toRadians(1) * EARTH_RADIUS_METERS;
        double cosLat = Math.cos(Math.toRadians(latitude));
        double[] best = {along[fromSegment], fromSegment, Double.MAX_VALUE};
        for (int k = fromSegment; k < points.size() - 1; k++) {
            Point a = points.get(k);
            Point b = points.get(k + 1);
            double ax = (a.longitude() - longitude) * cosLat * metresPerDegree;
            double ay = (a.latitude() - latitude) * metresPerDegree;
            double dx = (b.longitude() - a.longitude()) * cosLat * metresPerDegree;
            double dy = (b.latitude() - a.latitude()) * metresPerDegree;
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0
                    : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
            double off = Math.hypot(ax + t * dx, ay + t * dy);
            if (off < best[2]) {
                best[0] = along[k] + t * (along[k + 1] - along[k]);
                best[1] = k;
                best[2] = off;
            }
        }
        return best;
    }

    private static double distance(Point a, Point b) {
        return distance(a.latitude(), a.longitude(), b);
    }

    /** Haversine distance in metres. */
    private static double distance(double latitude, double longitude, Point b) {
        double dLat = Math.toRadians(b.latitude() - latitude);
        double dLng = Math.toRadians(b.longitude() - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(b.latitude()))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(Math.min(1, h)));
    }
}
