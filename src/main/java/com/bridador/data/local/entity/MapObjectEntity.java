package com.bridador.data.local.entity;

/**
 * Verkeersobject op de kaart.
 *
 * Velden:
 *   originalId   — het oorspronkelijke id van het object.
 *   category     — ObjectCategory-waarde
 *   signType     — SignType.id
 *   lat / lng    — coördinaten
 *   bearing      — richting
 *   maxSpeed     — snelheidswaarde
 *   title        — leesbare labeltext
 */
public class MapObjectEntity {

    /**
     * Not set by the constructor. It stays 0 until assigned and is separate from originalId.
     */
    public int id;

    public int originalId;
    /**
     * Holds one of the ObjectCategory constants.
     */
    public int category;
    public int signType;
    public double lat;
    public double lng;
    public float bearing;
    public int maxSpeed;
    public String title;

    public MapObjectEntity(int originalId, int category, int signType,
                           double lat, double lng, float bearing,
                           int maxSpeed, String title) {
        this.originalId = originalId;
        this.category = category;
        this.signType = signType;
        this.lat = lat;
        this.lng = lng;
        this.bearing = bearing;
        this.maxSpeed = maxSpeed;
        this.title = title;
    }
}
