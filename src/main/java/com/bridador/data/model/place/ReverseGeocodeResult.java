/*
 * Reverse-geocoding answer for a coordinate, filled by Gson, holding the place's name, display
 * text, address, reference id, distance and a list of administrative boundaries. Its two helper
 * getters choose a non-empty text with display as the fallback, and they return an empty string
 * rather than null, so UI code can show their result directly.
 */
package com.bridador.data.model.place;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReverseGeocodeResult {

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    @SerializedName("name")
    private String name;

    @SerializedName("display")
    private String display;

    @SerializedName("address")
    private String address;

    @SerializedName("ref_id")
    private String refId;

    @SerializedName("distance")
    private double distance;

    /**
     * Stays null when the response has no boundaries key, so callers must check it before
     * iterating.
     */
    @SerializedName("boundaries")
    private List<Boundary> boundaries;

    public double getLat() { return lat; }
    public double getLng() { return lng; }
    public String getName() { return name; }
    public String getDisplay() { return display; }
    public String getAddress() { return address; }
    public String getRefId() { return refId; }
    public double getDistance() { return distance; }
    public List<Boundary> getBoundaries() { return boundaries; }

    /**
     * Checks name first, then display; for example, name "" with display "Main St" gives "Main
     * St", and if both are null or empty the result is "".
     */
    public String getDisplayName() {
        if (name != null && !name.isEmpty()) return name;
        if (display != null && !display.isEmpty()) return display;
        return "";
    }

    /**
     * Same fallback as getDisplayName but starts from address, so it can return display text even
     * when a name exists.
     */
    public String getShortAddress() {
        if (address != null && !address.isEmpty()) return address;
        if (display != null && !display.isEmpty()) return display;
        return "";
    }

    /**
     * One boundary entry, with a prefix, numeric id, short and full name, and an int type code
     * that this class does not interpret.
     */
    public static class Boundary {

        @SerializedName("prefix")
        private String prefix;

        @SerializedName("id")
        private long id;

        @SerializedName("name")
        private String name;

        @SerializedName("full_name")
        private String fullName;

        @SerializedName("type")
        private int type;

        public int getType() { return type; }
        public long getId() { return id; }
        public String getName() { return name; }
        public String getPrefix() { return prefix; }
        public String getFullName() { return fullName; }
    }
}
