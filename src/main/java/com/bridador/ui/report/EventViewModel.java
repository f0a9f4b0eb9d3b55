package com.bridador.ui.report;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bridador.api.BridaDorApi;
import com.bridador.data.local.AppDatabase;
import com.bridador.data.local.dao.UserDao;
import com.bridador.data.local.entity.EventEntity;
import com.bridador.data.local.entity.UserEntity;
import com.bridador.data.model.cloudinary.CloudinarySignatureResponse;
import com.bridador.data.model.event.CreateEventRequest;
import com.bridador.data.model.event.EventDto;
import com.bridador.data.remote.SignalREventClient;
import com.bridador.data.repository.EventRepository;
import com.bridador.ui.warning.SpeedWarningEngine;
import com.bridador.util.GeometryUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vn.vietmap.vietmapsdk.geometry.LatLng;

/**
 * ViewModel for road events, fed by SignalR pushes with a periodic sync fallback.
 *
 * <p>Event visibility rules:</p>
 * <ul>
 *   <li>isNavigating = true -> events along the route only</li>
 *   <li>isNavigating = false -> events on the user's current road segment</li>
 * </ul>
 */
public class EventViewModel extends ViewModel {

    private static final String TAG = "EventVM";
    private static final String PREFS_NAME    = "bridador_settings";
    private static final String KEY_ANONYMOUS = "pref_anonymous_reporting";

    // -- Soft-alert point-in-road radius (~40m) --
    private static final double NEARBY_ROAD_RADIUS_KM = 0.04;
    // -- Event sync radius (10km) --
    private static final double SYNC_RADIUS_KM = 10.0;
    // -- Event marker visibility radius (0.5km) for filtering synced events --
    private static final double MARKER_ROAD_RADIUS_KM = 0.5;
    // -- Move distance (km) that triggers a re-sync (500m) --
    private static final double RESYNC_THRESHOLD_KM = 0.5;
    // -- Speed threshold below which user is considered stationary (m/s) -> ~5.4 km/h --
    private static final float STATIONARY_SPEED_THRESHOLD_MS = 1.5f;
    // -- Periodic time-based re-sync interval (ms) --
    private static final long TIME_SYNC_INTERVAL_MS = 30_000L;
    // ------------------------------------------------------------------------
    private final EventRepository eventRepository;
    /**
     * Used here only to fetch the upload signature.
     */
    private final BridaDorApi api;
    /** All locally stored events, posted without road filtering. */
    public final MutableLiveData<List<EventEntity>> nearbyEvents               = new MutableLiveData<>();
    /** Events visible as map markers — filtered to the current road or MARKER_ROAD_RADIUS_KM (0.5km). */
    public final MutableLiveData<List<EventEntity>> markerEvents               = new MutableLiveData<>();

    /**
     * Events on the current route while navigating; null after clearRouteEvents.
     */
    public final MutableLiveData<List<EventEntity>> filteredRouteEvents        = new MutableLiveData<>();
    /** Result message for event submission (success + error) */
    public final MutableLiveData<String>            eventSubmitResult          = new MutableLiveData<>();
    /** The most urgent event the user must pay attention to (proximity/gaze pop-up) */
    public final MutableLiveData<EventEntity>       proximityEvent             = new MutableLiveData<>();
    /** Whether we're currently submitting */
    public final MutableLiveData<Boolean>           isSubmitting               = new MutableLiveData<>(false);
    // Speed warning engine used to snap events to road segments
    private volatile SpeedWarningEngine speedWarningEngine;

    // -- Volatile flags for background thread safety --
    private volatile boolean isNavigating = false;
    // Track current route polyline so SignalR push events can be re-filtered
    private volatile String currentRoutePolyline = null;
    // -- Smart sync state --
    private double lastEventSyncLat = 0.0;
    private double lastEventSyncLng = 0.0;
    /**
     * 0.0 here means no fix has been received yet.
     */
    private double lastKnownLat     = 0.0;
    private double lastKnownLng     = 0.0;
    private boolean isStationary    = false;

    // -- Periodic time-based re-sync when stationary & SignalR offline --
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // Syncs only when SignalR is down, the user is stationary and a fix exists. It
            // reschedules itself every time, so it runs until stopPolling or startPolling removes
            // it.
            if (!signalRClient.isConnected()
                    && isStationary && lastKnownLat != 0.0) {
                forceSyncEvents();
            }
            // Runs on the main looper, so sync state read here is set on the same thread as
            // location updates.
            syncHandler.postDelayed(this, TIME_SYNC_INTERVAL_MS);
        }
    };
    private final UserDao userDao;
    private final SignalREventClient signalRClient;
    private final EventProximityScanner proximityScanner;
    private final Application application;

    public EventViewModel(EventRepository eventRepository,
                          UserDao userDao,
                          BridaDorApi api,
                          SignalREventClient signalRClient,
                          EventProximityScanner proximityScanner,
                          Application application) {
        this.eventRepository = eventRepository;
        this.userDao = userDao;
        this.api = api;
        this.signalRClient       = signalRClient;
        this.proximityScanner    = proximityScanner;
        this.application         = application;
    }

    /**
     * Inject the speed warning engine reference so events can be snapped to road segments.
     */
    public void setSpeedWarningEngine(SpeedWarningEngine engine) {
        // Readers copy this into a local once, so a swap in the middle of a pass cannot mix two
        // engines.
        this.speedWarningEngine = engine;
    }

    public void setNavigating(boolean navigating) {
        isNavigating = navigating;
        // Proximity state is reset on every mode change, because candidates switch between the
        // route list and the road list.
        proximityScanner.reset();
        if (!navigating) {
            // Clearing the polyline makes later pushes fall through to road filtering instead of
            // route filtering.
            currentRoutePolyline = null;
            // Refreshes road markers right away when a fix is known; otherwise the next location
            // update triggers the sync.
            if (lastKnownLat != 0.0) reloadNearbyEvents(lastKnownLat, lastKnownLng);
        }
    }

    /**
     * Called continuously from location callback.
     * Records the latest position and re-syncs events on the first fix
     * or when moving while SignalR is offline.
     *
     * @param userLat  current latitude
     * @param userLng  current longitude
     * @param speedMs  speed in metres-per-second (from Location.getSpeed())
     */
    public void updateLocation(double userLat, double userLng, float speedMs) {
        lastKnownLat = userLat;
        lastKnownLng = userLng;

        // Consider user stationary if speed is very low
        isStationary = speedMs < STATIONARY_SPEED_THRESHOLD_MS;

        // A latitude of exactly 0.0 doubles as the "never synced" marker, so the first location
        // update after startPolling or reloadNearbyEvents always syncs.
        boolean isFirstSync = lastEventSyncLat == 0.0;
        // Only counts as offline while moving; the stationary, disconnected case is left to the
        // 30s timer, and while SignalR is connected the cell-changed callback drives moving
        // re-syncs.
        boolean isOffline = !isStationary && !signalRClient.isConnected();

        if (isFirstSync || isOffline) {
            checkAndResyncEvents(userLat, userLng);
        }
    }

    /**
     * Re-syncs nearby events if none were synced yet or the user moved beyond RESYNC_THRESHOLD_KM.
     */
    public void checkAndResyncEvents(double lat, double lng) {
        double moved = GeometryUtils.haversineKm(lat, lng, lastEventSyncLat, lastEventSyncLng);
        // On the first sync the distance to (0,0) is computed but ignored. Otherwise a move of 0.6
        // km from the anchor re-syncs and a move of 0.4 km does not.
        if (lastEventSyncLat == 0.0 || moved > RESYNC_THRESHOLD_KM) {
            // The anchor moves before the background sync starts, so location updates arriving
            // while it runs measure from the new point and do not queue duplicate syncs.
            lastEventSyncLat = lat;
            lastEventSyncLng = lng;
            AppDatabase.databaseWriteExecutor.execute(() -> {
                eventRepository.syncNearbyEventsBlocking(lat, lng, SYNC_RADIUS_KM);
                List<EventEntity> localEvents = eventRepository.getAllLocalEvents();
                Log.d(TAG, "checkAndResyncEvents: synced " + (localEvents != null ? localEvents.size() : 0) + " events");
                snapAndPostEvents(localEvents, lat, lng);
            });
        }
    }

    /**
     * Force a re-sync regardless of distance moved.
     * Called by the periodic timer when user is stationary and SignalR is offline.
     */
    private void forceSyncEvents() {
            // Anchors the next distance check at the current fix, whatever the last anchor was.
            // The background task uses this same fix, not the fields that fixes keep changing.
            final double lat = lastKnownLat;
            final double lng = lastKnownLng;
            lastEventSyncLat = lat;
            lastEventSyncLng = lng;
            AppDatabase.databaseWriteExecutor.execute(() -> {
                eventRepository.syncNearbyEventsBlocking(lat, lng, SYNC_RADIUS_KM);
                List<EventEntity> localEvents = eventRepository.getAllLocalEvents();
                Log.d(TAG, "forceSyncEvents (stationary timer): synced " + (localEvents != null ? localEvents.size() : 0) + " events");
                snapAndPostEvents(localEvents, lat, lng);
            });
        }

    /**
     * After a sync, snap each event to the nearest road segment
     * and only keep events that are within MARKER_ROAD_RADIUS_KM of the current road.
     */
    private void snapAndPostEvents(List<EventEntity> events, double userLat, double userLng) {
        // ── Snap each event to nearest road ──
        SpeedWarningEngine engine = speedWarningEngine;
        // Without an engine or with a null list, fall back to the distance filter;
        // filterByDistance turns null into an empty list.
        if (engine != null && events != null) {
            for (EventEntity ev : events) {
                int roadId = engine.snapToNearestRoad(ev.latitude, ev.longitude);
                // The snapped road id is written onto the shared entities, so the same objects
                // posted to nearbyEvents carry it too. Events left with id 0 never pass a road
                // filter.
                ev.roadSegmentId = roadId;
            }

            // ── Filter to current road using deduplicated road IDs ──
            List<Integer> nearbyRoadIds = engine.getNearbyRoadIds(userLat, userLng, MARKER_ROAD_RADIUS_KM);
            // An empty id list would drop every event, so fall back to the distance filter instead
            // of posting an empty marker list.
            if (!nearbyRoadIds.isEmpty()) {
                Set<Integer> roadIdSet = new HashSet<>(nearbyRoadIds);
                List<EventEntity> filtered = new ArrayList<>();
                for (EventEntity ev : events) {
                    if (ev.roadSegmentId != 0 && roadIdSet.contains(ev.roadSegmentId)) {
                        filtered.add(ev);
                    }
                }
                markerEvents.postValue(filtered);
            } else {
                // Fallback: no nearby road IDs — use distance-based filter
                markerEvents.postValue(filterByDistance(events, userLat, userLng));
            }
        } else {
            // No road data — use distance-based filter
            markerEvents.postValue(filterByDistance(events, userLat, userLng));
        }

        // nearbyEvents = full local list
        nearbyEvents.postValue(events);
    }

    /**
     * Distance-only filter.
     * Keeps events within MARKER_ROAD_RADIUS_KM of the user.
     */
    private List<EventEntity> filterByDistance(List<EventEntity> events,
                                               double userLat, double userLng) {
        if (events == null) return new ArrayList<>();
        List<EventEntity> nearby = new ArrayList<>();
        for (EventEntity ev : events) {
            double dist = GeometryUtils.haversineKm(userLat, userLng, ev.latitude, ev.longitude);
            // The boundary is inclusive: an event exactly 0.5 km away is kept.
            if (dist <= MARKER_ROAD_RADIUS_KM) {
                nearby.add(ev);
            }
        }
        return nearby;
    }

    /**
     * Start the SignalR push pipeline + periodic time-sync fallback.
     * If a GPS fix is already known, performs an immediate sync
     * so events along the current road appear right away.
     */
    public void startPolling() {
        // Removing first keeps a second startPolling call from running two timers at once.
        syncHandler.removeCallbacks(timeSyncRunnable);

        // Reset sync state so the first location update triggers a fresh sync
        lastEventSyncLat = 0.0;
        lastEventSyncLng = 0.0;

        // forceSyncEvents also sets the sync anchor, so the next location update is distance-gated
        // from here instead of counting as a first sync.
        if (lastKnownLat != 0.0) {
            // We already have a GPS fix — sync immediately
            forceSyncEvents();
        }

        // Created and updated pushes share one upsert path.
        signalRClient.setListener(new SignalREventClient.EventPushListener() {
            @Override public void onEventCreated(EventDto event) { handlePushedEvent(event); }
            @Override public void onEventUpdated(EventDto event) { handlePushedEvent(event); }
        });
        // Re-syncs around the cell's coordinates, not the user's. It still needs a move of more
        // than 0.5 km from the last anchor.
        signalRClient.setCellChangedListener((cellLat, cellLng) -> {
            checkAndResyncEvents(cellLat, cellLng);
        });
        signalRClient.connect();

        // Start periodic time-based fallback (every 30s)
        syncHandler.postDelayed(timeSyncRunnable, TIME_SYNC_INTERVAL_MS);
    }

    /**
     * Listeners are cleared before disconnecting, so no push or cell change reaches this ViewModel
     * afterwards.
     */
    public void stopPolling() {
        syncHandler.removeCallbacks(timeSyncRunnable);
        signalRClient.setListener(null);
        signalRClient.setCellChangedListener(null);
        signalRClient.disconnect();
    }

    private void handlePushedEvent(EventDto remote) {
        Log.d(TAG, "SignalR push received: id=" + remote.id + " type=" + remote.eventType + " active=" + remote.isActive);
        AppDatabase.databaseWriteExecutor.execute(() -> {
            EventEntity entity = new EventEntity(
                    remote.id, remote.reporterId, remote.eventType,
                    remote.description, remote.latitude, remote.longitude,
                    remote.isActive, remote.createdAt,
                    remote.confirmCount, remote.incorrectCount,
                    remote.trustScore, remote.pictureUrls);

            eventRepository.upsertEvent(entity);
            List<EventEntity> allEvents = eventRepository.getAllLocalEvents();

            // Re-filter route events when SignalR pushes new data
            String routePolyline = currentRoutePolyline;
            // The polyline is read once into a local. It is checked again after filtering because
            // navigation may end while the filter runs; in that case the route result is dropped
            // and the road filter is used.
            if (routePolyline != null) {
                List<EventEntity> filtered =
                        GeometryUtils.filterEventsOnRoute(allEvents, routePolyline);
                // Only update if still in navigation (user hasn't left nav)
                if (currentRoutePolyline != null) {
                    filteredRouteEvents.postValue(filtered);
                    return;
                }
            }
            // Not navigating: snap and filter to current road
            double userLat = lastKnownLat != 0.0 ? lastKnownLat : remote.latitude;
            double userLng = lastKnownLng != 0.0 ? lastKnownLng : remote.longitude;
            snapAndPostEvents(allEvents, userLat, userLng);
        });
    }

    public void reloadNearbyEvents(double lat, double lng) {
        // Trigger a full re-sync
        lastEventSyncLat = 0.0;  // Reset so it forces a fetch
        // With the anchor reset, this syncs no matter how far the user has moved.
        checkAndResyncEvents(lat, lng);
    }

    // ==================== Proximity / Gaze Detection ====================

    /**
     * Picks the candidate events for the current mode (route events while navigating,
     * road-filtered marker events otherwise) and runs the proximity scanner on them.
     *
     * @param userLatitude  current map latitude
     * @param userLongitude current map longitude
     * @param bearing       compass heading (0-360 degrees)
     */
    public void scanForNearbyEvent(double userLatitude, double userLongitude, float bearing) {
        // -- Choose by navigation state --
        List<EventEntity> candidates;
        if (isNavigating) {
            candidates = filteredRouteEvents.getValue();
        } else {
            candidates = markerEvents.getValue();

            // Ensure events are still on the current road (using NEARBY_ROAD_RADIUS_KM)
            // markerEvents may become stale if user drives to a different road
            SpeedWarningEngine engine = speedWarningEngine;
            if (engine != null && candidates != null) {
                // Uses the 40m radius, not the 0.5km marker radius, because markerEvents is only
                // refreshed on sync and can still hold a road the user has left. With no road ids
                // nearby, no event survives and no pop-up is chosen.
                List<Integer> currentRoadIds = engine.getNearbyRoadIds(userLatitude, userLongitude, NEARBY_ROAD_RADIUS_KM);
                Set<Integer> roadIdSet = new HashSet<>(currentRoadIds);
                List<EventEntity> stillOnRoad = new ArrayList<>();
                for (EventEntity ev : candidates) {
                    if (ev.roadSegmentId != 0 && roadIdSet.contains(ev.roadSegmentId)) {
                        stillOnRoad.add(ev);
                    }
                }
                candidates = stillOnRoad;
            }
        }
        EventProximityScanner.ScanResult result =
                proximityScanner.scan(userLatitude, userLongitude, bearing, candidates, System.currentTimeMillis());
        // Posted on every scan, so observers always get the latest pick.
        proximityEvent.postValue(result.activeEvent);
    }
    // ==================== Submit Event ====================

    public void submitEvent(int eventType, String description,
                            double lat, double lng) {
        submitEvent(eventType, description, null, lat, lng);
    }

    public void submitEvent(int eventType, String description,
                            List<String> pictureUrls,
                            double lat, double lng) {
        isSubmitting.postValue(true);
        AppDatabase.databaseWriteExecutor.execute(() -> {
            // Preferences and the user are read on the executor, off the main thread.
            boolean anonymous = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_ANONYMOUS, false);
            UserEntity user = userDao.getUserSync();
            // Anonymous reports are sent without a reporter id
            int reporterId = user != null && !anonymous ? user.getId() : 0;
            // The anonymous flag is sent along with the zeroed reporter id.
            CreateEventRequest request = new CreateEventRequest(reporterId, eventType, description,
                    pictureUrls, lat, lng, anonymous);
            eventRepository.createEvent(request, new EventRepository.CreateCallback() {
                @Override
                public void onSuccess(EventDto event) {
                    isSubmitting.postValue(false);
                    eventSubmitResult.postValue("Báo cáo thành công!");
                    // The created event goes through the same upsert and re-filter path as a push,
                    // so it can show before the server push arrives.
                    handlePushedEvent(event);
                }
                @Override
                public void onDuplicate(EventDto existing) {
                    isSubmitting.postValue(false);
                    eventSubmitResult.postValue("Đã có người báo sự việc này, bạn đã xác nhận!");
                    // On a duplicate, the existing event is stored and shown as if it had been
                    // pushed.
                    handlePushedEvent(existing);
                }
                @Override
                public void onRateLimited() {
                    isSubmitting.postValue(false);
                    eventSubmitResult.postValue("Bạn đã báo cáo quá nhiều. Vui lòng chờ vài phút.");
                }
                @Override
                public void onError(String message) {
                    isSubmitting.postValue(false);
                    // The network sentinel is passed through unchanged so observers can tell it
                    // apart; every other error gets a prefix.
                    if ("__network_error__".equals(message)) {
                        eventSubmitResult.postValue("__network_error__");
                    } else {
                        eventSubmitResult.postValue("Lỗi: " + message);
                    }
                }
            });
        });
    }

    // -- Report WITH photos: upload to Cloudinary first, then create the event with the URLs --
    public void submitEventWithPhotos(int eventType, String description,
                                      List<Uri> imageUris, ContentResolver contentResolver,
                                      double lat, double lng) {
        // Without images this becomes a plain submit with null picture URLs.
        if (imageUris == null || imageUris.isEmpty()) {
            submitEvent(eventType, description, lat, lng);
            return;
        }
        isSubmitting.postValue(true);

        AppDatabase.databaseWriteExecutor.execute(() -> {
            try {
                // Get Cloudinary signature from backend
                retrofit2.Response<CloudinarySignatureResponse> sigResp =
                        api.getCloudinarySignature("bridador_events").execute();
                // One signature is fetched and reused for every image in the batch. On failure,
                // nothing is uploaded.
                if (!sigResp.isSuccessful() || sigResp.body() == null) {
                    isSubmitting.postValue(false);
                    eventSubmitResult.postValue("Lỗi lấy chữ ký upload");
                    return;
                }
                CloudinarySignatureResponse sig = sigResp.body();

                // Upload each image to Cloudinary
                // The upload endpoint is built from the cloud name returned by the backend.
                String uploadUrl = System.getProperty("bridador.upload.url", "https://api.cloudinary.com/") + "v1_1/" + sig.cloudName + "/image/upload";
                okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();

                List<String> uploadedUrls = new ArrayList<>();
                int total = imageUris.size();
                Log.d(TAG, "Starting upload of " + total + " photo(s) to Cloudinary...");

                // Uploads run one after another. The first failure returns with no event created,
                // and images already uploaded are not removed.
                for (int seq = 0; seq < total; seq++) {
                    Uri uri = imageUris.get(seq);
                    Log.d(TAG, "Processing photo " + (seq + 1) + "/" + total + " (URI: " + uri + ")");
                    
                    try (InputStream is = contentResolver.openInputStream(uri)) {
                        // Thrown here, or by the JSON parse below, the exception reaches the outer
                        // catch, which resets isSubmitting and posts the message.
                        if (is == null) throw new Exception("Cannot open image " + uri);
                        byte[] bytes = readAllBytes(is);

                        okhttp3.RequestBody fileBody = okhttp3.RequestBody.create(bytes,
                                okhttp3.MediaType.parse("image/*"));
                        okhttp3.MultipartBody multipart = new okhttp3.MultipartBody.Builder()
                                .setType(okhttp3.MultipartBody.FORM)
                                .addFormDataPart("file", "event_photo_" + System.currentTimeMillis() + ".jpg", fileBody)
                                .addFormDataPart("api_key", sig.apiKey)
                                .addFormDataPart("timestamp", String.valueOf(sig.timestamp))
                                .addFormDataPart("signature", sig.signature)
                                .addFormDataPart("folder", sig.folder)
                                .build();

                        okhttp3.Request req = new okhttp3.Request.Builder()
                                .url(uploadUrl)
                                .post(multipart)
                                .build();

                        Log.d(TAG, "Sending upload request for photo " + (seq + 1) + "...");
                        okhttp3.Response resp = httpClient.newCall(req).execute();
                        String respBody = resp.body() != null ? resp.body().string() : "";
                        if (resp.isSuccessful()) {
                            org.json.JSONObject json = new org.json.JSONObject(respBody);
                            // getString throws if the response has no secure_url, which also ends
                            // in the outer catch.
                            String secureUrl = json.getString("secure_url");
                            Log.d(TAG, "Photo " + (seq + 1) + " uploaded successfully: " + secureUrl);
                            uploadedUrls.add(secureUrl);
                        } else {
                            Log.e(TAG, "Photo " + (seq + 1) + " upload failed — HTTP " + resp.code()
                                    + " | body: " + respBody);
                            isSubmitting.postValue(false);
                            eventSubmitResult.postValue("Lỗi tải lên ảnh thứ " + (seq + 1)
                                    + " (Mã: " + resp.code() + ")");
                            return;
                        }
                    }
                }

                // Create the event with photo URLs
                Log.d(TAG, "All " + total + " photo(s) uploaded. Creating event...");
                boolean anonymous = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getBoolean(KEY_ANONYMOUS, false);
                UserEntity user = userDao.getUserSync();
                int reporterId = user != null && !anonymous ? user.getId() : 0;
                CreateEventRequest request = new CreateEventRequest(reporterId, eventType, description,
                        uploadedUrls, lat, lng, anonymous);
                eventRepository.createEvent(request, new EventRepository.CreateCallback() {
                            @Override public void onSuccess(EventDto event) {
                                isSubmitting.postValue(false);
                                eventSubmitResult.postValue("Báo cáo thành công!");
                                handlePushedEvent(event);
                            }
                            @Override public void onDuplicate(EventDto existing) {
                                isSubmitting.postValue(false);
                                eventSubmitResult.postValue("Đã có người báo sự việc này, bạn đã xác nhận!");
                                handlePushedEvent(existing);
                            }
                            @Override public void onRateLimited() {
                                isSubmitting.postValue(false);
                                eventSubmitResult.postValue("Bạn đã báo cáo quá nhiều. Vui lòng chờ vài phút.");
                            }
                            @Override public void onError(String msg) {
                                isSubmitting.postValue(false);
                                if ("__network_error__".equals(msg)) {
                                    eventSubmitResult.postValue("__network_error__");
                                } else {
                                    eventSubmitResult.postValue("Lỗi: " + msg);
                                }
                            }
                        });
            } catch (Exception e) {
                // Every failure inside the upload flow ends here, so isSubmitting never stays true
                // after an exception.
                Log.e(TAG, "submitEventWithPhotos error", e);
                isSubmitting.postValue(false);
                eventSubmitResult.postValue("Lỗi: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the whole image into memory in 8 KB chunks before building the request body.
     */
    private byte[] readAllBytes(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf, 0, buf.length)) != -1) bos.write(buf, 0, n);
        bos.flush();
        return bos.toByteArray();
    }

    // ==================== Route Filtering ====================

    /**
     * @param userLat          current latitude, used as sync centre when route bounds are unavailable
     * @param encodedPolyline  encoded route polyline
     */
    public void computeRouteEvents(double userLat, double userLng, String encodedPolyline) {
        // Store polyline so SignalR pushes can re-filter in real-time
        currentRoutePolyline = encodedPolyline;

        // The polyline is stored before this task runs, so pushes that arrive during the sync are
        // already route-filtered.
        AppDatabase.databaseWriteExecutor.execute(() -> {
            // Route bounds give a centre and radius covering the whole route; null bounds fall
            // back to 10km around the user.
            GeometryUtils.RouteBounds bb = GeometryUtils.computeRouteBounds(encodedPolyline);
            if (bb != null) {
                // Sync IS guaranteed to complete before the filter reads local DB
                eventRepository.syncNearbyEventsBlocking(bb.centerLat, bb.centerLng, bb.radiusKm);
            } else {
                // Fallback: use user position
                eventRepository.syncNearbyEventsBlocking(userLat, userLng, SYNC_RADIUS_KM);
            }
            List<EventEntity> events = eventRepository.getAllLocalEvents();
            Log.d(TAG, "computeRouteEvents: local events from Room = " + (events != null ? events.size() : 0));

            List<EventEntity> filtered = GeometryUtils.filterEventsOnRoute(events, encodedPolyline);
            Log.d(TAG, "computeRouteEvents: events on route after filter = " + (filtered != null ? filtered.size() : 0));
            // Dropped when the route was closed or replaced while the sync ran.
            if (encodedPolyline.equals(currentRoutePolyline)) filteredRouteEvents.postValue(filtered);
        });
    }

    /**
     * Clear cached route events and the route polyline reference when navigation stops.
     */
    public void clearRouteEvents() {
        // After this, scanForNearbyEvent gets null candidates while still in navigating mode.
        currentRoutePolyline = null;
        filteredRouteEvents.postValue(null);
        // The route's sync replaced the stored events with the route's, so the nearby ones come back.
        if (lastKnownLat != 0.0) reloadNearbyEvents(lastKnownLat, lastKnownLng);
    }

    // ==================== SignalR Route Subscription ====================

    /**
     * Subscribe to live push updates for events along the navigation route.
     * Downsamples the polyline to roughly one point per km of route
     * so we don't spam the SignalR hub with thousands of coordinates.
     *
     * @param encodedRoutePolyline encoded route polyline
     */
    public void subscribeToRoute(String encodedRoutePolyline) {
        List<LatLng> polyline = GeometryUtils.decodePolyline(encodedRoutePolyline);
        // An empty polyline subscribes to nothing.
        if (polyline.isEmpty()) return;

        List<double[]> sampled = new ArrayList<>();
        // Always include first point
        sampled.add(new double[]{polyline.get(0).getLatitude(), polyline.get(0).getLongitude()});

        // Walk the polyline; emit a sample every ~1km of route length
        double accumulatedKm = 0.0;
        // Distances are summed along the route, not measured straight from the last sample.
        for (int i = 1; i < polyline.size(); i++) {
            LatLng prev = polyline.get(i - 1);
            LatLng curr = polyline.get(i);
            accumulatedKm += GeometryUtils.haversineKm(
                    prev.getLatitude(), prev.getLongitude(),
                    curr.getLatitude(), curr.getLongitude());

            // The overshoot is discarded on reset, so samples are at least 1km apart. For example,
            // segments of 0.4, 0.4 and 0.3 km reach 1.1 km and sample the third point, then the
            // count starts again from 0.
            if (accumulatedKm >= 1.0) { // every ~1km
                sampled.add(new double[]{curr.getLatitude(), curr.getLongitude()});
                accumulatedKm = 0.0;
            }
        }

        // Always include last point
        LatLng last = polyline.get(polyline.size() - 1);
        // When the final segment itself triggered a sample, the last point is sent twice; a
        // one-point polyline also sends its point twice.
        sampled.add(new double[]{last.getLatitude(), last.getLongitude()});

        Log.d(TAG, "subscribeToRoute: " + sampled.size() + " sampled points for " + polyline.size() + " polyline points");
        signalRClient.subscribeToRoute(sampled);
    }

    /**
     * Unsubscribe from route-based live push updates.
     */
    public void unsubscribeFromRoute() {
        signalRClient.unsubscribeFromRoute();
    }

    // ==================== Confirm / Incorrect / Flag ====================

    public void confirmEvent(int eventId) {
        // Mark as interacted so the pop-up won't re-appear
        proximityScanner.markEventInteracted(eventId);
        eventRepository.confirmEvent(eventId, new EventRepository.CreateCallback() {
            @Override public void onSuccess(EventDto e) { eventSubmitResult.postValue("Đã xác nhận sự cố!"); }
            @Override public void onError(String message) { eventSubmitResult.postValue("Lỗi: " + message); }
        });
    }

    public void markEventIncorrect(int eventId) {
        // Mark as interacted so the pop-up won't re-appear
        proximityScanner.markEventInteracted(eventId);
        eventRepository.markEventIncorrect(eventId, new EventRepository.CreateCallback() {
            @Override public void onSuccess(EventDto e) { eventSubmitResult.postValue("Đã đánh dấu sai!"); }
            @Override public void onError(String message) { eventSubmitResult.postValue("Lỗi: " + message); }
        });
    }

    public void flagEvent(int eventId) {
        // Flagging does not mark the event as interacted, so its pop-up can still appear.
        eventRepository.flagEvent(eventId, new EventRepository.SimpleCallback() {
            @Override public void onSuccess() { eventSubmitResult.postValue("Đã báo cáo nội dung không phù hợp!"); }
            @Override public void onError(String msg) { eventSubmitResult.postValue("Lỗi: " + msg); }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops the timer and socket so neither outlives the ViewModel.
        stopPolling();
        proximityScanner.reset();
    }
}
