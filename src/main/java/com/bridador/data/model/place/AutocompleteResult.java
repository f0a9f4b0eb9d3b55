/*
 * Read-only place suggestion filled by Gson, with a reference id, name, address, display text and
 * distance.
 */
package com.bridador.data.model.place;

import com.google.gson.annotations.SerializedName;

public class AutocompleteResult {

    /**
     * The snake_case key ref_id maps onto the camelCase field refId.
     */
    @SerializedName("ref_id")
    private String refId;

    @SerializedName("name")
    private String name;

    @SerializedName("address")
    private String address;

    @SerializedName("display")
    private String display;

    /**
     * If the response leaves distance out, this stays at 0.0, so a zero does not always mean zero
     * distance.
     */
    @SerializedName("distance")
    private double distance;

    public String getRefId() { return refId; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getDisplay() { return display; }
    public double getDistance() { return distance; }
}
