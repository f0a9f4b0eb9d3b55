/*
 * Drives the main map screen. It builds activity-scoped ViewModels and hands them to helper
 * controllers, then loads the map and its style asynchronously, wiring navigation, event markers
 * and route planning only once the style exists. Each location fix arrives through
 * onLocationUpdated and fans out to the planner, origin tracking, the speedometer, warning scans,
 * nearby-event scans and the live event subscription. renderUiState maps the ViewModel's
 * navigation state, together with the planner flag, onto the visibility of every panel. Lifecycle
 * callbacks forward to the map view and the navigation helper, and the pause and resume pair
 * decides whether event polling and a floating overlay keep running while the screen is hidden.
 */
package com.bridador.ui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.geojson.Point;
import com.bridador.MyApplication;
import com.bridador.R;
import com.bridador.data.remote.SignalREventClient;
import com.bridador.data.repository.RouteHistoryRepository;
import com.bridador.databinding.FragmentMapBinding;
import com.bridador.service.OverlayFloatingService;
import com.bridador.ui.ViewModelFactory;
import com.bridador.ui.main.MainViewModel;
import com.bridador.ui.profile.ProfileViewModel;
import com.bridador.ui.report.EventViewModel;
import com.bridador.ui.report.ReportEventBottomSheetFragment;
import com.bridador.ui.search.SearchViewModel;
import com.bridador.ui.settings.SettingsViewModel;
import com.bridador.ui.warning.WarningViewModel;

import vn.vietmap.vietmapsdk.Vietmap;
import vn.vietmap.vietmapsdk.location.LocationComponent;
import vn.vietmap.vietmapsdk.location.LocationComponentActivationOptions;
import vn.vietmap.vietmapsdk.location.engine.LocationEngine;
import vn.vietmap.vietmapsdk.location.engine.LocationEngineDefault;
import vn.vietmap.vietmapsdk.location.engine.LocationEngineRequest;
import vn.vietmap.vietmapsdk.maps.Style;
import vn.vietmap.vietmapsdk.maps.VietMapGL;

/**
 * MapFragment — main map screen.
 *
 * Delegates its concerns to sub-controllers:
 * - MapLocationManager:     Location tracking and permissions.
 * - RoutePlannerController: Route planner UI and search.
 * - WarningUiController:    Warning UI.
 * - NavigationCallbackHandler: Turn-by-turn navigation callbacks.
 */
public class MapFragment extends Fragment implements LocationStateListener, NavigationCallbackHandler.TripInfoProvider {

    private static final String TAG = "MapFragment";

    private FragmentMapBinding binding;
    private MapViewModel viewModel;
    private SearchViewModel searchViewModel;
    private WarningViewModel warningViewModel;
    private DrawerLayout drawerLayout;

    private EventViewModel eventViewModel;
    /**
     * Created only after the map style loads, so it is null before that and callers must check it.
     */
    private EventMarkerManager eventMarkerManager;

    private RoutePlannerController plannerController;
    private WarningUiController warningUiController;
    private SettingsViewModel settingsViewModel;

    // Shared ViewModels
    private MainViewModel mainViewModel;

    // Core Map and Location Engine
    private VietMapGL vietMapGL;
    private LocationEngine locationEngine;
    private BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    /**
     * Replaced on every view creation; the previous instance is destroyed first in onViewCreated.
     */
    private NavigationHelper navigationHelper;
    private SignalREventClient signalREventClient;
    /**
     * Null until the first fix arrives. onPause attempts the overlay only once this is set, and
     * the report button uses it as its first source of position.
     */
    private Location lastKnownLocation = null;
    /**
     * -1 means no fix has carried a bearing yet. Once set, it holds the last valid bearing, which
     * is reused for fixes that lack one.
     */
    private float lastKnownBearing = -1f;

    // Controllers / Managers
    private MapLocationManager locationManager;
    private NavigationCallbackHandler navCallbackHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Vietmap.getInstance(requireContext());

        // Built in onCreate rather than with the view, so one instance outlives view recreation.
        // The fragment serves both as its host and as the LocationStateListener that receives its
        // callbacks.
        locationManager = new MapLocationManager(this, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentMapBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Obtain AppContainer from the Application and use Manual DI ViewModelFactory
        ViewModelFactory factory = new ViewModelFactory(((MyApplication) requireActivity().getApplication()).appContainer,
                requireActivity().getApplication());
        
        // All these ViewModels are scoped to the activity, so other screens share the same
        // instances and their state survives a rebuilt view. MainViewModel is obtained without the
        // factory.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(MapViewModel.class);
        eventViewModel = new ViewModelProvider(requireActivity(), factory).get(EventViewModel.class);
        searchViewModel = new ViewModelProvider(requireActivity(), factory).get(SearchViewModel.class);
        warningViewModel = new ViewModelProvider(requireActivity(), factory).get(WarningViewModel.class);
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        settingsViewModel = new ViewModelProvider(requireActivity(), factory).get(SettingsViewModel.class);
        
        // The speed engine must exist before the next line hands it to the event ViewModel.
        warningViewModel.initSpeedEngine();
        eventViewModel.setSpeedWarningEngine(warningViewModel.getSpeedWarningEngine());
        signalREventClient = ((MyApplication) requireActivity().getApplication()).appContainer.getSignalREventClient();
        
        // A recreated view replaces the helper and the warning controller, so the previous ones
        // are released first.
        if (navigationHelper != null) navigationHelper.destroy();
        if (warningUiController != null) warningUiController.destroy();
        warningUiController = new WarningUiController(
                binding, warningViewModel, settingsViewModel, eventViewModel, this);
                
        RouteHistoryRepository routeHistoryRepository = ((MyApplication) requireActivity().getApplication()).appContainer
                .getRouteHistoryRepository();
        bottomSheetBehavior = BottomSheetBehavior.from(binding.bottomSheet);

        locationEngine = LocationEngineDefault.INSTANCE.getDefaultLocationEngine(requireContext());

        navigationHelper = new NavigationHelper();

        // The planner gets the long-lived location manager and the freshly built helper, but no
        // map yet; the map is supplied once the style loads.
        plannerController = new RoutePlannerController(
                binding, viewModel, eventViewModel, searchViewModel,
                navigationHelper, locationManager, bottomSheetBehavior,
                getChildFragmentManager(), requireContext());

        // The overlay start and stop methods are passed as callbacks so the handler can toggle the
        // floating service itself. The fragment is also passed as the TripInfoProvider answering
        // the two getters at the end.
        navCallbackHandler = new NavigationCallbackHandler(
                viewModel, eventViewModel, navigationHelper,
                routeHistoryRepository, plannerController,
                this::startOverlayService,
                this::stopOverlayService,
                this, requireContext());

        // The handler can only be installed after it is built, and it needs the planner built
        // before it.
        navigationHelper.setCallback(navCallbackHandler);

        setupNavigationDrawer();
        wireMapButtons();
        observeViewModel();

        warningUiController.observe(getViewLifecycleOwner());
        plannerController.observe(getViewLifecycleOwner());

        // mapView.onCreate must run before getMapAsync. The map callback and the nested style
        // callback run later, so everything that needs the map or style is deferred into them.
        binding.mapView.onCreate(savedInstanceState);
        binding.mapView.getMapAsync(vietMapGLInstance -> {
            vietMapGL = vietMapGLInstance;
            vietMapGLInstance.getUiSettings().setLogoEnabled(false);

            String styleUrl = "https://maps.vietmap.vn/api/maps/light/styles.json?apikey=" + getString(R.string.vietmap_api_key);
            vietMapGLInstance.setStyle(new Style.Builder().fromUri(styleUrl), style -> {
                // Navigation setup, markers and the long-press listener wait for the style because
                // they draw onto it.
                navigationHelper.init(
                        binding.mapView,
                        vietMapGL,
                        locationEngine,
                        getString(R.string.vietmap_navigation_key),
                        requireContext());

                eventMarkerManager = new EventMarkerManager(vietMapGL, binding, getChildFragmentManager(), eventViewModel);
                eventMarkerManager.observeEvents(getViewLifecycleOwner());

                // The planner and navigation handler receive the map and marker manager here
                // because neither existed when they were constructed. wireButtons is called only
                // after both are set.
                plannerController.setVietMapGL(vietMapGL);
                plannerController.setEventMarkerManager(eventMarkerManager);
                navCallbackHandler.setVietMapGL(vietMapGL);
                navCallbackHandler.setEventMarkerManager(eventMarkerManager);
                plannerController.wireButtons();

                vietMapGL.addOnMapLongClickListener(point -> {
                    plannerController.onMapLongClick(point);
                    // Returning true consumes the long press so no other long-click listener
                    // handles it.
                    return true;
                });

                // Permission is requested last. By the time onLocationReadyToActivate runs, the
                // map and style are present, so activateLocationLayer does not return early.
                locationManager.requestLocationPermission();
            });
        });
    }

    // ==========================================
    // LocationStateListener implementation
    // ==========================================

    @Override
    public void onLocationReadyToActivate() {
        // Triggered by the location manager once permission is available.
        activateLocationLayer();
    }

    @Override
    public void onLocationError(String message) {
        // Errors from the location manager are shown as a long toast; this needs the fragment to
        // be attached.
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    // ==========================================
    // onLocationUpdated — receives location updates
    // ==========================================

    /**
     * Called whenever a new location is obtained.
     * Runs the speed and warning pipeline for that location.
     */
    @Override
    public void onLocationUpdated(Location location) {
        // Stored first so the report button and onPause see the newest fix.
        lastKnownLocation = location;
        plannerController.updateLastKnownLocation(location);
        // The marker manager is null until the style loads, so early fixes skip it.
        if (eventMarkerManager != null) eventMarkerManager.setLastKnownLocation(location);

        // Update route origin to current position
        updateOrigin(location);

        // Speed processing: treat speeds below 1.5 m/s as standing still (GPS drift)
        float rawSpeed = location.hasSpeed() ? location.getSpeed() : 0f;
        // Example: 1.2 m/s becomes 0, 10 m/s becomes 36 km/h, and 13.9 m/s gives 50.04, which the
        // int cast truncates to 50. A fix without speed counts as 0.
        float filteredSpeed = rawSpeed < 1.5f ? 0f : rawSpeed;
        int speedKmh = (int) (filteredSpeed * 3.6f);
        warningUiController.onSpeedUpdated(speedKmh);

        // --- Warning pipeline ---
        warningUiController.onLocationUpdated(location);
        warningViewModel.checkAndSyncDataIfNeeded(location);
        warningViewModel.scanForWarnings(location);
        // Receives the unfiltered getSpeed value in m/s, not the km/h figure sent to the
        // speedometer.
        eventViewModel.updateLocation(location.getLatitude(), location.getLongitude(), location.getSpeed());

        // Always push bearing to EventViewModel:
        // • On a valid GPS bearing → update stored value and use it.
        // • If the fix has no bearing → use the last known bearing.
        // • If we have never had a valid bearing → keep -1.
        if (location.hasBearing()) {
            // Example: a fix with bearing 90 followed by one without a bearing passes 90 to the
            // scan both times.
            lastKnownBearing = location.getBearing();
        }
        eventViewModel.scanForNearbyEvent(
                location.getLatitude(),
                location.getLongitude(),
                lastKnownBearing);

        // Each fix moves the live event subscription to the current coordinates.
        signalREventClient.updateSubscription(location.getLatitude(), location.getLongitude());
    }

    // ==========================================
    // Map location component
    // ==========================================

    @SuppressLint("MissingPermission")
    private void activateLocationLayer() {
        // Reached from both location buttons and the location-ready callback, so it may run before
        // the map or style is ready or without permission; in those cases it simply returns.
        if (vietMapGL == null || vietMapGL.getStyle() == null || !locationManager.hasLocationPermission()) return;

        // Asks for high-accuracy updates every 1000 ms, accepting them as often as every 500 ms.
        LocationEngineRequest request = new LocationEngineRequest.Builder(1000)
                .setFastestInterval(500)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .build();

        LocationComponent locationComponent = vietMapGL.getLocationComponent();

        // Activation happens once per map instance. Later calls only re-enable the component and
        // reapply the camera and render modes, which also snaps the camera back to tracking.
        if (!locationComponent.isLocationComponentActivated()) {
            LocationComponentActivationOptions options = LocationComponentActivationOptions.builder(
                            requireContext(),
                            vietMapGL.getStyle()
                    )
                    .locationEngine(locationEngine)
                    .locationEngineRequest(request)
                    .build();
            locationComponent.activateLocationComponent(options);
        }

        locationComponent.setLocationComponentEnabled(true);
        // Camera mode 34: GPS tracking; render mode 8: GPS
        locationComponent.setCameraMode(34, 750L, 16.0, null, 0.0, null);
        locationComponent.setRenderMode(8);

        // Starts the location manager's own tracking, separate from the engine given to the map
        // component; onDestroy stops it.
        locationManager.startFusedLocationTracking();
    }

    // ==========================================
    // Origin
    // ==========================================

    private void updateOrigin(Location loc) {
        // The origin follows GPS only while none is set or the origin field still shows the "my
        // location" label; once the user picks another origin, fixes no longer overwrite it. While
        // the view is gone there is no field, and a set origin stays.
        if (viewModel.getCurrentOrigin() == null || (binding != null
                && getString(R.string.my_location).equals(binding.tvOriginInput.getText().toString()))) {
            // Example: while the origin field shows the my-location label, each fix moves the
            // origin to the new point. Point takes longitude first.
            viewModel.setCurrentOrigin(Point.fromLngLat(loc.getLongitude(), loc.getLatitude()));
        }
        // Search results are biased toward the current position on every fix, whether or not the
        // origin moved.
        searchViewModel.setSearchFocus(loc.getLatitude(), loc.getLongitude());
    }

    // ==========================================
    // UI Wiring (Navigation Drawer, Map Buttons, ViewModel observers)
    // ==========================================

    private void setupNavigationDrawer() {
        drawerLayout = binding.drawerLayout;
        NavigationView navDrawer = binding.navDrawer;

        binding.menuButton.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // Every selection closes the drawer before opening the matching overlay. Unrecognised ids
        // still return true, so the item counts as handled.
        navDrawer.setNavigationItemSelectedListener(item -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            int id = item.getItemId();
            if (id == R.id.nav_profile) {
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.PROFILE);
            } else if (id == R.id.nav_topup) {
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.TOP_UP);
            } else if (id == R.id.nav_settings) {
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.SETTINGS);
            } else if (id == R.id.nav_route_history) {
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.ROUTE_HISTORY);
            } else if (id == R.id.nav_driving_stats) {
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.DRIVING_STATS);
            } else if (id == R.id.nav_feedback) {
                mainViewModel.showOverlay(MainViewModel.OverlayScreen.FEEDBACK);
            }

            return true;
        });

        // Cập nhật header của navigation drawer
        View headerView = navDrawer.getHeaderView(0);
        // Expects the drawer to have a header view at index 0 containing both text views.
        TextView tvDisplayName = headerView.findViewById(R.id.tvDrawerDisplayName);
        TextView tvEmail = headerView.findViewById(R.id.tvDrawerEmail);

        // Lấy ViewModel từ AppContainer qua ViewModelFactory
        ViewModelFactory factory = new ViewModelFactory(((MyApplication) requireActivity().getApplication()).appContainer);
        // This factory takes only the app container, unlike the one in onViewCreated; the
        // ViewModel is still activity-scoped.
        ProfileViewModel profileViewModel = new ViewModelProvider(requireActivity(), factory).get(ProfileViewModel.class);

        // Observe LiveData trong ViewModel
        profileViewModel.getUser().observe(getViewLifecycleOwner(), user -> {
            // A null user leaves the previous header text unchanged.
            if (user != null) {
                tvDisplayName.setText(user.getDisplayName());
                tvEmail.setText(user.getEmail());
            }
        });
    }

    private void wireMapButtons() {
        // Both location buttons behave the same way. Missing permission or disabled GPS routes the
        // user through the permission request; otherwise the location layer is activated if needed
        // and the camera is recentred.
        binding.btnMyLocation.setOnClickListener(v -> {
            if (!locationManager.hasLocationPermission() || !locationManager.isGpsEnabled()) {
                locationManager.requestLocationPermission();
            } else {
                activateLocationLayer();
                navigationHelper.recenter();
            }
        });

        binding.btnRecenter.setOnClickListener(v -> {
            if (!locationManager.hasLocationPermission() || !locationManager.isGpsEnabled()) {
                locationManager.requestLocationPermission();
            } else {
                activateLocationLayer();
                navigationHelper.recenter();
            }
        });

        binding.btnReportEvent.setOnClickListener(v -> {
            // Prefers the fragment's last fix, then the map component's last location. A position
            // of exactly 0 on both axes counts as no position, so the sheet opens only once a
            // location is known.
            double lat = 0.0, lng = 0.0;
            if (lastKnownLocation != null) {
                lat = lastKnownLocation.getLatitude();
                lng = lastKnownLocation.getLongitude();
            } else if (vietMapGL != null && vietMapGL.getLocationComponent().isLocationComponentActivated()) {
                Location loc = vietMapGL.getLocationComponent().getLastKnownLocation();
                if (loc != null) {
                    lat = loc.getLatitude();
                    lng = loc.getLongitude();
                }
            }
            if (lat == 0.0 && lng == 0.0) {
                Toast.makeText(requireContext(), R.string.finding_location, Toast.LENGTH_SHORT).show();
                return;
            }
            ReportEventBottomSheetFragment.newInstance(lat, lng)
                    .show(getChildFragmentManager(), "ReportEventSheet");
        });
    }

    private void observeViewModel() {
        // Every observer here is bound to the view lifecycle, so it stops when the view is
        // destroyed and is re-registered with the next view.
        viewModel.navigationState.observe(getViewLifecycleOwner(), this::renderUiState);

        viewModel.destinationName.observe(getViewLifecycleOwner(), binding.tvDestinationName::setText);
        viewModel.destinationAddress.observe(getViewLifecycleOwner(), binding.tvDestinationAddress::setText);

        // The same route text feeds both the bottom sheet and the planner card.
        viewModel.routeInfo.observe(getViewLifecycleOwner(), info -> {
            binding.tvRouteInfo.setText(info);
            binding.tvRoutePlannerInfo.setText(info);
        });

        viewModel.turnInstruction.observe(getViewLifecycleOwner(), binding.tvTurnInstruction::setText);
        viewModel.turnDistance.observe(getViewLifecycleOwner(), binding.tvTurnDistance::setText);
        viewModel.turnModifier.observe(getViewLifecycleOwner(), modifier -> {
            // A null modifier keeps the current icon.
            if (modifier != null) {
                binding.ivTurnIcon.setImageResource(getIconForModifier(modifier));
            }
        });

        viewModel.replayHistoryRoute.observe(getViewLifecycleOwner(), dto -> {
            if (dto == null) return;
            // Clearing the value before replaying makes each replay run once. The observer then
            // receives null and returns, and a rebuilt view does not replay it again.
            viewModel.replayHistoryRoute.setValue(null);
            plannerController.replayRoute(dto);
        });
    }

    private void renderUiState(MapViewModel.NavigationState state) {
        // State changes can arrive after the view is gone; with no binding there is nothing to
        // update.
        if (binding == null) return;

        boolean isNavigating = (state == MapViewModel.NavigationState.NAVIGATING);
        boolean hasDestination = (state == MapViewModel.NavigationState.DESTINATION_SELECTED
                || state == MapViewModel.NavigationState.ROUTE_PREVIEW);
        boolean plannerActive = viewModel.isRoutePlannerActive();

        // Example: ROUTE_PREVIEW with the planner closed shows the sheet collapsed with route
        // info. DESTINATION_SELECTED shows it without route info. NAVIGATING, or any state while
        // the planner is open, hides it.
        if (plannerActive || !hasDestination) {
            binding.bottomSheet.setVisibility(View.GONE);
        } else {
            binding.bottomSheet.setVisibility(View.VISIBLE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            binding.tvRouteInfo.setVisibility(state == MapViewModel.NavigationState.ROUTE_PREVIEW ? View.VISIBLE : View.GONE);
        }

        binding.navControls.setVisibility(isNavigating ? View.VISIBLE : View.GONE);
        binding.mapControls.setVisibility(isNavigating ? View.GONE : View.VISIBLE);
        binding.btnStopNavigation.setVisibility(isNavigating ? View.VISIBLE : View.GONE);
        binding.navInstructionCard.setVisibility(isNavigating ? View.VISIBLE : View.GONE);

        // The search card, menu button and drawer share one condition, so the drawer cannot be
        // opened while navigating or planning.
        boolean showSearch = !isNavigating && !plannerActive;
        binding.searchCard.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        binding.menuButton.setVisibility(showSearch ? View.VISIBLE : View.GONE);

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(
                    showSearch
                            ? DrawerLayout.LOCK_MODE_UNLOCKED
                            : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // Also closes a drawer that is already open when search becomes hidden.
            if (!showSearch) drawerLayout.closeDrawer(GravityCompat.START);
        }

        // Inside the planner, the divider, route info and start button reflect whether a route
        // preview exists.
        if (plannerActive) {
            boolean previewVisible = (state == MapViewModel.NavigationState.ROUTE_PREVIEW);
            binding.plannerDivider.setVisibility(previewVisible ? View.VISIBLE : View.GONE);
            binding.tvRoutePlannerInfo.setVisibility(previewVisible ? View.VISIBLE : View.GONE);
            plannerController.updatePlannerStartButton(previewVisible);
        }
        binding.routePlannerCard.setVisibility((plannerActive && !isNavigating) ? View.VISIBLE : View.GONE);

        // The speedometer always shows during navigation; otherwise it shows only with the planner
        // closed and location permission granted.
        boolean showSpeed = isNavigating || (!plannerActive && locationManager.hasLocationPermission());
        binding.speedometerCard.setVisibility(showSpeed ? View.VISIBLE : View.GONE);
    }

    // ==========================================
    // Overlay service
    // ==========================================

    /**
     * Starts the floating overlay service if:
     * - The user has granted SYSTEM_ALERT_WINDOW ("Display over other apps")
     * - The pref_overlay_enabled preference is on (default: false)
     *
     * Returns true if the service was started, false otherwise.
     */
    private boolean startOverlayService() {
        // Without the draw-over-other-apps permission it returns false before reading any
        // preference.
        if (!Settings.canDrawOverlays(requireContext())) return false;

        SharedPreferences prefs = requireContext()
                .getSharedPreferences("bridador_settings", Context.MODE_PRIVATE);
        // The overlay is opt-in: a missing key reads as false.
        boolean prefEnabled = prefs.getBoolean("pref_overlay_enabled", false);
        if (!prefEnabled) return false;

        Intent intent = new Intent(
                requireContext(), OverlayFloatingService.class);
        // From Android O, a service started while the app is leaving the foreground must go
        // through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent);
        } else {
            requireContext().startService(intent);
        }
        // True means a start was requested; onPause relies on this to keep polling.
        return true;
    }

    /**
     * Sends the stop action to the floating overlay service.
     */
    private void stopOverlayService() {
        // Sending the action to a service that is not running would create it just to stop it.
        if (!OverlayFloatingService.isRunning()) return;
        Intent intent = new Intent(
                requireContext(), OverlayFloatingService.class);
        // The stop is delivered as an action on the same service rather than through stopService.
        intent.setAction("com.bridador.overlay.STOP");
        requireContext().startService(intent);
    }

    // ==========================================
    // Lifecycle
    // ==========================================

    @Override public void onStart() { super.onStart(); binding.mapView.onStart();  navigationHelper.onStart(); }
    /**
     * Returning to the screen stops the overlay, since the map itself is visible again, and
     * restarts event polling.
     */
    @Override public void onResume() {
        super.onResume(); binding.mapView.onResume();
        // Clear any running overlay service when app returns to foreground.
        stopOverlayService();
        // Resume polling only in foreground.
        eventViewModel.startPolling();
    }
    /**
     * The && short-circuits, so no overlay is attempted before the first fix. startOverlayService
     * also launches the service as a side effect of the check.
     */
    @Override public void onPause() {
        super.onPause(); binding.mapView.onPause();
        // Decide whether to keep polling or stop it.
        //
        // Condition: we have a previous location (GPS has fixed at least once)
        //            AND the overlay service could be started.
        //
        // If overlay starts → keep polling going.
        // Otherwise       → stop polling.
        if (lastKnownLocation != null && startOverlayService()) {
            // Overlay started → polling keeps running.
        } else {
            eventViewModel.stopPolling();
        }
    }
    /**
     * Stop runs in the reverse order of onStart: helper first, then map view. Both rely on the
     * view having been created.
     */
    @Override public void onStop()  { super.onStop();  navigationHelper.onStop();   binding.mapView.onStop(); }
    @Override public void onLowMemory() { super.onLowMemory(); binding.mapView.onLowMemory(); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper and warning controller exist only if a view was ever created, hence the null
        // checks.
        if (locationManager != null) locationManager.stopFusedLocationTracking();
        if (navigationHelper != null) navigationHelper.destroy();
        if (warningUiController != null) warningUiController.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (binding != null) {
            // The map view is destroyed with the view, and binding is nulled so later callbacks
            // that check it skip UI work.
            binding.mapView.onDestroy();
            binding = null;
        }
    }

    private int getIconForModifier(String modifier) {
        if (modifier == null) return R.drawable.ic_turn_straight;
        // Matching is case-insensitive: "Sharp Left" picks the sharp-left icon. Any unlisted
        // value, such as "straight", falls back to the straight icon.
        switch (modifier.toLowerCase()) {
            case "left":         return R.drawable.ic_turn_left;
            case "right":        return R.drawable.ic_turn_right;
            case "sharp left":   return R.drawable.ic_turn_sharp_left;
            case "sharp right":  return R.drawable.ic_turn_sharp_right;
            case "slight left":  return R.drawable.ic_turn_slight_left;
            case "slight right": return R.drawable.ic_turn_slight_right;
            case "uturn":        return R.drawable.ic_turn_uturn;
            default:             return R.drawable.ic_turn_straight;
        }
    }

    @Override
    public String getOriginInputText() {
        // Returns an empty string once the view is destroyed instead of touching a null binding.
        return binding != null ? binding.tvOriginInput.getText().toString() : "";
    }

    @Override
    public String getDestinationName() {
        // Prefers the ViewModel's destination name. It falls back to the input field when that
        // name is null or empty, and to an empty string when there is no view.
        String destinationName = viewModel.destinationName.getValue();
        if (destinationName != null && !destinationName.isEmpty()) {
            return destinationName;
        }
        return binding != null ? binding.tvDestinationInput.getText().toString() : "";
    }
}
