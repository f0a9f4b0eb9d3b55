package com.bridador.data.repository;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridador.api.VietmapPlaceApi;
import com.bridador.data.model.place.AutocompleteResult;
import com.bridador.data.model.place.PlaceDetail;
import com.bridador.util.NetworkErrorHelper;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Calls the Vietmap place API for autocomplete and place details. Only the latest search can
 * deliver results.
 */
public class PlaceRepository {

    private static final String TAG = "PlaceRepository";

    private final VietmapPlaceApi api;
    private final String apiKey;

    /** Current in-flight search call, used to abort stale request. */
    @Nullable private Call<List<AutocompleteResult>> currentSearchCall;

    /**
     * @param api    VietmapPlaceApi
     * @param apiKey Vietmap API key
     */
    public PlaceRepository(VietmapPlaceApi api,
                           String apiKey) {
        this.api = api;
        this.apiKey = apiKey;
    }

    // ── Callback interfaces ────────────────────────────────────────────────────

    public interface SearchCallback {
        void onResults(List<AutocompleteResult> results);
        // Error is silently swallowed (returns empty list)
    }

    public interface PlaceDetailCallback {
        void onDetail(PlaceDetail detail);
        void onError(String message);
    }

    // ── API calls ──────────────────────────────────────────────────────────────

    /**
     * Search for places by text query near a focus point.
     * Aborts any previous in-flight request to avoid stale results.
     *
     * @param query      user-typed text
     * @param focusLat   current GPS latitude (nullable — skip bias if null)
     * @param focusLng   current GPS longitude (nullable — skip bias if null)
     * @param callback   result callback
     */
    public void searchPlaces(@NonNull String query,
                              @Nullable Double focusLat,
                              @Nullable Double focusLng,
                              @NonNull SearchCallback callback) {
        // Abort previous request
        if (currentSearchCall != null && !currentSearchCall.isCanceled()) {
            // A cancelled call returns early from both callbacks, so a superseded query never
            // reaches its SearchCallback.
            currentSearchCall.cancel();
        }

        String focus = null;
        if (focusLat != null && focusLng != null) {
            // Bias is applied only when both coordinates are present. For example, 10.77 and 106.7
            // give "10.77,106.7".
            focus = focusLat + "," + focusLng;
        }

        // The same focus string fills two parameters.
        currentSearchCall = api.autocomplete(apiKey, query, focus, focus, 2);
        Log.d(TAG, "searchPlaces: calling autocomplete query=" + query + " focus=" + focus +
                " url=" + currentSearchCall.request().url());

        currentSearchCall.enqueue(new Callback<List<AutocompleteResult>>() {
            @Override
            public void onResponse(@NonNull Call<List<AutocompleteResult>> call,
                                   @NonNull Response<List<AutocompleteResult>> response) {
                if (call.isCanceled()) return;
                Log.d(TAG, "searchPlaces: response code=" + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "searchPlaces: got " + response.body().size() + " results");
                    callback.onResults(response.body());
                } else {
                    String errBody = "";
                    try { if (response.errorBody() != null) errBody = response.errorBody().string(); } catch (Exception ignored) {}
                    Log.e(TAG, "searchPlaces: error response code=" + response.code() + " body=" + errBody);
                    // Errors and failures both surface as an empty list, so callers cannot tell
                    // "no match" from a failed request.
                    callback.onResults(Collections.emptyList());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<AutocompleteResult>> call,
                                  @NonNull Throwable t) {
                if (call.isCanceled()) return;
                Log.e(TAG, "searchPlaces failed", t);
                callback.onResults(Collections.emptyList());
            }
        });
    }

    /**
     * Get full place details for a selected autocomplete result.
     *
     * @param refId    the refId from AutocompleteResult
     * @param callback result or error
     */
    public void getPlaceDetail(@NonNull String refId,
                               @NonNull PlaceDetailCallback callback) {
        // Detail calls are not tracked or cancelled, so several can be in flight and finish in any
        // order.
        api.placeDetail(apiKey, refId, 2).enqueue(new Callback<PlaceDetail>() {
            @Override
            public void onResponse(@NonNull Call<PlaceDetail> call,
                                   @NonNull Response<PlaceDetail> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetail(response.body());
                } else {
                    // Any non-2xx status or empty body produces this same message.
                    callback.onError("Place detail not found");
                }
            }

            @Override
            public void onFailure(@NonNull Call<PlaceDetail> call, @NonNull Throwable t) {
                Log.e(TAG, "getPlaceDetail failed", t);
                callback.onError(NetworkErrorHelper.toErrorMessage(t));
            }
        });
    }
}
