/*
 * Lazily builds and caches one Retrofit client per API interface, handed out through static
 * getters. Each getter uses double-checked locking on the class monitor together with a volatile
 * field, so concurrent first calls create only one instance. The AuthApi and BridaDorApi clients
 * read their base URL from a system property and attach an AuthInterceptor built from the
 * application context. The place client has no interceptor and reads a separate URL property. All
 * three clients share 15-second connect and read timeouts and Gson conversion.
 */
package com.bridador.data.network;

import android.content.Context;

import com.bridador.api.AuthApi;
import com.bridador.api.BridaDorApi;
import com.bridador.api.VietmapPlaceApi;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiProvider {

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check also sees the fully
     * built proxy.
     */
    private static volatile AuthApi authApi;
    private static volatile VietmapPlaceApi vietmapPlaceApi;
    private static volatile BridaDorApi bridaDorApi;

    private static final int CONNECT_TIMEOUT_SEC = 15;
    private static final int READ_TIMEOUT_SEC = 15;

    private ApiProvider() {
    }

    /**
     * The context is used only on the first call. Later calls return the cached instance whatever
     * context they pass. Converting it to the application context keeps the cached client from
     * referencing a short-lived Activity.
     */
    public static AuthApi getAuthApi(Context context) {
        if (authApi == null) {
            synchronized (ApiProvider.class) {
                if (authApi == null) {
                    authApi = createAuthApi(context.getApplicationContext());
                }
            }
        }
        return authApi;
    }

    public static VietmapPlaceApi getVietmapPlaceApi() {
        if (vietmapPlaceApi == null) {
            synchronized (ApiProvider.class) {
                if (vietmapPlaceApi == null) {
                    vietmapPlaceApi = createVietmapPlaceApi();
                }
            }
        }
        return vietmapPlaceApi;
    }

    public static BridaDorApi getBridaDorApi(Context context) {
        if (bridaDorApi == null) {
            synchronized (ApiProvider.class) {
                if (bridaDorApi == null) {
                    bridaDorApi = createBridaDorApi(context.getApplicationContext());
                }
            }
        }
        return bridaDorApi;
    }

    private static BridaDorApi createBridaDorApi(Context context) {

        String baseUrl = System.getProperty("bridador.api.url", "https://api.service.example/");
        if (!baseUrl.endsWith("/")) baseUrl = baseUrl + "/";

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS);

        // Every request from this client passes through the interceptor, which adds the bearer
        // header and handles 401 refresh.
        builder.addInterceptor(new AuthInterceptor(context));

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(BridaDorApi.class);
    }

    private static AuthApi createAuthApi(Context context) {

        String baseUrl = System.getProperty("bridador.api.url", "https://api.service.example/");
        if (!baseUrl.endsWith("/")) baseUrl = baseUrl + "/";

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS);

        builder.addInterceptor(new AuthInterceptor(context));

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApi.class);
    }

    /**
     * Unlike the other two builders, this one passes the property value through without slash
     * normalisation and adds no interceptor.
     */
    private static VietmapPlaceApi createVietmapPlaceApi() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS);

        return new Retrofit.Builder()
                .baseUrl(System.getProperty("bridador.vietmap.url", "https://maps.vietmap.vn/"))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(VietmapPlaceApi.class);
    }
}
