/*
 * Keeps a Room table of road events in line with what the server reports near a position. It also
 * wraps the REST calls that create, confirm, mark incorrect, flag and list the user's own events.
 * Syncing runs blocking on `AppDatabase.databaseWriteExecutor` and only logs its failures. The
 * interaction calls use Retrofit's `enqueue` and report through callbacks. None of them write
 * their results to Room; `upsertEvent` is the entry point for that.
 */
package com.bridador.data.repository;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bridador.api.BridaDorApi;
import com.bridador.data.local.AppDatabase;
import com.bridador.data.local.dao.EventDao;
import com.bridador.data.local.entity.EventEntity;
import com.bridador.data.model.common.PaginatedResponse;
import com.bridador.data.model.event.CreateEventRequest;
import com.bridador.data.model.event.EventDto;
import com.bridador.util.NetworkErrorHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventRepository {

    private static final String TAG = "EventRepo";
    /**
     * Radius used by the two-argument `syncNearbyEvents`.
     */
    private static final double DEFAULT_RADIUS_KM = 10.0;

    private final BridaDorApi api;
    private final EventDao dao;

    public EventRepository(BridaDorApi api, EventDao dao) {
        this.api = api;
        this.dao = dao;
    }

    // ── Sync nearby events ────────────────────────────────────────────────────

    public void syncNearbyEvents(double latitude, double longitude) {
        syncNearbyEvents(latitude, longitude, DEFAULT_RADIUS_KM);
    }

    public void syncNearbyEvents(double latitude, double longitude, double radiusKm) {
        AppDatabase.databaseWriteExecutor.execute(() -> syncNearbyEventsBlocking(latitude, longitude, radiusKm));
    }

    /**
     * Blocks on the network and the DAO, so it must run off the main thread. It is public so
     * callers already on a background thread can run it directly. A non-2xx response or any
     * exception leaves the table unchanged and notifies no one.
     */
    public void syncNearbyEventsBlocking(double latitude, double longitude, double radiusKm) {
        try {
            Log.d(TAG, "Syncing events near " + latitude + "," + longitude + " radius=" + radiusKm + "km");
            Response<List<EventDto>> response = api.getNearbyEvents(latitude, longitude, radiusKm).execute();

            if (response.isSuccessful() && response.body() != null) {
                List<EventEntity> entities = new ArrayList<>();
                List<Integer> remoteIds = new ArrayList<>();
                for (EventDto dto : response.body()) {
                    entities.add(new EventEntity(
                            dto.id,
                            dto.reporterId,
                            dto.eventType,
                            dto.description,
                            dto.latitude,
                            dto.longitude,
                            dto.isActive,
                            dto.createdAt,
                            dto.confirmCount,
                            dto.incorrectCount,
                            dto.trustScore,
                            dto.pictureUrls));
                    remoteIds.add(dto.id);
                }
                // Insert comes first, then every row whose id was not returned is removed.
                // Example: local ids {1,2,3} and server ids {2,4} leave {2,4}.
                dao.insertAll(entities);
                if (!remoteIds.isEmpty()) {
                    dao.deleteNotIn(remoteIds);
                } else {
                    // An empty server list clears the whole table instead of calling `deleteNotIn`
                    // with no ids.
                    dao.deleteAll();
                }
                Log.d(TAG, "Synced " + entities.size() + " events to Room.");
            } else {
                Log.w(TAG, "Sync failed, code=" + response.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "syncNearbyEvents error", e);
        }
    }

    // ── Local access ──────────────────────────────────────────────────────────

    public List<EventEntity> getAllLocalEvents() {
        // Synchronous DAO read of the rows the DAO treats as active, as last written by a sync or
        // `upsertEvent`.
        return dao.getAllActiveEvents();
    }

    public void upsertEvent(EventEntity entity) {
        dao.insert(entity);
    }

    /**
     * Shared by create, confirm and mark-incorrect. Only `createEvent` invokes `onDuplicate` or
     * `onRateLimited`. Their defaults route to `onSuccess` and `onError`, so an implementer needs
     * to supply just the two abstract methods.
     */
    public interface CreateCallback {
        void onSuccess(EventDto event);

        void onError(String message);

        /** Called when server detected a duplicate — returns the existing event. */
        default void onDuplicate(EventDto existing) {
            // default: treat duplicate as success
            onSuccess(existing);
        }

        /** Called when HTTP 429 rate-limit is hit. */
        default void onRateLimited() {
            // Fixed user-facing message handed to `onError` when the rate limit is hit.
            onError("Bạn đã báo cáo quá nhiều. Vui lòng chờ vài phút.");
        }
    }

    /**
     * Create a new event via REST API.
     */
    public void createEvent(CreateEventRequest request, CreateCallback callback) {
        api.createEvent(request).enqueue(new Callback<EventDto>() {
            @Override
            public void onResponse(@NonNull Call<EventDto> call,
                                   @NonNull Response<EventDto> response) {
                // 429 is checked before `isSuccessful`, so rate limiting never reaches the generic
                // error branch.
                if (response.code() == 429) {
                    callback.onRateLimited();
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    // Check for duplicate header
                    String dupHeader = response.headers().get("X-Duplicate");
                    // The match is case-insensitive, and a missing header counts as a new event.
                    // Either way the callback receives the event from the response body.
                    if ("true".equalsIgnoreCase(dupHeader)) {
                        Log.d(TAG, "Duplicate event detected, confirmed existing id=" + response.body().id);
                        callback.onDuplicate(response.body());
                    } else {
                        Log.d(TAG, "Event created id=" + response.body().id);
                        callback.onSuccess(response.body());
                    }
                } else {
                    String errBody = "";
                    // The raw error text is added to the message. Example: a 400 with body "bad
                    // type" gives "Server error 400: bad type". A 2xx reply with no body also
                    // lands here, for example as "Server error 204: ".
                    try { errBody = response.errorBody() != null ? response.errorBody().string() : ""; } catch (Exception ignored) {}
                    Log.e(TAG, "createEvent error " + response.code() + ": " + errBody);
                    callback.onError("Server error " + response.code() + ": " + errBody);
                }
            }

            @Override
            public void onFailure(@NonNull Call<EventDto> call,
                                  @NonNull Throwable t) {
                Log.e(TAG, "createEvent failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

    // ── Interaction ───────────────────────────────────────────────────────────

    /** Xác nhận event là đúng. */
    public void confirmEvent(int eventId, CreateCallback callback) {
        // Has no 429 or duplicate handling: a 429 arrives as `onError("Server error: 429")`.
        api.confirmEvent(eventId).enqueue(new Callback<EventDto>() {
            @Override public void onResponse(@NonNull Call<EventDto> call,
                                             @NonNull Response<EventDto> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else callback.onError("Server error: " + response.code());
            }
            @Override public void onFailure(@NonNull Call<EventDto> call, @NonNull Throwable t) {
                Log.e(TAG, "confirmEvent failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

    /** Đánh dấu event là KHÔNG ĐÚNG. */
    public void markEventIncorrect(int eventId, CreateCallback callback) {
        // Same handling as `confirmEvent`: success needs a 2xx reply with a body.
        api.markEventIncorrect(eventId).enqueue(new Callback<EventDto>() {
            @Override public void onResponse(@NonNull Call<EventDto> call,
                                             @NonNull Response<EventDto> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else callback.onError("Server error: " + response.code());
            }
            @Override public void onFailure(@NonNull Call<EventDto> call, @NonNull Throwable t) {
                Log.e(TAG, "markEventIncorrect failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

    /** Gọi để flag event. */
    public void flagEvent(int eventId, SimpleCallback callback) {
        api.flagEvent(eventId).enqueue(new Callback<EventDto>() {
            @Override public void onResponse(@NonNull Call<EventDto> call,
                                             @NonNull Response<EventDto> response) {
                // Any 2xx counts as success and the body is ignored, so an empty reply still
                // succeeds.
                if (response.isSuccessful()) callback.onSuccess();
                else callback.onError("Server error: " + response.code());
            }
            @Override public void onFailure(@NonNull Call<EventDto> call, @NonNull Throwable t) {
                Log.e(TAG, "flagEvent failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

    public interface SimpleCallback {
        void onSuccess();
        void onError(String message);
    }

    public interface MyEventsCallback {
        void onSuccess(PaginatedResponse<EventDto> page);
        void onError(String message);
    }

    /** Lấy danh sách event do chính user tạo, phân trang. */
    public void getMyEvents(int page, int size, MyEventsCallback callback) {
        // Page and size are passed to the API unchanged. The whole paginated response goes to the
        // callback, and any non-2xx reply or null body reports only the status code.
        api.getMyEvents(page, size).enqueue(new Callback<PaginatedResponse<EventDto>>() {
            @Override public void onResponse(@NonNull Call<PaginatedResponse<EventDto>> call,
                                             @NonNull Response<PaginatedResponse<EventDto>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else callback.onError("Server error: " + response.code());
            }
            @Override public void onFailure(@NonNull Call<PaginatedResponse<EventDto>> call, @NonNull Throwable t) {
                Log.e(TAG, "getMyEvents failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }
}
