/*
 * Saved trip as returned by the server, matching the fields of the create request plus an id,
 * start and completion times, and a completion flag.
 */
package com.bridador.data.model.route;

import com.google.gson.annotations.SerializedName;

public class RouteHistoryDto {
    @SerializedName("id")
    public int id;

    @SerializedName("originName")
    public String originName;

    @SerializedName("destinationName")
    public String destinationName;

    @SerializedName("originLat")
    public double originLat;

    @SerializedName("originLng")
    public double originLng;

    @SerializedName("destLat")
    public double destLat;

    @SerializedName("destLng")
    public double destLng;

    @SerializedName("distanceKm")
    public double distanceKm;

    @SerializedName("durationMinutes")
    public double durationMinutes;

    @SerializedName("overviewPolyline")
    public String overviewPolyline;

    /**
     * Both times are raw strings; completedAt may be absent, and its link to wasCompleted is not
     * enforced here.
     */
    @SerializedName("startedAt")
    public String startedAt;

    @SerializedName("completedAt")
    public String completedAt;

    @SerializedName("wasCompleted")
    public boolean wasCompleted;
}
