package com.bridador.data.repository;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bridador.api.BridaDorApi;
import com.bridador.data.model.auth.ApiError;
import com.bridador.data.model.subscription.BuyPlanRequest;
import com.bridador.data.model.subscription.PlanDto;
import com.bridador.util.NetworkErrorHelper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the premium plans and buys one with the user's points. Paying for points is not part of
 * the app; the server only spends points the user already has. Callbacks come on Retrofit's
 * callback thread; the view model only posts values, so any thread works.
 */
public class SubscriptionRepository {

    private static final String TAG = "SubscriptionRepository";

    private final BridaDorApi api;
    private final Gson gson = new Gson();

    public SubscriptionRepository(BridaDorApi api) {
        this.api = api;
    }

    /**
     * A 2xx reply without a body is reported as an error, so a success always carries a list.
     */
    public void getPlans(AuthRepository.ResultCallback<ApiResult<List<PlanDto>>> callback) {
        api.getPlans().enqueue(new Callback<List<PlanDto>>() {
            @Override
            public void onResponse(@NonNull Call<List<PlanDto>> call,
                                   @NonNull Response<List<PlanDto>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onResult(ApiResult.success(response.body()));
                } else {
                    callback.onResult(parseError(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<PlanDto>> call, @NonNull Throwable t) {
                Log.e(TAG, "getPlans failed", t);
                callback.onResult(ApiResult.error(NetworkErrorHelper.toErrorMessage(t), 0));
            }
        });
    }

    /**
     * On success the data is the server's "message" text, shown to the user as is; it is null when
     * the reply has none. A refusal (e.g. not enough points) carries the server's message and the
     * HTTP status.
     */
    public void buyPlan(int planId, AuthRepository.ResultCallback<ApiResult<String>> callback) {
        api.buyPlan(new BuyPlanRequest(planId)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call,
                                   @NonNull Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    String message = null;
                    JsonObject body = response.body();
                    if (body != null) {
                        JsonElement element = body.get("message");
                        if (element != null && element.isJsonPrimitive()) {
                            message = element.getAsString();
                        }
                    }
                    callback.onResult(ApiResult.success(message));
                } else {
                    callback.onResult(parseError(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Log.e(TAG, "buyPlan failed", t);
                callback.onResult(ApiResult.error(NetworkErrorHelper.toErrorMessage(t), 0));
            }
        });
    }

    /**
     * Same reading as AuthRepository: the error body's {"message"}, or "Something went wrong" when
     * it is absent or unreadable; the code is the HTTP status.
     */
    private <T> ApiResult<T> parseError(Response<?> response) {
        String message = "Something went wrong";
        try {
            if (response.errorBody() != null) {
                ApiError apiError = gson.fromJson(response.errorBody().string(), ApiError.class);
                if (apiError != null && apiError.getMessage() != null) {
                    message = apiError.getMessage();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing error body", e);
        }
        return ApiResult.error(message, response.code());
    }
}
