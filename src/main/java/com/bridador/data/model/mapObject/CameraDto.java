package com.bridador.data.model.mapObject;

/**
 * Camera at a coordinate with a bearing and name, using plain field names as keys.
 */
public class CameraDto {
    public int id;
    public double latitude;
    public double longitude;
    public float bearing;
    public String name;
}
