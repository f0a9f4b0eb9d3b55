package com.bridador.data.model.subscription;

import com.google.gson.annotations.SerializedName;

/**
 * Subscription plan read through getters, with a name, a price in points and a duration in days.
 */
public class PlanDto {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    /**
     * The price is a double, so a fractional point price from the server is kept rather than cut
     * off.
     */
    @SerializedName("priceInPoints")
    private double priceInPoints;

    @SerializedName("durationDays")
    private int durationDays;

    public int getId() { return id; }
    public String getName() { return name; }
    public double getPriceInPoints() { return priceInPoints; }
    public int getDurationDays() { return durationDays; }
}
