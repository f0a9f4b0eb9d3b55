package com.bridador.ui.report;

import com.bridador.data.local.entity.EventEntity;
import com.bridador.ui.warning.WarningStateMachine;
import com.bridador.util.GeometryUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chooses at most one nearby, trusted event ahead of the user to present. That event stays active
 * until it auto-dismisses, the user leaves the radius or moves away, it falls behind, or it is
 * interacted with.
 */
public class EventProximityScanner {

    public static final float TRUST_SCORE_THRESHOLD = 0.60f;
    /**
     * 0.20 km is a 200 m radius, and the moving-away tolerance of 0.02 km is 20 m.
     */
    public static final double PROXIMITY_THRESHOLD_KM = 0.20;
    public static final long PROXIMITY_COOLDOWN_MS = 60_000L;
    public static final long AUTO_DISMISS_MS = 10_000L;
    public static final double MOVING_AWAY_TOLERANCE_KM = 0.02;

    public static class ScanResult {
        public final EventEntity activeEvent;
        public ScanResult(EventEntity activeEvent) {
            this.activeEvent = activeEvent;
        }
    }

    /**
     * Maps an event id to the time it last stopped being active. This time drives the 60 s
     * cooldown.
     */
    private final Map<Integer, Long> shownEventTimestamps = new HashMap<>();

    /**
     * Ids in this set are never offered again until reset().
     */
    private final Set<Integer> interactedEventIds = new HashSet<>();

    private int activeProximityEventId = -1;
    private double activeProximityMinDist = Double.MAX_VALUE;
    private long activeProximityFirstShownMs = 0L;

    /**
     * Scans the provided list of `EventEntity` to determine if any should be presented
     * in the current proximity window based on the user's position, bearing, and timing.
     *
     * This method checks each event for:
     * - Trust score threshold
     * - Distance within a predefined proximity threshold
     * - Whether the event is ahead of the user if a bearing is provided
     * - Cooldown timing to avoid repeatedly showing the same event
     *
     * Only one proximity event will be set as active at a time.
     *
     * @param userLat Latitude of the user's current position.
     * @param userLng Longitude of the user's current position.
     * @param userBearing User's heading in degrees; negative if not available.
     * @param events List of nearby `EventEntity`.
     * @param nowMs Current time in milliseconds.
     * @return A `ScanResult` containing the currently active event, or null if none.
     */
    public ScanResult scan(double userLat, double userLng, float userBearing,
                           List<EventEntity> events, long nowMs) {
        if (events == null || events.isEmpty()) {
            clearActive();
            return new ScanResult(null);
        }

        // A negative bearing means the heading is unknown, and then the direction filter is
        // skipped. A bearing of 0 is a valid heading.
        boolean hasBearing = userBearing >= 0;

        // While an event is active, only that event is evaluated, so a closer new event cannot
        // replace it.
        if (activeProximityEventId != -1) {
            if (interactedEventIds.contains(activeProximityEventId)) {
                clearActive();
                return new ScanResult(null);
            }

            for (EventEntity ev : events) {
                if (ev.id != activeProximityEventId) continue;

                // Auto-dismiss counts as an interaction, so the event is never shown again before
                // reset(). The exit cases below only start a cooldown.
                if (nowMs - activeProximityFirstShownMs >= AUTO_DISMISS_MS) {
                    interactedEventIds.add(ev.id);
                    clearActive();
                    return new ScanResult(null);
                }

                double distKm = GeometryUtils.haversineKm(userLat, userLng, ev.latitude, ev.longitude);
                boolean outsideThreshold = distKm > PROXIMITY_THRESHOLD_KM;
                // Compared with the closest distance seen so far. With a minimum of 0.05 km, any
                // distance above 0.07 km counts as moving away.
                boolean movingAway      = distKm > activeProximityMinDist + MOVING_AWAY_TOLERANCE_KM;
                boolean stillAhead      = !hasBearing
                        || WarningStateMachine.isObjectAhead(userLat, userLng, userBearing,
                                                           ev.latitude, ev.longitude);

                if (outsideThreshold || movingAway || !stillAhead) {
                    shownEventTimestamps.put(ev.id, nowMs);
                    clearActive();
                    return new ScanResult(null);
                }

                activeProximityMinDist = Math.min(activeProximityMinDist, distKm);
                return new ScanResult(ev);
            }
            // If the active event is gone from the list, it is dropped without a cooldown entry.
            clearActive();
            return new ScanResult(null);
        }

        EventEntity bestEvent    = null;
        double      bestDistance = Double.MAX_VALUE;
        for (EventEntity event : events) {
            // The trust score is checked only when picking a new event. An already active event is
            // not re-checked.
            if (event.trustScore < TRUST_SCORE_THRESHOLD) continue;
            if (interactedEventIds.contains(event.id))     continue;

            double d = GeometryUtils.haversineKm(userLat, userLng, event.latitude, event.longitude);
            if (d > PROXIMITY_THRESHOLD_KM) continue;
            // Ties keep the earlier event in the list. Rejecting farther events first also avoids
            // the bearing check for them.
            if (d >= bestDistance)           continue;

            if (hasBearing && !WarningStateMachine.isObjectAhead(userLat, userLng, userBearing,
                                                         event.latitude, event.longitude)) {
                continue;
            }

            Long lastShown = shownEventTimestamps.get(event.id);
            // The cooldown is inclusive, so an event exactly 60 000 ms after its last exit is
            // still skipped.
            if (lastShown != null && (nowMs - lastShown) <= PROXIMITY_COOLDOWN_MS) continue;

            bestDistance = d;
            bestEvent    = event;
        }

        if (bestEvent != null) {
            activeProximityEventId      = bestEvent.id;
            activeProximityMinDist      = bestDistance;
            activeProximityFirstShownMs = nowMs;
        }

        // The result object is never null, but activeEvent is null when nothing qualifies.
        return new ScanResult(bestEvent);
    }

    /**
     * Marks an event as interacted by the user, ensuring it will not be
     * presented again during future proximity scans until the scanner is reset.
     *
     * If the specified event is currently active, it will be cleared from
     * the active proximity state immediately.
     *
     * @param eventId The ID of the event the user has interacted with.
     */
    public void markEventInteracted(int eventId) {
        interactedEventIds.add(eventId);
        if (activeProximityEventId == eventId) {
            clearActive();
        }
    }

    /**
     * Resets the proximity scanner state.
     *
     * This clears all active event tracking and removes recorded timestamps and
     * interaction history.
     */
    public void reset() {
        clearActive();
        shownEventTimestamps.clear();
        interactedEventIds.clear();
    }

    /**
     * Clears all internal state related to the currently active proximity event.
     *
     * Resets active event tracking values so the scanner can begin evaluating a
     * new event of interest.
     */
    private void clearActive() {
        activeProximityEventId      = -1;
        activeProximityMinDist      = Double.MAX_VALUE;
        activeProximityFirstShownMs = 0L;
    }
}
