package com.bridador.ui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.geojson.Point;
import com.bridador.R;
import com.bridador.util.NetworkErrorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vn.vietmap.services.android.navigation.ui.v5.route.NavigationMapRoute;
import vn.vietmap.services.android.navigation.v5.milestone.MilestoneEventListener;
import vn.vietmap.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import vn.vietmap.services.android.navigation.v5.navigation.NavigationRoute;
import vn.vietmap.services.android.navigation.v5.navigation.VietmapNavigation;
import vn.vietmap.services.android.navigation.v5.navigation.VietmapNavigationOptions;
import vn.vietmap.services.android.navigation.v5.offroute.OffRouteListener;
import vn.vietmap.services.android.navigation.v5.route.FasterRouteListener;
import vn.vietmap.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import vn.vietmap.services.android.navigation.v5.routeprogress.RouteProgress;
import vn.vietmap.services.android.navigation.v5.snap.SnapToRoute;
import vn.vietmap.vietmapsdk.camera.CameraPosition;
import vn.vietmap.vietmapsdk.camera.CameraUpdate;
import vn.vietmap.vietmapsdk.camera.CameraUpdateFactory;
import vn.vietmap.vietmapsdk.geometry.LatLng;
import vn.vietmap.vietmapsdk.geometry.LatLngBounds;
import vn.vietmap.vietmapsdk.location.LocationComponent;
import vn.vietmap.vietmapsdk.location.engine.LocationEngine;
import vn.vietmap.vietmapsdk.maps.MapView;
import vn.vietmap.vietmapsdk.maps.VietMapGL;
import vn.vietmap.vietmapsdk.style.layers.Layer;
import vn.vietmap.vietmapsdk.style.layers.PropertyFactory;

/**
 * Helper class quản lý turn-by-turn navigation với Vietmap Navigation SDK v5.
 *
 * Features:
 *  • Vẽ route polyline từ DirectionsRoute (NavigationMapRoute)
 *  • Camera follow GPS khi đang navigate (LocationComponent tracking)
 *  • Progress, off-route & arrival callbacks
 *  • TTS voice guidance bằng Android TextToSpeech
 *  • SnapEngine snap GPS về geometry của route
 */
public class NavigationHelper {

    private static final String TAG = "NavigationHelper";

    // ── Callbacks cho Activity xử lý UI ──────────────────────────────────

    public interface NavigationCallback {
        /** Route đã fetch xong. */
        void onRouteReady(DirectionsRoute route, double distanceKm, double durationMin);
        /** Fetch route lỗi. */
        void onRouteFetchFailed(String error);
        /** Navigation đã start. */
        void onNavigationStarted();
        /** Navigation đã stop. */
        void onNavigationStopped();
        /** Progress update lúc đang navigate. */
        void onProgressUpdate(RouteProgress progress);
        /** Người dùng đã đến nơi. */
        void onArrival();
        /** Người dùng đi lệch route. */
        void onOffRoute();
    }

    // ── State ─────────────────────────────────────────────────────────────

    private MapView mapView;
    private VietMapGL vietMapGL;
    private LocationEngine locationEngine;
    private VietmapNavigation navigation;
    private NavigationMapRoute navigationMapRoute;
    private String apiKey;
    private NavigationCallback callback;
    private DirectionsRoute currentRoute;
    private boolean isRunning = false;
    private boolean arrivedFired = false;
    /** Counts clearRoute calls: the answer to a fetch made before the latest one is dropped. */
    private int routeClears = 0;

    /** Snap engine: snap GPS về geometry của route. */
    private final SnapToRoute snapEngine = new SnapToRoute();

    // ── Public setter ─────────────────────────────────────────────────────

    public void setCallback(NavigationCallback callback) {
        this.callback = callback;
    }

    // ── Init ──────────────────────────────────────────────────────────────

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private static final String PREFS_NAME    = "bridador_settings";
    private static final String KEY_VOICE_VOLUME = "pref_voice_volume";
    private static final String KEY_VOICE_LANG   = "pref_voice_lang";

    // TTS phát riêng bằng Android TextToSpeech
    private TextToSpeech tts;

    // Volume giọng dẫn (0.0–1.0)
    private volatile float voiceVolume = 1.0f;

    // Context dùng để tra cứu string resource (locale-aware qua pref_voice_lang)
    private volatile Context voiceContext;

    /**
     * Khởi tạo navigation helper.
     * @param mapView     MapView gốc của Activity
     * @param vietMapGL   VietMapGL đã sẵn sàng (sau getMapAsync)
     * @param locationEngine Engine GPS
     * @param apiKey      API key Vietmap
     * @param context     Context (dùng để đọc SharedPreferences và tạo TTS)
     */
    public void init(MapView mapView, VietMapGL vietMapGL,
                     LocationEngine locationEngine, String apiKey, Context context) {
        this.mapView        = mapView;
        this.vietMapGL      = vietMapGL;
        this.locationEngine = locationEngine;
        this.apiKey         = apiKey;
        // The application context is kept so the helper, its prefs listener and TTS hold no
        // Activity reference.
        this.context        = context.getApplicationContext();

        // Đọc settings và apply
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // This must run after context is assigned, because it builds voiceContext from it.
        applyVoiceSettings(prefs);

        // Off-route listener – báo Activity khi đi lệch route
        offRouteListener = location -> {
            if (callback != null) callback.onOffRoute();
        };

        // Đăng ký listener thay đổi SharedPreferences
        prefListener = (sp, key) -> {
            // A language change rebuilds voiceContext so spoken strings come from the new locale's
            // resources. TTS is switched too, but only once it exists.
            if (KEY_VOICE_LANG.equals(key)) {
                Locale loc = buildVoiceLocale(sp.getString(KEY_VOICE_LANG, "vi"));
                Configuration override = new Configuration(this.context.getResources().getConfiguration());
                override.setLocale(loc);
                voiceContext = this.context.createConfigurationContext(override);
                if (tts != null) tts.setLanguage(loc);
            } else if (KEY_VOICE_VOLUME.equals(key)) {
                int pct = sp.getInt(KEY_VOICE_VOLUME, 100);
                // The stored percent is clamped to 0..1, e.g. 55 gives 0.55, 150 gives 1.0 and -10
                // gives 0.0.
                voiceVolume = Math.max(0f, Math.min(1f, pct / 100f));
            }
        };
        // SharedPreferences holds change listeners only weakly, so the prefListener field keeps
        // this one alive until destroy unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // ── Init Vietmap Navigation SDK ────────────────────────────────────
        // Dùng default options
        VietmapNavigationOptions options = VietmapNavigationOptions.builder().build();

        // Navigation has to exist before initMapRoute, which returns early while it is null.
        navigation = new VietmapNavigation(mapView.getContext(), options, locationEngine);

        // Init TTS phát riêng bằng Android – đọc ngôn ngữ từ prefs
        String lang = prefs.getString(KEY_VOICE_LANG, "vi");
        Locale initLocale = buildVoiceLocale(lang);
        // The language is set only after the engine reports SUCCESS. Until then the engine keeps
        // its own default language.
        tts = new TextToSpeech(this.context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(initLocale);
            }
        });

        initMapRoute();
    }

    /**
     * Đọc âm lượng và ngôn ngữ từ SharedPreferences.
     */
    private void applyVoiceSettings(SharedPreferences sp) {
        String lang = sp.getString(KEY_VOICE_LANG, "vi");
        int volumePercent = sp.getInt(KEY_VOICE_VOLUME, 100);
        voiceVolume = Math.max(0f, Math.min(1f, volumePercent / 100f));

        // Tạo Context đã override locale để tra string resource đúng ngôn ngữ voice
        Locale loc = buildVoiceLocale(lang);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(loc);
        voiceContext = context.createConfigurationContext(config);
    }

    /**
     * Chuyển mã ngôn ngữ SharedPreferences sang Locale cho TTS.
     */
    private static Locale buildVoiceLocale(String langCode) {
        // Codes other than "en" and "zh", and "vi" itself, all fall back to Vietnamese (vi-VN).
        switch (langCode) {
            case "en": return Locale.ENGLISH;
            case "zh": return Locale.SIMPLIFIED_CHINESE;
            case "vi":
            default:   return new Locale("vi", "VN");
        }
    }

    /**
     * Khởi tạo NavigationMapRoute để vẽ polyline route trên map.
     * Tách riêng để có null-safe + có thể re-init khi chưa có.
     */
    private void initMapRoute() {
        if (vietMapGL == null || mapView == null || navigation == null) return;
        navigationMapRoute = new NavigationMapRoute(navigation, mapView, vietMapGL);
        // onStart/onStop của NavigationMapRoute được gọi thủ công
        // qua onStart() / onStop() của helper này.

        // Callback khi user chuyển sang alternative route
        navigationMapRoute.setOnRouteSelectionChangeListener(route -> {
            // The flag is true only during the synchronous addRoutes call, so only selection
            // events raised inside that call are ignored.
            if (addingRoutes) return; // bỏ qua callback do addRoutes() gây ra
            currentRoute = route;
            // Distance is in metres and duration in seconds, e.g. 12500 m gives 12.5 km and 900 s
            // gives 15 min.
            double distKm = currentRoute.distance() / 1000.0;
            double durMin = currentRoute.duration() / 60.0;
            if (callback != null) callback.onRouteReady(currentRoute, distKm, durMin);
            // When running, navigation is restarted on the chosen route. Stop removes the
            // listeners first so start does not register them twice.
            if (isRunning) { stopNavigation(); startNavigation(); }
        });
    }

    // ── Route Fetching ────────────────────────────────────────────────────

    /**
     * Lấy route từ vị trí hiện tại ({@code origin}) đến {@code destination}.
     * Tự vẽ polyline (kèm các route thay thế) và fit camera khớp toàn bộ route.
     */
    public void fetchRoute(Point origin, Point destination, Float bearing) {
        fetchRoute(origin, destination, bearing, false);
    }

    /**
     * Lấy route mới cho reroute — không xoá route cũ, không lấy route thay thế, không zoom.
     * Dùng khi {@code isRunning == true} để camera không bị tua ra toàn tuyến.
     */
    public void fetchRouteForRerouting(Point origin, Point destination, Float bearing) {
        fetchRoute(origin, destination, bearing, true);
    }

    private void fetchRoute(Point origin, Point destination, Float bearing, boolean isRerouting) {
        // A null bearing sends no heading for the origin.
        Double bearingDegrees = (bearing != null) ? (double) bearing : null;

        NavigationRoute.Builder builder = NavigationRoute.builder(mapView.getContext())
                .apikey(apiKey)
                .origin(origin, bearingDegrees, 45.0)
                .destination(destination, null, null);
        // Alternatives are requested only for a fresh route. A reroute uses only the first route.
        if (!isRerouting) {
            builder.alternatives(true);
        }
        NavigationRoute navigationRoute = builder.build();
        final int clearsAtFetch = routeClears;

        navigationRoute.getRoute(new Callback<DirectionsResponse>() {
            @Override
            public void onResponse(Call<DirectionsResponse> call,
                                   Response<DirectionsResponse> response) {
                if (clearsAtFetch != routeClears) return;
                // A missing body or an empty route list counts as a failure. Nothing is drawn and
                // the previous currentRoute stays.
                if (response.body() == null || response.body().routes().isEmpty()) {
                    if (callback != null)
                        callback.onRouteFetchFailed(context.getString(R.string.nav_route_not_found));
                    return;
                }
                List<DirectionsRoute> allRoutes = response.body().routes();
                currentRoute = allRoutes.get(0);
                final DirectionsRoute displayRoute = currentRoute;
                double distKm = displayRoute.distance() / 1000.0;
                double durMin = displayRoute.duration() / 60.0;

                // Posting to the main looper keeps map drawing and the onRouteReady callback on
                // the UI thread, whatever thread delivers the response.
                // A clear before the draw runs drops it; the route drawn is this response's.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (clearsAtFetch == routeClears)
                        drawRouteOnMap(displayRoute, allRoutes, distKm, durMin, isRerouting);
                });
            }

            @Override
            public void onFailure(Call<DirectionsResponse> call, Throwable t) {
                Log.e(TAG, "Route fetch failed", t);
                if (callback != null) callback.onRouteFetchFailed(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

    /**
     * Chuyển navigation đang chạy sang route mới.
     */
    public void rerouteWith(DirectionsRoute newRoute) {
        // This is ignored unless navigation is running. The new route is not redrawn here.
        if (!isRunning || navigation == null) return;
        currentRoute = newRoute;
        navigation.startNavigation(newRoute);
    }

    /**
     * Trả về vị trí cuối cùng nhận từ ProgressChangeListener.
     * Trả về {@code null} nếu chưa có.
     */
    public Location getCurrentLocation() {
        // This is null until the first progress update. It is not cleared when navigation stops.
        return currentLocation;
    }

    // ── Internal drawing ──────────────────────────────────────────────────

    private void drawRouteOnMap(DirectionsRoute route,
                                List<DirectionsRoute> allRoutes,
                                double distKm, double durMin,
                                boolean isRerouting) {
        // If the earlier init skipped because the map was not ready, this retries it.
        if (navigationMapRoute == null) {
            initMapRoute(); // khởi tạo lại nếu chưa có
        }

        // On a reroute the drawn line is kept and the new routes are added over it.
        if (!isRerouting) {
            navigationMapRoute.removeRoute();
        }

        addingRoutes = true;
        navigationMapRoute.addRoutes(allRoutes);
        addingRoutes = false;

        // This runs after addRoutes so the waypoint layers that call just added are hidden too.
        hideRouteWaypoints();

        if (!isRerouting) {
            // The overview bounds come from the request coordinates (origin and destination), not
            // from the full route geometry.
            animateForRouteOverview(route.routeOptions().coordinates());
        }

        if (callback != null) callback.onRouteReady(route, distKm, durMin);
    }

    /**
     * Ẩn các layer waypoint do NavigationMapRoute tạo.
     */
    private void hideRouteWaypoints() {
        if (vietMapGL == null || vietMapGL.getStyle() == null) return;
        for (Layer layer : vietMapGL.getStyle().getLayers()) {
            if (layer.getId().contains("waypoint") || layer.getId().contains("way-point")) {
                layer.setProperties(PropertyFactory.visibility("none"));
            }
        }
    }

    // ── Navigation control ────────────────────────────────────────────────

    public void startNavigation() {
        // Nothing happens without a fetched route, so clearRoute disables starting.
        if (currentRoute == null || navigation == null || vietMapGL == null) return;
        isRunning = true;

        // Cấu hình LocationComponent → camera tracking GPS (34), render GPS (8)
        LocationComponent lc = vietMapGL.getLocationComponent();
        if (lc != null) {
            lc.setLocationEngine(null); // Tắt GPS của LocationComponent để tránh conflict
            // These are the navigation camera settings: zoom 18 and tilt 45. stopNavigation and
            // recenter use 16 and 0 when navigation is not running.
            lc.setCameraMode(34, 1000L, 18.0, null, 45.0, null);
            lc.setRenderMode(8);
        }

        // Navigation dùng GPS riêng
        navigation.setLocationEngine(locationEngine);
        // Progress → update map UI + callbacks
        // Milestone → TTS
        navigation.addProgressChangeListener(progressChangeListener);
        navigation.addMilestoneEventListener(milestoneEventListener);
        navigation.addOffRouteListener(offRouteListener);
        navigation.addFasterRouteListener(fasterRouteListener);

        // Reset cờ đến nơi mỗi khi bắt đầu navigation mới
        arrivedFired = false;

        // Bật SnapEngine để snap GPS về geometry route
        navigation.setSnapEngine(snapEngine);

        navigation.startNavigation(currentRoute);
        if (callback != null) callback.onNavigationStarted();
    }

    public void stopNavigation() {
        // The flag is cleared first so a selection change during stop does not restart navigation.
        // Calling stop twice is harmless.
        isRunning = false;
        if (navigation != null) {
            navigation.stopNavigation();
            navigation.removeProgressChangeListener(progressChangeListener);
            navigation.removeMilestoneEventListener(milestoneEventListener);
            navigation.removeOffRouteListener(offRouteListener);
            navigation.removeFasterRouteListener(fasterRouteListener);
        }

        // Trả LocationComponent về engine GPS và camera mặc định
        LocationComponent lc = vietMapGL != null ? vietMapGL.getLocationComponent() : null;
        // The LocationComponent's own engine is restored only when one was given, since
        // startNavigation detached it.
        if (lc != null && locationEngine != null) {
            lc.setLocationEngine(locationEngine);
            lc.setCameraMode(34, 1000L, 16.0, null, 0.0, null);
            lc.setRenderMode(8);
        }

        if (callback != null) callback.onNavigationStopped();
    }

    /** Recenter camera về GPS hiện tại. */
    public void recenter() {
        LocationComponent lc = vietMapGL != null ? vietMapGL.getLocationComponent() : null;
        if (lc == null) return;
        if (isRunning) {
            // The 750 ms recenter uses the same zoom and tilt as the current mode, so recentering
            // does not change the view style.
            lc.setCameraMode(34, 750L, 18.0, null, 45.0, null);
        } else {
            lc.setCameraMode(34, 750L, 16.0, null, 0.0, null);
        }
    }

    /** Fit camera khớp toàn bộ route.
     * Animate: tilt → 0 (top-down), rồi fit bounds. */
    public void overviewRoute() {
        if (currentRoute == null) return;
        animateForRouteOverview(currentRoute.routeOptions().coordinates());
    }

    /** Xoá route khỏi map. */
    public void clearRoute() {
        if (navigationMapRoute != null) {
            navigationMapRoute.removeRoute();
        }
        // With currentRoute null, both startNavigation and overviewRoute do nothing.
        currentRoute = null;
        routeClears++;
    }

    // ── Route overview animation ─────────────────────────────────────────
    // Padding bounds (trái, trên, phải, dưới) khi fit route overview.
    private static final int[] OVERVIEW_PADDING_LTRB = {100, 200, 100, 400};

    /**
     * Animate camera → route overview:
     *   1) 150ms: tilt → 0 (top-down) + reset bearing=0
     *   2) 1000ms: fit bounds với padding
     */
    private void animateForRouteOverview(List<Point> routePoints) {
        // A null or empty point list leaves the camera untouched.
        if (vietMapGL == null || routePoints == null || routePoints.isEmpty()) return;

        // 1) Convert route points → LatLngBounds
        List<LatLng> latLngs = new ArrayList<>();
        for (Point p : routePoints) {
            latLngs.add(new LatLng(p.latitude(), p.longitude()));
        }
        LatLngBounds bounds = new LatLngBounds.Builder().includes(latLngs).build();

        // 2) CameraUpdate để fit bounds với padding
        final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(
                bounds,
                OVERVIEW_PADDING_LTRB[0], OVERVIEW_PADDING_LTRB[1],
                OVERVIEW_PADDING_LTRB[2], OVERVIEW_PADDING_LTRB[3]);

        // Animate 2-phase:
        //  Phase 1: tilt → 0 + bearing → 0 (150ms)
        //  Phase 2: fit bounds (1000ms)
        vietMapGL.animateCamera(
                CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .tilt(0)
                        .bearing(0)
                        .build()),
                150,
                new VietMapGL.CancelableCallback() {
                    // The bounds fit runs only when phase 1 finishes. If phase 1 is cancelled, for
                    // example by a gesture, the camera stays flat and unfitted.
                    @Override
                    public void onFinish() {
                        // Sau khi tilt xong → fit bounds
                        if (vietMapGL != null) {
                            vietMapGL.animateCamera(boundsUpdate, 1000);
                        }
                    }
                    @Override public void onCancel() {}
                });
    }

    // ── Getter cho Activity ────────────────────────────────────────────────

    public boolean isRunning() {
        return isRunning;
    }

    public DirectionsRoute getCurrentRoute() {
        return currentRoute;
    }

    // ── Lifecycle-bound NavigationMapRoute ─────────────────────────────────

    private boolean addingRoutes = false; // cờ bỏ qua callback chọn route khi đang addRoutes()

    /** Gọi từ Activity.onStart(). */
    public void onStart() {
        if (navigationMapRoute != null) navigationMapRoute.onStart();
    }

    /** Gọi từ Activity.onStop(). */
    public void onStop() {
        if (navigationMapRoute != null) navigationMapRoute.onStop();
    }

    // ── Cleanup ───────────────────────────────────────────────────────────

    /**
     * Phải gọi trong Activity.onDestroy() để giải phóng navigation,
     * listener SharedPreferences và TTS.
     */
    public void destroy() {
        // 1. Hủy listener SharedPreferences
        if (prefs != null && prefListener != null) {
            // The listener is unregistered first so no pref change can touch TTS after it is shut
            // down.
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        }
        if (navigation != null) {
            // 2. Stop navigation trước
            navigation.stopNavigation();
            // 3. Giải phóng navigation
            navigation.onDestroy();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    // ════════════════════════════════════════════════════════════
    // Listeners (định nghĩa ở cuối để dễ đọc)
    // ════════════════════════════════════════════════════════════

    private OffRouteListener offRouteListener;

    /** Faster route: the running navigation switches to it. Added on start, removed on stop. */
    private final FasterRouteListener fasterRouteListener = route -> {
        if (route != null) rerouteWith(route);
    };

    /** Vị trí cuối cùng nhận từ ProgressChangeListener. */
    private Location currentLocation;

    /** Progress listener: cập nhật vị trí, báo progress và đến nơi. */
    private final ProgressChangeListener progressChangeListener = (location, progress) -> {
        // Updates without a location are dropped entirely, including progress and arrival.
        if (vietMapGL == null || location == null) return;

        currentLocation = location;

        // ── Đồng bộ biểu tượng vị trí theo location mới ──────────────────────
        LocationComponent lc = vietMapGL.getLocationComponent();
        // The LocationComponent's engine is null while navigating, so the puck moves only through
        // this forced update.
        if (lc != null && lc.isLocationComponentActivated()) {
            lc.forceLocationUpdate(location);
        }
        // Camera do LocationComponent tracking mode điều khiển.

        if (callback == null || progress == null) return;

        callback.onProgressUpdate(progress);

        // Auto-arrive khi còn <30m đến điểm cuối
        if (!arrivedFired
                && progress.currentLegProgress() != null
                && progress.currentLegProgress().distanceRemaining() < 30.0) {
            arrivedFired = true;
            callback.onArrival();
        }
    };

    /**
     * Milestone listener: đọc hướng dẫn bằng TTS khi có VoiceInstructionMilestone.
     */
    private final MilestoneEventListener milestoneEventListener = (routeProgress, instruction, milestone) -> {
        // Only voice milestones are spoken. Other milestone types are ignored.
        if (milestone instanceof VoiceInstructionMilestone && tts != null
                && voiceContext != null && routeProgress != null) {
            try {
                if (routeProgress.currentLegProgress() == null) return;
                LegStep upcomingStep = routeProgress.currentLegProgress().upComingStep();
                if (upcomingStep == null || upcomingStep.maneuver() == null) return;
                // This is the distance left on the current step, i.e. up to the upcoming maneuver.
                double distRemaining = routeProgress.currentLegProgress().currentStepProgress()
                        .distanceRemaining();
                String streetName = upcomingStep.name();
                if (streetName == null || streetName.isEmpty()) streetName = voiceContext.getString(R.string.nav_street_default);

                // Sharp and slight turns are spoken as plain left or right turns. A missing or
                // unknown modifier becomes "continue".
                String action = upcomingStep.maneuver().modifier() != null
                        ? upcomingStep.maneuver().modifier().toLowerCase() : "";
                switch (action) {
                    case "left":        action = voiceContext.getString(R.string.nav_action_turn_left);  break;
                    case "right":       action = voiceContext.getString(R.string.nav_action_turn_right); break;
                    case "sharp left":  action = voiceContext.getString(R.string.nav_action_turn_left);    break;
                    case "sharp right": action = voiceContext.getString(R.string.nav_action_turn_right);   break;
                    case "slight left": action = voiceContext.getString(R.string.nav_action_turn_left);    break;
                    case "slight right":action = voiceContext.getString(R.string.nav_action_turn_right);   break;
                    case "uturn":      action = voiceContext.getString(R.string.nav_action_uturn);        break;
                    default:           action = voiceContext.getString(R.string.nav_action_continue);     break;
                }

                // Above 30 m the distance is spoken: e.g. 250 m uses the metres string, and 2500 m
                // uses the km string with 2.5. At 30 m or less only the action and street are
                // spoken. Both format strings receive a double as their first argument.
                String spokenText = distRemaining > 30
                        ? distRemaining < 1000
                            ? voiceContext.getString(R.string.nav_distance_meters, distRemaining, action, streetName)
                            : voiceContext.getString(R.string.nav_distance_km, distRemaining / 1000.0, action, streetName)
                        : action + " " + streetName;

                Bundle ttsParams = new Bundle();
                ttsParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, voiceVolume);
                // QUEUE_FLUSH drops any instruction still being spoken so the newest one plays at
                // once.
                tts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, ttsParams, "nav_instruction");
            } catch (Exception e) {
                Log.e(TAG, "TTS error", e);
            }
        }

    };
}
