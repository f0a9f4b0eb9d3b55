/*
 * Retrofit turns each method into an HTTP request against the backend's base URL. @Query values
 * are appended to the query string, @Path values fill the {id} segment, and @Body objects are
 * serialized as the request body. Each method returns a Call that sends nothing until the caller
 * executes or enqueues it. The calls cover event reports and votes, nearby map data, the points
 * wallet and plans, feedback, and recorded route history.
 */
package com.bridador.api;

import com.bridador.data.model.cloudinary.CloudinarySignatureResponse;
import com.bridador.data.model.common.PaginatedResponse;
import com.bridador.data.model.event.CreateEventRequest;
import com.bridador.data.model.event.EventDto;
import com.bridador.data.model.feedback.CreateFeedbackRequest;
import com.bridador.data.model.feedback.FeedbackDto;
import com.bridador.data.model.mapObject.CameraDto;
import com.bridador.data.model.mapObject.ConstructionSiteDto;
import com.bridador.data.model.mapObject.TrafficSignDto;
import com.bridador.data.model.road.RoadDto;
import com.bridador.data.model.route.CreateRouteHistoryRequest;
import com.bridador.data.model.route.RouteHistoryDto;
import com.bridador.data.model.route.RouteHistoryStatsDto;
import com.bridador.data.model.subscription.BuyPlanRequest;
import com.bridador.data.model.subscription.PlanDto;
import com.bridador.data.model.wallet.PointTransactionDto;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The BridaDor backend. Every call carries the Bearer token through AuthInterceptor. Pages are
 * 1-based; "nearby" lists are bare JSON arrays.
 */
public interface BridaDorApi {

    // Events
    @GET("api/events/nearby")
    Call<List<EventDto>> getNearbyEvents(@Query("latitude") double latitude,
                                         @Query("longitude") double longitude,
                                         @Query("radiusKm") double radiusKm);

    /** A duplicate answers 200 with header X-Duplicate: true and the existing event; 429 means too many reports. */
    @POST("api/events")
    Call<EventDto> createEvent(@Body CreateEventRequest body);

    /**
     * eventId fills {id}, e.g. 42 sends POST api/events/42/confirm with no body, and the reply is
     * parsed as the event.
     */
    @POST("api/events/{id}/confirm")
    Call<EventDto> confirmEvent(@Path("id") int eventId);

    /**
     * Same shape as confirmEvent, sent to the incorrect action.
     */
    @POST("api/events/{id}/incorrect")
    Call<EventDto> markEventIncorrect(@Path("id") int eventId);

    /**
     * Same shape as confirmEvent, sent to the flag action.
     */
    @POST("api/events/{id}/flag")
    Call<EventDto> flagEvent(@Path("id") int eventId);

    /**
     * e.g. page 2 with size 20 requests api/events/my?pageIndex=2&pageSize=20, and the reply is
     * one page wrapper of events.
     */
    @GET("api/events/my")
    Call<PaginatedResponse<EventDto>> getMyEvents(@Query("pageIndex") int page, @Query("pageSize") int size);

    /**
     * folder is sent as the folder query value; Retrofit leaves a null query value out of the URL.
     */
    @GET("api/cloudinary/signature")
    Call<CloudinarySignatureResponse> getCloudinarySignature(@Query("folder") String folder);

    // Roads and map objects
    @GET("api/roads/nearby")
    Call<List<RoadDto>> getNearbyRoads(@Query("latitude") double latitude,
                                       @Query("longitude") double longitude,
                                       @Query("radiusKm") double radiusKm);

    /**
     * Same three query values as getNearbyRoads; the body is a bare list of traffic signs.
     */
    @GET("api/traffic-signs/nearby")
    Call<List<TrafficSignDto>> getNearbyTrafficSigns(@Query("latitude") double latitude,
                                                     @Query("longitude") double longitude,
                                                     @Query("radiusKm") double radiusKm);

    /**
     * Same three query values as getNearbyRoads; the body is a bare list of cameras.
     */
    @GET("api/cameras/nearby")
    Call<List<CameraDto>> getNearbyCameras(@Query("latitude") double latitude,
                                           @Query("longitude") double longitude,
                                           @Query("radiusKm") double radiusKm);

    /**
     * Same three query values as getNearbyRoads; the body is a bare list of construction sites.
     */
    @GET("api/construction-sites/nearby")
    Call<List<ConstructionSiteDto>> getNearbyConstructionSites(@Query("latitude") double latitude,
                                                               @Query("longitude") double longitude,
                                                               @Query("radiusKm") double radiusKm);

    // Points wallet and plans
    @GET("api/wallet/transactions")
    Call<PaginatedResponse<PointTransactionDto>> getTransactionHistory(@Query("pageIndex") int page,
                                                                      @Query("pageSize") int size);

    /**
     * Takes no parameters, and the body is a bare list of plans.
     */
    @GET("api/subscriptions/plans")
    Call<List<PlanDto>> getPlans();

    /** Spends the plan's points; answers {"message": "..."}. */
    @POST("api/subscriptions/buy")
    Call<JsonObject> buyPlan(@Body BuyPlanRequest body);

    // Feedback
    @POST("api/feedback")
    Call<FeedbackDto> createFeedback(@Body CreateFeedbackRequest body);

    // Route history
    @POST("api/route-history")
    Call<RouteHistoryDto> createRouteHistory(@Body CreateRouteHistoryRequest body);

    /**
     * Call<Void> discards the response body, so only the status shows whether the request worked.
     */
    @POST("api/route-history/{id}/complete")
    Call<Void> completeRouteHistory(@Path("id") int id);

    /**
     * Same shape as completeRouteHistory, for a route given up before its end.
     */
    @POST("api/route-history/{id}/abandon")
    Call<Void> abandonRouteHistory(@Path("id") int id);

    /**
     * Paged like getMyEvents, with pageIndex and pageSize.
     */
    @GET("api/route-history")
    Call<PaginatedResponse<RouteHistoryDto>> getRouteHistory(@Query("pageIndex") int page,
                                                             @Query("pageSize") int size);

    /**
     * Removes one entry by id and discards the body.
     */
    @DELETE("api/route-history/{id}")
    Call<Void> deleteRouteHistory(@Path("id") int id);

    /**
     * Takes no id or query, so the request targets the whole route history collection.
     */
    @DELETE("api/route-history")
    Call<Void> deleteAllRouteHistory();

    /** period is "week", "month" or "all". */
    @GET("api/route-history/stats")
    Call<RouteHistoryStatsDto> getRouteHistoryStats(@Query("period") String period);
}
