/*
 * Request body for reporting an event at a coordinate, with optional picture URLs and an anonymity
 * flag, built once through its constructor and then serialized by Gson.
 */
package com.bridador.data.model.event;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateEventRequest {
    /**
     * The JSON key is spelled reporter_Id, with an underscore and capital I; EventDto reads the
     * same key, so both must change together.
     */
    @SerializedName("reporter_Id")
    public int reporterId;
    /**
     * Holds the numeric code carried by EventType.value, not the enum itself.
     */
    @SerializedName("eventType")
    public int eventType;
    @SerializedName("description")
    public String description;
    @SerializedName("pictureUrls")
    public List<String> pictureUrls;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("isAnonymous")
    public boolean isAnonymous;

    /**
     * The picture list reference is stored as given, so later changes to the caller's list show up
     * in this request.
     */
    public CreateEventRequest(int reporterId, int eventType, String description, List<String> pictureUrls, double latitude, double longitude, boolean isAnonymous) {
        this.reporterId = reporterId;
        this.eventType = eventType;
        this.description = description;
        this.pictureUrls = pictureUrls;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isAnonymous = isAnonymous;
    }
}
