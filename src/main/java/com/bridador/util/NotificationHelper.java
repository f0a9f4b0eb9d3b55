package com.bridador.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bridador.R;
import com.bridador.ui.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Ensures the notification channel exists and provides helpers for two
 * notification flows:
 *
 *  1. Premium expiry reminder (within 7 days of the premium end date).
 *  2. Event confirmed.
 *
 * All flows are no-ops when notifications are not enabled for the app.
 */
public final class NotificationHelper {

    /**
     * All notifications from this class post to this single channel, so user channel settings
     * apply to both flows.
     */
    private static final String CHANNEL_ID       = "bridador_general";
    private static final String PREFS_NOTIF      = "bridador_notif_state";
    private static final String KEY_LAST_PREMIUM = "last_premium_notif_date";
    private static final String KEY_NOTIFIED_EVENTS = "notified_event_ids";

    private static final int ID_PREMIUM_EXPIRY = 1001;
    private static final int ID_EVENT_CONFIRMED = 1002;

    private NotificationHelper() {}

    public static void ensureChannel(Context context) {
        // Channels exist only from API 26; on older versions the channel importance is replaced by
        // the builder's priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
    }

    /**
     * Posts a premium-expiry notice only once per day, and only when (a) the
     * caller reports the preference as enabled, (b) there are
     * <= 7 days remaining, (c) a last-shown date guard prevents spamming.
     *
     * @param premiumEndDate date string, optionally followed by "T" and a time
     * @param prefEnabled    whether the user has enabled this notification
     */
    public static void checkPremiumExpiry(Context context, String premiumEndDate, boolean prefEnabled) {
        if (!prefEnabled) return;
        if (premiumEndDate == null || premiumEndDate.isEmpty()) return;
        if (!canPostNotifications(context)) return;

        try {
            // Keeps only the text before the first "T", so a timestamp is reduced to its date part
            // before parsing.
            String dateOnly = premiumEndDate.contains("T")
                    ? premiumEndDate.substring(0, premiumEndDate.indexOf("T"))
                    : premiumEndDate;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date end = sdf.parse(dateOnly);
            if (end == null) return;

            long msLeft = end.getTime() - System.currentTimeMillis();
            // Integer division truncates toward zero. An end 36 hours away gives 1, and one 12
            // hours past gives 0, which still passes the range check below.
            long daysLeft = msLeft / (24L * 60L * 60L * 1000L);
            if (daysLeft < 0 || daysLeft > 7) return;

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
            // Formatted with the same yyyy-MM-dd pattern, so it is compared day by day. The empty
            // default never matches.
            String today = sdf.format(new Date());
            String lastShown = prefs.getString(KEY_LAST_PREMIUM, "");
            if (today.equals(lastShown)) return;
            // The day is recorded before posting, so a failure further down still counts as this
            // day's notice.
            prefs.edit().putString(KEY_LAST_PREMIUM, today).apply();

            String body = context.getString(R.string.notif_premium_expiry_text, (int) daysLeft);
            post(context, ID_PREMIUM_EXPIRY,
                    context.getString(R.string.notif_premium_expiry_title),
                    body);
        } catch (Exception ignored) {
            // Parsing error — silently skip
        }
    }

    /**
     * Fires at most once per event id.
     */
    public static void checkEventConfirmed(Context context, int eventId, boolean prefEnabled) {
        if (!prefEnabled) return;
        if (!canPostNotifications(context)) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> notifiedIds = new HashSet<>(prefs.getStringSet(KEY_NOTIFIED_EVENTS, new HashSet<>()));
        String key = String.valueOf(eventId);
        if (notifiedIds.contains(key)) return;

        notifiedIds.add(key);
        prefs.edit().putStringSet(KEY_NOTIFIED_EVENTS, notifiedIds).apply();

        // Offsetting by event id gives each event its own notification, so a second confirmation
        // does not replace the first.
        post(context, ID_EVENT_CONFIRMED + eventId,
                context.getString(R.string.notif_event_confirmed_title),
                context.getString(R.string.notif_event_confirmed_text));
    }

    private static void post(Context context, int id, String title, String body) {
        // Re-creating a channel with the same id updates it and does not duplicate it, so calling
        // this before every post is fine.
        ensureChannel(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 or later.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The notification id doubles as the request code, so each notification keeps its own
        // PendingIntent and does not overwrite another's.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent, piFlags);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_navigation)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat.from(context).notify(id, n.build());
    }

    /** Returns true when notifications are enabled for the app. */
    public static boolean canPostNotifications(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
