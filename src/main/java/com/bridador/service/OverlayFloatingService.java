/*
 * Runs a foreground Android service that draws a draggable floating speedometer window over other
 * apps and changes it in response to start intents. Each intent's action picks the work: speed,
 * speed limit, warning and event updates edit the overlay's views, the stop action ends the
 * service, and a null or unrecognised intent posts the ongoing notification and inflates the
 * overlay. The last speed limit is kept in a field so that later speed updates can colour the dial
 * for overspeed. View changes are posted to each view's own queue. Event cards carry confirm and
 * incorrect buttons that report to the event repository and hide the card.
 */
package com.bridador.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.model.event.EventDto;
import com.bridador.data.repository.EventRepository;
import com.bridador.ui.main.MainActivity;
import com.bridador.ui.report.EventProximityScanner;
import com.bridador.ui.warning.WarningVoicePlayer;

import java.util.Objects;

/**
 * Clients never bind, since onBind returns null, so they drive the service only through start
 * intents carrying the actions below.
 */
public class OverlayFloatingService extends Service {

    /**
     * Action strings matched in onStartCommand; a sender sets one of these on the intent together
     * with the matching extras below.
     */
    public static final String ACTION_SPEED_UPDATE = "com.bridador.overlay.SPEED_UPDATE";
    public static final String ACTION_WARNING_UPDATE = "com.bridador.overlay.WARNING_UPDATE";
    public static final String ACTION_SPEED_LIMIT_UPDATE = "com.bridador.overlay.SPEED_LIMIT_UPDATE";
    public static final String ACTION_EVENT_UPDATE = "com.bridador.overlay.EVENT_UPDATE";
    public static final String ACTION_STOP = "com.bridador.overlay.STOP";

    /**
     * Extra keys read per action; when an extra is missing, onStartCommand falls back to a
     * default, for example -1 for speed, which is then ignored.
     */
    public static final String EXTRA_SPEED_KMH = "speed_kmh";
    public static final String EXTRA_WARNING_TEXT = "warning_text";
    public static final String EXTRA_WARNING_DIST_M = "warning_dist_m";
    public static final String EXTRA_WARNING_ICON_RES = "warning_icon_res";
    public static final String EXTRA_WARNING_CLEAR = "warning_clear";
    public static final String EXTRA_SPEED_LIMIT_KMH = "speed_limit_kmh";
    public static final String EXTRA_EVENT_LABEL = "event_label";
    public static final String EXTRA_EVENT_DIST_M = "event_dist_m";
    public static final String EXTRA_EVENT_ICON_RES = "event_icon_res";
    public static final String EXTRA_EVENT_CLEAR = "event_clear";
    public static final String EXTRA_EVENT_ID = "event_id";
    public static final String EXTRA_EVENT_TRUSTED = "event_trusted";

    // Not 1001 or above: NotificationHelper's premium (1001) and event (1002 + id) notices.
    private static final int NOTIF_ID = 1000;
    private static final String CHANNEL_ID = "bridador_overlay_channel";
    /**
     * Largest raw pixel movement, exclusive, for a press and release to count as a tap rather than
     * a drag: a 9 px move opens the app, a 10 px move does not.
     */
    private static final int TAP_SLOP = 10;

    private WindowManager windowManager;
    private View overlayView;
    private WindowManager.LayoutParams overlayParams;

    /**
     * Window position and raw touch point recorded at ACTION_DOWN; every move sets the position to
     * these plus the finger's travel.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;

    private WarningVoicePlayer voicePlayer;
    private EventRepository eventRepository;
    private EventProximityScanner proximityScanner;

    /**
     * 0 means no limit and hides the badge, -1 means the limit is unknown, and a positive value is
     * a limit in km/h; updateSpeedDisplay reads it for overspeed colouring.
     */
    private int currentSpeedLimit = 0;
    /**
     * -1 means no event card is showing; only updateEventDisplay sets it, and clearEventDisplay
     * resets it.
     */
    private int currentEventId = -1;
    /**
     * Text of the warning last spoken, used to avoid repeating the voice prompt; it is null after
     * a clear, so the same warning is spoken again later.
     */
    private String lastWarningText;


    /**
     * Static so callers can check isRunning() without binding; set in onCreate and cleared on stop
     * and in onDestroy.
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        voicePlayer = new WarningVoicePlayer(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The repository and scanner come from the application's container, so the application
        // object must be a MyApplication.
        eventRepository = ((MyApplication) getApplication()).appContainer.getEventRepository();
        proximityScanner = ((MyApplication) getApplication()).appContainer.getProximityScanner();
        // The channel must exist before startForeground in onStartCommand posts a notification on
        // CHANNEL_ID.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service after killing it, so
        // it is handled as a plain start.
        if (intent == null) {
            startForeground(NOTIF_ID, buildNotification());
            showOverlay();
            return START_STICKY;
        }

        if (ACTION_STOP.equals(intent.getAction())) {
            // Cleared at once, so no update is sent to a service that is stopping.
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_SPEED_UPDATE.equals(intent.getAction())) {
            // The -1 default marks a missing extra, so a speed update without a value changes
            // nothing.
            int speed = intent.getIntExtra(EXTRA_SPEED_KMH, -1);
            if (speed >= 0) updateSpeedDisplay(speed);
            return START_STICKY;
        }

        if (ACTION_WARNING_UPDATE.equals(intent.getAction())) {
            if (intent.getBooleanExtra(EXTRA_WARNING_CLEAR, false)) {
                clearWarningDisplay();
            } else {
                // A missing distance becomes 0, which shows as the right-here text; a missing icon
                // falls back to the camera sign.
                updateWarningDisplay(
                        intent.getStringExtra(EXTRA_WARNING_TEXT),
                        intent.getIntExtra(EXTRA_WARNING_DIST_M, 0),
                        intent.getIntExtra(EXTRA_WARNING_ICON_RES, R.drawable.ic_sign_camera)
                );
            }
            return START_STICKY;
        }

        if (ACTION_SPEED_LIMIT_UPDATE.equals(intent.getAction())) {
            // Stored before the display call, so the limit is kept even while no overlay exists; a
            // missing extra gives 0, which hides the badge.
            currentSpeedLimit = intent.getIntExtra(EXTRA_SPEED_LIMIT_KMH, 0);
            updateSpeedLimitDisplay(currentSpeedLimit);
            return START_STICKY;
        }

        if (ACTION_EVENT_UPDATE.equals(intent.getAction())) {
            if (intent.getBooleanExtra(EXTRA_EVENT_CLEAR, false)) {
                clearEventDisplay();
            } else {
                // A missing event id gives -1, which updateEventDisplay rejects.
                updateEventDisplay(
                        intent.getStringExtra(EXTRA_EVENT_LABEL),
                        intent.getIntExtra(EXTRA_EVENT_DIST_M, 0),
                        intent.getIntExtra(EXTRA_EVENT_ICON_RES, R.drawable.ic_warning),
                        intent.getBooleanExtra(EXTRA_EVENT_TRUSTED, false),
                        intent.getIntExtra(EXTRA_EVENT_ID, -1)
                );
            }
            return START_STICKY;
        }

        // Any other action, including an explicit start, enters the foreground and shows the
        // overlay; showOverlay returns early when the view exists, so a repeated start adds no
        // second window.
        startForeground(NOTIF_ID, buildNotification());
        showOverlay();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        removeOverlay();
        if (voicePlayer != null) voicePlayer.destroy();
        super.onDestroy();
    }



    private void showOverlay() {
        // Keeps one overlay window per service instance.
        if (overlayView != null) return;

        overlayView = LayoutInflater.from(this)
                .inflate(R.layout.overlay_speedometer, null);

        // TYPE_APPLICATION_OVERLAY draws above other apps and needs the draw-over-other-apps
        // permission; FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Top-start gravity makes x and y plain offsets from the top-left corner, which the drag
        // listener edits directly.
        overlayParams.gravity = Gravity.TOP | Gravity.START;
        overlayParams.x = 30;
        overlayParams.y = 100;

        overlayView.setOnTouchListener(dragListener);

        // The buttons are wired once for each inflated view, before it is added to the window.
        wireEventButtons();

        windowManager.addView(overlayView, overlayParams);
    }

    private void removeOverlay() {
        if (overlayView != null && windowManager != null) {
            // Nulling the reference makes the update methods skip a detached view and lets a later
            // showOverlay inflate a new one.
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    private void updateSpeedDisplay(int speedKmh) {
        if (overlayView == null) return;
        TextView speedText = overlayView.findViewById(R.id.overlay_speed_number);
        if (speedText != null) {
            // The runnable reads currentSpeedLimit when it runs, not when it is posted, so a limit
            // update that arrives in between is used.
            speedText.post(() -> {
                speedText.setText(String.valueOf(speedKmh));
                applyOverspeedVisuals(speedKmh, currentSpeedLimit);
            });
        }
    }

    private void updateSpeedLimitDisplay(int speedLimitKmh) {
        if (overlayView == null) return;
        View badge = overlayView.findViewById(R.id.overlay_speed_limit_badge);
        TextView badgeNum = overlayView.findViewById(R.id.overlay_speed_limit_number);
        if (badge == null || badgeNum == null) return;

        // The speed is not kept in a field, so it is read back from the shown text; empty or
        // non-numeric text leaves 0.
        TextView speedText = overlayView.findViewById(R.id.overlay_speed_number);
        int currentSpeed = 0;
        if (speedText != null && speedText.getText() != null) {
            try { currentSpeed = Integer.parseInt(speedText.getText().toString()); }
            catch (NumberFormatException ignored) {}
        }
        final int currentSpeedKmh = currentSpeed;

        badge.post(() -> {
            if (speedLimitKmh > 0) {
                badge.setVisibility(View.VISIBLE);
                badgeNum.setText(String.valueOf(speedLimitKmh));
                badge.setBackgroundResource(R.drawable.bg_speed_limit_badge);
            } else if (speedLimitKmh == -1) {
                // Unknown limit - show an attention marker
                badge.setVisibility(View.VISIBLE);
                badgeNum.setText("!");
                badge.setBackgroundResource(R.drawable.bg_speed_limit_badge_overspeed);
            } else {
                badge.setVisibility(View.GONE);
            }
            // Recolours against the new limit; for -1 the call returns at once, so the earlier
            // colours remain.
            applyOverspeedVisuals(currentSpeedKmh, speedLimitKmh);
        });
    }



    /**
     * Sets the dial, the number and a visible badge to red or normal; both callers run it inside
     * posted runnables, so views change on their own queue.
     */
    private void applyOverspeedVisuals(int speedKmh, int speedLimitKmh) {
        if (overlayView == null) return;

        // Unknown limit (-1) - leave the current visuals unchanged
        if (speedLimitKmh == -1) return;

        View dial = overlayView.findViewById(R.id.overlay_speed_dial);
        TextView speedNum = overlayView.findViewById(R.id.overlay_speed_number);
        View badge = overlayView.findViewById(R.id.overlay_speed_limit_badge);

        // Overspeed needs a known limit and a speed more than 1 km/h above it: with limit 50, a
        // speed of 51 stays normal and 52 turns red; limit 0 always gives the normal look.
        boolean overspeedActive = speedLimitKmh > 0
                && speedKmh > speedLimitKmh + 1;

        if (dial != null) {
            dial.setBackgroundResource(overspeedActive
                    ? R.drawable.bg_speed_circle_overspeed
                    : R.drawable.bg_speed_circle);
        }

        if (speedNum != null) {
            speedNum.setTextColor(overspeedActive ? 0xFFFF1744 : 0xFFFFFFFF);
        }

        // Only a visible badge is recoloured, so a badge hidden for limit 0 keeps its background
        // until it is shown again.
        if (badge != null && badge.getVisibility() == View.VISIBLE) {
            badge.setBackgroundResource(overspeedActive
                    ? R.drawable.bg_speed_limit_badge_overspeed
                    : R.drawable.bg_speed_limit_badge);
        }
    }

    /**
     * Each button acts on the event held in currentEventId: it marks the event as interacted with
     * in the proximity scanner, hides the card, then sends the vote to the repository with
     * callbacks that ignore the result.
     */
    private void wireEventButtons() {
        View confirmBtn = overlayView.findViewById(R.id.overlay_event_confirm);
        View incorrectBtn = overlayView.findViewById(R.id.overlay_event_incorrect);

        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(v -> {
                // Capture the id before clearEventDisplay() resets it
                int eventId = currentEventId;
                // -1 means no card is showing, so a stray click does nothing.
                if (eventId == -1) return;
                proximityScanner.markEventInteracted(eventId);
                clearEventDisplay();
                eventRepository.confirmEvent(eventId,
                        new EventRepository.CreateCallback() {
                            @Override public void onSuccess(EventDto event) {}
                            @Override public void onError(String message) {}
                        });
            });
        }

        if (incorrectBtn != null) {
            incorrectBtn.setOnClickListener(v -> {
                int eventId = currentEventId;
                if (eventId == -1) return;
                proximityScanner.markEventInteracted(eventId);
                clearEventDisplay();
                // Same sequence as confirm, but it reports the event as incorrect.
                eventRepository.markEventIncorrect(eventId,
                        new EventRepository.CreateCallback() {
                            @Override public void onSuccess(EventDto event) {}
                            @Override public void onError(String message) {}
                        });
            });
        }
    }

    private void updateEventDisplay(String label, int distM, int iconRes,
                                    boolean isTrusted, int eventId) {
        // An event without an id is dropped, because the buttons need the id to report a vote.
        if (overlayView == null || eventId == -1) return;

        // Stored before the card lookup, so the id is kept even when the layout has no card.
        currentEventId = eventId;

        View card = overlayView.findViewById(R.id.overlay_event_card);
        ImageView icon = overlayView.findViewById(R.id.overlay_event_icon);
        TextView name = overlayView.findViewById(R.id.overlay_event_label);
        TextView dist = overlayView.findViewById(R.id.overlay_event_distance);
        TextView trust = overlayView.findViewById(R.id.overlay_event_trust);
        if (card == null) return;

        // Under 15 m shows the right-here text; otherwise the exact metres are shown, so 137 m
        // stays 137, unlike warnings, which round down.
        String distText = distM < 15
                ? getString(R.string.warning_right_here)
                : getString(R.string.warning_distance_away, distM);

        // Green marks trusted events and orange marks unverified ones.
        int trustColor = isTrusted ? 0xFF2E7D32 : 0xFFE65100;
        int trustRes = isTrusted ? R.string.event_trusted : R.string.event_unverified;

        card.post(() -> {
            card.setVisibility(View.VISIBLE);
            icon.setImageResource(iconRes);
            name.setText(label);
            dist.setText(distText);
            trust.setText(trustRes);
            trust.setTextColor(trustColor);
        });
    }

    private void clearEventDisplay() {
        // Reset before the overlay check, so the buttons stop acting on this event even when no
        // view exists.
        currentEventId = -1;

        if (overlayView == null) return;
        View card = overlayView.findViewById(R.id.overlay_event_card);
        if (card == null) return;
        card.post(() -> card.setVisibility(View.GONE));
    }

    private void updateWarningDisplay(String text, int distM, int iconRes) {
        if (overlayView == null) return;
        View card = overlayView.findViewById(R.id.overlay_warning_card);
        ImageView icon = overlayView.findViewById(R.id.overlay_warning_icon);
        TextView label = overlayView.findViewById(R.id.overlay_warning_text);
        TextView dist = overlayView.findViewById(R.id.overlay_warning_distance);
        if (card == null) return;

        // Spoken when the text changes, not again on each update of the same warning.
        if (!Objects.equals(text, lastWarningText)) voicePlayer.speakWarning(text);
        lastWarningText = text;

        card.post(() -> {
            card.setVisibility(View.VISIBLE);
            icon.setImageResource(iconRes);
            label.setText(text);
            String distText;
            if (distM < 15) {
                distText = getString(R.string.warning_right_here);
            } else {
                // Integer division rounds down to tens: 137 m shows as 130 and 15 m as 10.
                int rounded = (distM / 10) * 10;
                distText = getString(R.string.warning_distance_remaining, rounded);
            }
            dist.setText(distText);
        });
    }

    private void clearWarningDisplay() {
        // Reset so that the next warning is spoken even when its text matches the last one.
        lastWarningText = null;
        if (overlayView == null) return;
        View card = overlayView.findViewById(R.id.overlay_warning_card);
        if (card == null) return;
        card.post(() -> card.setVisibility(View.GONE));
    }

    private final View.OnTouchListener dragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the window itself moves during the drag,
            // which would shift coordinates taken relative to the view.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = overlayParams.x;
                    initialY = overlayParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // New position is the start position plus the finger's travel: start x 30 with
                    // the finger moving from 200 to 260 gives x 90.
                    overlayParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                    overlayParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                    windowManager.updateViewLayout(overlayView, overlayParams);
                    return true;

                case MotionEvent.ACTION_UP:
                    int dx = Math.abs((int) (event.getRawX() - initialTouchX));
                    int dy = Math.abs((int) (event.getRawY() - initialTouchY));
                    // A release within TAP_SLOP of the press point on both axes counts as a tap
                    // and brings MainActivity forward; FLAG_ACTIVITY_NEW_TASK is required to start
                    // an activity from a service.
                    if (dx < TAP_SLOP && dy < TAP_SLOP) {
                        Intent open = new Intent(OverlayFloatingService.this, MainActivity.class);
                        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(open);
                    }
                    return true;
            }
            // Other actions, such as cancel, are not consumed.
            return false;
        }
    };


    /**
     * Channels exist only from Android O; on older versions nothing is created and the builder's
     * low priority applies instead.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.overlay_notif_channel),
                    NotificationManager.IMPORTANCE_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channel.setDescription(getString(R.string.overlay_notif_channel_desc));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(channel);

    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct, so neither
        // replaces the other.
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(this, OverlayFloatingService.class);
        // The stop action returns through onStartCommand, which clears running and stops the
        // service.
        stop.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 1, stop,
                PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_navigation)
                .setContentTitle(getString(R.string.overlay_notif_title))
                .setContentText(getString(R.string.overlay_notif_text))
                .setContentIntent(openPi)
                .addAction(0, getString(R.string.overlay_notif_stop), stopPi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
