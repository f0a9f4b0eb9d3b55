package com.bridador.data.repository;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bridador.api.BridaDorApi;
import com.bridador.data.model.auth.ApiError;
import com.bridador.data.model.common.PaginatedResponse;
import com.bridador.data.model.route.CreateRouteHistoryRequest;
import com.bridador.data.model.route.RouteHistoryDto;
import com.bridador.data.model.route.RouteHistoryStatsDto;
import com.bridador.util.NetworkErrorHelper;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Records navigation trips on the server and reads them back. Every call is an asynchronous
 * Retrofit request; on Android Retrofit delivers the callbacks on the main thread, which the
 * history and stats view models rely on (they call setValue).
 */
public class RouteHistoryRepository {

    private static final String TAG = "RouteHistoryRepository";

    private final BridaDorApi api;
    private final Gson gson = new Gson();

    public RouteHistoryRepository(BridaDorApi api) {
        this.api = api;
    }

    public interface HistoryCallback {
        /** result is never null. */
        void onSuccess(PaginatedResponse<RouteHistoryDto> result);
        void onError(String errorMessage);
    }

    public interface DeleteCallback {
        void onSuccess();
        void onError(String message);
    }

    public interface StatsCallback {
        void onSuccess(RouteHistoryStatsDto result);
        void onError(String message);
    }

    /** Receives the server id of a trip that was just recorded. */
    public interface TripStartCallback {
        void onTripStarted(int tripId);
    }

    /** page is 1-based. */
    public void getHistory(int page, int pageSize, HistoryCallback callback) {
        api.getRouteHistory(page, pageSize).enqueue(new Callback<PaginatedResponse<RouteHistoryDto>>() {
            @Override
            public void onResponse(@NonNull Call<PaginatedResponse<RouteHistoryDto>> call,
                                   @NonNull Response<PaginatedResponse<RouteHistoryDto>> response) {
                // A 2xx reply without a body is an error, so onSuccess never sees null.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(errorMessage(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<PaginatedResponse<RouteHistoryDto>> call,
                                  @NonNull Throwable t) {
                Log.e(TAG, "getHistory failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

    public void deleteRoute(int id, DeleteCallback callback) {
        api.deleteRouteHistory(id).enqueue(deleteCallback("deleteRoute", callback));
    }

    public void deleteAllRoutes(DeleteCallback callback) {
        api.deleteAllRouteHistory().enqueue(deleteCallback("deleteAllRoutes", callback));
    }

    /** period is "week", "month" or "all". */
    public void getStats(String period, StatsCallback callback) {
        api.getRouteHistoryStats(period).enqueue(new Callback<RouteHistoryStatsDto>() {
            @Override
            public void onResponse(@NonNull Call<RouteHistoryStatsDto> call,
                                   @NonNull Response<RouteHistoryStatsDto> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(errorMessage(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<RouteHistoryStatsDto> call, @NonNull Throwable t) {
                Log.e(TAG, "getStats failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }

    /**
     * Records the start of a trip. The callback runs only when the server returned the new trip;
     * on any failure the trip simply stays unrecorded and the caller keeps "no server trip".
     */
    public void startTrip(CreateRouteHistoryRequest request, TripStartCallback callback) {
        api.createRouteHistory(request).enqueue(new Callback<RouteHistoryDto>() {
            @Override
            public void onResponse(@NonNull Call<RouteHistoryDto> call,
                                   @NonNull Response<RouteHistoryDto> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onTripStarted(response.body().id);
                } else {
                    Log.w(TAG, "startTrip refused: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<RouteHistoryDto> call, @NonNull Throwable t) {
                Log.e(TAG, "startTrip failed", t);
            }
        });
    }

    /** Fire-and-forget: the outcome is only logged. */
    public void completeTrip(int tripId) {
        api.completeRouteHistory(tripId).enqueue(logOnlyCallback("completeTrip"));
    }

    /** Fire-and-forget: the outcome is only logged. */
    public void abandonTrip(int tripId) {
        api.abandonRouteHistory(tripId).enqueue(logOnlyCallback("abandonTrip"));
    }

    private Callback<Void> deleteCallback(String what, DeleteCallback callback) {
        return new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // Only the status matters; a delete answers without a body.
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(errorMessage(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Log.e(TAG, what + " failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        };
    }

    private static Callback<Void> logOnlyCallback(String what) {
        return new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, what + " refused: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Log.e(TAG, what + " failed", t);
            }
        };
    }

    /**
     * The server's {"message"} when the error body has one, else "Server error: <status>".
     */
    private String errorMessage(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                ApiError apiError = gson.fromJson(response.errorBody().string(), ApiError.class);
                if (apiError != null && apiError.getMessage() != null) {
                    return apiError.getMessage();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing error body", e);
        }
        return "Server error: " + response.code();
    }
}
