/*
 * Event as returned by the server, with location, pictures, trust score and confirm/incorrect vote
 * counts, mapped field by field by Gson.
 */
package com.bridador.data.model.event;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventDto {
    @SerializedName("id")
    public int id;
    @SerializedName("reporter_Id")
    public int reporterId;
    /**
     * Turn this into an enum with EventType.fromValue; any code it does not know becomes TRAFFIC.
     */
    @SerializedName("eventType")
    public int eventType;
    @SerializedName("description")
    public String description;
    @SerializedName("pictureUrls")
    public List<String> pictureUrls;
    @SerializedName("trustScore")
    public float trustScore;
    @SerializedName("confirmCount")
    public int confirmCount;
    @SerializedName("incorrectCount")
    public int incorrectCount;
    @SerializedName("isActive")
    public boolean isActive;
    /**
     * Both timestamps stay raw strings; nothing in this class parses them.
     */
    @SerializedName("createdAt")
    public String createdAt;
    @SerializedName("updatedAt")
    public String updatedAt;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("longitude")
    public double longitude;
}
