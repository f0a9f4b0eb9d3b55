/*
 * Retrofit maps each method to a GET on Vietmap's base URL, sending the key as the apikey query
 * value and every other argument under the query name shown. Each method returns a Call that runs
 * only when it is executed or enqueued.
 */
package com.bridador.api;

import com.bridador.data.model.place.AutocompleteResult;
import com.bridador.data.model.place.PlaceDetail;
import com.bridador.data.model.place.ReverseGeocodeResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Vietmap's place search (v3). A null query value is left out of the URL.
 */
public interface VietmapPlaceApi {

    /** focus and circleCenter are "lat,lng" or null. */
    @GET("api/autocomplete/v3")
    Call<List<AutocompleteResult>> autocomplete(@Query("apikey") String apikey,
                                                @Query("text") String text,
                                                @Query("focus") String focus,
                                                @Query("circle_center") String circleCenter,
                                                @Query("display_type") int displayType);

    /**
     * refId is sent as refid and displayType as display_type, and the body is parsed as one place.
     */
    @GET("api/place/v3")
    Call<PlaceDetail> placeDetail(@Query("apikey") String apikey,
                                  @Query("refid") String refId,
                                  @Query("display_type") int displayType);

    /**
     * The coordinates are sent as lat and lng, and the body is a list of results.
     */
    @GET("api/reverse/v3")
    Call<List<ReverseGeocodeResult>> reverseGeocode(@Query("apikey") String apikey,
                                                    @Query("lat") double lat,
                                                    @Query("lng") double lng);
}
