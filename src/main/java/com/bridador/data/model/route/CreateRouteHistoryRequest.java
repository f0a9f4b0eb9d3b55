/*
 * Request body for saving a trip, with origin and destination names and coordinates, distance in
 * kilometres, duration in minutes and an encoded overview polyline.
 */
package com.bridador.data.model.route;

import com.google.gson.annotations.SerializedName;

public class CreateRouteHistoryRequest {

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
     * The names are stored as given and may be null; only the polyline is normalized.
     */
    public CreateRouteHistoryRequest(
            String originName,
            String destinationName,
            double originLat,
            double originLng,
            double destLat,
            double destLng,
            double distanceKm,
            double durationMinutes,
            String overviewPolyline
    ) {
        this.originName = originName;
        this.destinationName = destinationName;
        this.originLat = originLat;
        this.originLng = originLng;
        this.destLat = destLat;
        this.destLng = destLng;
        this.distanceKm = distanceKm;
        this.durationMinutes = durationMinutes;
        // Gson leaves out null fields by default, so turning null into "" makes the
        // overviewPolyline key always appear in the body.
        this.overviewPolyline = overviewPolyline != null ? overviewPolyline : "";
    }
}
