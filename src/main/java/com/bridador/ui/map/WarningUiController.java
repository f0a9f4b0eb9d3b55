/*
 * Drives the map screen's warning card, speedometer and speed-limit badge from WarningViewModel
 * LiveData, speaks voice alerts, and mirrors speed, limit, warning and nearby-event state to
 * OverlayFloatingService through startService intents. The host calls observe once with a
 * lifecycle owner, then feeds onSpeedUpdated and onLocationUpdated from its location source. Speed
 * passes through the view model, so the card, the dial, the overspeed check and the overlay all
 * read the same values. Overspeed and motorcycle-prohibited alerts use edge flags, so each voice
 * line plays once on entry, and overspeed repeats on a timer while it lasts. destroy must be
 * called to drop the forever observers, the preference listener and any pending overspeed repeat.
 */
package com.bridador.ui.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.bridador.R;
import com.bridador.data.local.entity.EventEntity;
import com.bridador.data.local.entity.MapObjectEntity;
import com.bridador.data.local.entity.ObjectCategory;
import com.bridador.data.local.entity.SignType;
import com.bridador.data.model.event.EventType;
import com.bridador.databinding.FragmentMapBinding;
import com.bridador.service.OverlayFloatingService;
import com.bridador.ui.report.EventProximityScanner;
import com.bridador.ui.report.EventViewModel;
import com.bridador.ui.settings.SettingsViewModel;
import com.bridador.ui.warning.WarningViewModel;
import com.bridador.ui.warning.WarningVoicePlayer;

public class WarningUiController {

    private final FragmentMapBinding binding;
    private final WarningViewModel warningViewModel;
    private final SettingsViewModel settingsViewModel;
    private final WarningVoicePlayer warningVoicePlayer;
    private final EventViewModel eventViewModel;
    private final Fragment fragment;

    /**
     * -1 means no signed-in user; while it holds, the preference listener ignores every change.
     */
    private int currentUserId = -1;
    private SharedPreferences warningPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener warningPrefListener;
    /**
     * These observers are registered with observeForever and so are not bound to any lifecycle;
     * they are kept here only so destroy can remove them.
     */
    private Observer<WarningViewModel.WarningEvent> overlayWarningObserver;
    private Observer<Integer> overlaySpeedLimitObserver;
    private Observer<EventEntity> overlayEventObserver;
    /**
     * Id of the last event sent to the overlay, or -1 when none was sent or the last one was
     * cleared; it stops the same event from being resent on every proximity emission.
     */
    private int lastBroadcastedEventId = -1;

    private Location currentLocation; // Last known location, used for event distances
    /**
     * Edge flag, so the prohibited voice line is spoken only when the limit first becomes -1, not
     * on every repeated -1 emission.
     */
    private boolean wasMotorcycleProhibited = false;

    private static final long OVERSPEED_ALERT_INTERVAL_MS = 10000; // 10 seconds
    /**
     * For example, with a limit of 50 the voice alert starts only at 56 km/h, while the dial
     * colour uses its own +1 tolerance.
     */
    private static final int OVERSPEED_THRESHOLD_KMH = 5; // Triggers alert if speed > limit + 5
    private final Handler overspeedHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the first overspeed alert until speed drops back or the repeating runnable finds
     * it is no longer over.
     */
    private boolean wasOverSpeed = false;

    /**
     * Repeats the overspeed voice alert once per interval while still over. It rereads speed and
     * limit from the view model so it sees values set since it was posted. Once no longer over, it
     * clears wasOverSpeed and stops rescheduling, so the next overspeed sample starts a fresh
     * alert.
     */
    private final Runnable overspeedAlertRunnable = new Runnable() {
        @Override
        public void run() {
            // Null LiveData values count as 0, and a limit of 0 disables the check.
            int speed = warningViewModel.currentSpeed.getValue() != null ? warningViewModel.currentSpeed.getValue() : 0;
            int limit = warningViewModel.currentMaxSpeedLimit.getValue() != null ? warningViewModel.currentMaxSpeedLimit.getValue() : 0;
            
            // The -1 prohibited limit also fails limit > 0, so it never counts as overspeed.
            if (limit > 0 && speed > limit + OVERSPEED_THRESHOLD_KMH) {
                warningVoicePlayer.speakWarning(R.string.voice_warning_overspeed);
                overspeedHandler.postDelayed(this, OVERSPEED_ALERT_INTERVAL_MS);
            } else {
                wasOverSpeed = false;
            }
        }
    };

    public WarningUiController(
            FragmentMapBinding binding,
            WarningViewModel warningViewModel,
            SettingsViewModel settingsViewModel,
            EventViewModel eventViewModel,
            Fragment fragment) {
        this.binding = binding;
        this.warningViewModel = warningViewModel;
        this.settingsViewModel = settingsViewModel;
        this.eventViewModel = eventViewModel;
        this.fragment = fragment;
        // The voice player is created once per controller and released in destroy.
        this.warningVoicePlayer = new WarningVoicePlayer(fragment.requireContext());
    }

    /**
     * Call once. A second call would register the forever observers and the preference listener
     * again, and the fields would keep only the newest set for destroy to remove.
     */
    public void observe(LifecycleOwner lifecycleOwner) {
        observeWarnings(lifecycleOwner);
        observeSpeedometerValues(lifecycleOwner);
        initWarningDistancePref(lifecycleOwner);
    }

    /**
     * Must run on the main thread, since LiveData.setValue requires it; the value is set first so
     * observers and the overspeed runnable read the new speed.
     */
    public void onSpeedUpdated(int speedKmh) {
        warningViewModel.currentSpeed.setValue(speedKmh);
        broadcastSpeedToOverlay(speedKmh);
        checkOverspeedAlert(speedKmh);
    }

    public void onLocationUpdated(Location location) {
        this.currentLocation = location;
    }

    /**
     * Acts only on transitions. Entering overspeed speaks at once and schedules repeats; leaving
     * cancels them. With a limit of 50, a reading of 56 speaks and schedules, a following 58 does
     * nothing more, and then 54 cancels the repeat.
     */
    private void checkOverspeedAlert(int speedKmh) {
        int limitKmh = warningViewModel.currentMaxSpeedLimit.getValue() != null ? warningViewModel.currentMaxSpeedLimit.getValue() : 0;
        boolean isOverSpeed = limitKmh > 0 && speedKmh > limitKmh + OVERSPEED_THRESHOLD_KMH;

        if (isOverSpeed && !wasOverSpeed) {
            wasOverSpeed = true;
            warningVoicePlayer.speakWarning(R.string.voice_warning_overspeed);
            // Removing first keeps at most one repeat pending.
            overspeedHandler.removeCallbacks(overspeedAlertRunnable);
            overspeedHandler.postDelayed(overspeedAlertRunnable, OVERSPEED_ALERT_INTERVAL_MS);
        } else if (!isOverSpeed && wasOverSpeed) {
            wasOverSpeed = false;
            overspeedHandler.removeCallbacks(overspeedAlertRunnable);
        }
    }

    // ── Observe warning ViewModel ─────────────────────────────────

    private void observeWarnings(LifecycleOwner lo) {
        warningViewModel.currentWarning.observe(lo, event -> {
            if (event == null) {
                binding.cvWarningContainer.setVisibility(View.GONE);
                warningVoicePlayer.onWarningChanged(null);
            } else {
                MapObjectEntity obj = event.entity;
                SignType sign = SignType.fromId(obj.signType);
                binding.cvWarningContainer.setVisibility(View.VISIBLE);

                // For example, 0.237 km gives 237 m, which is shown as 230; anything under 15 m
                // shows the "right here" text instead of a distance.
                int distMeters = (int) (event.distanceKm * 1000);
                if (distMeters < 15) {
                    binding.tvWarningDistance.setText(R.string.warning_right_here);
                } else {
                    int roundedDist = (distMeters / 10) * 10;
                    binding.tvWarningDistance.setText(fragment.getString(R.string.warning_distance_remaining, roundedDist));
                }

                // Hidden by default; only a sign with a speed value shows it again below.
                binding.tvWarningIconNumber.setVisibility(View.GONE);
                if (obj.category == ObjectCategory.CAMERA) {
                    binding.ivWarningIcon.setImageResource(R.drawable.ic_sign_camera);
                    binding.tvWarningText.setText(R.string.warning_speed_camera);
                    binding.tvWarningText.setTextColor(fragment.requireContext().getColor(android.R.color.black));
                } else if (obj.category == ObjectCategory.CONSTRUCTION_SITE) {
                    binding.ivWarningIcon.setImageResource(R.drawable.ic_construction_site);
                    binding.tvWarningText.setText(R.string.warning_construction_site);
                    binding.tvWarningText.setTextColor(fragment.requireContext().getColor(android.R.color.holo_orange_dark));
                } else if (obj.category == ObjectCategory.TRAFFIC_SIGN && sign != null) {
                    binding.ivWarningIcon.setImageResource(sign.iconRes);
                    if (sign.hasSpeedValue) {
                        String speed = String.valueOf(obj.maxSpeed);
                        binding.tvWarningIconNumber.setVisibility(View.VISIBLE);
                        binding.tvWarningIconNumber.setText(speed);
                        // Two-digit limits use 14sp, and three-digit ones such as 100 shrink to
                        // 10sp.
                        binding.tvWarningIconNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, speed.length() <= 2 ? 14f : 10f);
                        binding.tvWarningText.setText(sign.displayTextRes);
                    } else {
                        binding.tvWarningText.setText(sign.displayTextRes);
                    }
                    binding.tvWarningText.setTextColor(fragment.requireContext().getColor(android.R.color.holo_red_dark));
                } else {
                    // Any other object has no icon or text of its own, so the previous card is not
                    // left showing for it.
                    binding.cvWarningContainer.setVisibility(View.GONE);
                }
                // The voice player is told of every non-null warning, including ones whose card
                // was hidden above.
                warningVoicePlayer.onWarningChanged(event);
            }
        });

        // The overlay observers use observeForever, so the floating overlay keeps updating while
        // the fragment is stopped.
        overlayWarningObserver = event -> {
            if (event == null) {
                broadcastWarningToOverlay(null, null, 0);
            } else {
                broadcastWarningToOverlay(event, event.entity, (int) (event.distanceKm * 1000));
            }
        };
        warningViewModel.currentWarning.observeForever(overlayWarningObserver);

        overlaySpeedLimitObserver = speedLimit -> {
            broadcastSpeedLimitToOverlay(speedLimit != null ? speedLimit : 0);
        };
        warningViewModel.currentMaxSpeedLimit.observeForever(overlaySpeedLimitObserver);

        // Forward proximity events to the overlay while the fragment is not resumed
        overlayEventObserver = event -> {
            // Nothing is forwarded while the fragment is resumed or the overlay is not running,
            // and lastBroadcastedEventId is left unchanged then. An event seen during that time is
            // sent only if it is emitted again later.
            if (!OverlayFloatingService.isRunning() || fragment.isResumed()) return;
            Context ctx = fragment.getContext();
            if (ctx == null) return;

            if (event == null) {
                // A clear is sent only if an event was sent before, so repeated null emissions
                // cost nothing.
                if (lastBroadcastedEventId != -1) {
                    lastBroadcastedEventId = -1;
                    broadcastEventToOverlay(ctx, null, 0, 0, false, -1);
                }
            } else if (event.id != lastBroadcastedEventId) {
                lastBroadcastedEventId = event.id;
                EventType type = EventType.fromValue(event.eventType);
                String label = ctx.getString(type.labelRes);
                boolean isTrusted = event.trustScore >= EventProximityScanner.TRUST_SCORE_THRESHOLD;

                // Stays 0 until onLocationUpdated has supplied a location.
                int distM = 0;
                if (currentLocation != null) {
                    float[] results = new float[1];
                    // distanceBetween writes the distance in metres into results[0]; the cast
                    // truncates it, so 84.9 becomes 84.
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), event.latitude, event.longitude, results);
                    distM = (int) results[0];
                }
                broadcastEventToOverlay(ctx, label, distM, type.iconRes, isTrusted, event.id);
            }
        };
        eventViewModel.proximityEvent.observeForever(overlayEventObserver);
    }

    private void observeSpeedometerValues(LifecycleOwner lo) {
        warningViewModel.currentSpeed.observe(lo, speed -> {
            binding.tvSpeedNumber.setText(String.valueOf(speed));
            // The card appears on the first speed sample, but not while the activity is finishing.
            if (binding.speedometerCard.getVisibility() != View.VISIBLE) {
                if (!fragment.requireActivity().isFinishing()) {
                    binding.speedometerCard.setVisibility(View.VISIBLE);
                }
            }
            updateSpeedometerVisuals();
        });

        // The limit has three states. A positive value shows the number badge. -1 shows "!" on the
        // overspeed background and triggers the prohibited voice line. Anything else, including
        // null and 0, hides the badge and resets the prohibited flag.
        warningViewModel.currentMaxSpeedLimit.observe(lo, maxSpeed -> {
            if (maxSpeed != null && maxSpeed > 0) {
                binding.speedLimitBadge.setVisibility(View.VISIBLE);
                binding.tvSpeedLimitNumber.setText(String.valueOf(maxSpeed));
                binding.speedLimitBadge.setBackgroundResource(R.drawable.bg_speed_limit_badge);
                
                // Reset motorcycle prohibited state
                onMotorcycleProhibitedChanged(false);
            } else if (maxSpeed != null && maxSpeed == -1) {
                // Special case: -1 signals "Motorcycle Prohibited"
                binding.speedLimitBadge.setVisibility(View.VISIBLE);
                binding.tvSpeedLimitNumber.setText("!");
                binding.speedLimitBadge.setBackgroundResource(R.drawable.bg_speed_limit_badge_overspeed);
                
                onMotorcycleProhibitedChanged(true);
            } else {
                binding.speedLimitBadge.setVisibility(View.GONE);
                onMotorcycleProhibitedChanged(false);
            }
            // Re-evaluated here so the dial colours follow changes to the limit as well as to the
            // speed.
            updateSpeedometerVisuals();
        });
    }

    /**
     * For example, with a limit of 50, a speed of 51 stays white and 52 turns red. A limit of -1
     * or 0 never counts as over.
     */
    public void updateSpeedometerVisuals() {
        int speed = warningViewModel.currentSpeed.getValue() != null ? warningViewModel.currentSpeed.getValue() : 0;
        int maxSpeed = warningViewModel.currentMaxSpeedLimit.getValue() != null ? warningViewModel.currentMaxSpeedLimit.getValue() : 0;

        boolean isOverSpeed = maxSpeed > 0 && speed > maxSpeed + 1; // +1 tolerance

        if (isOverSpeed) {
            binding.speedDialContainer.setBackgroundResource(R.drawable.bg_speed_circle_overspeed);
            binding.tvSpeedNumber.setTextColor(0xFFFF1744);
            binding.tvSpeedUnit.setTextColor(0xCCFF1744);

            // The badge background changes only while the badge is shown.
            if (binding.speedLimitBadge.getVisibility() == View.VISIBLE) {
                binding.speedLimitBadge.setBackgroundResource(R.drawable.bg_speed_limit_badge_overspeed);
            }
        } else {
            binding.speedDialContainer.setBackgroundResource(R.drawable.bg_speed_circle);
            binding.tvSpeedNumber.setTextColor(0xFFFFFFFF);
            binding.tvSpeedUnit.setTextColor(0xAAFFFFFF);

            // Restore the normal badge unless it's the special -1 "Prohibited" case
            if (binding.speedLimitBadge.getVisibility() == View.VISIBLE && maxSpeed != -1) {
                binding.speedLimitBadge.setBackgroundResource(R.drawable.bg_speed_limit_badge);
            }
        }
    }

    private void onMotorcycleProhibitedChanged(boolean isProhibited) {
        // Only the false-to-true change speaks; any non-prohibited value rearms the flag.
        if (isProhibited && !wasMotorcycleProhibited) {
            wasMotorcycleProhibited = true;
            warningVoicePlayer.speakWarning(R.string.voice_warning_motorcycle_prohibited);
        } else if (!isProhibited) {
            wasMotorcycleProhibited = false;
        }
    }

    /**
     * Sends one intent per speed sample; nothing is sent if the service is not already running or
     * the fragment has no context.
     */
    private void broadcastSpeedToOverlay(int speedKmh) {
        if (!OverlayFloatingService.isRunning()) return;
        Context ctx = fragment.getContext();
        if (ctx == null) return;
        Intent intent = new Intent(ctx, OverlayFloatingService.class);
        intent.setAction("com.bridador.overlay.SPEED_UPDATE");
        intent.putExtra("speed_kmh", speedKmh);
        ctx.startService(intent);
    }

    private void broadcastSpeedLimitToOverlay(int speedLimitKmh) {
        if (!OverlayFloatingService.isRunning()) return;
        Context ctx = fragment.getContext();
        if (ctx == null) return;
        Intent intent = new Intent(ctx, OverlayFloatingService.class);
        intent.setAction("com.bridador.overlay.SPEED_LIMIT_UPDATE");
        intent.putExtra("speed_limit_kmh", speedLimitKmh);
        ctx.startService(intent);
    }

    /**
     * Sends text and an icon resource rather than the entity itself. Unlike the card, every
     * category other than camera and construction site is looked up as a sign here. An unknown
     * sign type returns without sending anything, so the overlay keeps whatever it showed before.
     */
    private void broadcastWarningToOverlay(WarningViewModel.WarningEvent event, MapObjectEntity obj, int distMeters) {
        Context ctx = fragment.getContext();
        if (ctx == null) return;
        if (!OverlayFloatingService.isRunning()) return;
        Intent intent = new Intent(ctx, OverlayFloatingService.class);
        intent.setAction("com.bridador.overlay.WARNING_UPDATE");
        if (event == null) {
            intent.putExtra("warning_clear", true);
        } else {
            int iconRes;
            String warningText;
            if (obj.category == ObjectCategory.CAMERA) {
                warningText = fragment.getString(R.string.warning_speed_camera);
                iconRes = R.drawable.ic_sign_camera;
            } else if (obj.category == ObjectCategory.CONSTRUCTION_SITE) {
                warningText = fragment.getString(R.string.warning_construction_site);
                iconRes = R.drawable.ic_construction_site;
            } else {
                SignType sign = SignType.fromId(obj.signType);
                if (sign == null) return;
                if (sign.hasSpeedValue) {
                    // For example, a sign's display text followed by " 60 km/h" when maxSpeed is
                    // 60.
                    warningText = fragment.getString(sign.displayTextRes) + " " + obj.maxSpeed + " km/h";
                } else {
                    warningText = fragment.getString(sign.displayTextRes);
                }
                iconRes = sign.iconRes;
            }
            intent.putExtra("warning_text", warningText);
            intent.putExtra("warning_dist_m", distMeters);
            intent.putExtra("warning_icon_res", iconRes);
        }
        ctx.startService(intent);
    }

    /**
     * An eventId of -1 sends only the clear flag, with no other extras.
     */
    private void broadcastEventToOverlay(Context ctx, String label, int dist, int iconRes, boolean trusted, int eventId) {
        Intent intent = new Intent(ctx, OverlayFloatingService.class);
        intent.setAction("com.bridador.overlay.EVENT_UPDATE");
        if (eventId == -1) {
            intent.putExtra("event_clear", true);
        } else {
            intent.putExtra("event_id", eventId);
            intent.putExtra("event_label", label);
            intent.putExtra("event_dist_m", dist);
            intent.putExtra("event_icon_res", iconRes);
            intent.putExtra("event_trusted", trusted);
        }
        ctx.startService(intent);
    }

    private void initWarningDistancePref(LifecycleOwner lo) {
        // Uses the application context so the preferences object outlives the fragment's own
        // context.
        warningPrefs = fragment.requireContext().getApplicationContext()
                .getSharedPreferences("bridador_settings", Context.MODE_PRIVATE);
        // Kept in a field because SharedPreferences holds registered listeners only weakly.
        warningPrefListener = (sp, key) -> {
            // Only a change to the current user's own distance key reloads the warning distance.
            if (currentUserId != -1 && SettingsViewModel.warningDistanceKey(currentUserId).equals(key)) {
                warningViewModel.setWarningDistanceMeters(settingsViewModel.getWarningDistance(currentUserId));
            }
        };
        warningPrefs.registerOnSharedPreferenceChangeListener(warningPrefListener);
        // Each user emission pushes that user's distance, or the default when signed out, so the
        // distance is set before any preference change can arrive.
        settingsViewModel.getUser().observe(lo, user -> {
            if (user != null) {
                currentUserId = user.getId();
                warningViewModel.setWarningDistanceMeters(settingsViewModel.getWarningDistance(currentUserId));
            } else {
                currentUserId = -1;
                warningViewModel.setWarningDistanceMeters(SettingsViewModel.DEFAULT_DISTANCE);
            }
        });
    }

    /**
     * Cancels the pending overspeed repeat, releases the voice player, and unregisters the
     * listener and the three forever observers; the lifecycle-bound observers are removed by
     * LiveData itself. The controller should not be reused afterwards, since its voice player has
     * been destroyed.
     */
    public void destroy() {
        overspeedHandler.removeCallbacks(overspeedAlertRunnable);
        warningVoicePlayer.destroy();
        if (warningPrefs != null && warningPrefListener != null) {
            warningPrefs.unregisterOnSharedPreferenceChangeListener(warningPrefListener);
        }
        if (overlayWarningObserver != null) {
            warningViewModel.currentWarning.removeObserver(overlayWarningObserver);
        }
        if (overlaySpeedLimitObserver != null) {
            warningViewModel.currentMaxSpeedLimit.removeObserver(overlaySpeedLimitObserver);
        }
        if (overlayEventObserver != null) {
            eventViewModel.proximityEvent.removeObserver(overlayEventObserver);
        }
    }
}
