/*
 * Plain holder for one reported road event, with public mutable fields. It has an empty
 * constructor and one that fills every field except roadSegmentId, which stays 0 until it is set
 * directly.
 */
package com.bridador.data.local.entity;

import java.util.List;

public class EventEntity {
    public int roadSegmentId;
    public int id;
    public int reporterId;
    public int eventType;
    public String description;
    public double latitude;
    public double longitude;
    public boolean isActive;

    /**
     * Kept as raw text; nothing here parses or checks its format.
     */
    public String createdAt;

    public int confirmCount;
    public int incorrectCount;
    public float trustScore;

    /**
     * The full constructor stores the caller's list reference itself, so later changes to that
     * list show through this field.
     */
    public List<String> pictureUrls;

    /**
     * Leaves numbers at 0, booleans false and references null until they are assigned.
     */
    public EventEntity() {}

    public EventEntity(int id, int reporterId, int eventType, String description,
                       double latitude, double longitude, boolean isActive,
                       String createdAt,
                       int confirmCount, int incorrectCount, float trustScore,
                       List<String> pictureUrls) {
        this.id = id;
        this.reporterId = reporterId;
        this.eventType = eventType;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isActive = isActive;
        this.createdAt = createdAt;
        this.confirmCount = confirmCount;
        this.incorrectCount = incorrectCount;
        this.trustScore = trustScore;
        this.pictureUrls = pictureUrls;
    }
}
