package com.bridador.data.model.place;

import com.google.gson.annotations.SerializedName;

/**
 * One place from the place-detail call. Like ReverseGeocodeResult, it uses "lat" and "lng".
 */
public class PlaceDetail {

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    @SerializedName("name")
    private String name;

    @SerializedName("address")
    private String address;

    @SerializedName("display")
    private String display;

    public double getLat() { return lat; }
    public double getLng() { return lng; }
    public String getName() { return name; }

    /**
     * This prefers address, then display, and otherwise returns "", never null.
     */
    public String getShortAddress() {
        if (address != null && !address.isEmpty()) return address;
        if (display != null && !display.isEmpty()) return display;
        return "";
    }
}
