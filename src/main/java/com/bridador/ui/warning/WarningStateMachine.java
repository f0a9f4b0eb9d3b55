package com.bridador.ui.warning;

import com.bridador.data.local.entity.MapObjectEntity;
import com.bridador.data.local.entity.ObjectCategory;
import com.bridador.data.local.entity.SignType;
import com.bridador.util.GeometryUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stateful warning state machine (no Android dependencies — pure logic).
 *
 * <h3>Overview</h3>
 * Maintains the speed override, populated-area flag and last matched road, and provides
 * the speed-suggestion logic:
 * <ol>
 *   <li>{@link #applyRoadMatch} / {@link #applyNoMatch} — update state from the road-match
 *       result, including the 3-second no-match-timeout reset.</li>
 *   <li>{@link #processStateSign} — applies a traffic-sign event (residential / explicit
 *       speed / end) and returns the updated effective speed.</li>
 *   <li>{@link #getEffectiveSpeedLimit} — returns the single authoritative speed-limit
 *       value (override → road matched → populated-area → 0).</li>
 *   <li>{@link #scan} — performs the warning-sign proximity scan, using
 *       {@link GeometryUtils#haversineKm} for distance and {@link #processStateSign}
 *       for state signs passed at close range.</li>
 *   <li>{@link #reset} — clears all state.</li>
 * </ol>
 *
 * <h3>State variables</h3>
 * <ul>
 *   <li>{@code signSpeedOverride} — non-null when a {@code MAX_SPEED_LIMIT} state sign
 *       is active; kept only while on {@code overrideRoadId}.</li>
 *   <li>{@code isInPopulatedArea} — true after {@code RESIDENTIAL_ENTER} until
 *       {@code RESIDENTIAL_END} or {@code END_ALL_LIMITS}; causes a 50 km/h default.</li>
 *   <li>{@code lastMatchedSpeedLimit} — most recent speed from a road segment match.</li>
 *   <li>{@code lastMatchedRoadId} — id of the road currently under the driver.</li>
 *   <li>{@code unmatchedSinceMs} — timestamp when consecutive no-match started; -1 = matched.</li>
 * </ul>
 */
public class WarningStateMachine {

    /**
     * Maximum angle between the car's heading and an object's stored bearing for both to count as
     * the same direction. The bound is inclusive, so a sign 45 degrees off still matches and one
     * 46 degrees off does not.
     */
    private static final float  SAME_DIR_TOLERANCE_DEG = 45.0f;
    /**
     * Half-width of the forward cone. An object counts as ahead when its bearing from the car is
     * within 90 degrees either side of the heading. That makes a 180-degree half-plane, so an
     * object exactly abeam still passes.
     */
    private static final float  AHEAD_TOLERANCE_DEG    = 90.0f;

    /** Duration of consecutive no-match after which the road state is discarded. */
    public static final long    UNMATCHED_TIMEOUT_MS = 3_000L;

    // ── Road-matching state ──────────────────────────────────────────────────
    /**
     * Speed limit set by a {@code MAX_SPEED_LIMIT} state sign.
     * - {@code null} = no override is active.
     * - Non-null = driver passed a {@code MAX_SPEED_LIMIT} sign; this overrides the
     *   road-segment speed until the driver matches onto a different road
     *   (different road-id), at which point the override is cleared.
     */
    private Integer signSpeedOverride = null;
    /**
     * The road-id on which the sign override was triggered.
     * When the matched road id differs from {@code overrideRoadId} → the driver has
     * turned off that road.
     */
    private int     overrideRoadId    = -1;
    /**
     * Speed saved immediately before a {@code MAX_SPEED_LIMIT} sign was applied.
     * Restored when {@code END_ALL_LIMITS} or {@code END_MAX_SPEED_LIMIT} fires and no
     * road speed is known.
     */
    private Integer preOverrideSpeedLimit    = null;
    /**
     * Set when the driver passes a "Residential area" sign (and has not yet encountered
     * "End of residential area"). While active and no other limit is known, 50 km/h is used.
     */
    private boolean isInPopulatedArea        = false;

    /**
     * Speed limit of the most recently matched road segment (fallback).
     * - 0 = unknown → no road speed is known.
     * - When the driver matches onto a road, this value is replaced by the road's speed;
     *   the previous value is NOT carried over.
     */
    private int     lastMatchedSpeedLimit    = 0;
    /**
     * Road-id of the road segment most recently matched.
     * -1 = no valid road has been matched yet.
     * Used as the reference id when a MAX_SPEED_LIMIT state sign is applied.
     */
    private int     lastMatchedRoadId        = -1;
    /**
     * Timestamp (ms) when unmatched road scanning started; -1 = road currently matched.
     * Set the first time no road is matched, and reset to -1 when a road is matched again.
     * After 3 seconds of consecutive no-match, the override and road state are reset.
     */
    private long    unmatchedSinceMs         = -1;

    // ── Warning selection state ──────────────────────────────────────────────
    /**
     * Room id of the object currently active in the warning zone (the server ids of cameras, signs
     * and construction sites can coincide).
     * -1 = no warning is currently active.
     * While set, the same object stays selected until it leaves the warning zone.
     */
    private int    activeWarningObjectId = -1;
    /**
     * Minimum distance (km) observed for the current active warning object.
     */
    private double activeWarningMinDist  = Double.MAX_VALUE;

    /**
     * Prevents re-processing the same state-sign object.
     * Cleared when reset() is called.
     */
    private final Set<Integer> processedStateSignIds = new HashSet<>();

    // ═════════════════════════════════════════════════════════════════════════
    // ── Result holder for scan() ──────────────────────────────────────────────
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Result returned by {@link #scan}.
     * - {@code activeWarning}: the warning object to display (null = none).
     * - {@code distanceKm}: distance in km from the current position to the warning
     *   object (0.0 when {@code activeWarning} is null).
     * - {@code newSpeedLimit}: new speed limit to push to currentMaxSpeedLimit LiveData
     *   when a state sign is newly processed; null = no speed update needed.
     */
    public static class ScanResult {
        public final MapObjectEntity activeWarning;
        public final double          distanceKm;
        public final Integer         newSpeedLimit;

        public ScanResult(MapObjectEntity activeWarning, double distanceKm, Integer newSpeedLimit) {
            this.activeWarning = activeWarning;
            this.distanceKm    = distanceKm;
            this.newSpeedLimit = newSpeedLimit;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ── Road matching ─────────────────────────────────────────────────────────
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Updates speed state from a non-null MatchResult (road-segment matched).
     * Auto-resets the sign override when the driver moves to a different road; resets
     * the no-match timer.
     *
     * @param match road-matching result (must be non-null)
     * @return effective speed limit after applying the match result
     */
    public int applyRoadMatch(SpeedWarningEngine.MatchResult match) {
        // Road matched → reset the unmatched timer
        unmatchedSinceMs = -1L;

        // Update the latest known road speed limit (replaces the old value).
        lastMatchedSpeedLimit = match.speedLimit;

        // Driver left the road on which the sign override was applied → drop the override.
        if (signSpeedOverride != null && overrideRoadId != -1 && match.roadId != overrideRoadId) {
            // Both fields are cleared together. An override recorded while no road was matched has
            // overrideRoadId -1, so it is never dropped here. It lasts until an end or residential
            // sign, the no-match timeout, or reset().
            signSpeedOverride = null;
            overrideRoadId    = -1;
        }

        // Stored after the override check. A later MAX_SPEED_LIMIT sign binds its override to this
        // id.
        lastMatchedRoadId = match.roadId;
        // An override that survived the check above still wins over the road speed just stored.
        return getEffectiveSpeedLimit();
    }

    /**
     * Processes a no-match result (no road segment matched).
     * On continuous no-match for more than {@link #UNMATCHED_TIMEOUT_MS}: discards the
     * override and road state and returns a fallback speed.
     *
     * @param nowMs current timestamp (ms)
     * @return fallback speed limit if the 3-second timeout was hit,
     *         {@code -1} if still within the grace period (no UI update needed).
     */
    public int applyNoMatch(long nowMs) {
        // The start time is set only on the first miss, so a run of misses is measured from its
        // beginning. Example: first miss at 10_000 ms, still -1 at 13_000 (gap 3000 is not >
        // 3000), fallback from 13_001.
        if (unmatchedSinceMs == -1L) unmatchedSinceMs = nowMs;

        if ((nowMs - unmatchedSinceMs) > UNMATCHED_TIMEOUT_MS) {
            // The timeout clears the override and road state but leaves isInPopulatedArea and
            // preOverrideSpeedLimit untouched. A residential flag survives losing the road.
            signSpeedOverride     = null;
            overrideRoadId        = -1;
            lastMatchedSpeedLimit = 0;
            lastMatchedRoadId     = -1;
            // With override and road speed cleared, this equals getEffectiveSpeedLimit().
            // unmatchedSinceMs is not reset here, so every further miss also returns the fallback
            // until a road matches.
            return isInPopulatedArea ? 50 : 0;
        }
        // Callers treat any negative result as no update.
        return -1; // -1 = no update needed; keep current speed
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ── State-sign processing ─────────────────────────────────────────────────
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Applies the effect of a state-sign object the driver just passed.
     *
     * Behaviour table:
     * <pre>
     * Sign type                │ Action
     * ─────────────────────────┼──────────────────────────────────────────────────
     * MAX_SPEED_LIMIT          │ Override = sign value; record overrideRoadId
     * RESIDENTIAL_ENTER        │ isInPopulatedArea = true; clear old override
     * RESIDENTIAL_END          │ isInPopulatedArea = false; clear old override
     * END_ALL_LIMITS           │ Clear override + populated area; restore saved speed
     *                          │ if no road speed is known
     * END_MAX_SPEED_LIMIT      │ Clear override; restore saved speed if no road speed
     *                          │ is known
     * </pre>
     *
     * @param sign the state-sign object (must satisfy {@link #isStateChangingSign})
     * @return updated effective speed limit after processing the sign
     */
    public int processStateSign(MapObjectEntity sign) {
        // An unrecognised sign id changes no state; the current effective limit is returned
        // unchanged.
        SignType type = SignType.fromId(sign.signType);
        if (type == null) return getEffectiveSpeedLimit();

        switch (type) {
            case MAX_SPEED_LIMIT:
                // Save a snapshot so END_MAX_SPEED_LIMIT can restore it
                preOverrideSpeedLimit = getEffectiveSpeedLimit();
                // Written after the snapshot on purpose. In the reverse order the snapshot would
                // capture this sign's own value. The snapshot may hold an earlier override, a road
                // speed, 50 or 0.
                signSpeedOverride = sign.maxSpeed;
                // Binds the override to the road under the driver now. Before any match this is
                // -1, and applyRoadMatch then never drops the override on a road change.
                overrideRoadId    = lastMatchedRoadId;
                break;

            case RESIDENTIAL_ENTER:
                // Entering or leaving a residential area discards the override and its snapshot.
                // The limit then falls back to road speed, then 50 or 0.
                isInPopulatedArea = true;
                signSpeedOverride = null;
                overrideRoadId    = -1;
                preOverrideSpeedLimit = null;
                break;

            case RESIDENTIAL_END:
                isInPopulatedArea = false;
                signSpeedOverride = null;
                overrideRoadId    = -1;
                preOverrideSpeedLimit = null;
                break;

            case END_ALL_LIMITS:
                isInPopulatedArea     = false;
                signSpeedOverride     = null;
                overrideRoadId        = -1;
                // Restore snapshot only when no road speed is available.
                if (lastMatchedSpeedLimit == 0 && preOverrideSpeedLimit != null && preOverrideSpeedLimit > 0) {
                    // The restored value is stored as if it were road speed, until the next
                    // applyRoadMatch replaces it or the timeout clears it. Example: no road speed,
                    // effective 60, then an 80 sign, then an end sign gives 60.
                    lastMatchedSpeedLimit = preOverrideSpeedLimit;
                }
                // The snapshot is single-use; a second end sign restores nothing.
                preOverrideSpeedLimit = null;
                break;

            case END_MAX_SPEED_LIMIT:
                signSpeedOverride     = null;
                overrideRoadId        = -1;
                // Restore snapshot only when no road speed is available.
                if (lastMatchedSpeedLimit == 0 && preOverrideSpeedLimit != null && preOverrideSpeedLimit > 0) {
                    lastMatchedSpeedLimit = preOverrideSpeedLimit;
                }
                preOverrideSpeedLimit = null;
                break;

            // Other types, including the minimum-speed signs accepted by isStateChangingSign,
            // change no state here.
            default:
                break;
        }
        return getEffectiveSpeedLimit();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ── Read-only accessors ───────────────────────────────────────────────────
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Returns the currently effective speed limit according to priority:
     * <ol>
     *   <li>signSpeedOverride != null → use it (MAX_SPEED_LIMIT sign is active).</li>
     *   <li>lastMatchedSpeedLimit > 0 → use the most recently matched road speed.</li>
     *   <li>isInPopulatedArea → 50 km/h default.</li>
     *   <li>Otherwise → 0 (unknown).</li>
     * </ol>
     */
    public int getEffectiveSpeedLimit() {
        // Priority order: override, positive road speed, populated-area 50, then 0.
        if (signSpeedOverride != null) return signSpeedOverride;
        // A road speed of 0 or below counts as unknown and falls through.
        if (lastMatchedSpeedLimit > 0) return lastMatchedSpeedLimit;
        if (isInPopulatedArea) return 50;
        return 0; // Speed is unknown
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ── Scan ──────────────────────────────────────────────────────────────────
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Performs a sign-proximity scan.
     *
     * Warning-object selection rules:
     * <ol>
     *   <li><b>Sticky-icon rule:</b> if {@code activeWarningObjectId != -1}, keep the
     *       same object while it stays within {@code warningRadiusKm}, ahead of the car
     *       and in the same direction. Once it no longer qualifies (or is no longer in the
     *       list), the sticky selection is cleared and no warning is returned for this scan.</li>
     *   <li><b>Closest-object rule:</b> with no sticky object, the closest qualifying
     *       warning object is selected and becomes sticky.</li>
     * </ol>
     *
     * State-sign processing (processStateSign) runs only when the car is within
     * 0.05 km (~50 m) of the sign. {@code newSpeedLimit} is non-null when processing
     * occurs and must be pushed to {@code currentMaxSpeedLimit} LiveData by the caller.
     *
     * @param carLat        car latitude
     * @param carLng        car longitude
     * @param bearingDeg    car bearing in degrees
     * @param nearbyList    pre-fetched MapObject list around the car
     * @param warningRadiusKm warning distance in km
     * @return {@link ScanResult} containing the warning object (null = no warning),
     *         its distance, and any new speed limit from a state sign
     */
    public ScanResult scan(double carLat, double carLng, float bearingDeg,
                           List<MapObjectEntity> nearbyList, double warningRadiusKm) {

        // ── Sticky-icon — keep the current warning while still within threshold ──
        if (activeWarningObjectId != -1) {
            // Only the entry with the sticky id is examined. Every path inside the loop returns,
            // so the first such entry decides the result.
            for (MapObjectEntity entity : nearbyList) {
                if (entity.id != activeWarningObjectId) continue;

                double distKm = GeometryUtils.haversineKm(carLat, carLng, entity.lat, entity.lng);

                // Only keep showing if within warning distance + same direction + ahead
                boolean inRange = !(distKm > warningRadiusKm);
                // A stored bearing of -1 means the object has no direction and matches any
                // heading.
                boolean dirOk   = entity.bearing == -1f || isSameDirection(bearingDeg, entity.bearing);
                boolean aheadOk = isObjectAhead(carLat, carLng, bearingDeg, entity.lat, entity.lng);

                if (inRange && dirOk && aheadOk) {
                    // Sticky warning is still valid. State signs close ahead are processed as in
                    // the closest-object rule: the sticky object or one beside it.
                    Integer newSpeedLimit = processStateSignsAhead(
                            carLat, carLng, bearingDeg, nearbyList, warningRadiusKm);

                    activeWarningMinDist = Math.min(activeWarningMinDist, distKm);
                    return new ScanResult(entity, distKm, newSpeedLimit);
                }
                // Sticky object is out of range / behind / other direction → clear it
                activeWarningObjectId = -1;
                // No warning is returned for this scan even if another object qualifies. The next
                // scan picks the closest one afresh.
                activeWarningMinDist  = Double.MAX_VALUE;
                return new ScanResult(null, 0.0, null);
            }
            // Sticky object is no longer in nearbyList → clear it
            activeWarningObjectId = -1;
            // Also reached when nearbyList is empty.
            activeWarningMinDist  = Double.MAX_VALUE;
            return new ScanResult(null, 0.0, null);
        }

        // ── Closest-object rule — find the nearest warning object ──
        MapObjectEntity closest     = null;
        double          closestDist = Double.MAX_VALUE;

        for (MapObjectEntity obj : nearbyList) {
            double distKm = GeometryUtils.haversineKm(carLat, carLng, obj.lat, obj.lng);
            // A distance exactly equal to the radius is kept.
            if (distKm > warningRadiusKm) continue;

            if (!isObjectAhead(carLat, carLng, bearingDeg, obj.lat, obj.lng)) continue;
            // Objects with bearing -1 skip the direction test, as in the sticky branch.
            if (obj.bearing != -1f && !isSameDirection(bearingDeg, obj.bearing)) continue;

            // Track the closest warning object
            if (distKm < closestDist) {
                // Strict less-than: on equal distances the earlier object in the list wins.
                closestDist = distKm;
                closest     = obj;
            }
        }

        // Every qualifying state sign within 0.05 km is processed, not only the closest.
        Integer newSpeedLimit = processStateSignsAhead(
                carLat, carLng, bearingDeg, nearbyList, warningRadiusKm);

        // Save the ID of the closest object as sticky for subsequent scans
        if (closest != null) {
            // The chosen object stays selected on later scans while it still qualifies.
            activeWarningObjectId = closest.id;
            activeWarningMinDist  = closestDist;
        }

        // Return activeWarning == null when nothing is in range (warning is cleared)
        return new ScanResult(closest, closest != null ? closestDist : 0.0, newSpeedLimit);
    }

    /**
     * Processes each state sign within the warning radius and 0.05 km (~50 m), ahead and in the
     * same direction, each originalId at most once until reset(). When several are, the result
     * of the last one in list order is returned; null when none was processed.
     */
    private Integer processStateSignsAhead(double carLat, double carLng, float bearingDeg,
                                           List<MapObjectEntity> nearbyList, double warningRadiusKm) {
        Integer newSpeedLimit = null;
        for (MapObjectEntity sign : nearbyList) {
            if (!isStateChangingSign(sign) || processedStateSignIds.contains(sign.originalId)) continue;
            double distKm = GeometryUtils.haversineKm(carLat, carLng, sign.lat, sign.lng);
            if (distKm > warningRadiusKm || distKm > 0.05) continue;
            if (!isObjectAhead(carLat, carLng, bearingDeg, sign.lat, sign.lng)) continue;
            if (sign.bearing != -1f && !isSameDirection(bearingDeg, sign.bearing)) continue;
            newSpeedLimit = processStateSign(sign);
            processedStateSignIds.add(sign.originalId);
        }
        return newSpeedLimit;
    }

    private static boolean isSpeedLimitSign(MapObjectEntity obj) {
        if (obj.category != ObjectCategory.TRAFFIC_SIGN) return false;
        SignType type = SignType.fromId(obj.signType);
        return type != null && type.hasSpeedValue;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ── Reset ─────────────────────────────────────────────────────────────────
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Clears all state. Called on ViewModel destruction.
     */
    public void reset() {
        signSpeedOverride     = null;
        overrideRoadId        = -1;
        preOverrideSpeedLimit = null;
        isInPopulatedArea     = false;
        lastMatchedSpeedLimit = 0;
        lastMatchedRoadId     = -1;
        unmatchedSinceMs      = -1;
        // Warning selection is cleared as well. Clearing processedStateSignIds lets already-passed
        // signs take effect again.
        activeWarningObjectId = -1;
        activeWarningMinDist  = Double.MAX_VALUE;
        processedStateSignIds.clear();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ── Helpers (public static) ───────────────────────────────────────────────
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Returns true if the object is a state-changing sign that should be auto-processed
     * (MAX_SPEED_LIMIT, RESIDENTIAL_ENTER/END, END_ALL_LIMITS, END_MAX_SPEED_LIMIT,
     * MIN_SPEED_LIMIT, END_MIN_SPEED_LIMIT).
     */
    public static boolean isStateChangingSign(MapObjectEntity obj) {
        // Only traffic-sign objects are treated as signs.
        if (obj.category != ObjectCategory.TRAFFIC_SIGN) return false;
        SignType type = SignType.fromId(obj.signType);
        if (type == null) return false;
        switch (type) {
            case MAX_SPEED_LIMIT:
            case RESIDENTIAL_ENTER:
            case RESIDENTIAL_END:
            case END_ALL_LIMITS:
            case END_MAX_SPEED_LIMIT:
            case MIN_SPEED_LIMIT:
            case END_MIN_SPEED_LIMIT: return true;
            default:                  return false;
        }
    }

    /**
     * Returns true if the car and the target object are moving in the same direction
     * within {@link #SAME_DIR_TOLERANCE_DEG}.
     * @param carBearingDeg car bearing
     * @param objectBearing bearing stored in MapObjectEntity
     */
    public static boolean isSameDirection(float carBearingDeg, float objectBearing) {
        return angularDiff(carBearingDeg, objectBearing) <= SAME_DIR_TOLERANCE_DEG;
    }

    /**
     * Returns true if the target object is ahead of the car within {@link #AHEAD_TOLERANCE_DEG}.
     * Uses the spherical (great-circle) formula for the bearing angle from the car
     * to the target.
     */
    public static boolean isObjectAhead(double carLat, double carLng, float carBearingDeg,
                                         double objLat, double objLng) {
        double dLng    = Math.toRadians(objLng - carLng);
        double carLatR = Math.toRadians(carLat);
        double objLatR = Math.toRadians(objLat);
        double y        = Math.sin(dLng) * Math.cos(objLatR);
        double x        = Math.cos(carLatR) * Math.sin(objLatR)
                        - Math.sin(carLatR) * Math.cos(objLatR) * Math.cos(dLng);
        // atan2 yields -180 to 180 degrees. Adding 360 and taking mod 360 maps this to 0 to 360;
        // -90 becomes 270. Example: car on the equator, object due east gives y > 0, x = 0, so 90.
        float  bearingToObj = (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
        return angularDiff(carBearingDeg, bearingToObj) <= AHEAD_TOLERANCE_DEG;
    }

    private static float angularDiff(float a, float b) {
        // Inputs are expected in 0 to 360. The raw gap is folded to the shorter way round: 350 and
        // 10 give 340, which becomes 20.
        float diff = Math.abs(a - b);
        return diff > 180f ? 360f - diff : diff;
    }
}
