package com.bridador.data.model.route;

import com.google.gson.annotations.SerializedName;

/**
 * Totals for a user's trip history (trip counts, total and average distance, total duration),
 * taken exactly as the server sends them.
 */
public class RouteHistoryStatsDto {
    @SerializedName("totalTrips")
    public int totalTrips;

    @SerializedName("completedTrips")
    public int completedTrips;

    @SerializedName("totalDistanceKm")
    public double totalDistanceKm;

    @SerializedName("totalDurationMinutes")
    public double totalDurationMinutes;

    @SerializedName("averageDistanceKm")
    public double averageDistanceKm;
}
