/*
 * Road record holding speed limits, with its coordinates as JSON text.
 */
package com.bridador.data.local.entity;

public class RoadEntity {
    public int id;

    public int maxSpeed;
    public int maxSpeedMotorcycle;
    public String coordinatesJson; // Coördinaten als JSON-string
}
