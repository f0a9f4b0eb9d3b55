/*
 * Road segment with speed limits for general traffic and for motorcycles, filled by Gson.
 */
package com.bridador.data.model.road;

import com.google.gson.annotations.SerializedName;

public class RoadDto {
    @SerializedName("id")
    public int id;

    /**
     * The coordinates come as one JSON-encoded string, not a structured list, and this class does
     * not decode them.
     */
    @SerializedName("coordinatesJson")
    public String coordinatesJson;

    @SerializedName("maxSpeed")
    public int maxSpeed;

    @SerializedName("maxSpeedMotorcycle")
    public int maxSpeedMotorcycle;
}
