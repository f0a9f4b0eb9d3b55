/*
 * Keeps a SignalR hub connection that pushes event creations and updates, subscribed to geohash
 * cells around the user and along an active route. Callers set the area through updateSubscription
 * and the route through subscribeToRoute, and both feed reconcile. Reconcile diffs the union of
 * area and route cells against the cells already sent to the server and sends only the changes.
 * That sent-cells record is cleared whenever a connection starts or closes, so each successful
 * start resends the full desired set. Involuntary closes schedule retries until a start succeeds
 * or disconnect() is called. Cell state is guarded by the instance monitor, while the listeners
 * are volatile and read without it.
 */
package com.bridador.data.remote;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.bridador.data.model.event.EventDto;
import com.bridador.util.GeohashHelper;
import com.bridador.util.TokenManager;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SignalREventClient {

    private static final String TAG = "SignalREventClient";
    /**
     * Fixed delay between retry attempts, with no backoff and no retry limit.
     */
    private static final long RECONNECT_DELAY_MS = 3000L;

    private final HubConnection hubConnection;
    private final ObjectMapper jacksonMapper = new ObjectMapper();
    private final Gson gson = new Gson();
    private volatile EventPushListener listener;
    private volatile OnCellChangedListener cellChangedListener;

    /**
     * Cells covering the area around the latest applied position. The set is replaced whole when
     * the position moves into a new cell.
     */
    private final Set<String> areaCells = new HashSet<>();
    private final Set<String> routeCells = new HashSet<>();
    /**
     * Client-side record of what has been sent, used as the baseline reconcile diffs against. It
     * is not a confirmed server state.
     */
    private final Set<String> serverSubscribedCells = new HashSet<>();
    private String areaAnchorCell = "";
    /**
     * Holds a copy of the caller's list. It is read only by the null check in
     * unsubscribeFromRouteInternal.
     */
    private List<double[]> activeRouteSampledPoints = null;
    /**
     * Set by disconnect() and cleared by connect(). The close handler and the retry path read it
     * under the monitor to decide whether to reconnect.
     */
    private boolean intentionalDisconnect = false;

    // ── Push listener ────────────────────────────────────────────────────────

    public interface EventPushListener {
        void onEventCreated(EventDto event);
        void onEventUpdated(EventDto event);
    }

    public void setListener(EventPushListener listener) {
        this.listener = listener;
    }

    /** Called when the subscribed area cell changes — fires before subscription update. */
    public interface OnCellChangedListener {
        void onCellChanged(double lat, double lng);
    }

    public void setCellChangedListener(OnCellChangedListener listener) {
        this.cellChangedListener = listener;
    }

    // ── Construction ─────────────────────────────────────────────────────────

    public SignalREventClient(String baseUrl, TokenManager tokenManager) {
        String hubUrl = baseUrl.replaceAll("/+$", "") + "/hubs/events";

        // The token provider is a deferred Single, so the token is read from the store when the
        // connection starts, not once at construction.
        hubConnection = HubConnectionBuilder
                .create(hubUrl)
                .withAccessTokenProvider(Single.fromCallable(tokenManager::getAccessToken))
                .build();

        // Payloads arrive as raw objects and are converted to EventDto in dispatchEvent.
        hubConnection.on("OnEventCreated", o -> dispatchEvent(o, true), Object.class);
        hubConnection.on("OnEventUpdated", o -> dispatchEvent(o, false), Object.class);

        hubConnection.onClosed(e -> {
            if (e != null) {
                Log.w(TAG, "Connection closed with error", e);
            } else {
                Log.d(TAG, "Connection closed cleanly");
            }
            boolean stayDown;
            synchronized (SignalREventClient.this) {
                // Clearing the record makes the next reconcile after a restart send every desired
                // cell again.
                serverSubscribedCells.clear();
                stayDown = intentionalDisconnect;
            }
            // Only auto-reconnect for involuntary drops; disconnect() sets this flag first
            // so that a cancellation-triggered onClosed does not fight disconnect().
            if (!stayDown) scheduleReconnect();
        });
    }

    /**
     * Opens the SignalR connection.  No-op if already connected.
     */
    public synchronized void connect() {
        intentionalDisconnect = false;
        // Only the CONNECTED state short-circuits. Any other state goes on to start().
        if (hubConnection.getConnectionState() == HubConnectionState.CONNECTED) {
            return;
        }
        serverSubscribedCells.clear();
        // The start completes on the hub's receive thread, which holds the hub's lock meanwhile.
        // The callback waits for this client's lock, whose holder may be waiting for the hub's
        // (a send in reconcile), so the callback runs on another thread.
        hubConnection.start()
                .observeOn(Schedulers.io())
                .subscribe(
                        () -> {
                            Log.d(TAG, "SignalR connected");
                            synchronized (SignalREventClient.this) {
                                // Reconcile needs the monitor because it reads and writes the cell
                                // sets shared with updateSubscription and the route methods.
                                reconcile();
                            }
                        },
                        e -> Log.e(TAG, "SignalR connect failed", e)
                );
    }

    /**
     * Disconnects from the hub; pending reconnect attempts see the flag and stop.
     */
    public synchronized void disconnect() {
        // The cell sets are not cleared here, so a later connect resubscribes the same area and
        // route.
        intentionalDisconnect = true;
        hubConnection.stop()
                .subscribe(
                        () -> Log.d(TAG, "SignalR disconnected"),
                        e -> Log.e(TAG, "SignalR disconnect error", e)
                );
    }

    private void scheduleReconnect() {
        // The timer fires on an RxJava computation thread, after which attemptReconnect takes the
        // monitor.
        Completable.timer(RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS)
                .subscribe(
                        this::attemptReconnect,
                        e -> Log.e(TAG, "reconnect timer error", e)
                );
    }

    private synchronized void attemptReconnect() {
        // Both checks run under the monitor. A disconnect, or a connection that is already up or
        // starting between scheduling and firing, cancels this attempt.
        if (intentionalDisconnect) return;
        if (hubConnection.getConnectionState() != HubConnectionState.DISCONNECTED) return;
        Log.d(TAG, "Reconnecting...");
        serverSubscribedCells.clear();
        hubConnection.start()
                .observeOn(Schedulers.io())
                .subscribe(
                        () -> {
                            Log.d(TAG, "SignalR reconnected");
                            synchronized (SignalREventClient.this) {
                                reconcile();
                            }
                        },
                        e -> {
                            Log.e(TAG, "SignalR reconnect failed", e);
                            boolean stayDown;
                            synchronized (SignalREventClient.this) {
                                stayDown = intentionalDisconnect;
                            }
                            // A failed start chains another timer, so attempts repeat every three
                            // seconds for as long as starts keep failing.
                            if (!stayDown) scheduleReconnect();
                        }
                );
    }

    /**
     * Reads hub state without the monitor, so the answer can change right after it returns.
     */
    public boolean isConnected() {
        return hubConnection.getConnectionState() == HubConnectionState.CONNECTED;
    }

    public synchronized void updateSubscription(double lat, double lng) {
        String newCell = GeohashHelper.encode(lat, lng);
        Log.d(TAG, "User position: lat=" + lat + " lng=" + lng + " cell=" + newCell);

        // The area is keyed by the geohash cell of the position. Moves within the same cell return
        // here without notifying the listener or touching subscriptions.
        if (newCell.equals(areaAnchorCell)) return;

        OnCellChangedListener cb = cellChangedListener;
        // The listener runs on the caller's thread with this client's monitor held, before the new
        // cells are computed.
        if (cb != null) cb.onCellChanged(lat, lng);

        areaCells.clear();
        // The previous area is replaced entirely. Cells the route still needs stay subscribed
        // because reconcile works on the union.
        areaCells.addAll(GeohashHelper.getCellsForArea(lat, lng));
        areaAnchorCell = newCell;

        // When not connected, reconcile sends nothing, and the new cells wait in areaCells until
        // the next successful start.
        reconcile();
        Log.d(TAG, "Area moved to cell " + newCell + " areaCells=" + areaCells);
    }

    // ── Public: Route subscriptions ──────────────────────────────────────────

    public synchronized void subscribeToRoute(List<double[]> sampledPoints) {
        // A null or empty list is treated as clearing the route.
        if (sampledPoints == null || sampledPoints.isEmpty()) {
            unsubscribeFromRouteInternal();
            return;
        }
        activeRouteSampledPoints = new ArrayList<>(sampledPoints);
        Set<String> newRouteCells = new HashSet<>();
        // Each sample adds its own area cells, with point[0] passed as latitude and point[1] as
        // longitude. Overlaps between neighbouring samples collapse in the set.
        for (double[] point : sampledPoints) {
            newRouteCells.addAll(GeohashHelper.getCellsForArea(point[0], point[1]));
        }
        routeCells.clear();
        routeCells.addAll(newRouteCells);
        reconcile();
        Log.d(TAG, "Route subscription set: " + routeCells.size() + " cells");
    }

    public synchronized void unsubscribeFromRoute() {
        unsubscribeFromRouteInternal();
    }

    private void unsubscribeFromRouteInternal() {
        // Returns early when no route is set, so repeated clears send nothing.
        if (routeCells.isEmpty() && activeRouteSampledPoints == null) return;
        activeRouteSampledPoints = null;
        routeCells.clear();
        reconcile();
        Log.d(TAG, "Route subscription cleared");
    }

    private void reconcile() {
        // Nothing is sent while not connected and the record is left as is. A later start clears
        // it and resends everything.
        if (hubConnection.getConnectionState() != HubConnectionState.CONNECTED) return;

        Set<String> desired = new HashSet<>(areaCells);
        desired.addAll(routeCells);

        // Diff the desired cells against what the server already has.
        Set<String> toSubscribe = new HashSet<>(desired);
        // For desired {a,b,c} and sent {b,d}, toSubscribe becomes {a,c} and toRemove becomes {d}.
        toSubscribe.removeAll(serverSubscribedCells);
        Set<String> toRemove = new HashSet<>(serverSubscribedCells);
        toRemove.removeAll(desired);

        // Removals are sent before additions. Sends are not awaited, so the record is updated as
        // soon as each call is issued.
        if (!toRemove.isEmpty()) {
            String[] arr = toRemove.toArray(new String[0]);
            // The cast passes the array as one argument instead of spreading its elements over the
            // varargs parameter.
            hubConnection.send("UnsubscribeFromCells", (Object) arr);
            serverSubscribedCells.removeAll(toRemove);
            Log.d(TAG, "Unsubscribed " + arr.length + " cells");
        }

        if (!toSubscribe.isEmpty()) {
            String[] arr = toSubscribe.toArray(new String[0]);
            hubConnection.send("SubscribeToCells", (Object) arr);
            serverSubscribedCells.addAll(toSubscribe);
            Log.d(TAG, "Subscribed " + arr.length + " cells");
        }
    }

    // ── Event dispatch ────────────────────────────────────────────────────────

    /**
     * Converts the raw server object to JSON with Jackson, parses it into EventDto
     * with Gson, then hands off to the listener.
     */
    private void dispatchEvent(Object raw, boolean isCreated) {
        Log.d(TAG, "dispatchEvent called: isCreated=" + isCreated + " obj=" + raw);
        EventPushListener l = listener;
        // With no listener the payload is dropped, not queued, so events arriving before
        // setListener are lost.
        if (l == null) {
            Log.w(TAG, "dispatchEvent: listener is null, dropping event");
            return;
        }
        // Parse errors and exceptions thrown by the listener are both caught and logged here, so
        // neither propagates out of the hub callback.
        try {
            String json = jacksonMapper.writeValueAsString(raw);
            Log.d(TAG, "dispatchEvent JSON: " + json);
            EventDto dto = gson.fromJson(json, EventDto.class);
            if (isCreated) {
                l.onEventCreated(dto);
            } else {
                l.onEventUpdated(dto);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse SignalR event payload", e);
        }
    }
}
