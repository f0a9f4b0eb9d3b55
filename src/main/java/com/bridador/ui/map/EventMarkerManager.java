/*
 * Shows traffic events as markers on the map in two modes that never appear together: nearby
 * markers, synced one event at a time from markerEvents, and route markers, redrawn in full
 * whenever filteredRouteEvents changes. Nearby markers are hidden while navigating or while route
 * events are non-null, and they return when both conditions end. observeEvents must be called once
 * to install the marker click listener and the three LiveData observers. Marker bitmaps are drawn
 * once per icon resource and trust state, then cached. A proximity card shows the distance to one
 * event, its trust badge, and actions that go back to the view model.
 */
package com.bridador.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.bridador.R;
import com.bridador.data.local.entity.EventEntity;
import com.bridador.data.model.event.EventType;
import com.bridador.databinding.FragmentMapBinding;
import com.bridador.ui.report.EventDetailBottomSheetFragment;
import com.bridador.ui.report.EventProximityScanner;
import com.bridador.ui.report.EventViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vn.vietmap.vietmapsdk.annotations.Icon;
import vn.vietmap.vietmapsdk.annotations.IconFactory;
import vn.vietmap.vietmapsdk.annotations.Marker;
import vn.vietmap.vietmapsdk.annotations.MarkerOptions;
import vn.vietmap.vietmapsdk.geometry.LatLng;
import vn.vietmap.vietmapsdk.maps.VietMapGL;

public class EventMarkerManager {
    private static final String TAG = "EventMarkerMgr";
    /**
     * Sizes are in dp, and the text size at 48 is in sp; getOrCreateIcon multiplies each by
     * display density and truncates to int, so at density 2 the 44 dp circle becomes 88 px.
     */
    private static final int MARKER_SIZE_DP = 44;
    private static final int BORDER_WIDTH_DP = 3;
    private static final int SHADOW_RADIUS_DP = 2;
    private static final int BUBBLE_HEIGHT_DP = 14;
    private static final int BUBBLE_POINTER_DP = 5;
    private static final float BUBBLE_TEXT_SP = 7.5f;
    private static final int BUBBLE_H_PADDING_DP = 6;

    private final VietMapGL vietMapGL;
    private final FragmentMapBinding binding;
    private final FragmentManager fragmentManager;
    private final EventViewModel eventViewModel;

    /**
     * Maps each nearby marker to its current event so the click listener can find the event; kept
     * in step with activeNearbyMarkers.
     */
    private final Map<Marker, EventEntity> nearbyEventMarkerMap = new HashMap<>();
    /**
     * Route markers kept in a list so clearRouteEventMarkers can remove them from the map; the map
     * below serves click lookups.
     */
    private final List<Marker> routeEventMarkers = new ArrayList<>();
    private final Map<Marker, EventEntity> routeEventMarkerMap = new HashMap<>();


    /**
     * Maps event id to its nearby marker so repeated updates reuse markers instead of redrawing
     * every one.
     */
    private final Map<Integer, Marker> activeNearbyMarkers = new HashMap<>();
    /**
     * Read only when a proximity event arrives, to compute the distance text.
     */
    private Location lastKnownLocation;
    private boolean isNavigating = false;

    /**
     * Does not refresh a card already on screen; the new location is used from the next proximity
     * event onward.
     */
    public void setLastKnownLocation(Location location) {
        this.lastKnownLocation = location;
    }

    /**
     * Entering navigation removes nearby markers; leaving it brings them back only when there is
     * no route event list, the same condition updateNearbyMarkersSmoothly checks.
     */
    public void setNavigating(boolean isNavigating) {
        this.isNavigating = isNavigating;
        if (isNavigating) {
            clearNearbyMarkers();
        } else {
            // Nếu đang không dẫn đường, nhưng cũng không có route sự kiện (chưa định tuyến),
            // hiển thị lại marker gần đó
            if (eventViewModel.filteredRouteEvents.getValue() == null) {
                List<EventEntity> nearbyEvents = eventViewModel.markerEvents.getValue();
                if (nearbyEvents != null) {
                    updateNearbyMarkersSmoothly(nearbyEvents);
                }
            }
        }
    }

    /**
     * Removes only nearby markers from the map and both lookup tables; route markers are left as
     * they are.
     */
    private void clearNearbyMarkers() {
        for (Marker marker : activeNearbyMarkers.values()) {
            vietMapGL.removeMarker(marker);
        }
        nearbyEventMarkerMap.clear();
        activeNearbyMarkers.clear();
    }

    // Cache icon theo loại sự kiện + trạng thái tin cậy để tránh render lại
    private final Map<Long, Icon> iconCache = new HashMap<>();

    /**
     * Only stores its collaborators; nothing is drawn or observed until observeEvents runs.
     */
    public EventMarkerManager(VietMapGL vietMapGL,
                              FragmentMapBinding binding,
                              FragmentManager fragmentManager,
                              EventViewModel eventViewModel) {
        this.vietMapGL = vietMapGL;
        this.binding = binding;
        this.fragmentManager = fragmentManager;
        this.eventViewModel = eventViewModel;
    }

    /**
     * The click listener is set first, so markers drawn by the observers' first callbacks can
     * already be tapped.
     */
    public void observeEvents(LifecycleOwner lifecycleOwner) {
        setupEventMarkerClickListener();

        // ── Quan sát sự kiện gần ──────────────────────────────
        eventViewModel.markerEvents.observe(lifecycleOwner, events -> {
            if (events != null) {
                updateNearbyMarkersSmoothly(events);
            }
        });

        // ── Quan sát sự kiện lọc trên tuyến đường (Route Markers) ─────────
        eventViewModel.filteredRouteEvents.observe(lifecycleOwner, routeEvents -> {
            // A null route list means no route: route markers are cleared and nearby markers are
            // restored unless navigation is on.
            if (routeEvents == null) {
                clearRouteEventMarkers();
                if (!isNavigating) {
                    List<EventEntity> nearbyEvents = eventViewModel.markerEvents.getValue();
                    if (nearbyEvents != null) {
                        updateNearbyMarkersSmoothly(nearbyEvents);
                    }
                }
            } else {
                // Ẩn toàn bộ các marker sự kiện ở gần khi đang định tuyến
                clearNearbyMarkers();
                // A non-null list, even an empty one, keeps nearby markers hidden and replaces all
                // route markers.
                drawRouteEventMarkers(routeEvents);
            }
        });

        // ── Quan sát phạm vi lân cận sự kiện ─────────────────────────────────────
        eventViewModel.proximityEvent.observe(lifecycleOwner, this::handleProximityEvent);
    }

    /**
     * Diffs the new list against activeNearbyMarkers in two passes: add or refresh each incoming
     * event, then remove ids that are gone. Example: active ids {1,2}, new events [2,3] gives 3
     * added, 2 kept with its data replaced, and 1 removed from the map.
     */
    private void updateNearbyMarkersSmoothly(List<EventEntity> newEvents) {
        // Route mode or navigation owns the map, so nearby markers are not touched at all.
        if (isNavigating || eventViewModel.filteredRouteEvents.getValue() != null) {
            return;
        }

        // 1. Tạo tập hợp chứa các ID mới
        List<Integer> newIds = new ArrayList<>();
        for (EventEntity event : newEvents) {
            newIds.add(event.id);

            Marker existingMarker = activeNearbyMarkers.get(event.id);
            // If marker creation fails, nothing is recorded, so the event is tried again on the
            // next update.
            if (existingMarker == null) {
                // Thêm marker mới
                Marker newMarker = createMarkerForEvent(event);
                if (newMarker != null) {
                    activeNearbyMarkers.put(event.id, newMarker);
                    nearbyEventMarkerMap.put(newMarker, event);
                }
            } else {
                // Nếu trạng thái tin cậy thay đổi thì tạo lại marker với icon mới,
                // ngược lại giữ marker cũ và cập nhật dữ liệu sự kiện
                EventEntity oldEvent = nearbyEventMarkerMap.get(existingMarker);
                // A marker with no recorded event counts as untrusted, so a trusted new event
                // makes it get redrawn.
                boolean isOldTrusted = oldEvent != null && oldEvent.trustScore >= EventProximityScanner.TRUST_SCORE_THRESHOLD;
                boolean isNewTrusted = event.trustScore >= EventProximityScanner.TRUST_SCORE_THRESHOLD;

                // The trust state is baked into the icon bitmap, so a change needs a new marker;
                // the position and other fields of a marker whose trust is unchanged are not
                // redrawn.
                if (isOldTrusted != isNewTrusted) {
                    vietMapGL.removeMarker(existingMarker);
                    nearbyEventMarkerMap.remove(existingMarker);

                    Marker updatedMarker = createMarkerForEvent(event);
                    if (updatedMarker != null) {
                        activeNearbyMarkers.put(event.id, updatedMarker);
                        nearbyEventMarkerMap.put(updatedMarker, event);
                    } else {
                        // Drops the id whose old marker was just removed, so the second pass does
                        // not call removeMarker on it again.
                        activeNearbyMarkers.remove(event.id);
                    }
                } else {
                    // Same icon, so only the stored event is swapped, letting a click show the
                    // fresh counts and description.
                    nearbyEventMarkerMap.put(existingMarker, event);
                }
            }
        }

        // 2. Gỡ bỏ các marker không còn xuất hiện trong danh sách sự kiện gần nhất
        List<Integer> idsToRemove = new ArrayList<>();
        for (Map.Entry<Integer, Marker> entry : activeNearbyMarkers.entrySet()) {
            int id = entry.getKey();
            Marker marker = entry.getValue();
            if (!newIds.contains(id)) {
                vietMapGL.removeMarker(marker);
                nearbyEventMarkerMap.remove(marker);
                idsToRemove.add(id);
            }
        }
        // Ids are collected first and removed after the loop, because removing from a HashMap
        // while iterating its entry set throws ConcurrentModificationException.
        for (Integer id : idsToRemove) {
            activeNearbyMarkers.remove(id);
        }
    }

    /**
     * Returns a cached marker bitmap or draws one: a pill label, a small pointer below it, and a
     * white circle with a border and the tinted event icon.
     */
    private Icon getOrCreateIcon(EventType type, boolean isTrusted) {
        // Định danh duy nhất dựa trên icon resource + trạng thái tin cậy
        long cacheKey = ((long) type.iconRes << 1) | (isTrusted ? 1L : 0L);
        // If the lambda returns null, computeIfAbsent stores nothing, so a missing drawable is
        // looked up again on each later call.
        return iconCache.computeIfAbsent(cacheKey, k -> {
            Context ctx = binding.getRoot().getContext();
            float density = ctx.getResources().getDisplayMetrics().density;
            
            int sizePx = (int) (MARKER_SIZE_DP * density);
            int borderPx = (int) (BORDER_WIDTH_DP * density);
            int shadowPx = (int) (SHADOW_RADIUS_DP * density);
            int bubbleHeight = (int) (BUBBLE_HEIGHT_DP * density);
            int pointerSize = (int) (BUBBLE_POINTER_DP * density);
            int bubblePadding = (int) (BUBBLE_H_PADDING_DP * density);
            
            // Màu sắc cho Viền & Pin
            int markerBorderColor = ctx.getColor(R.color.warning_orange);
            
            // Màu sắc và Chữ cho Bong bóng
            String bubbleText = isTrusted ? "Tin cậy" : "Cần xác thực";
            int bubbleBackgroundColor = isTrusted ? 
                    ctx.getColor(R.color.event_status_active) : 
                    ctx.getColor(R.color.event_status_inactive);

            // Vẽ chữ để tính toán chiều rộng của bong bóng
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(BUBBLE_TEXT_SP * density);
            textPaint.setFakeBoldText(true); // In đậm
            
            int textWidth = (int) textPaint.measureText(bubbleText);
            // The bubble is the text width plus padding on both sides; at density 2 that is text
            // plus 24 px.
            int bubbleWidth = textWidth + bubblePadding * 2;
            
            // Tổng chiều rộng và chiều cao của toàn bộ Bitmap Custom:
            // Phải bao gồm chiều rộng của bong bóng thông báo nếu nó lớn hơn icon tròn
            int bitmapWidth = Math.max(sizePx, bubbleWidth);
            // Stacks bubble, pointer and circle vertically; at density 2 that is 28 + 10 + 88 =
            // 126 px. The width is the larger of 88 and the bubble width.
            int bitmapHeight = bubbleHeight + pointerSize + sizePx;
            
            Bitmap markerBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            float centerX = bitmapWidth / 2f;

            // 1. VẼ BONG BÓNG THÔNG BÁO ------------------------------------------
            Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bubblePaint.setColor(bubbleBackgroundColor);
            bubblePaint.setStyle(Paint.Style.FILL);
            
            // Centers the bubble horizontally; the offset is 0 when the bubble is the widest
            // element.
            float bubbleLeft = (bitmapWidth - bubbleWidth) / 2f;
            RectF bubbleRect = new RectF(bubbleLeft, 0, bubbleLeft + bubbleWidth, bubbleHeight);
            // A corner radius of half the height gives fully rounded pill ends.
            canvas.drawRoundRect(bubbleRect, bubbleHeight / 2f, bubbleHeight / 2f, bubblePaint);

            // Đỉnh mũi nhọn nhỏ cho bong bóng
            Path pointerPath = new Path();
            // The triangle's base spans 70% of the bubble width and its tip sits pointerSize below
            // the bubble.
            float pointerWidthHalf = bubbleWidth * 0.35f;
            pointerPath.moveTo(centerX - pointerWidthHalf, bubbleHeight);
            pointerPath.lineTo(centerX + pointerWidthHalf, bubbleHeight);
            pointerPath.lineTo(centerX, bubbleHeight + pointerSize);
            pointerPath.close();
            canvas.drawPath(pointerPath, bubblePaint);

            // Vẽ Text bong bóng
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so subtracting half of ascent plus descent puts the baseline
            // where the glyphs are centered vertically in the bubble.
            float textY = bubbleHeight / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
            canvas.drawText(bubbleText, centerX, textY, textPaint);

            // 2. VẼ MARKER ICON PIN --------------------------------------------------
            float pinStartY = bubbleHeight + pointerSize; // Vẽ thả tiếp ngay dưới mũi nhọn
            float cx = centerX;
            float cy = pinStartY + sizePx / 2f;
            // The radius is shrunk by the shadow size so the shadow, drawn half a shadow lower,
            // still ends inside the bitmap's bottom edge.
            float radius = sizePx / 2f - shadowPx;

            // Vẽ bóng đổ
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(0x40000000);
            shadowPaint.setStyle(Paint.Style.FILL);
            // Drawn before the white fill, so only the shifted lower rim of the shadow stays
            // visible.
            canvas.drawCircle(cx, cy + shadowPx * 0.5f, radius, shadowPaint);

            // Vẽ vòng tròn trắng bên trong
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radius, fillPaint);

            // Vẽ vòng viền màu
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(markerBorderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderPx);
            // Setting the stroke radius half a stroke inward puts the border's outer edge on the
            // edge of the white circle.
            canvas.drawCircle(cx, cy, radius - borderPx / 2f, borderPaint);

            // Vẽ icon loại sự cố bên trong
            Drawable iconDrawable = ContextCompat.getDrawable(ctx, type.iconRes);
            // No icon is returned and nothing is cached for this key; callers decide whether to
            // add a marker without it.
            if (iconDrawable == null) return null;
            // mutate gives this drawable its own state, so the tint does not change other users of
            // the same resource.
            iconDrawable = iconDrawable.mutate();
            DrawableCompat.setTint(iconDrawable, markerBorderColor);

            // The event icon fills half the marker diameter and is centered on the circle.
            int iconSize = (int) (sizePx * 0.5f);
            int iconLeft = (int) (cx - iconSize / 2f);
            int iconTop = (int) (cy - iconSize / 2f);
            iconDrawable.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
            iconDrawable.draw(canvas);

            return IconFactory.getInstance(ctx).fromBitmap(markerBitmap);
        });
    }

    /**
     * Unlike addEventMarkersToMap, returns null rather than adding a marker when the icon cannot
     * be built.
     */
    private Marker createMarkerForEvent(EventEntity event) {
        EventType eventType = EventType.fromValue(event.eventType);
        boolean isTrusted = event.trustScore >= EventProximityScanner.TRUST_SCORE_THRESHOLD;
        Icon icon = getOrCreateIcon(eventType, isTrusted);
        if (icon == null) return null;

        LatLng position = new LatLng(event.latitude, event.longitude);
        MarkerOptions options = new MarkerOptions()
                .position(position)
                .title(binding.getRoot().getContext().getString(eventType.labelRes))
                .snippet(event.description != null ? event.description : "")
                .icon(icon);

        return vietMapGL.addMarker(options);
    }

    /**
     * Đặt lại trạng thái marker sau khi bản đồ bị xóa và vẽ lại marker ở gần nếu có dữ liệu.
     */
    public void resetAfterMapClear() {
        // Only the tracking tables are emptied, with no removeMarker calls, so this must follow a
        // map clear; the icon cache is kept for reuse.
        nearbyEventMarkerMap.clear();
        routeEventMarkers.clear();
        routeEventMarkerMap.clear();
        activeNearbyMarkers.clear();

        // Bung lại marker ở gần ngay lập tức nếu đang có dữ liệu
        List<EventEntity> nearbyEvents = eventViewModel.markerEvents.getValue();
        // The redraw still returns early in route mode or navigation, and route markers are not
        // redrawn here.
        if (nearbyEvents != null && !nearbyEvents.isEmpty()) {
            updateNearbyMarkersSmoothly(nearbyEvents);
        }
    }

    private void drawRouteEventMarkers(List<EventEntity> routeEvents) {
        // Luôn dọn dẹp cũ trước khi vẽ mới
        clearRouteEventMarkers();

        // Vẽ các sự kiện trên tuyến mới
        addEventMarkersToMap(routeEvents, routeEventMarkers, routeEventMarkerMap);
        Log.d(TAG, "Drew " + routeEventMarkers.size() + " route event markers.");
    }

    private void clearRouteEventMarkers() {
        for (Marker m : routeEventMarkers) {
            vietMapGL.removeMarker(m);
        }
        routeEventMarkers.clear();
        routeEventMarkerMap.clear();
    }

    /**
     * Adds one marker per event and records it in the given list and map; events are not
     * deduplicated.
     */
    private void addEventMarkersToMap(List<EventEntity> events,
                                      List<Marker> targetList,
                                      Map<Marker, EventEntity> targetMap) {
        for (EventEntity event : events) {
            EventType eventType = EventType.fromValue(event.eventType);
            // Lấy icon từ cache động (có nhãn Tin Cậy / Cần Xác Thực)
            boolean isTrusted = event.trustScore >= EventProximityScanner.TRUST_SCORE_THRESHOLD;
            Icon customIcon = getOrCreateIcon(eventType, isTrusted);
            
            LatLng position = new LatLng(event.latitude, event.longitude);

            MarkerOptions options = new MarkerOptions()
                    .position(position)
                    .title(binding.getRoot().getContext().getString(eventType.labelRes))
                    .snippet(event.description != null ? event.description : "");

            // With no custom icon, the marker is still added, but with no custom icon set.
            if (customIcon != null) {
                options.icon(customIcon);
            }

            Marker marker = vietMapGL.addMarker(options);
            // Markers the SDK does not return are skipped, so the list and map only hold markers
            // that were added.
            if (marker != null) {
                targetList.add(marker);
                targetMap.put(marker, event);
            }
        }
    }

    private void setupEventMarkerClickListener() {
        // The map has a single click listener: nearby markers are looked up first, then route
        // markers, and any other marker returns false so the click is not consumed.
        vietMapGL.setOnMarkerClickListener(marker -> {
            EventEntity event = nearbyEventMarkerMap.get(marker);
            if (event == null) event = routeEventMarkerMap.get(marker);

            if (event != null) {
                EventDetailBottomSheetFragment sheet = EventDetailBottomSheetFragment.newInstance(
                        event.id,
                        event.eventType,
                        event.description,
                        event.confirmCount,
                        event.incorrectCount,
                        event.createdAt,
                        event.pictureUrls != null ? new ArrayList<>(event.pictureUrls) : new ArrayList<>()
                );
                sheet.show(fragmentManager, "EventDetailSheet");
                return true;
            }
            return false;
        });
    }

    // ── Phạm vi lân cận ──────────────────────────────────────────────────────

    private void handleProximityEvent(EventEntity event) {
        // A null value means no event is in range, so the card is hidden.
        if (event == null) {
            binding.cvEventProximity.setVisibility(View.GONE);
            return;
        }

        Context ctx = binding.getRoot().getContext();
        EventType type = EventType.fromValue(event.eventType);

        binding.ivProximityEventIcon.setImageResource(type.iconRes);
        binding.tvProximityEventLabel.setText(type.labelRes);

        // Khoảng cách
        if (lastKnownLocation != null) {
            float[] dist = new float[1];
            // distanceBetween writes the distance in metres into dist[0]; the int cast truncates,
            // so 37.9 m shows as 37.
            Location.distanceBetween(
                    lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
                    event.latitude, event.longitude, dist);
            int meters = (int) dist[0];
            binding.tvProximityEventDistance.setText(
                    ctx.getString(R.string.warning_distance_away, meters));
        } else {
            // With no known location, a generic nearby text is shown instead of a number.
            binding.tvProximityEventDistance.setText(R.string.warning_nearby);
        }

        // Trust badge
        if (event.trustScore >= EventProximityScanner.TRUST_SCORE_THRESHOLD) {
            binding.tvProximityEventTrust.setText(R.string.event_trusted);
            binding.tvProximityEventTrust.setTextColor(0xFF2E7D32);
        } else {
            binding.tvProximityEventTrust.setText(R.string.event_unverified);
            binding.tvProximityEventTrust.setTextColor(0xFFE65100);
        }

        binding.cvEventProximity.setVisibility(View.VISIBLE);

        // "Xem" → mở bottom sheet
        binding.tvProximityViewDetail.setOnClickListener(v -> {
            // All three listeners are set again for every new proximity event and capture that
            // event, so they act on the event shown last; each one hides the card first.
            binding.cvEventProximity.setVisibility(View.GONE);
            EventDetailBottomSheetFragment.newInstance(
                    event.id, event.eventType, event.description,
                    event.confirmCount, event.incorrectCount, event.createdAt,
                    event.pictureUrls != null ? new ArrayList<>(event.pictureUrls) : new ArrayList<>()
            ).show(fragmentManager, "EventDetailSheet");
        });

        // "Xác nhận"
        binding.btnProximityConfirm.setOnClickListener(v -> {
            binding.cvEventProximity.setVisibility(View.GONE);
            // Sends the confirmation by id only; the view model decides what happens to the event
            // next.
            eventViewModel.confirmEvent(event.id);
        });

        // "Báo sai"
        binding.btnProximityIncorrect.setOnClickListener(v -> {
            binding.cvEventProximity.setVisibility(View.GONE);
            // Reports the event as incorrect by id after hiding the card, as the confirm action
            // does.
            eventViewModel.markEventIncorrect(event.id);
        });
    }
}
