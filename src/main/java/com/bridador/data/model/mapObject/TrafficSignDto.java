package com.bridador.data.model.mapObject;

/**
 * Traffic sign with position and bearing; value is a nullable Integer, unlike type.
 */
public class TrafficSignDto {
    public int id;
    public double latitude;
    public double longitude;
    public float bearing;
    public int type;
    public Integer value;
}
