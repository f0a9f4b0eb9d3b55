package com.bridador.api;

import com.bridador.data.model.auth.UpdateUserRequest;
import com.bridador.data.model.auth.UserInfoResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;

/**
 * The signed-in user on the BridaDor backend. The Bearer token comes from AuthInterceptor.
 */
public interface AuthApi {

    @GET("api/users/me")
    Call<UserInfoResponse> getUserInfo();

    /** Answers with the updated user. */
    @PUT("api/users/me")
    Call<UserInfoResponse> updateMe(@Body UpdateUserRequest body);
}
