package com.bridador.ui.map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mapbox.geojson.Point;
import com.bridador.R;
import com.bridador.data.model.place.PlaceDetail;
import com.bridador.data.model.place.ReverseGeocodeResult;
import com.bridador.data.model.route.RouteHistoryDto;
import com.bridador.data.network.ApiProvider;
import com.bridador.databinding.FragmentMapBinding;
import com.bridador.ui.report.EventViewModel;
import com.bridador.ui.search.SearchLocationFragment;
import com.bridador.ui.search.SearchViewModel;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import vn.vietmap.vietmapsdk.annotations.Marker;
import vn.vietmap.vietmapsdk.annotations.MarkerOptions;
import vn.vietmap.vietmapsdk.camera.CameraUpdateFactory;
import vn.vietmap.vietmapsdk.geometry.LatLng;
import vn.vietmap.vietmapsdk.maps.VietMapGL;

/**
 * Quản lý Route Planner card — toàn bộ logic nhập điểm đi/đến, hoán đổi, và điều phối tìm đường.
 */
class RoutePlannerController {

    private static final String TAG = "RoutePlannerController";
    private static final String SEARCH_DIALOG_TAG = "map_search_dialog";

    private final FragmentMapBinding binding;
    private final MapViewModel viewModel;
    private final EventViewModel eventViewModel;
    private final SearchViewModel searchViewModel;
    private final NavigationHelper navigationHelper;
    private final MapLocationManager locationManager;
    private final BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    private final FragmentManager childFragmentManager;
    private final Context context;

    /**
     * This stays null until setVietMapGL is called, and every use checks for that.
     */
    private VietMapGL vietMapGL;
    /**
     * This stays null until setEventMarkerManager is called, and clearMapAndMarkers skips the
     * reset while it is null.
     */
    private EventMarkerManager eventMarkerManager;
    /**
     * When this is non-null, replayRoute starts from here instead of the saved origin.
     */
    private Location lastKnownLocation;

    RoutePlannerController(FragmentMapBinding binding,
                           MapViewModel viewModel,
                           EventViewModel eventViewModel,
                           SearchViewModel searchViewModel,
                           NavigationHelper navigationHelper,
                           MapLocationManager locationManager,
                           BottomSheetBehavior<LinearLayout> bottomSheetBehavior,
                           FragmentManager childFragmentManager,
                           Context context) {
        this.binding = binding;
        this.viewModel = viewModel;
        this.eventViewModel = eventViewModel;
        this.searchViewModel = searchViewModel;
        this.navigationHelper = navigationHelper;
        this.locationManager = locationManager;
        this.bottomSheetBehavior = bottomSheetBehavior;
        this.childFragmentManager = childFragmentManager;
        this.context = context;
    }

    /** Cung cấp {@link VietMapGL} khi bản đồ đã sẵn sàng. */
    void setVietMapGL(VietMapGL map) {
        this.vietMapGL = map;
    }

    /** Đăng ký sau khi {@link EventMarkerManager} đã được khởi tạo. */
    void setEventMarkerManager(EventMarkerManager manager) {
        this.eventMarkerManager = manager;
    }

    /** Cập nhật vị trí cuối cùng đã biết. */
    void updateLastKnownLocation(Location location) {
        this.lastKnownLocation = location;
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Gắn tất cả sự kiện click cho các nút và khung nhập của Route Planner card.
     * Cũng xử lý các nút đóng sheet và dừng điều hướng.
     */
    void wireButtons() {
        // "View Route" — bottom-sheet → mở planner rồi tìm đường từ vị trí hiện tại
        binding.btnViewRoute.setOnClickListener(v -> {
            if (locationManager.hasLocationPermission() && locationManager.isGpsEnabled()) {
                // The planner must be active before the flag changes. Otherwise the observer
                // returns early and the input text and Start button are not refreshed.
                enterRoutePlanner();
                viewModel.isOriginMyLocation.setValue(true);
                // The destination label is copied from the bottom sheet, which already shows the
                // selected place's name.
                binding.tvDestinationInput.setText(binding.tvDestinationName.getText().toString());
                binding.tvOriginInput.setText(R.string.my_location);
                actionFetchRoute();
            } else {
                Toast.makeText(context, R.string.enable_gps_permission, Toast.LENGTH_SHORT).show();
                locationManager.requestLocationPermission();
            }
        });

        // "Close sheet" — dọn dẹp an toàn
        binding.btnCloseSheet.setOnClickListener(v -> {
            // Route event subscription is stopped before the cached events are cleared.
            eventViewModel.unsubscribeFromRoute();
            eventViewModel.clearRouteEvents();
            onCloseSheet();
        });

        // Chuyển camera sang chế độ xem toàn bộ lộ trình
        binding.btnOverview.setOnClickListener(v ->
                navigationHelper.overviewRoute());

        // Nút dừng đang điều hướng
        binding.btnStopNavigation.setOnClickListener(v -> {
            navigationHelper.stopNavigation();
            eventViewModel.unsubscribeFromRoute();
            eventViewModel.clearRouteEvents();
            onCloseSheet();
        });

        // "Back" trong Route Planner — quay về thanh tìm kiếm
        binding.btnBackFromRoutePlanner.setOnClickListener(v -> {
            // The planner is left before the flag is reset to true, so the observer returns early
            // and no fetch starts after the route was cleared.
            leaveRoutePlanner();
            navigationHelper.clearRoute();
            clearMapAndMarkers();
            viewModel.dismiss();
            viewModel.setCurrentDestination(null);
            viewModel.isOriginMyLocation.setValue(true);
            binding.tvSearchTrigger.setText(R.string.search_hint);
            eventViewModel.unsubscribeFromRoute();
            eventViewModel.clearRouteEvents();
        });

        // "Start" trong Route Planner — chỉ hiện khi xem trước tuyến đường với "My Location"
        binding.btnStartFromPlanner.setOnClickListener(v -> {
            // If a route is already loaded, navigation starts on it. Otherwise a fetch is
            // requested first, and the user must tap again to start.
            if (navigationHelper.getCurrentRoute() != null) {
                navigationHelper.startNavigation();
            } else {
                actionFetchRoute();
            }
        });

        // Mở tìm kiếm cho điểm đi / điểm đến của planner
        binding.tvOriginInput.setOnClickListener(v -> openSearch(MapViewModel.SearchTarget.ORIGIN));
        binding.tvDestinationInput.setOnClickListener(v -> openSearch(MapViewModel.SearchTarget.DESTINATION));

        // Nút đổi vị trí trên thẻ lập kế hoạch của route planner
        binding.btnSwapLocations.setOnClickListener(v -> {
            // Both texts are read before either input is overwritten.
            CharSequence oldOrigin = binding.tvOriginInput.getText();
            CharSequence oldDest = binding.tvDestinationInput.getText();

            binding.tvOriginInput.setText(oldDest);
            binding.tvDestinationInput.setText(oldOrigin);
            viewModel.destinationName.setValue(oldOrigin.toString());

            viewModel.swapOriginDestination();

            // Tìm đường lại khi cả hai điểm vẫn còn
            if (viewModel.getCurrentOrigin() != null && viewModel.getCurrentDestination() != null) {
                actionFetchRoute();
            }
        });

        // Mở dialog tìm kiếm lớn
        binding.searchCard.setOnClickListener(v -> openSearch(MapViewModel.SearchTarget.NONE));
    }

    /**
     * Subscribe to search results and "My Location" toggle changes.
     */
    void observe(LifecycleOwner owner) {
        searchViewModel.selectedPlace.observe(owner, this::onPlaceSelected);

        // Xử lý trường hợp "My Location": cập nhật chữ gốc + nút Start VÀ kích hoạt tìm đường mới
        viewModel.isOriginMyLocation.observe(owner, isMyLoc -> {
            // When the planner is closed, only this guard stops the reset of the flag to true (on
            // close, back, or replay) from starting a route fetch.
            if (!viewModel.isRoutePlannerActive()) return;

            if (isMyLoc != null && isMyLoc) {
                binding.tvOriginInput.setText(R.string.my_location);
            }
            // Cập nhật sự hiển thị nút Start vì trạng thái thay đổi "My Location"
            updatePlannerStartButton(
                    viewModel.navigationState.getValue()
                            == MapViewModel.NavigationState.ROUTE_PREVIEW);

            // Khi điểm đi là vị trí hiện tại và đã có đích, kích hoạt tìm tuyến đường mới
            if (isMyLoc != null && isMyLoc && viewModel.getCurrentDestination() != null) {
                actionFetchRoute();
            }
        });
    }

    /**
     * Chuyển sang trạng thái Route Planner: ẩn bottom-sheet và search card, hiện card Route Planner.
     */
    void enterRoutePlanner() {
        viewModel.setRoutePlannerActive(true);
        // Ẩn search card
        binding.searchCard.setVisibility(View.GONE);
        // Ẩn bottom-sheet đáy
        binding.bottomSheet.setVisibility(View.GONE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Hiện thẻ route planner
        binding.routePlannerCard.setVisibility(View.VISIBLE);
    }

    /**
     * Rời route planner và hiện lại search card.
     */
    void leaveRoutePlanner() {
        viewModel.setRoutePlannerActive(false);
        binding.routePlannerCard.setVisibility(View.GONE);
        // Đảm bảo các phần tử panel thông tin của planner được ẩn đi
        binding.plannerDivider.setVisibility(View.GONE);
        binding.tvRoutePlannerInfo.setVisibility(View.GONE);
        binding.btnStartFromPlanner.setVisibility(View.GONE);
        // Hiện lại search card và nút menu
        binding.searchCard.setVisibility(View.VISIBLE);
        binding.menuButton.setVisibility(View.VISIBLE);
    }

    /**
     * Cập nhật độ hiển thị của nút "Start" trong route planner.
     *
     * @param hasRoute {@code true} khi đang xem trước một tuyến đường.
     */
    void updatePlannerStartButton(boolean hasRoute) {
        // Without a previewed route, Start is always hidden.
        if (!hasRoute) {
            binding.btnStartFromPlanner.setVisibility(View.GONE);
            return;
        }
        // "Start" chỉ hiện khi điểm đi là "My Location"
        Boolean myLoc = viewModel.isOriginMyLocation.getValue();
        // Start needs both a previewed route and My Location as origin, so a preview from a
        // searched origin cannot start navigation.
        binding.btnStartFromPlanner.setVisibility(
                (myLoc != null && myLoc) ? View.VISIBLE : View.GONE);
    }

    /** Xoá tuyến đường, marker và đưa giao diện về trạng thái tìm kiếm ban đầu. */
    void onCloseSheet() {
        navigationHelper.clearRoute();
        clearMapAndMarkers();
        // This has the same ordering reason as Back: leaveRoutePlanner runs before the flag reset,
        // so the observer does nothing.
        if (viewModel.isRoutePlannerActive()) {
            leaveRoutePlanner();
        }
        viewModel.dismiss();
        viewModel.setCurrentDestination(null);
        viewModel.isOriginMyLocation.setValue(true);
        binding.tvSearchTrigger.setText(R.string.search_hint);
    }

    /**
     * Hiển thị lại một lộ trình đã lưu từ lịch sử.
     *
     * @param history lịch sử hành trình DTO có tọa độ gốc & đích.
     */
    void replayRoute(RouteHistoryDto history) {
        // Point takes longitude first, while LatLng below takes latitude first.
        Point dest = Point.fromLngLat(history.destLng, history.destLat);
        Point origin;

        // Ưu tiên bắt đầu từ vị trí hiện tại nếu đã biết, ngược lại dùng điểm đi đã lưu
        if (lastKnownLocation != null) {
            origin = Point.fromLngLat(
                    lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude());
            // The flag is set before enterRoutePlanner. If the planner was inactive, the observer
            // ignores this change, and the route is fetched explicitly at the end.
            viewModel.isOriginMyLocation.setValue(true);
        } else {
            origin = Point.fromLngLat(history.originLng, history.originLat);
            viewModel.isOriginMyLocation.setValue(false);
        }
        viewModel.setCurrentOrigin(origin);

        // Cập nhật đích đến trong view model
        viewModel.setCurrentDestination(dest);
        viewModel.setDestination(
                new LatLng(history.destLat, history.destLng),
                history.destinationName != null
                        ? history.destinationName : context.getString(R.string.destination_label), "");

        enterRoutePlanner();
        binding.tvOriginInput.setText(lastKnownLocation != null
                ? context.getString(R.string.my_location_item) : history.originName);
        binding.tvDestinationInput.setText(history.destinationName != null
                ? history.destinationName : "");
        binding.tvDestinationName.setText(history.destinationName != null
                ? history.destinationName : "");

        // This calls the helper directly, so no permission or GPS check runs here, unlike
        // actionFetchRoute.
        navigationHelper.fetchRoute(origin, dest, null);
    }

    // =========================================================================
    // Map interaction
    // =========================================================================

    /**
     * Xử lý lựa chọn nhấn giữ bản đồ của người dùng. Tra cứu địa chỉ rồi đặt làm đích đến.
     *
     * @param point tọa độ vĩ tuyến/kinh tuyến đã bấm vào.
     */
    void onMapLongClick(LatLng point) {
        clearMapAndMarkers();
        // Locale.US keeps the decimal separator a dot in every device locale. For example,
        // 10.77619, 106.70090 becomes "10.7762, 106.7009".
        String coordinatesStr = String.format(Locale.US, "%.4f, %.4f",
                point.getLatitude(), point.getLongitude());

        Marker placeholder = vietMapGL == null ? null : vietMapGL.addMarker(new MarkerOptions()
                    .position(point)
                    .title(coordinatesStr));

        // The destination is set from the raw coordinates first, so a failed or empty geocode
        // still leaves a usable destination.
        viewModel.setCurrentDestination(
                Point.fromLngLat(point.getLongitude(), point.getLatitude()));
        viewModel.setDestination(point, coordinatesStr, context.getString(R.string.country_name));

        // Tra cứu ngược tọa độ thành tên bằng VietMap Reverse Geocode
        ApiProvider.getVietmapPlaceApi()
                .reverseGeocode(context.getString(R.string.vietmap_navigation_key),
                        point.getLatitude(), point.getLongitude())
                .enqueue(new Callback<List<ReverseGeocodeResult>>() {
                    @Override
                    public void onResponse(
                            Call<List<ReverseGeocodeResult>> call,
                            Response<List<ReverseGeocodeResult>> response) {
                        if (!response.isSuccessful()) return;
                        List<ReverseGeocodeResult> results = response.body();
                        if (results == null || results.isEmpty()) return;

                        ReverseGeocodeResult best = results.get(0);
                        String name = best.getDisplayName();
                        String address = best.getShortAddress();

                        // An empty display name falls back to the coordinate string.
                        if (name.isEmpty()) name = coordinatesStr;

                        // With an address the snippet reads "address\ncoordinates"; without one it
                        // is just the coordinates.
                        String addrDisplay = address.isEmpty()
                                ? coordinatesStr
                                : address + "\n" + coordinatesStr;

                        if (vietMapGL != null) {
                            // The placeholder marker is replaced rather than duplicated; a route
                            // drawn since the long press stays.
                            vietMapGL.removeMarker(placeholder);
                            vietMapGL.addMarker(new MarkerOptions()
                                    .position(point)
                                    .title(name)
                                    .snippet(addrDisplay));
                        }
                        viewModel.setDestination(point, name, addrDisplay);
                    }

                    @Override
                    public void onFailure(
                            Call<List<ReverseGeocodeResult>> call, Throwable t) {
                        // The coordinate-based destination set before the request stays in place.
                        Log.w(TAG, "Reverse geocode failed: " + t.getMessage());
                        // Dữ liệu cơ bản đã được thiết lập ở trên từ tọa độ ban đầu
                    }
                });
    }

    // =========================================================================
    // Route fetching
    // =========================================================================

    /**
     * Kiểm tra quyền vị trí/GPS trước khi thực sự gọi API tuyến đường.
     * Nếu "My Location" được bật, trước tiên lấy vị trí GPS, sau đó mới tìm đường.
     */
    private void actionFetchRoute() {
        Boolean myLoc = viewModel.isOriginMyLocation.getValue();
        if (myLoc != null && myLoc) {
            // When My Location is the origin, a fetch is refused without both permission and GPS,
            // and the permission request is started instead.
            if (!locationManager.hasLocationPermission() || !locationManager.isGpsEnabled()) {
                Toast.makeText(context, R.string.enable_gps_route, Toast.LENGTH_SHORT).show();
                locationManager.requestLocationPermission();
                return;
            }
            // Cố gắng lấy vị trí của người dùng ngay trước khi tìm đường
            locationManager.getLastLocation(
                    location -> {
                        // If no fix is available, the previous origin is kept. A failed lookup
                        // also falls through to doFetchRoute, which reports when no origin exists.
                        if (location != null) {
                            viewModel.setCurrentOrigin(
                                    Point.fromLngLat(
                                            location.getLongitude(), location.getLatitude()));
                        }
                        doFetchRoute();
                    },
                    e -> doFetchRoute()
            );
        } else {
            doFetchRoute();
        }
    }

    /** Gọi {@code NavigationHelper.fetchRoute} khi đã có cả điểm đi và điểm đến. */
    private void doFetchRoute() {
        Point origin = viewModel.getCurrentOrigin();
        Point dest = viewModel.getCurrentDestination();
        // An origin or destination can still be null, for example when My Location has never
        // resolved.
        if (origin == null || dest == null) {
            Toast.makeText(context, R.string.location_not_determined, Toast.LENGTH_SHORT).show();
            return;
        }
        navigationHelper.fetchRoute(origin, dest, null);
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    /** Xử lý địa điểm được chọn từ dialog tìm kiếm theo mục tiêu tìm kiếm hiện tại. */
    private void onPlaceSelected(PlaceDetail place) {
        // A null value carries no selection, so there is nothing to apply.
        if (place == null) return;
        Point newPoint = Point.fromLngLat(place.getLng(), place.getLat());
        MapViewModel.SearchTarget target = viewModel.currentSearchTarget.getValue();

        if (target == MapViewModel.SearchTarget.ORIGIN) {
            // A rejected pick returns before the target is reset, so the dialog's next selection
            // still applies to the same input. The selection is consumed so it is not handled
            // twice.
            if (MapViewModel.isSameLocation(newPoint, viewModel.getCurrentDestination())) {
                Toast.makeText(context, R.string.error_same_origin_dest,
                        Toast.LENGTH_SHORT).show();
                searchViewModel.consumeSelectedPlace();
                return;
            }
            viewModel.setCurrentOrigin(newPoint);
            // The flag must be false before actionFetchRoute runs. Otherwise that call would take
            // the GPS path and overwrite the origin just chosen with the device's location.
            viewModel.isOriginMyLocation.setValue(false);
            binding.tvOriginInput.setText(place.getName());

            // Khi đã có đích đến: tìm đường ngay từ điểm đi mới tới đích hiện tại
            if (viewModel.getCurrentDestination() != null) {
                actionFetchRoute();
            }

        } else if (target == MapViewModel.SearchTarget.DESTINATION) {
            if (MapViewModel.isSameLocation(newPoint, viewModel.getCurrentOrigin())) {
                Toast.makeText(context,
                        R.string.error_same_dest_origin, Toast.LENGTH_SHORT).show();
                searchViewModel.consumeSelectedPlace();
                return;
            }
            viewModel.setCurrentDestination(newPoint);
            binding.tvDestinationInput.setText(place.getName());
            viewModel.destinationName.setValue(place.getName());
            addMarkerAndAnimate(place);

            if (viewModel.getCurrentOrigin() != null) {
                actionFetchRoute();
            }

        } else {
            // Tìm kiếm từ thanh search chính — đặt đích đến
            viewModel.setCurrentDestination(newPoint);
            addMarkerAndAnimate(place);
            viewModel.setDestination(
                    new LatLng(place.getLat(), place.getLng()),
                    place.getName() != null
                            ? place.getName() : context.getString(R.string.destination_label),
                    place.getShortAddress());
            binding.tvSearchTrigger.setText(place.getName());
        }

        hideKeyboard();
        viewModel.currentSearchTarget.setValue(MapViewModel.SearchTarget.NONE);
        // The selection is consumed on every accepted path too, so the same place is not applied
        // again when the observer re-attaches.
        searchViewModel.consumeSelectedPlace();
    }

    /**
     * Thêm marker đích đến vào bản đồ rồi di chuyển camera tới tọa độ của đích đến.
     *
     * @param place chi tiết đích đến.
     */
    private void addMarkerAndAnimate(PlaceDetail place) {
        // Before the map is ready this does nothing. The caller has already stored the destination
        // in the view model.
        if (vietMapGL == null) return;
        clearMapAndMarkers();
        vietMapGL.addMarker(new MarkerOptions()
                .position(new LatLng(place.getLat(), place.getLng()))
                .title(place.getName()));
        // Zoom level 15 is used for a single selected place.
        vietMapGL.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                        new LatLng(place.getLat(), place.getLng()), 15f));
    }

    /** Xóa tuyến đường và toàn bộ các marker hiện tại trên bản đồ. */
    private void clearMapAndMarkers() {
        navigationHelper.clearRoute();
        // clear() removes every annotation, including event markers, so the marker manager must
        // reset the state it tracks for them.
        if (vietMapGL != null) vietMapGL.clear();
        // Đặt lại trạng thái marker sự kiện sau khi xoá bản đồ
        if (eventMarkerManager != null) eventMarkerManager.resetAfterMapClear();
    }

    /** Mở dialog tìm kiếm toàn màn hình cho mục tiêu đã cho, nếu chưa mở. */
    private void openSearch(MapViewModel.SearchTarget target) {
        // The target is stored before the duplicate check, so tapping another input while the
        // dialog is already open still retargets where the next selection goes.
        viewModel.currentSearchTarget.setValue(target);
        if (childFragmentManager.findFragmentByTag(SEARCH_DIALOG_TAG) != null) return;
        SearchLocationFragment fragment = new SearchLocationFragment();
        fragment.show(childFragmentManager, SEARCH_DIALOG_TAG);
    }

    /** Ẩn bàn phím mềm đang mở. */
    private void hideKeyboard() {
        // The keyboard is hidden only when the context is an Activity with a focused view, because
        // the window token comes from that view.
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }
}
